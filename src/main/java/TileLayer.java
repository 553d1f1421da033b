import javax.microedition.lcdui.Graphics;

/**
 * The race course's tile layer (BattleGame and Screen.java): a grid of tiles, each a frame of a
 * tile Sprite, scrolled by the camera. Layer 0 is the course; its scroll position is the camera
 * (Screen places it, Level draws the racers and objects shifted by it).
 *
 * init's three tables (ResourceLoader "/8" entries 4, 5 and 6, byte[]; numbers big-endian):
 *   map    ("/8" 4): u16 columns, u16 rows, then columns*rows u8 tile ids, row by row
 *   frames ("/8" 5): u8 per tile id, the tile Sprite frame drawn for it; 255 = nothing drawn
 *   anims  ("/8" 6): u8 count; per animated tile id: u8 tile id, u8 ms per step / 10, u8 steps,
 *                    then the steps' frames (u8 each); it replaces the tile's frame in turn
 */
final class TileLayer {

    /**
     * Only layer 0 exists. Every per-layer array below has this length, so a layer index above 0
     * throws.
     */
    private static final int LAYERS = 1;

    private static byte[][] maps = new byte[LAYERS][];
    private static byte[][] frames = new byte[LAYERS][];
    private static byte[][] anims = new byte[LAYERS][];
    private static Sprite[] tiles = new Sprite[LAYERS];
    private static boolean[] visible = new boolean[LAYERS];
    private static int[] tileSize = new int[LAYERS];
    /** The layer scrolls by the camera position divided by this (1 = with the camera). */
    private static int[] divisor = new int[LAYERS];
    private static int[] columns = new int[LAYERS];
    private static int[] rows = new int[LAYERS];
    private static int[] scrollX = new int[LAYERS];
    private static int[] scrollY = new int[LAYERS];
    /** Per layer and animated tile id, the frame shown now (-1 = not animated). */
    private static int[][] animFrame = new int[LAYERS][];
    private static int animTime;

    private static int viewWidth = 240;
    private static int viewHeight = 320;
    /** Tiles this far outside the view are drawn too. */
    private static int marginX;
    private static int marginY;

    static void init(int layer, byte[] map, byte[] frameTable, byte[] animTable, Sprite tileSprite,
            boolean show, int size, int scrollDivisor, int startY) {
        maps[layer] = map;
        frames[layer] = frameTable;
        anims[layer] = animTable;
        tiles[layer] = tileSprite;
        visible[layer] = show;
        tileSize[layer] = size;
        divisor[layer] = scrollDivisor;
        // The mask reads the u16 as unsigned, so bytes FF 00 give 65280 columns, not -256.
        columns[layer] = Graphics2.readShort(map, 0) & 0xFFFF;
        rows[layer] = Graphics2.readShort(map, 2) & 0xFFFF;
        scrollX[layer] = 0;
        scrollY[layer] = startY;
        // One entry per possible u8 tile id, so any map byte can index it.
        animFrame[layer] = new int[256];
        for (int i = 0; i < 256; ++i) {
            animFrame[layer][i] = -1;
        }
        // animTime is shared by all layers, so init restarts every layer's animations. animate(0)
        // then sets each animated tile to its first step before the first draw.
        animTime = 0;
        animate(0);
    }

    /** How far the layer is scrolled down: a course y less this is a screen y. */
    static int getGroundOffset(int layer) {
        return scrollY[layer];
    }

    /** The view size on screen, and the margin of tiles drawn outside it. */
    static void setArea(int width, int height, int mx, int my) {
        viewWidth = width;
        viewHeight = height;
        marginX = mx;
        marginY = my;
    }

    /** Scrolls the layer so the view's top left is at (x, y), kept within the layer. */
    static void scrollTo(int layer, int x, int y) {
        // For a layer smaller than the view the max is negative, and the later clamps to 0 win.
        // E.g. width 200 and view 240 give maxX -40, then scrollX 0.
        int maxX = getWidth(layer) - viewWidth;
        int maxY = getHeight(layer) - viewHeight;
        scrollX[layer] = x > maxX ? maxX : x;
        scrollY[layer] = y > maxY ? maxY : y;
        if (scrollX[layer] < 0) {
            scrollX[layer] = 0;
        }
        if (scrollY[layer] < 0) {
            scrollY[layer] = 0;
        }
    }

    /**
     * visible, tileSize and divisor are kept; drawLayer skips the layer because its map is null.
     */
    static void release(int layer) {
        maps[layer] = null;
        frames[layer] = null;
        anims[layer] = null;
        tiles[layer] = null;
        animFrame[layer] = null;
        columns[layer] = 0;
        rows[layer] = 0;
        scrollX[layer] = 0;
        scrollY[layer] = 0;
    }

    static int getX(int layer) {
        return scrollX[layer];
    }

    static int getY(int layer) {
        return scrollY[layer];
    }

    /** The layer's width in pixels. */
    static int getWidth(int layer) {
        return columns[layer] * tileSize[layer];
    }

    /** The layer's height in pixels. */
    static int getHeight(int layer) {
        return rows[layer] * tileSize[layer];
    }

    /** Advances the tile animations by dt ms. */
    static void animate(int dt) {
        animTime += dt;
        for (int layer = 0; layer < LAYERS; ++layer) {
            byte[] a = anims[layer];
            if (a == null) {
                continue;
            }
            int p = 1;
            for (int i = a[0] & 0xFF; i > 0; --i) {
                // The stored byte is tens of ms, so 15 gives 150 ms per step.
                int stepMs = (a[p + 1] & 0xFF) * 10;
                int steps = a[p + 2] & 0xFF;
                // With 0 ms per step the tile stays on its first step. E.g. animTime 1000, 150 ms
                // and 4 steps: 1000 / 150 = 6, 6 % 4 = 2, the third step.
                int step = stepMs == 0 ? 0 : animTime / stepMs % steps;
                animFrame[layer][a[p] & 0xFF] = a[p + 3 + step] & 0xFF;
                // Skips the id, time and count bytes and the step frames, to the next entry.
                p += 3 + steps;
            }
        }
    }

    /** Draws the layer's tiles in view, with the view's top left at (x, y) on screen. */
    static void drawLayer(Graphics g, int x, int y, int layer) {
        if (!visible[layer] || maps[layer] == null) {
            return;
        }
        int size = tileSize[layer];
        // A divisor of 2 moves the layer half as far as the camera. scrollTo clamps the undivided
        // position.
        int sx = scrollX[layer] / divisor[layer];
        int sy = scrollY[layer] / divisor[layer];
        // Only tiles overlapping the view plus margin are visited. E.g. size 16, sx 100, view 240,
        // no margin: columns 6 to 21.
        int c0 = Math.max(0, (sx - marginX) / size);
        int c1 = Math.min(columns[layer] - 1, (sx + viewWidth + marginX) / size);
        int r0 = Math.max(0, (sy - marginY) / size);
        int r1 = Math.min(rows[layer] - 1, (sy + viewHeight + marginY) / size);
        byte[] map = maps[layer];
        for (int r = r0; r <= r1; ++r) {
            for (int c = c0; c <= c1; ++c) {
                // Tile ids start after the 4-byte column and row header.
                int id = map[4 + r * columns[layer] + c] & 0xFF;
                // An animated tile's current step overrides its frame table entry.
                int f = animFrame[layer][id] >= 0 ? animFrame[layer][id] : frames[layer][id] & 0xFF;
                if (f != 255) {
                    tiles[layer].draw(g, f, x + c * size - sx, y + r * size - sy, 0);
                }
            }
        }
    }
}
