/*
 * Tests career progress, unlocks and saving against MicroEmulator's in-memory record store,
 * without starting the MIDlet. A MicroEmulator whose only working service is STORES is put into
 * MIDletBridge once, and before each test the stores are emptied and reloaded through
 * SaveManager.load. Each test sets Settings and GameScreen statics directly, calls the game's
 * save, reset, lock or stage-update code, and reads the statics or the store back. Only the
 * stage-update test needs a display, so it builds one with installDisplay before GameScreen.update
 * paints.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Career progress, unlocks and saving. The record store is MicroEmulator's in-memory one, which
 * works outside the emulator once MIDletBridge has an emulator that hands it out.
 */
public class ProgressTest
{
    /**
     * One manager serves every test; freshInstall deletes its stores before each test, so saves
     * from one test never reach the next.
     */
    private static final RecordStoreManager STORES = new MemoryRecordStoreManager();

    @BeforeClass
    public static void installRecordStores()
    {
        // The other emulator services answer null, false or nothing, and checkPermission answers 1
        // for any permission.
        MIDletBridge.setMicroEmulator(new MicroEmulator()
        {
            public RecordStoreManager getRecordStoreManager() { return STORES; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return null; }
            public java.io.InputStream getResourceAsStream(String name) { return null; }
            public void notifyDestroyed(MIDletContext context) { }
            public void destroyMIDletContext(MIDletContext context) { }
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { return false; }
        });
    }

    /**
     * Loading right after deleting the stores makes SaveManager start the way it does on a first
     * install, with default locks and no filled slots.
     */
    @Before
    public void freshInstall() throws Exception
    {
        STORES.deleteStores();
        SaveManager.load();
    }

    // Stage 16 follows the last round of a level: the next level starts and its episode opens.
    // Game type 4 is the second of group 0.
    @Test
    public void finishedCareerRoundUnlocksTheNextEpisode() throws Exception
    {
        // GameScreen.update draws, so the Graphics, HUD sprite and font must exist before it runs.
        installDisplay();
        GameScreen.slotIndex = 0;
        Settings.initEpisode(0);
        Settings.episode = 0;
        // Episode 0 at round index 6 is the career position that stage 16 advances from.
        Settings.roundIndex = 6;
        set("stage", 16);
        set("fadeLevel", 255);
        // Before the update, episode 1 and game 4 at episode 1 are locked. After it, both are open
        // while episode 2 stays locked, so the unlock reaches only the next episode.
        assertTrue(Settings.isEpisodeLocked(1));
        assertTrue(Settings.isGameLocked(4, 1));
        GameScreen.update();
        assertEquals(1, Settings.episode);
        assertFalse(Settings.isEpisodeLocked(1));
        assertFalse(Settings.isGameLocked(4, 1));
        assertTrue(Settings.isEpisodeLocked(2));
    }

    /**
     * Writes a private int static of GameScreen by name through reflection.
     */
    private static void set(String field, int value) throws Exception
    {
        Play.field(GameScreen.class, field).setInt(null, value);
    }

