/**
 * Draws on-screen key pads from the sprite sheet "/24" and registers touch buttons for the same
 * cells with GameCanvas, using static fields shared by all callers. loadKeys or setKeyStyle must
 * run before any draw method, because keySprite is null at start and again after releaseKeys. A
 * key shows the pressed palette while a touch is held on the button whose id matches that key's
 * index.
 */
public final class KeypadMenu
{
    
    public static final int[] dialKeys;
    public static final int[] navKeys;
    static Sprite keySprite;
    static int paletteOffset;
    
    static {
        // dialKeys holds the character codes of '1' to '9', '0' and '#'. navKeys holds '2' to '9',
        // '0' and -6.
        dialKeys = new int[] { 49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 35 };
        navKeys = new int[] { 50, 51, 52, 53, 54, 55, 56, 57, 48, -6 };
        KeypadMenu.paletteOffset = 0;
    }
    
    /**
     * Mode 1 moves the palettes to the alternate pair 2 and 3. Every other value uses 0 and 1, where the
     * second of each pair is the pressed look.
     */
    static void setKeyStyle(final int mode) {
        switch (mode) {
            case 1: {
                KeypadMenu.paletteOffset = 2;
                break;
            }
            default: {
                KeypadMenu.paletteOffset = 0;
                break;
            }
        }
        loadKeys();
    }
    
    static void loadKeys() {
        if (KeypadMenu.keySprite == null) {
            KeypadMenu.keySprite = ResourceLoader.loadSprite("/24", 7, true);
        }
    }
    
    static void releaseKeys() {
        KeypadMenu.keySprite = null;
        KeypadMenu.paletteOffset = 0;
    }
    
    private static void drawDialGrid(final int x, final int y) {
        int index = 0;
        final int keyW = KeypadMenu.keySprite.getWidth(0);
        final int keyH = KeypadMenu.keySprite.getHeight(0);
        GameCanvas.resetButtons();
        // The 2 by 6 loop places only indexes 0 to 9: six in row 0 and four in row 1. This leaves
        // columns 4 and 5 of row 1 for the double-width key added below with index 10.
        for (int row = 0; row < 2; ++row) {
            for (int col = 0; col < 6; ++col) {
                if (index < 10) {
                    GameCanvas.addButtonEx(KeypadMenu.dialKeys[index], x + col * keyW, y + row * keyH, keyW, keyH, true, index);
                    ++index;
                }
            }
        }
        GameCanvas.addButtonEx(KeypadMenu.dialKeys[index], x + 4 * keyW, y + keyH, keyW * 2, keyH, true, index);
    }
    
    static void drawNavGrid(final int x, final int y) {
        int index = 0;
        final int keyW = KeypadMenu.keySprite.getWidth(11);
        final int keyH = KeypadMenu.keySprite.getHeight(11);
        GameCanvas.resetButtons();
        // Places indexes 0 to 7, five in row 0 and three in row 1. Index 8 then fills columns 3
        // and 4 of row 1 at double width, and navKeys[9] gets no button here.
        for (int row = 0; row < 2; ++row) {
            for (int col = 0; col < 5; ++col) {
                if (index < 8) {
                    GameCanvas.addButtonEx(KeypadMenu.navKeys[index], x + col * keyW, y + row * keyH, keyW, keyH, true, index);
                    ++index;
                }
            }
        }
        GameCanvas.addButtonEx(KeypadMenu.navKeys[index], x + 3 * keyW, y + keyH, keyW * 2, keyH, true, index);
    }
    
    private static void drawKey(final int keyId, final int frame, final int x, final int y) {
        // keyId is compared with the selected button id. The draw methods pass the same index they
        // give addButtonEx as its last argument.
        if (GameCanvas.isTouchPressed() && keyId == GameCanvas.getSelectedButtonId()) {
            KeypadMenu.keySprite.setPalette(KeypadMenu.paletteOffset + 1);
        }
        else {
            KeypadMenu.keySprite.setPalette(KeypadMenu.paletteOffset);
        }
        KeypadMenu.keySprite.draw(Graphics2.graphics, frame, x, y, 0);
    }
    
    static void drawDialPad(final int x, final int y) {
        int index = 0;
        final int keyW = KeypadMenu.keySprite.getWidth(0);
        final int keyH = KeypadMenu.keySprite.getHeight(0);
        GameCanvas.resetButtons();
        for (int row = 0; row < 2; ++row) {
            for (int col = 0; col < 6; ++col) {
                if (index < 10) {
                    drawKey(index, 0 + index, x + col * keyW, y + row * keyH);
                    ++index;
                }
            }
        }
        drawKey(index, 0 + index, x + 4 * keyW, y + keyH);
        // Frames 0 to 10 are drawn first, then the buttons are registered. drawDialGrid resets the
        // button list again, so the earlier resetButtons call does not change the result.
        drawDialGrid(x, y);
    }
    
    /**
     * Unlike drawDialPad, this registers no buttons, so drawNavGrid is needed for touch input.
     * Frame 19 is the double-width key.
     */
    static void drawNavPad(final int x, final int y) {
        int index = 0;
        final int keyW = KeypadMenu.keySprite.getWidth(11);
        final int keyH = KeypadMenu.keySprite.getHeight(11);
        for (int row = 0; row < 2; ++row) {
            for (int col = 0; col < 5; ++col) {
                if (index < 8) {
                    drawKey(index, 11 + index, x + col * keyW, y + row * keyH);
                    ++index;
                }
            }
        }
        drawKey(index, 19, x + 3 * keyW, y + keyH);
    }
    
    static void drawSoftKeys(final int x, final int y) {
        KeypadMenu.keySprite.setPalette(KeypadMenu.paletteOffset);
        KeypadMenu.keySprite.draw(Graphics2.graphics, 22, x, y, 0);
        int nextY = y + KeypadMenu.keySprite.getHeight(22);
        for (int k = 0; k < 2; ++k) {
            // The two soft keys use key ids 0 and 1 and frames 23 and 24, stacked under frame 22.
            drawKey(k, 23 + k, x, nextY);
            nextY += KeypadMenu.keySprite.getHeight(23 + k);
        }
    }
}
