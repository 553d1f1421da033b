/*
 * Checks sound from GameState through SoundBackend into MicroEmulator's players, watched through
 * SilentMixerProvider.running. Before each test, sounds are preloaded, every sound is stopped and
 * sound is enabled again, so no clip from an earlier test is still listed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import org.junit.Before;
import org.junit.Test;

// Sound through GameState and SoundBackend into MicroEmulator's MMAPI, played on SilentMixerProvider.
public class SoundTest {

    @Before
    public void setUp() {
        GameState.preload();
        GameState.stopAll();
        GameState.setEnabled(true);
    }

    @Test
    public void soundOffPlaysNothing() {
        // With sound disabled, playSound must start no clip at all.
        GameState.setEnabled(false);
        GameState.playSound(0, 13, 1);
        assertFalse(GameState.isPlaying());
        assertTrue(SilentMixerProvider.running.isEmpty());
    }

    @Test
    public void loopingTrackPlaysUntilStopped() throws Exception {
        GameState.playSound(0, 0, 0);
        // The wait is well past the 100 ms after which a clip that is not looping forever ends
        // itself. A clip that is still listed after tick therefore shows that track 0 was looped
        // forever.
        Thread.sleep(400);
        SoundBackend.tick();
        assertTrue(GameState.isPlaying());
        assertEquals(1, SilentMixerProvider.running.size());
    }

    @Test
    public void stopAllStopsEverything() {
        GameState.playSound(0, 0, 0);
        assertTrue(GameState.isPlaying());
        GameState.stopAll();
        assertFalse(GameState.isPlaying());
        assertTrue(SilentMixerProvider.running.isEmpty());
    }

    @Test
    public void volumeChangeReachesPlayer() {
        // MicroEmulator's own players offer no VolumeControl, so the channel gets one that does.
        final int[] level = { -1 };
        // getControl answers with the proxy itself, so any control request gets its VolumeControl
        // side, and setLevel records the level it is given.
        SoundBackend.players[0] = (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Player.class, VolumeControl.class }, new InvocationHandler() {
            public Object invoke(Object self, Method m, Object[] a) {
                if (m.getName().equals("getControl")) return self;
                if (m.getName().equals("setLevel")) level[0] = ((Integer) a[0]).intValue();
                return m.getReturnType() == int.class ? Integer.valueOf(0) : null;
            }
        });
        SoundBackend.setVolume(66);
        // The channel is cleared right after the call, so no later test reuses the proxy.
        SoundBackend.players[0] = null;
        assertEquals(66, level[0]);
    }
}