    // An off-screen Graphics from MicroEmulator's desktop device, the shared HUD sprite and the font.
    private static void installDisplay() throws Exception
    {
        final J2SEFontManager fonts = new J2SEFontManager();
        final J2SEDeviceDisplay[] display = new J2SEDeviceDisplay[1];
        // getDeviceDisplay creates its J2SEDeviceDisplay on the first call and keeps it in a
        // one-element array. The anonymous class can capture only final locals, and the display
        // needs the context itself as its argument.
        EmulatorContext context = new EmulatorContext()
        {
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return new J2SEInputMethod(); }
            public DeviceDisplay getDeviceDisplay()
            {
                if (display[0] == null)
                {
                    display[0] = new J2SEDeviceDisplay(this);
                }
                return display[0];
            }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources are looked up on the test classpath, with a leading slash added when it is
            // missing, so 24 and /24 reach the same file.
            public java.io.InputStream getResourceAsStream(String name) { return ProgressTest.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name); }
            public boolean platformRequest(String url) { return false; }
        };
        J2SEDevice device = new J2SEDevice();
        // The device is initialised from the large device description and made current before any
        // Image is created below.
        device.init(context, "org/microemu/device/large/device.xml");
        DeviceFactory.setDevice(device);
        Graphics2.graphics = Image.createImage(240, 320).getGraphics();
        // The HUD sprite is loaded from /24 into GameCanvas's private field. getMenuFont is called
        // only so that the font is loaded.
        Play.field(GameCanvas.class, "hudSprite").set(null, ResourceLoader.loadSprite("/24", 1, true));
        TextRenderer.getMenuFont();
    }

    @Test
    public void savedSlotSurvivesARestart() throws Exception
    {
        // Slot 1 is the chosen slot, and a mask of 2 (1 << 1) marks only slot 1 as filled.
        GameScreen.slotIndex = 1;
        GameScreen.slotNames[1] = "ANNA";
        GameScreen.slotFilledMask = 2;
        Settings.ready = true;
        Settings.episode = 2;
        Settings.roundIndex = 4;
        Settings.scores = new int[] { 10, 8, 6, 4 };
        Settings.totalScore = 77;
        Settings.slotIds[0] = 3;
        Settings.racerIds[1] = 7;
        // saveProgress writes the slot's state and commit puts it in the record store; only after
        // that do the cleared statics below test a real round trip.
        GameScreen.saveProgress();
        SaveManager.commit();

        // Every saved value is cleared or changed, so the assertions pass only if load and
        // restoreState read each value back from the store.
        GameScreen.slotNames[1] = null;
        GameScreen.playerName = "";
        GameScreen.slotFilledMask = 0;
        Settings.ready = false;
        Settings.episode = 0;
        Settings.roundIndex = 0;
        Settings.scores = new int[4];
        Settings.totalScore = 0;
        Settings.slotIds[0] = -1;
        Settings.racerIds[1] = -1;

        // load restores the slot mask and the slot names; restoreState then fills playerName and
        // the Settings values from the chosen slot.
        SaveManager.load();
        assertEquals(2, GameScreen.slotFilledMask);
        assertEquals("ANNA", SaveManager.readSlot(1));
        GameScreen.restoreState();
        assertEquals("ANNA", GameScreen.playerName);
        assertTrue(Settings.ready);
        assertEquals(2, Settings.episode);
        assertEquals(4, Settings.roundIndex);
        assertArrayEquals(new int[] { 10, 8, 6, 4 }, Settings.scores);
        assertEquals(77, Settings.totalScore);
        assertEquals(3, Settings.slotIds[0]);
        assertEquals(7, Settings.racerIds[1]);
    }

    @Test
    public void resetProgressClearsScoresSlotsAndUnlocksAndSavesThat() throws Exception
    {
        // Slot 0 is filled (mask 1) with scores, a total and every lock open, then saved and
        // committed, so the reset has stored data to clear.
        GameScreen.slotIndex = 0;
        GameScreen.slotNames[0] = "BEN";
        GameScreen.slotFilledMask = 1;
        Settings.scores = new int[] { 5, 5, 5, 5 };
        Settings.totalScore = 40;
        Settings.episode = 3;
        Settings.unlockAll();
        GameScreen.saveProgress();
        SaveManager.commit();

        // resetGameData is private in GameCanvas, so it is invoked through reflection with no
        // receiver.
        Method reset = GameCanvas.class.getDeclaredMethod("resetGameData");
        reset.setAccessible(true);
        reset.invoke(null);

        // Unlocks and the mask are set again after the reset, so the values checked after load
        // must come from the store and not from what was left in memory.
        Settings.unlockAll();
        GameScreen.slotFilledMask = 1;
        SaveManager.load();
        assertEquals(0, GameScreen.slotFilledMask);
        assertTrue(Settings.isEpisodeLocked(1));
        assertTrue(Settings.isGameLocked(4, 0));
        assertEquals("", SaveManager.readSlot(0));
        // loadSlot(0) reads slot 0's saved progress into Settings; after the reset that gives zero
        // scores, a zero total and episode 0.
        SaveManager.loadSlot(0);
        assertArrayEquals(new int[4], Settings.scores);
        assertEquals(0, Settings.totalScore);
        assertEquals(0, Settings.episode);
    }

    @Test
    public void lockChecksRefuseALockedGameUntilTheCheatOrAnUnlock()
    {
        // On a fresh install, game 4 and group 0 are locked at episode 0. unlockEpisode(0) opens
        // game 5 and group 0 but leaves game 4 locked.
        assertTrue(Settings.isGameLocked(4, 0));
        assertTrue(Settings.isGroup0Locked());
        Settings.unlockEpisode(0);
        assertFalse(Settings.isGameLocked(5, 0));
        assertFalse(Settings.isGroup0Locked());
        assertTrue(Settings.isGameLocked(4, 0));

        // Locks are reset first, so unlockAll alone has to open game 4 at episodes 0 and 2 as well
        // as episode 3.
        Settings.resetLocks();
        Settings.unlockAll();
        assertFalse(Settings.isGameLocked(4, 0));
        assertFalse(Settings.isGameLocked(4, 2));
        assertFalse(Settings.isEpisodeLocked(3));
    }
}
