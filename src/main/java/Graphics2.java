import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Engine base of the game canvas: frame loop, keys, text, pack reading, drawing wrappers and
 * 8.8 fixed-point maths with 256 angle units per turn.
 *
 * A pack path P with entry n is the classpath resource P + "/" + n (for example "/24/1").
 * The text pack and the language list are ISO-8859-1 text, one string per line; inside a
 * string the two characters backslash and 'n' stand for a line break.
 */
abstract class Graphics2 extends Canvas implements Runnable {
    static MIDlet midlet;
    static Display display;
    // Graphics of the current paint(); all drawing goes here
    static Graphics graphics;
    // GameCanvas state; below 0 the loop quits
    static int gameState;
    // true for the frame after the canvas was shown again
    static boolean fullRedraw;
    // true for the frame after the app was hidden or paused
    static boolean interrupted;

    // ms taken by the last frame
    static int frameTime;
    // least ms per frame
    static int frameDelay = 40;
    static int frameCount;

    static final int rightAngle = 64;
    static final int fullCircle = 256;
    // dial angle when frame 0 points up
    static final int startAngle = 0;
    /**
     * Three quarter turns, 192 units.
     */
    static final int angleOffset = 3 * rightAngle;

    static final int SCREEN_WIDTH = 240;
    static final int SCREEN_HEIGHT = 320;

    private static Thread thread;
    private static boolean running;
    private static boolean paused;
    private static long lastTime;

    Graphics2(Object midlet, Object display) {
        Graphics2.midlet = (MIDlet) midlet;
        Graphics2.display = (Display) display;
        setFullScreenMode(true);
    }

    // One frame of the game, called from paint().
    abstract void updateGameState() throws Exception;

    void onStart() {
        running = true;
        lastTime = System.currentTimeMillis();
        thread = new Thread(this);
        thread.start();
    }

    // Shows the canvas (onStart leaves that to the resume that follows it). Setting it again
    // while it is shown would make MicroEmulator send a late hideNotify.
    void resume() {
        if (display.getCurrent() != this) {
            display.setCurrent(this);
        }
        paused = false;
        fullRedraw = true;
        lastTime = System.currentTimeMillis();
    }

    static void pause() {
        paused = true;
        interrupted = true;
        GameState.stopAll();
    }

    static void saveState() {
        try {
            SaveManager.save();
        } catch (Exception e) {
        }
    }

    static void shutdown() {
        running = false;
        midlet.notifyDestroyed();
    }

