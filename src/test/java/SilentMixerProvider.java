/*
 * A javax.sound MixerProvider whose single mixer hands out clips that make no sound. The mixer and
 * the clips are dynamic proxies: only the methods named in each handler do anything, and every
 * other call goes to fallback, which returns a neutral value for the method's return type. All
 * clips share the static running list and lock on it. start or a loop that is not forever adds the
 * clip and schedules endLater, which stops it 100 ms later on a daemon thread. stop or close
 * removes the clip and sends STOP to its listeners.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test-only sound device: a javax.sound mixer whose clips play silently, so MicroEmulator's MMAPI
 * (Manager.createPlayer -> AudioSystem.getLine(Clip)) works on a machine with no sound card.
 * Registered in src/test/resources/META-INF/services. `running` lists the clips now playing; a clip
 * not looping forever (loop(-1)) ends by itself after 100 ms.
 */
public class SilentMixerProvider extends MixerProvider {

    /**
     * Shared by every clip and read by the tests; every access from the clip handler holds this
     * list's lock.
     */
    static final List<Object> running = new ArrayList<Object>();

    static final Mixer.Info INFO = new Mixer.Info("Silent", "test", "silent mixer", "1") { };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        // isLineSupported is true only for Clip lines, getMaxLines answers -1 (no limit in
        // javax.sound), and getLine returns a new clip on each call.
        return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class[] { Mixer.class }, new InvocationHandler() {
            public Object invoke(Object self, Method m, Object[] a) {
                String n = m.getName();
                if (n.equals("getMixerInfo")) return INFO;
                if (n.equals("isLineSupported")) return Boolean.valueOf(((Line.Info) a[0]).getLineClass() == Clip.class);
                if (n.equals("getMaxLines")) return Integer.valueOf(-1);
                if (n.equals("getLine")) return newClip();
                // Only the no-argument getSourceLineInfo is answered here; the overload that takes
                // a Line.Info reaches fallback and gets an empty array.
                if (n.equals("getSourceLineInfo") && a == null) return new Line.Info[] { new Line.Info(Clip.class) };
                return fallback(self, m, a);
            }
        });
    }

    static Clip newClip() {
        final List<LineListener> listeners = new ArrayList<LineListener>();
        // Each clip's own state is held in final locals that the handler can capture: its
        // listeners, and whether the last loop call asked to loop forever.
        final boolean[] looping = new boolean[1];
        return (Clip) Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class[] { Clip.class }, new InvocationHandler() {
            public Object invoke(Object self, Method m, Object[] a) {
                String n = m.getName();
                // Holding the running lock keeps each call atomic against the stop made by the
                // endLater thread.
                synchronized (running) {
                    // loop(-1) marks the clip as looping, so nothing ends it. Any other count ends
                    // it after 100 ms. start adds the clip and schedules its end only if the clip
                    // is not already running, so a repeated start changes nothing.
                    if (n.equals("addLineListener")) listeners.add((LineListener) a[0]);
                    else if (n.equals("loop")) { looping[0] = ((Integer) a[0]).intValue() == -1; if (!running.contains(self)) running.add(self); if (!looping[0]) endLater((Clip) self); }
                    else if (n.equals("start")) { if (!running.contains(self)) { running.add(self); if (!looping[0]) endLater((Clip) self); } }
                    else if (n.equals("isRunning") || n.equals("isActive")) return Boolean.valueOf(running.contains(self));
                    else if (n.equals("getLineInfo")) return new Line.Info(Clip.class);
                    else if (n.equals("stop") || n.equals("close")) {
                        // STOP is sent only if the clip was in the list, so a second stop or close
                        // sends nothing. The listeners are copied first, so a listener may remove
                        // itself during update.
                        if (running.remove(self)) {
                            for (LineListener l : new ArrayList<LineListener>(listeners)) l.update(new LineEvent((Line) self, LineEvent.Type.STOP, 0));
                        }
                    } else return fallback(self, m, a);
                }
                // Every call handled above, other than the ones that return a value, answers null.
                return null;
            }
        });
    }

    /**
     * The daemon thread does not keep the JVM alive. stop goes back through the proxy, so the
     * removal and the STOP event happen as for any other stop.
     */
    static void endLater(final Clip clip) {
        Thread t = new Thread() {
            public void run() {
                try { Thread.sleep(100); } catch (InterruptedException e) { }
                clip.stop();
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /**
     * equals compares identity and hashCode gives the identity hash, which keeps the running
     * list's contains and remove working on proxies. Other calls get false, zero, an empty array
     * or null, by return type.
     */
    static Object fallback(Object self, Method m, Object[] a) {
        Class<?> t = m.getReturnType();
        if (m.getName().equals("equals")) return Boolean.valueOf(self == a[0]);
        if (m.getName().equals("hashCode")) return Integer.valueOf(System.identityHashCode(self));
        if (m.getName().equals("toString")) return "silent";
        if (t == boolean.class) return Boolean.FALSE;
        if (t == int.class) return Integer.valueOf(0);
        if (t == long.class) return Long.valueOf(0);
        if (t == float.class) return Float.valueOf(0);
        if (t.isArray()) return java.lang.reflect.Array.newInstance(t.getComponentType(), 0);
        return null;
    }
}
