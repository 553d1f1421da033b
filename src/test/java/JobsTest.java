import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The user's jobs, played through the MIDlet as MicroEmulator runs it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    @BeforeClass
    public static void boot() throws Exception {
        Play.boot();
    }

    @Test
    public void job01BootShowsIntroSplashAndSoundPrompt() throws Exception {
        assertTrue(Play.waitState(6, 0, 600));
        assertEquals("1.0.0", GameCanvas.appVersion);
        assertTrue(Play.waitState(8, 0, 600));
    }

    @Test
    public void job02SoundPromptLeadsToTitleAndMenu() throws Exception {
        Play.waitState(8, 0, 600);
        Play.choose(30);
        assertEquals(9, Graphics2.gameState);
        assertTrue(GameState.isEnabled());
        Play.press(-5);
        assertTrue(Play.waitState(10, 0, 20));
    }
}