    public void run() {
        while (running) {
            long now = System.currentTimeMillis();
            // Measured between loop starts, so it includes the previous sleep.
            frameTime = (int) (now - lastTime);
            lastTime = now;
            // While paused the loop keeps resetting lastTime, so the first frame after showing
            // again is not counted as long.
            if (!paused) {
                repaint();
                // Runs paint at once on this call, so the frame's own work counts against
                // frameDelay below.
                serviceRepaints();
            }
            // Checked after paint, so the frame that set a negative state is still drawn before
            // quitting.
            if (gameState < 0) {
                shutdown();
                return;
            }
            // The rest of frameDelay, at least 1 ms: a 15 ms frame with frameDelay 40 sleeps 25
            // ms.
            long wait = frameDelay - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        graphics = g;
        // Taken before the update so a state change made by this frame can be seen.
        int state = gameState;
        try {
            updateGameState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A press acts on the screen that took it; the next screen waits for a new press.
        if (gameState != state) {
            resetKeys();
        }
        // Cleared after the update, so a press or release is seen for exactly one frame.
        endFrame();
        frameCount++;
        fullRedraw = false;
        interrupted = false;
    }

    protected void showNotify() {
        paused = false;
        fullRedraw = true;
    }

    protected void hideNotify() {
        pause();
    }

    static long currentTime() {
        return System.currentTimeMillis();
    }

    // Restarts the frame clock after a load so the next frame is not counted as long.
    static void resetTimers() {
        System.gc();
        lastTime = System.currentTimeMillis();
    }

    // ---- keys: 0 none, 1..4 up/down/left/right, 5 fire, 6..15 '0'..'9', 16 '*', 17 '#',
    // 18 left soft key, 19 right soft key
    static final int KEY_COUNT = 20;
    private static final boolean[] keyDown = new boolean[KEY_COUNT];
    private static final boolean[] keyHit = new boolean[KEY_COUNT];
    private static final boolean[] keyUp = new boolean[KEY_COUNT];
    private static int lastKey = -1;
    private static int mapCount;
    private static final int[] mapCodes = new int[KEY_COUNT];
    private static final int[] mapIndices = new int[KEY_COUNT];
    private static final boolean[] mapActions = new boolean[KEY_COUNT];

    // Registers a key code (or a game action when isGameAction) that gives index; checked
    // before the default layout. Registering the same code again replaces its index.
    static void mapKey(boolean isGameAction, int code, int index) {
        int i = 0;
        // Matches on kind and code together, so the same number can be mapped once as a key code
        // and once as a game action.
        while (i < mapCount && (mapActions[i] != isGameAction || mapCodes[i] != code)) {
            i++;
        }
        // Holds at most KEY_COUNT distinct mappings; one more runs past the arrays.
        if (i == mapCount) {
            mapCount++;
        }
        mapActions[i] = isGameAction;
        mapCodes[i] = code;
        mapIndices[i] = index;
    }

    int keyIndex(int code) {
        int action = 0;
        try {
            // getGameAction throws on a code the device does not know; action then stays 0.
            action = getGameAction(code);
        } catch (Exception e) {
        }
        for (int i = 0; i < mapCount; i++) {
            if (mapActions[i] ? action == mapCodes[i] : code == mapCodes[i]) {
                return mapIndices[i];
            }
        }
        // Codes -1 to -5 give indices 1 to 5 directly.
        if (code <= -1 && code >= -5) {
            return -code;
        }
        if (code == -6) {
            return 18;
        }
        if (code == -7) {
            return 19;
        }
        if (code >= KEY_NUM0 && code <= KEY_NUM9) {
            // For example '7' gives 13.
            return code - KEY_NUM0 + 6;
        }
        if (code == KEY_STAR) {
            return 16;
        }
        if (code == KEY_POUND) {
            return 17;
        }
        // Game actions come last, so a digit key that is also a game action still gives its digit.
        switch (action) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 5;
        }
        return 0;
    }

    protected void keyPressed(int code) {
        int k = keyIndex(code);
        if (k > 0) {
            // A repeated keyPressed while held does not raise a second hit.
            if (!keyDown[k]) {
                keyHit[k] = true;
            }
            keyDown[k] = true;
            lastKey = k;
        }
    }

    protected void keyReleased(int code) {
        int k = keyIndex(code);
        if (k > 0) {
            // A release after clearKey raises no click.
            if (keyDown[k]) {
                keyUp[k] = true;
            }
            keyDown[k] = false;
            if (lastKey == k) {
                lastKey = -1;
            }
        }
    }

    // Drops the one-frame edges.
    static void endFrame() {
        for (int i = 0; i < KEY_COUNT; i++) {
            keyHit[i] = false;
            keyUp[i] = false;
        }
    }

    // Held now.
    static boolean isKeyDown(int k) {
        return keyDown[k];
    }

    // Went down this frame.
    static boolean isKeyPressed(int k) {
        return keyHit[k];
    }

    // Released this frame (a completed click).
    static boolean isKeyTriggered(int k) {
        return keyUp[k];
    }

    // Index of the last pressed key still down, else -1.
    static int getLastKey() {
        return lastKey;
    }

    static void clearKey(int k) {
        keyDown[k] = false;
        keyHit[k] = false;
        keyUp[k] = false;
        if (lastKey == k) {
            lastKey = -1;
        }
    }

    static void resetKeys() {
        for (int i = 0; i < KEY_COUNT; i++) {
            clearKey(i);
        }
        lastKey = -1;
    }

    // ---- text
    private static String[] languageNames;
    private static byte[] textData;
    private static int[] textStarts;
    private static String encoding = "ISO-8859-1";

    // Reads the language list, one language folder name per line.
    static void initLanguage(String path) {
        openArchive(path);
        byte[] data = readEntry(0);
        closeArchive();
        if (data == null) {
            // With no list there is one language, "EN".
            languageNames = new String[]{"EN"};
            return;
        }
        int[] starts = lineStarts(data);
        languageNames = new String[starts.length - 1];
        for (int i = 0; i < languageNames.length; i++) {
            // Drops the line's last character, the line break or the place one past the end; trim
            // also drops a '\r'. "EN\nDE\n" gives starts {0, 3, 6} and names "EN", "DE".
            languageNames[i] = new String(data, starts[i], starts[i + 1] - 1 - starts[i]).trim();
        }
    }

    // Reads count entries from first of the pack as the text table, one text id per line.
    static void loadTextPack(String path, int first, int count) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        openArchive(path);
        for (int i = first; i < first + count; i++) {
            byte[] data = readEntry(i);
            if (data != null) {
                out.write(data, 0, data.length);
                // Each entry must end its last line, or its last text and the next entry's first
                // text would join into one id. An empty entry adds no line.
                if (data.length > 0 && data[data.length - 1] != '\n') {
                    out.write('\n');
                }
            }
        }
        closeArchive();
        textData = out.toByteArray();
        textStarts = lineStarts(textData);
    }

