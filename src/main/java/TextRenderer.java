/**
 * Loads bitmap fonts lazily from archive "/2" and draws text either with them or with the platform
 * drawString. Each getter builds its font once: it opens the archive, reads object 0 into fontData
 * if no font has done so yet, and loads its own entry. It then closes the archive, attaches
 * fontData and resets every frame's anchor. The fonts stay cached in static fields shared by all
 * callers, so a palette set by one caller is still set for the next.
 */
public final class TextRenderer
{
	static boolean nativeMode = false;
    private static Sprite menuFont;
    private static Sprite mainFont;
    private static Sprite hudFont;
    private static Sprite titleFont;
    private static Sprite smallFont;
    static byte[] fontData;
    static int[] colors;
    
    static void initColors() throws Exception {
        // colors[0] is 0xFF0000 and colors[1] is 0x00FF00, so native mode accepts only n of 0 or
        // 1.
        TextRenderer.colors = new int[2];
        TextRenderer.colors[0] = (255 << 16 | 0 << 8 | 0);
        TextRenderer.colors[1] = (0 << 16 | 255 << 8 | 0);
    }
    
    /**
     * In native mode the string goes through the graphics context with colors[n]. Otherwise n
     * selects the menuFont frame, and menuFont must already be loaded through getMenuFont.
     */
    static void drawText(final int n, final String s, final int x, final int y, final int anchor) {
        // Native mode needs initColors to have run first, since colors is null until then.
        if (TextRenderer.nativeMode) {
            Graphics2.setColor(TextRenderer.colors[n]);
            Graphics2.drawString(s, x, y, anchor);
            return;
        }
        TextRenderer.menuFont.setPalette(n);
        TextRenderer.menuFont.drawText(Graphics2.graphics, s, x, y, anchor);
    }

    static Sprite getSmallFont() {
        if (TextRenderer.smallFont == null) {
            TextRenderer.smallFont = new Sprite();
            Graphics2.openArchive("/2");
            // fontData is read only while the archive is open. Every later font reuses it, even
            // after the archive has been closed.
            if (TextRenderer.fontData == null) {
                TextRenderer.fontData = (byte[])Graphics2.readObject(0);
            }
            TextRenderer.smallFont.load(Graphics2.readEntry(5), 0);
            Graphics2.closeArchive();
            TextRenderer.smallFont.loadData(TextRenderer.fontData);
            for (int i = 0; i < TextRenderer.smallFont.frameCount; ++i) {
                TextRenderer.smallFont.setAnchor(i, 0, -1, -1);
            }
        }
        return TextRenderer.smallFont;
    }

    static Sprite getTitleFont() {
        if (TextRenderer.titleFont == null) {
            TextRenderer.titleFont = new Sprite();
            Graphics2.openArchive("/2");
            if (TextRenderer.fontData == null) {
                TextRenderer.fontData = (byte[])Graphics2.readObject(0);
            }
            // The title, HUD and main fonts all load entry 2, but each reads the entry again into
            // its own Sprite object.
            TextRenderer.titleFont.load(Graphics2.readEntry(2), 0);
            Graphics2.closeArchive();
            TextRenderer.titleFont.loadData(TextRenderer.fontData);
            for (int i = 0; i < TextRenderer.titleFont.frameCount; ++i) {
                TextRenderer.titleFont.setAnchor(i, 0, -1, -1);
            }
        }
        return TextRenderer.titleFont;
    }

    static Sprite getHudFont() {
        if (TextRenderer.hudFont == null) {
            TextRenderer.hudFont = new Sprite();
            Graphics2.openArchive("/2");
            if (TextRenderer.fontData == null) {
                TextRenderer.fontData = (byte[])Graphics2.readObject(0);
            }
            TextRenderer.hudFont.load(Graphics2.readEntry(2), 0);
            Graphics2.closeArchive();
            TextRenderer.hudFont.loadData(TextRenderer.fontData);
            for (int i = 0; i < TextRenderer.hudFont.frameCount; ++i) {
                TextRenderer.hudFont.setAnchor(i, 0, -1, -1);
            }
        }

        return TextRenderer.hudFont;
    }

    /**
     * This fills menuFont from entry 1, so calling it also prepares the font used by drawText.
     */
    static Sprite getMenuFont() {
        if (TextRenderer.menuFont == null) {
            TextRenderer.menuFont = new Sprite();
            Graphics2.openArchive("/2");
            if (TextRenderer.fontData == null) {
                TextRenderer.fontData = (byte[])Graphics2.readObject(0);
            }
            TextRenderer.menuFont.load(Graphics2.readEntry(1), 0);
            Graphics2.closeArchive();
            TextRenderer.menuFont.loadData(TextRenderer.fontData);
            for (int i = 0; i < TextRenderer.menuFont.frameCount; ++i) {
                TextRenderer.menuFont.setAnchor(i, 0, -1, -1);
            }
        }

        return TextRenderer.menuFont;
    }

    /**
     * This fills mainFont from entry 2.
     */
    static Sprite getMainFont() {
        if (TextRenderer.mainFont == null) {
            TextRenderer.mainFont = new Sprite();
            Graphics2.openArchive("/2");
            if (TextRenderer.fontData == null) {
                TextRenderer.fontData = (byte[])Graphics2.readObject(0);
            }
            TextRenderer.mainFont.load(Graphics2.readEntry(2), 0);
            Graphics2.closeArchive();
            TextRenderer.mainFont.loadData(TextRenderer.fontData);
            for (int i = 0; i < TextRenderer.mainFont.frameCount; ++i) {
                TextRenderer.mainFont.setAnchor(i, 0, -1, -1);
            }
        }

        return TextRenderer.mainFont;
    }

    /** The default font for text boxes: the small font. */
    static Sprite getDefault() {
        return getSmallFont();
    }
}
