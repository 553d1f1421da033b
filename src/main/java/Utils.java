/*
 * Provides drawing and game-logic helpers that share two pieces of static state: a clip-rectangle
 * stack and one Random generator. pushState and popState save and restore the Graphics2 clip in
 * last-in-first-out order. All the random helpers draw from the same generator, so setSeed makes
 * every later result repeatable. The remaining methods cover point and rectangle tests,
 * substitution of '%s', '%d' and '^' markers, and framed panels and full-screen fills drawn
 * through Graphics2.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

final class Utils implements GameConstants {
    /**
     * Next free slot in stack; it moves by four per push or pop.
     */
    private static int stackTop;
    private static int[] stack;

    private static Random random;

    static {
        // 32 ints hold eight nested clip rectangles; a ninth push without a pop throws
        // ArrayIndexOutOfBoundsException.
        stack = new int[32];

        random = new Random();

        // Five colours, outermost first; drawFrame uses the first four.
        borderColors = new int[]{6815870, 12329449, 15388159, 12329449, 6815870};

    }
    
    

    // Saves the current clip rectangle so popState can restore it.
    static void pushState() {
        stack[stackTop++] = Graphics2.getClipX();
        stack[stackTop++] = Graphics2.getClipY();
        stack[stackTop++] = Graphics2.getClipWidth();
        stack[stackTop++] = Graphics2.getClipHeight();
    }

    /**
     * Values come off in reverse push order; each call must match an earlier pushState.
     */
    static void popState() {
        int height = stack[--stackTop];
        int width = stack[--stackTop];
        int y = stack[--stackTop];
        int x = stack[--stackTop];
        Graphics2.setClip(x, y, width, height);
    }

    static int randomInRange(int min, int max) {
        long range;
        range = 4294967295L;

        long offset;
        offset = -2147483648L;
        // Subtracting -2^31 shifts nextInt into 0..4294967295 as a long, so scaling by (max - min)
        // and dividing gives min..max inclusive; max appears only for Integer.MAX_VALUE. For
        // example, min 0, max 10 and nextInt 0 give 2147483648 * 10 / 4294967295 = 5.
        return (int) (min + (random.nextInt() - offset) * (max - min) / range);
    }
    static int randomBelow(int bound) {
        // Masking the sign bit keeps the remainder in 0..bound-1; bound must be positive, since
        // zero throws ArithmeticException.
        return (random.nextInt() & Integer.MAX_VALUE) % bound;
    }

    /**
     * Both x values come first, then both y values.
     */
    public static int distance(int x1, int x2, int y1, int y2) {
        x1 -= x2;
        y1 -= y2;
        // Squares are int, so each difference must stay under 46341 to fit.
        return Graphics2.sqrt(x1 * x1 + y1 * y1);
    }

    // Bounds are ordered {top, bottom, left, right}.
    static boolean containsPoint(int x, int y, int[] bounds) {
        // Edges are inclusive, so a point on any bound counts as inside.
        if (x < bounds[2] || x > bounds[3] || y < bounds[0] || y > bounds[1]) {
            return false;
        }
        return true;
    }

    /**
     * Rectangles are {x, y, width, height}; a null array gives false.
     */
    static boolean intersects(int[] first, int[] second) {
        if (first != null && second != null) {
            int left1 = first[0];
            int top1 = first[1];
            int right1 = first[0] + first[2];
            int bottom1 = first[1] + first[3];
            int left2 = second[0];
            int top2 = second[1];
            int right2 = second[0] + second[2];
            int bottom2 = second[1] + second[3];
            // Inclusive comparisons make touching rectangles intersect: for {0,0,10,10} and
            // {10,0,5,5}, right1 10 is not below left2 10, so the result is true.
            if (right1 < left2) {
                return false;
            }
            if (left1 > right2) {
                return false;
            }
            if (bottom1 < top2) {
                return false;
            }
            if (top1 > bottom2) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * The loop retries until every value differs from the earlier ones, so count must not exceed
     * the number of values randomInRange can produce, otherwise it never ends.
     */
    static int[] randomDistinct(int min, int max, int count) {
        int[] values;
        values = new int[count];
        // A count of zero returns an empty array; each value is checked only against earlier
        // indexes.
        for (int index = 0; index < values.length; ++index) {
            int unique = 0;
            while (unique == 0) {
                values[index] = randomInRange(min, max);
                unique = 1;
                for (int other = 0; other < index; ++other) {
                    if (values[other] == values[index]) {
                        unique = 0;
                        break;
                    }
                }
            }
        }
        return values;
    }

    static String replaceFirst(String text, String target, String replacement) {
        int start;
        // Only the first occurrence changes, and with no match the text is returned as is; an
        // empty target matches at index 0, so replacement is prepended.
        if ((start = text.indexOf(target)) != -1) {
            int end = start + target.length();
            text = (new StringBuffer()).append(text.substring(0, start)).append(replacement).append(text.substring(end)).toString();
        }
        return text;
    }

    // Replaces each '^' with a backslash followed by second, first, second, ... in turn.
    static String replaceCaretAlternating(String text, int first, int second) {
        if (text == null) return null;
        int start = 0, index;
        StringBuffer sb = new StringBuffer();
        boolean useFirst = true;
        // With first 1 and second 2, "a^b^c" becomes "a\2b\1c".
        while ((index = text.indexOf('^', start)) != -1) {
            useFirst = !useFirst;
            sb.append(text.substring(start, index));
            sb.append("\\");
            sb.append(String.valueOf(useFirst ? first : second));
            start = index + 1;
        }
        sb.append(text.substring(start));
        return sb.toString();
    }

    /**
     * Checks only the first span entries, pairing from both ends inward: span 5 tests indexes 0
     * and 4, then 1 and 3, then 2. A span of 0 gives false, and span must not exceed
     * values.length.
     */
    public static boolean containsValue(int[] values, int span, int code) {
        int left = 0;
        int right = span - 1;
        while (left <= right) {
            if (values[left] == code || values[right] == code) return true;
            left++;
            right--;
        }
        return false;
    }

    static void drawFrame(int x, int y, int width, int height) {
        Graphics2.graphics.setColor(0);
        // The interior is filled black inset by 4 pixels, then four nested rounded outlines, one
        // pixel apart, cover the border ring.
        Graphics2.graphics.fillRect(x + 4, y + 4, width - 8, height - 8);
        for (int i = 0; i < 4; i++) {
            Graphics2.graphics.setColor(Utils.borderColors[i]);
            Graphics2.graphics.drawRoundRect(x + i, y + i, width - i * 2 - 1, height - i * 2 - 1, 6, 6);
        }
    }

    static void clearScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, Graphics2.getScreenWidth(), Graphics2.getScreenHeight());
    }

    // Same as drawFrame.
    static void drawPanel(int x, int y, int width, int height) {
        drawFrame(x, y, width, height);
    }

    // Blends an ARGB colour over the whole screen.
    static void fillOverlay(Graphics graphics, int argb) {
        // One row of the colour is reused for every screen line; drawRGB with processAlpha true
        // blends by its alpha byte.
        int[] row = new int[Graphics2.getScreenWidth()];
        for (int i = 0; i < row.length; i++) {
            row[i] = argb;
        }
        for (int y = 0; y < Graphics2.getScreenHeight(); y++) {
            graphics.drawRGB(row, 0, row.length, 0, y, row.length, 1, true);
        }
    }

    static String formatString(String text, String insert) {
        // Any %d markers become 0.
        return formatStringWithInt(text, insert, 0);
    }

    static String formatStringWithInt(String text, String insert, int number) {
        String res = text.substring(0);

        // After each substitution the scan restarts at 0 (i = -1), so every "%s" and "%d" is
        // replaced. Insert must not itself contain "%s", because each restart would match it
        // again. For example, "%s got %d" with "Red" and 5 gives "Red got 5".
        for (int i = 0; i < res.length() - 1; ++i) {
            if (res.charAt(i) == '%' && res.charAt(i + 1) == 's') {
                String left = res.substring(0, i);
                left = (new StringBuffer()).append(left).append(insert).toString();
                left = (new StringBuffer()).append(left).append(res.substring(i + 2)).toString();
                res = left;
                i = -1;
            } else if (res.charAt(i) == '%' && res.charAt(i + 1) == 'd') {
                String left = res.substring(0, i);
                left = (new StringBuffer()).append(left).append(number).toString();
                left = (new StringBuffer()).append(left).append(res.substring(i + 2)).toString();
                res = left;
                i = -1;
            }
        }

        return res;
    }

    static void setSeed(long seed) {
        // Reseeding makes randomInRange, randomBelow and randomDistinct replay the same sequence.
        random.setSeed(seed);
    }


    static final int[] borderColors;
}