    // Start of each line, plus one past the end of the data (as if it ended with a line break).
    private static int[] lineStarts(byte[] data) {
        int n = 1;
        for (int i = 0; i < data.length; i++) {
            // A break at the very end does not start another line.
            if (data[i] == '\n' && i + 1 < data.length) {
                n++;
            }
        }
        int[] starts = new int[n + 1];
        n = 1;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == '\n' && i + 1 < data.length) {
                starts[n++] = i + 1;
            }
        }
        // The end is placed one past the last character as if a break followed, so every line is
        // start to next start less one. "ab\ncd" and "ab\ncd\n" both give {0, 3, 6}; empty data
        // gives one empty line, {0, 1}.
        starts[n] = data.length > 0 && data[data.length - 1] == '\n' ? data.length : data.length + 1;
        return starts;
    }

    static void setEncoding(String enc) {
        encoding = enc;
    }

    static String getLanguageName(int id) {
        return languageNames[id];
    }

    // The text with this id; "T" + id when the pack has none.
    static String getString(int id) {
        if (textStarts == null || id < 0 || id >= textStarts.length - 1) {
            return "T" + id;
        }
        int start = textStarts[id];
        // Unlike the language names, a '\r' before the break stays in the text.
        int len = textStarts[id + 1] - 1 - start;
        String s;
        try {
            s = new String(textData, start, len, encoding);
        } catch (Exception e) {
            // An encoding the platform lacks falls back to its default.
            s = new String(textData, start, len);
        }
        return unescape(s);
    }

    // Turns the two characters backslash and 'n' into a line break.
    static String unescape(String s) {
        int i = s.indexOf("\\n");
        if (i < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        int start = 0;
        while (i >= 0) {
            sb.append(s.substring(start, i)).append('\n');
            // Skips both the backslash and the 'n'.
            start = i + 2;
            i = s.indexOf("\\n", start);
        }
        return sb.append(s.substring(start)).toString();
    }

    // ---- archive: entry n of pack P is the resource P + "/" + n
    private static String archivePath;
    private static DataInputStream stream;

    static void openArchive(String path) {
        archivePath = path;
    }

    static InputStream openEntry(String path, int entry) {
        return Graphics2.class.getResourceAsStream(path + "/" + entry);
    }

    // Bytes of an entry of the open pack, null when absent.
    static byte[] readEntry(int entry) {
        return readEntry(archivePath, entry);
    }

    static byte[] readEntry(String path, int entry) {
        InputStream in = openEntry(path, entry);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    static Object readObject(int entry) {
        return readEntry(entry);
    }

    static void closeArchive() {
        // Only the stream from openStream is held open; readEntry closes its own streams.
        archivePath = null;
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
            }
            stream = null;
        }
    }

    // Opens an entry of the open pack for readInt/readByte.
    static void openStream(int entry) {
        InputStream in = openEntry(archivePath, entry);
        // With no stream, readInt and readByte hit the catch and give -1.
        stream = in == null ? null : new DataInputStream(in);
    }

    // Big-endian; -1 at the end of the stream.
    static int readInt() {
        try {
            // A stored int of -1 reads the same as the end of the stream.
            return stream.readInt();
        } catch (Exception e) {
            return -1;
        }
    }

    static int readByte() {
        try {
            // Signed, -128 to 127, so a byte 0xFF also reads as -1.
            return stream.readByte();
        } catch (Exception e) {
            return -1;
        }
    }

    // Big-endian short at off.
    static short readShort(byte[] data, int off) {
        // The low byte is masked so its sign does not spread; the high byte carries the sign: 0xFF
        // 0x38 gives -200.
        return (short) ((data[off] << 8) | (data[off + 1] & 0xFF));
    }

    // ---- drawing on graphics
    static void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    static void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static void fillArc(int x, int y, int w, int h, int start, int arc) {
        graphics.fillArc(x, y, w, h, start, arc);
    }

    static void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
        graphics.fillRoundRect(x, y, w, h, aw, ah);
    }

    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static void setStrokeStyle(int style) {
        graphics.setStrokeStyle(style);
    }

    static void drawString(String s, int x, int y, int anchor) {
        graphics.drawString(s, x, y, anchor);
    }

    static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    static int getClipX() {
        return graphics.getClipX();
    }

    static int getClipY() {
        return graphics.getClipY();
    }

    static int getClipWidth() {
        return graphics.getClipWidth();
    }

    static int getClipHeight() {
        return graphics.getClipHeight();
    }

    static int getScreenWidth() {
        return SCREEN_WIDTH;
    }

    static int getScreenHeight() {
        return SCREEN_HEIGHT;
    }

    // ---- 8.8 fixed point
    static int toFixed(int v) {
        // 3 gives 768.
        return v << 8;
    }

    static int fromFixed(int f) {
        // Rounds toward negative infinity: -1 (about -0.004) gives -1.
        return f >> 8;
    }

    static int mulFixed(int a, int b) {
        // Multiplied in long so the product does not overflow: 1.5 by 2 is 384 * 512 >> 8 = 768.
        return (int) (((long) a * b) >> 8);
    }

    static int divide(int a, int b) {
        // Gives a / b in 8.8 whether both are plain or both 8.8: divide(1, 2) = 128, one half. A b
        // of 0 throws.
        return (int) (((long) a << 8) / b);
    }

    static int addFixed(int a, int b) {
        return a + b;
    }

    static int subFixed(int a, int b) {
        return a - b;
    }

    static int abs(int v) {
        return v < 0 ? -v : v;
    }

    static boolean isAtMost(int v, int limit) {
        return v <= limit;
    }

    // ---- angles: 256 a turn, sin and cos times 256
    private static final int[] SIN = new int[fullCircle];

    static {
        for (int i = 0; i < fullCircle; i++) {
            // Rounded to nearest; values run from -256 to 256, SIN[64] = 256.
            SIN[i] = (int) Math.floor(Math.sin(i * 2 * Math.PI / fullCircle) * 256 + 0.5);
        }
    }

    static int sin(int a) {
        // The mask also wraps negative angles: sin(-64) reads SIN[192], -256.
        return SIN[a & 255];
    }

    static int cos(int a) {
        // A cosine is the sine a quarter turn later.
        return SIN[(a + rightAngle) & 255];
    }

    // Angle whose (cos, sin) points along (dx, dy); 0 for (0, 0).
    static int atan2(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        // In long so negating Integer.MIN_VALUE and the products below cannot overflow.
        long ax = dx < 0 ? -(long) dx : dx;
        long ay = dy < 0 ? -(long) dy : dy;
        // first angle of the quarter turn where ax*sin >= ay*cos
        int lo = 0, hi = rightAngle;
        // Compares cross products instead of dividing; with ax 0 only SIN[0] = 0 satisfies it, so
        // the search ends at 64.
        while (lo < hi) {
            int mid = (lo + hi) >> 1;
            if (ax * SIN[mid] >= ay * SIN[rightAngle - mid]) {
                hi = mid;
            } else {
                lo = mid + 1;
            }
        }
        int a = lo;
        // Steps back one when the angle below is closer, so the result rounds to the nearest unit.
        if (a > 0 && ay * SIN[rightAngle - a + 1] - ax * SIN[a - 1] < ax * SIN[a] - ay * SIN[rightAngle - a]) {
            a--;
        }
        if (dx < 0) {
            // Mirrors into the left half: 128 - a.
            a = 2 * rightAngle - a;
        }
        if (dy < 0) {
            // Mirrors into the lower half: (-1, 0) gives 128, (0, -1) gives 192, (1, 1) gives 32.
            a = fullCircle - a;
        }
        // Folds 256, from a negative dy with a at 0, back to 0.
        return a & 255;
    }

    // atan2 plus half a turn: the angle from (dx, dy) back toward the origin; 0 for (0, 0).
    static int angleOf(int dx, int dy) {
        // (1, 0) gives 128.
        return atan2(-dx, -dy);
    }

    static int toDegrees(int a) {
        // 64 gives 90; truncates toward zero.
        return a * 360 / fullCircle;
    }

    // Integer square root.
    static int sqrt(long v) {
        if (v <= 0) {
            return 0;
        }
        // A double root can be one off for large values; the two loops correct it: 10 gives 3.
        long r = (long) Math.sqrt(v);
        while (r * r > v) {
            r--;
        }
        while ((r + 1) * (r + 1) <= v) {
            r++;
        }
        return (int) r;
    }

    // ---- random and arrays
    private static final Random random = new Random();

    static int nextRandom() {
        return random.nextInt();
    }

    static int randomInRange(int min, int max) {
        return Utils.randomInRange(min, max);
    }

    // Indices of v in ascending order of value; ties keep their order.
    static int[] sortIndices(int[] v) {
        int[] order = new int[v.length];
        for (int i = 0; i < v.length; i++) {
            int j = i;
            // Insertion sort; the strict > keeps ties in index order: {5, 2, 5, 1} gives {3, 1, 0,
            // 2}.
            while (j > 0 && v[order[j - 1]] > v[i]) {
                order[j] = order[j - 1];
                j--;
            }
            order[j] = i;
        }
        return order;
    }

    static void copyArray(Object src, int srcPos, Object dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }
}
