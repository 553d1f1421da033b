import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A graphics bank: frames made of cells (modules), per-frame points and collision boxes,
 * animations (frame lists with a duration per step) and palettes. A bank whose flags say
 * "font" also draws text; its glyphs are drawn with the device font in the current palette
 * colour. The binary layout is described in README.md and
 * at {@link #load(byte[], int)}.
 */
public class Sprite
{
    /** Limit drawText to the characters [charStart, charEnd) of its string; -1 = no limit. */
    static int charStart = -1;
    /**
     * Set by callers around drawText; both stay as they are until changed.
     */
    static int charEnd = -1;

    int frameCount;
    /** Frame last given to draw (Settings uses it with hideCell/showCell). */
    int currentFrame;
    /** Font: height of one text line without the gap, and the gap between lines. */
    int baseHeight;
    int lineGap;
    /** Font: palette slots that callers save and restore around a change. */
    int savedPalette;
    int defaultPalette;

    /** Per frame: bounding rectangle relative to the draw point. */
    short[] frameX, frameY, frameW, frameH;
    /** Per frame: cells {x, y, w, h} relative to the draw point, and their ARGB colour. */
    short[][] cells;
    int[][] cellColors;
    boolean[][] hidden;
    /** Per frame: points as x, y pairs. */
    int[][] points;
    /** Per frame: collision boxes {x, y, w, h} one after the other. */
    short[][] boxes;
    /** Per animation: frame indices and step durations in ms. */
    short[][] animFrames;
    short[][] animTimes;
    int[] palettes;
    int palette;
    boolean isFont;
    int fontSize;
    Font font;
    int firstLayer = 0;
    /**
     * -1 means there is no upper limit on drawn cells.
     */
    int layerLimit = -1;

    public Sprite() {
    }

    private static int u8(byte[] d, int p) {
        return d[p] & 0xFF;
    }

    private static int s32(byte[] d, int p) {
        return (d[p] << 24) | ((d[p + 1] & 0xFF) << 16) | ((d[p + 2] & 0xFF) << 8) | (d[p + 3] & 0xFF);
    }

    /**
     * Reads a bank starting at d[off], which must be the tag byte 'S'. All numbers are big-endian.
     * <pre>
     * u8 'S', u8 flags (bit0 = font), u8 fontSize (Font.SIZE_*), s8 lineGap
     * u16 frameCount, then per frame:
     *   s16 x, y, w, h                     bounding rectangle relative to the draw point
     *   u8 cellCount, per cell: s16 x, y, w, h, s32 argb   (alpha 0 = not drawn: blank art)
     *   u8 pointCount, per point: s16 x, y
     *   u8 boxCount, per box: s16 x, y, w, h
     * u16 animCount, then per animation: u8 steps, per step: u16 frame, u16 ms
     * u8 paletteCount, per palette: s32 rgb
     * </pre>
     */
    void load(final byte[] d, int off) {
        // Skips the tag byte 'S'.
        int p = off + 1;
        final int flags = u8(d, p++);
        isFont = (flags & 1) != 0;
        fontSize = u8(d, p++);
        // A signed byte: a negative gap pulls lines closer together.
        lineGap = d[p++];
        // Read as unsigned, so up to 65535 frames.
        frameCount = Graphics2.readShort(d, p) & 0xFFFF;
        p += 2;
        frameX = new short[frameCount];
        frameY = new short[frameCount];
        frameW = new short[frameCount];
        frameH = new short[frameCount];
        cells = new short[frameCount][];
        cellColors = new int[frameCount][];
        hidden = new boolean[frameCount][];
        points = new int[frameCount][];
        boxes = new short[frameCount][];
        for (int f = 0; f < frameCount; ++f) {
            frameX[f] = Graphics2.readShort(d, p);
            frameY[f] = Graphics2.readShort(d, p + 2);
            frameW[f] = Graphics2.readShort(d, p + 4);
            frameH[f] = Graphics2.readShort(d, p + 6);
            p += 8;
            // Counts are single bytes, so there are at most 255 cells, points or boxes per frame.
            int n = u8(d, p++);
            cells[f] = new short[n * 4];
            cellColors[f] = new int[n];
            hidden[f] = new boolean[n];
            for (int i = 0; i < n; ++i) {
                for (int k = 0; k < 4; ++k) {
                    cells[f][i * 4 + k] = Graphics2.readShort(d, p);
                    p += 2;
                }
                cellColors[f][i] = s32(d, p);
                p += 4;
            }
            n = u8(d, p++);
            points[f] = new int[n * 2];
            for (int i = 0; i < n * 2; ++i) {
                points[f][i] = Graphics2.readShort(d, p);
                p += 2;
            }
            n = u8(d, p++);
            boxes[f] = new short[n * 4];
            for (int i = 0; i < n * 4; ++i) {
                boxes[f][i] = Graphics2.readShort(d, p);
                p += 2;
            }
        }
        // Read as unsigned, like frameCount.
        final int animCount = Graphics2.readShort(d, p) & 0xFFFF;
        p += 2;
        animFrames = new short[animCount][];
        animTimes = new short[animCount][];
        for (int a = 0; a < animCount; ++a) {
            final int n = u8(d, p++);
            animFrames[a] = new short[n];
            animTimes[a] = new short[n];
            for (int i = 0; i < n; ++i) {
                animFrames[a][i] = Graphics2.readShort(d, p);
                // Stored as short, so durations above 32767 ms read back negative.
                animTimes[a][i] = Graphics2.readShort(d, p + 2);
                p += 4;
            }
        }
        final int n = u8(d, p++);
        palettes = new int[n];
        for (int i = 0; i < n; ++i) {
            palettes[i] = s32(d, p);
            p += 4;
        }
        if (isFont) {
            // fontSize must be one of the Font.SIZE_* values, or getFont throws
            // IllegalArgumentException.
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
            // Only fonts set baseHeight; in other banks it stays 0.
            baseHeight = font.getHeight();
        }
    }

    /**
     * Shared font data ("/2" entry 0). The glyphs come from the device font, so nothing of it is
     * needed; the call is kept for the loader.
     */
    void loadData(final byte[] shared) {
    }

    /** Frees the bank's images; placeholder banks hold none. */
    void release() {
    }

    /**
     * Prepares frame f for drawing after loading or after a layer change. Always called as
     * (f, 0, -1, -1); with drawn-rectangle cells there is nothing to prepare.
     */
    void setAnchor(final int f, final int a, final int b, final int c) {
    }

    /** From now on only cells first .. first+count-1 of each frame are drawn. */
    void setLayerRange(final int first, final int count) {
        firstLayer = first;
        // Stays in force for later draws. For example, (2, 3) draws cells 2 to 4 only.
        layerLimit = first + count;
    }

    void hideCell(final int f, final int cell) {
        hidden[f][cell] = true;
    }

    void showCell(final int f, final int cell) {
        hidden[f][cell] = false;
    }

    /** Selects palette p: the colour that text is drawn in. */
    void setPalette(final int p) {
        palette = p;
    }

    /**
     * Draws frame f with its draw point at (x, y). flags bit0 mirrors it horizontally around x.
     * Cells with alpha 0 (placeholder art) draw nothing.
     */
    void draw(final Graphics g, final int f, final int x, final int y, final int flags) {
        currentFrame = f;
        final short[] c = cells[f];
        // Four shorts per cell.
        final int n = c.length >> 2;
        for (int i = 0; i < n; ++i) {
            if (hidden[f][i] || i < firstLayer || (layerLimit >= 0 && i >= layerLimit)) {
                continue;
            }
            int argb = cellColors[f][i];
            // The unsigned shift reads alpha without sign extension.
            if ((argb >>> 24) == 0) {
                continue;
            }
            final int cw = c[i * 4 + 2];
            int cx = x + c[i * 4];
            if ((flags & 1) != 0) {
                // Mirrored around x. For example, a cell at offset 5 with width 10, drawn at x =
                // 100, covers 85 to 95 instead of 105 to 115.
                cx = x - c[i * 4] - cw;
            }
            // Graphics takes only RGB, so any alpha other than 0 draws fully opaque.
            g.setColor(argb & 0xFFFFFF);
            g.fillRect(cx, y + c[i * 4 + 1], cw, c[i * 4 + 3]);
        }
    }

    int getWidth(final int f) {
        return frameW[f];
    }

    int getHeight(final int f) {
        return frameH[f];
    }

    /** Width of the first cell of frame f (a board's cell size); the frame width if it has none. */
    int getCellWidth(final int f) {
        // Index 2 of a cell is its width.
        return cells[f].length > 0 ? cells[f][2] : frameW[f];
    }

    /** Frame index of step i of animation anim. */
    int frameIndex(final int anim, final int i) {
        return animFrames[anim][i];
    }

    /** The points of frame f as x, y pairs (the array itself). */
    int[] getFrameOffsets(final int f) {
        return points[f];
    }

    int getOffsetX(final int f, final int i) {
        return points[f][i * 2];
    }

    int getOffsetY(final int f, final int i) {
        return points[f][i * 2 + 1];
    }

    /** {x1, y1, x2, y2} of frame f relative to its draw point. */
    int[] getFrameBounds(final int f) {
        // x2 and y2 lie one past the frame's right and bottom edges.
        return new int[] { frameX[f], frameY[f], frameX[f] + frameW[f], frameY[f] + frameH[f] };
    }

    /**
     * Writes {x, y, w, h} of collision box `kind` of step fr of animation anim into out[off..].
     * A frame without that box gives its bounding rectangle.
     */
    void getCollisionBox(final int anim, final int fr, final int kind, final int[] out, final int off) {
        final int f = animFrames[anim][fr];
        final short[] b = boxes[f];
        // Box kind fills shorts kind*4 to kind*4+3. For example, kind 1 needs at least 8 shorts.
        if (kind * 4 + 3 < b.length) {
            for (int k = 0; k < 4; ++k) {
                out[off + k] = b[kind * 4 + k];
            }
        }
        else {
            out[off] = frameX[f];
            out[off + 1] = frameY[f];
            out[off + 2] = frameW[f];
            out[off + 3] = frameH[f];
        }
    }

    // ---- font ----

    int stringWidth(final String s, final int from, final int to) {
        // substringWidth takes a length, not an end index.
        return font.substringWidth(s, from, to - from);
    }

    /** Height of n lines including the gaps between them. */
    int getLineHeight(final int n) {
        // For example, baseHeight 12, gap 2 and 3 lines give 3 * 14 - 2 = 40. n = 0 gives
        // -lineGap.
        return n * (baseHeight + lineGap) - lineGap;
    }

    /**
     * Splits s into lines at '\n' and after the last space that keeps a line within width w
     * (a word longer than w is cut). Result: [0] = line count; [i*2+1] = end of line i
     * (exclusive; a '\n' there is skipped by the next line); [(i+1)*2] = pixel width of line i.
     */
    short[] layoutText(final String s, final int w) {
        final int len = s.length();
        // Every line uses at least one char except a last empty one, so there are at most len + 1
        // lines. That needs 1 + 2 * (len + 1) = len * 2 + 3 shorts.
        short[] out = new short[len * 2 + 3];
        int lines = 0;
        int start = 0;
        // Using <= lets a string that ends in '\n' produce a last empty line, and an empty string
        // produce one line.
        while (start <= len) {
            int end = start;
            int brk = -1;
            while (end < len && s.charAt(end) != '\n') {
                if (s.charAt(end) == ' ') {
                    brk = end;
                }
                // end > start keeps at least one char on each line, so a line cannot be empty
                // while text remains.
                if (stringWidth(s, start, end + 1) > w && end > start) {
                    break;
                }
                ++end;
            }
            int textEnd = end;
            // Wraps at a space only when the width stopped the scan, not at a '\n' or at the end
            // of the string.
            if (end < len && s.charAt(end) != '\n' && brk > start) {
                // wrap after the last space; the space stays on this line but is not measured
                textEnd = brk;
                end = brk + 1;
            }
            out[lines * 2 + 1] = (short) end;
            out[lines * 2 + 2] = (short) stringWidth(s, start, textEnd);
            ++lines;
            if (end >= len) {
                break;
            }
            start = s.charAt(end) == '\n' ? end + 1 : end;
        }
        out[0] = (short) lines;
        return out;
    }

    /** Draws s (lines split at '\n') anchored at (x, y) with a Graphics anchor. */
    void drawText(final Graphics g, final String s, final int x, final int y, final int anchor) {
        drawText(g, s, x, y, anchor, false);
    }

    /**
     * As drawText; only chars [charStart, charEnd) are drawn when those are set. The last
     * argument is accepted for the callers and does not change the drawing.
     */
    void drawText(final Graphics g, final String s, final int x, final int y, final int anchor, final boolean b) {
        final int from = charStart < 0 ? 0 : charStart;
        // charEnd is clipped to the string length.
        final int to = charEnd < 0 ? s.length() : Math.min(charEnd, s.length());
        int lines = 1;
        for (int i = from; i < to; ++i) {
            if (s.charAt(i) == '\n') {
                ++lines;
            }
        }
        int ty = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            // Centring shifts the text up by half the total height of all its lines.
            ty -= getLineHeight(lines) >> 1;
        }
        else if ((anchor & Graphics.BOTTOM) != 0) {
            ty -= getLineHeight(lines);
        }
        // Only the horizontal part of the anchor is passed on. The vertical part is already
        // applied to ty, so each line is drawn TOP.
        final int h = (anchor & Graphics.RIGHT) != 0 ? Graphics.RIGHT : ((anchor & Graphics.HCENTER) != 0 ? Graphics.HCENTER : Graphics.LEFT);
        g.setFont(font);
        // The palette index wraps around the palette count; with no palettes, text is white.
        g.setColor(palettes.length > 0 ? palettes[palette % palettes.length] : 0xFFFFFF);
        int start = from;
        // Using <= means a trailing '\n' still advances a line, which matches the line count found
        // above.
        while (start <= to) {
            int end = start;
            while (end < to && s.charAt(end) != '\n') {
                ++end;
            }
            if (end > start) {
                g.drawSubstring(s, start, end - start, x, ty, h | Graphics.TOP);
            }
            ty += baseHeight + lineGap;
            start = end + 1;
        }
    }
}
