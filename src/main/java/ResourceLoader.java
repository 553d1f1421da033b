import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Loads pack entries for the minigames. A category is begun, its packs are queued, each busy
 * check loads one more entry, and finishing hands the host the state given to queue.
 *
 * Each entry starts with a tag byte: 'S' a Sprite (the whole entry is given to Sprite.load),
 * 'I' an int count and that many big-endian ints, 'B' the bytes after the tag, 'T' ISO-8859-1
 * strings one per line (backslash + 'n' is a line break). Anything else is returned as it is.
 */
final class ResourceLoader {
    // set by the host while a minigame loads
    static boolean loading;
    static int category;

    /**
     * Decoded or raw entries keyed as "path/entry"; emptied by every beginCategory.
     */
    private static final Hashtable cache = new Hashtable();
    // queued entries still to load: path, entry, raw
    private static final Vector pendingPaths = new Vector();
    /**
     * The three vectors stay in step: index i of each describes the same queued entry.
     */
    private static final Vector pendingEntries = new Vector();
    private static final Vector pendingRaw = new Vector();
    /**
     * Counts every entry queued since the last finishLoading and is not lowered by loadNext, so
     * drawLoading can show progress.
     */
    private static int queuedCount;
    /**
     * -1 while no load is pending.
     */
    private static int nextState = -1;

    // Begins a category: drops what the previous one loaded.
    static void beginCategory(int category) {
        clearCache();
        ResourceLoader.category = category;
    }

    // Queues entries 1..counts[i] of each paths[i] (type 7: only entry counts[i], kept raw); the
    // host idles in state 0 until finishLoading hands it nextState.
    static void queue(byte[] types, String[] paths, int[] counts, int nextState) {
        for (int i = 0; i < paths.length; i++) {
            // Type 7 queues one entry, number counts[i], stored undecoded; other types queue
            // entries 1 to counts[i].
            if (types[i] == 7) {
                add(paths[i], counts[i], true);
            } else {
                for (int e = 1; e <= counts[i]; e++) {
                    add(paths[i], e, false);
                }
            }
        }
        ResourceLoader.nextState = nextState;
        // State 0 is where the host waits, calling loadNext, until finishLoading.
        ButtonInput.queueState(0);
    }

    private static void add(String path, int entry, boolean raw) {
        pendingPaths.addElement(path);
        pendingEntries.addElement(new Integer(entry));
        pendingRaw.addElement(raw ? Boolean.TRUE : Boolean.FALSE);
        queuedCount++;
    }

    // True while queued entries remain; each call loads one of them.
    static boolean loadNext() {
        if (pendingPaths.isEmpty()) {
            return false;
        }
        // Entries load first in, first out, so they arrive in queue order.
        String path = (String) pendingPaths.elementAt(0);
        int entry = ((Integer) pendingEntries.elementAt(0)).intValue();
        boolean raw = ((Boolean) pendingRaw.elementAt(0)).booleanValue();
        pendingPaths.removeElementAt(0);
        pendingEntries.removeElementAt(0);
        pendingRaw.removeElementAt(0);
        byte[] data = Graphics2.readEntry(path, entry);
        // A missing entry is not cached but still counts as loaded; getResource will try reading
        // it again later.
        if (data != null) {
            cache.put(path + "/" + entry, raw ? data : decode(data));
        }
        return true;
    }

    // Ends loading and hands the host the state given to queue.
    static void finishLoading() {
        loading = false;
        pendingPaths.removeAllElements();
        pendingEntries.removeAllElements();
        pendingRaw.removeAllElements();
        queuedCount = 0;
        // The host must get nextState before it is reset to -1.
        ButtonInput.queueState(nextState);
        nextState = -1;
    }

    static void clearCache() {
        cache.clear();
    }

    // A loaded entry, else read directly.
    static Object getResource(String path, int entry) {
        Object o = cache.get(path + "/" + entry);
        if (o != null) {
            return o;
        }
        // A direct read is decoded but not cached, so every miss reads the pack again.
        byte[] data = Graphics2.readEntry(path, entry);
        return data == null ? null : decode(data);
    }

    // A sprite read directly (flag has no effect).
    static Sprite loadSprite(String path, int entry, boolean flag) {
        return toSprite(Graphics2.readEntry(path, entry));
    }

    static Sprite loadSpriteWithColors(String path, int entry, boolean flag, int[] palettes) {
        return loadSprite(path, entry, flag);
    }

    // A sprite from the pack open in Graphics2.
    static Sprite loadSprite(int entry, boolean flag) {
        return toSprite(Graphics2.readEntry(entry));
    }

    // A string table from the pack open in Graphics2.
    static String[] loadStrings(int entry) {
        return (String[]) decode(Graphics2.readEntry(entry));
    }

    private static Sprite toSprite(byte[] data) {
        Sprite s = new Sprite();
        s.load(data, 0);
        return s;
    }

    static Object decode(byte[] data) {
        // Checked first because the tag read below needs at least one byte.
        if (data.length == 0) {
            return data;
        }
        switch (data[0]) {
            case 'S':
                return toSprite(data);
            case 'I':
                try {
                    // Offset 1 skips the tag byte.
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 1, data.length - 1));
                    int[] v = new int[in.readInt()];
                    for (int i = 0; i < v.length; i++) {
                        v[i] = in.readInt();
                    }
                    return v;
                } catch (Exception e) {
                    return null;
                }
            case 'B': {
                byte[] b = new byte[data.length - 1];
                System.arraycopy(data, 1, b, 0, b.length);
                return b;
            }
            case 'T': {
                String text;
                try {
                    // ISO-8859-1 maps each byte to exactly one char; the fallback uses the
                    // platform's default encoding.
                    text = new String(data, 1, data.length - 1, "ISO-8859-1");
                } catch (Exception e) {
                    text = new String(data, 1, data.length - 1);
                }
                Vector lines = new Vector();
                int start = 0;
                // A trailing newline adds no empty line, and two newlines in a row give an empty
                // string. Empty text gives an empty array.
                while (start < text.length()) {
                    int end = text.indexOf('\n', start);
                    if (end < 0) {
                        end = text.length();
                    }
                    lines.addElement(Graphics2.unescape(text.substring(start, end)));
                    start = end + 1;
                }
                String[] s = new String[lines.size()];
                lines.copyInto(s);
                return s;
            }
        }
        return data;
    }

    // Plain loading screen: a bar of the queued entries loaded so far.
    static void drawLoading() {
        Graphics g = Graphics2.graphics;
        g.setColor(0);
        g.fillRect(0, 0, Graphics2.getScreenWidth(), Graphics2.getScreenHeight());
        g.setColor(0xFFFFFF);
        g.drawRect(40, 155, 160, 10);
        // For example, 3 of 12 entries done gives a 160 * 3 / 12 = 40 pixel bar. Multiplying first
        // keeps small fractions from rounding to 0.
        int done = queuedCount - pendingPaths.size();
        // Guards the division when nothing was queued.
        if (queuedCount > 0) {
            g.fillRect(40, 155, 160 * done / queuedCount, 10);
        }
    }
}
