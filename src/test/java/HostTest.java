import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The minigame host (ButtonInput): a free-play round from enterScreen to its result, dispatch,
 * the once-per-type tutorial and the pause menu's restart. Rounds use type 9 (MemoryGameScreen),
 * whose tutorial has one page, at 100 ms per frame on MicroEmulator's J2SE device (fonts, images).
 */
public class HostTest {

    /**
     * Type 9's tutorial has a single page, so one key closes it.
     */
    private static final int MEMORY = 9;

    @BeforeClass
    public static void installDevice() throws Exception {
        // The device is installed once per JVM; other test classes call this again and keep it.
        if (DeviceFactory.getDevice() == null) {
            final InputMethod input = new J2SEInputMethod();
            final FontManager fonts = new J2SEFontManager();
            // An array, so the context can return a display that is created after the context
            // itself.
            final DeviceDisplay[] display = new DeviceDisplay[1];
            EmulatorContext context = new EmulatorContext() {
                public DisplayComponent getDisplayComponent() { return null; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return display[0]; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) { return HostTest.class.getResourceAsStream(name); }
                public boolean platformRequest(String url) { return false; }
            };
            display[0] = new J2SEDeviceDisplay(context);
            DeviceFactory.setDevice(DeviceImpl.create(context, HostTest.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        }
        // What the GameCanvas constructor and its boot states set up: the two soft-key buttons,
        // the HUD sprite and the menu font.
        Method initButtons = GameCanvas.class.getDeclaredMethod("initButtons", int.class);
        initButtons.setAccessible(true);
        initButtons.invoke(null, 70);
        // The two soft-key buttons sit in the bottom corners of a 240x320 screen, each 60x27.
        GameCanvas.addButtonEx(-6, 0, 293, 60, 27, true, -1);
        GameCanvas.addButtonEx(-7, 180, 293, 60, 27, true, -1);
        GameCanvas.hudSprite = ResourceLoader.loadSprite("/24", 1, true);
        TextRenderer.getMenuFont();
        Graphics2.graphics = Image.createImage(240, 320).getGraphics();
        // At 100 ms per frame, 10 frames are one second of game time; the time checks below depend
        // on it.
        Graphics2.frameTime = 100;
    }

    @Before
    public void clearTutorialsAndKeys() {
        // Each test starts from state 47 with no tutorial seen, no keys and no active session.
        LevelController.resetFlags();
        Graphics2.resetKeys();
        Graphics2.gameState = 47;
        GameCanvas.sessionActive = false;
    }

    private static void press(int key) throws Exception {
        ((boolean[]) Play.field(Graphics2.class, "keyHit").get(null))[key] = true;
    }

    /** One frame of state 47: update and draw the host, then drop the key edges. */
    static void frame() {
        ButtonInput.updateGame();
        ButtonInput.drawGame();
        Graphics2.endFrame();
    }

    /** Runs frames until the host is in state `state` (at most `max` frames). */
    private static void runUntil(int state, int max) {
        // Stops at the first frame in that state, then fails if it never got there.
        for (int i = 0; i < max && ButtonInput.getState() != state; i++) {
            frame();
        }
        assertEquals(state, ButtonInput.getState());
    }

    static void startFreePlay(int type, boolean tutorialSeen) {
        if (tutorialSeen) {
            LevelController.setFreePlaySeenFlags(1 << type);
        }
        Settings.startLevel(0, type);
    }

    /** A free-play round of the type, its tutorial seen, run until it plays (state 3, no message up). */
    static void startRound(int type) {
        startFreePlay(type, true);
        // The round plays only once the host is in state 3 and no tutorial message is up.
        for (int i = 0; i < 100 && (ButtonInput.getState() != 3 || LevelController.active); i++) {
            frame();
        }
    }

    @Test
    public void freePlayRoundEndsInAResultWithTheRankingRewards() throws Exception {
        startFreePlay(MEMORY, true);
        // 2000 frames, 200 seconds, bounds a round that never ends.
        for (int i = 0; i < 2000 && !ButtonInput.isGameOver(); i++) {
            frame();
        }
        assertTrue(ButtonInput.isGameOver());
        int[] rewards = (int[]) ButtonInput.getSlotValues().clone();
        int[] sorted = (int[]) rewards.clone();
        Arrays.sort(sorted);
        // The four slots get each reward exactly once.
        assertArrayEquals(ButtonInput.REWARD_VALUES, sorted);
        // Slot 0 is the user; rank 0 gets the last reward value.
        assertEquals(ButtonInput.REWARD_VALUES[3 - ButtonInput.playerRank], rewards[0]);
        // First place is the win screen (5); any other rank a loss (6, or 7 on a time-out).
        assertEquals(ButtonInput.playerRank == 0, ButtonInput.getState() == 5);

        // 5 confirms the result; closing takes two frames.
        press(5);
        frame();
        frame();
        assertTrue(ButtonInput.isClosed());
        assertArrayEquals(rewards, Settings.scores);
    }

    @Test
    public void dispatchSendsEachTypeToItsClass() throws Exception {
        // Code 0 makes each class queue its own pack under its loader category (minigames.md §1b).
        String[] packs = { "/9", "/11", "/3", "/16", "/15", "/4", "/6", "/5", "/13", "/17", "/19",
                "/18", "/10", "/8", "/10", "/10", "/12", "/21" };
        Field pending = Play.field(ResourceLoader.class, "pendingPaths");
        for (int type = 0; type < 18; type++) {
            // Empties the queue, so element 0 is the pack this type queued.
            ResourceLoader.finishLoading();
            ButtonInput.currentGameType = (byte) type;
            ButtonInput.dispatchScreen(0);
            assertEquals("category of type " + type, ButtonInput.getGameCategory(type), ResourceLoader.category);
            assertEquals("pack of type " + type, packs[type], ((Vector) pending.get(null)).elementAt(0));
        }
        ResourceLoader.finishLoading();
    }

    @Test
    public void tutorialShowsOncePerTypeAndNotAgain() throws Exception {
        startFreePlay(MEMORY, false);
        runUntil(3, 50);
        // The tutorial needs some frames after state 3 to come up.
        for (int i = 0; i < 20; i++) {
            frame();
        }
        assertTrue(LevelController.active);
        press(18);
        frame();
        assertFalse(LevelController.active);

        // The first run marked the tutorial as seen, so it must not show again.
        startFreePlay(MEMORY, false);
        runUntil(3, 50);
        frame();
        assertFalse(LevelController.active);
    }

    @Test
    public void pauseMenuRestartStartsTheRoundOver() throws Exception {
        startFreePlay(MEMORY, true);
        runUntil(3, 50);
        // 100 frames spend about 10 seconds, more than 5 of them.
        for (int i = 0; i < 100; i++) {
            frame();
        }
        long full = ButtonInput.getTimeUsed() + ButtonInput.getTimeRemaining();
        assertTrue(ButtonInput.getTimeRemaining() < full - 5000);

        // GameCanvas state 73, "yes" on the restart question.
        ButtonInput.gameSprite.setAnimation(0, 1);
        ButtonInput.dispatchScreen(7);
        frame();
        assertEquals(0, ButtonInput.getState());
        runUntil(3, 100);
        // A restart refills the timer to nearly full.
        assertTrue(ButtonInput.getTimeRemaining() > full - 2000);
    }
}
