/*
 * Plays the user's jobs end to end on one MIDlet that boot starts once, driving it through Play
 * with key presses and menu choices. The tests share that running game, so state carries from one
 * to the next. They run in name order, not source order: job05 before job06, the career-end
 * credits before job10CreditsRunAndReturn, and job12's quit before job13, job14 and job16.
 */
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
        // Boot reaches state 6, reports version 1.0.0, then reaches state 8, the sound prompt.
        assertTrue(Play.waitState(6, 0, 600));
        assertEquals("1.0.0", GameCanvas.appVersion);
        assertTrue(Play.waitState(8, 0, 600));
    }

    @Test
    public void job02SoundPromptLeadsToTitleAndMenu() throws Exception {
        // Choosing 30 at the prompt turns sound on and moves to state 9; a -5 press then reaches
        // state 10.
        Play.waitState(8, 0, 600);
        Play.choose(30);
        assertEquals(9, Graphics2.gameState);
        assertTrue(GameState.isEnabled());
        Play.press(-5);
        assertTrue(Play.waitState(10, 0, 20));
    }

    @Test
    public void job03MenuSkipsLockedGroupsUntilTheUnlockCombination() throws Exception {
        // After resetLocks, ten -2 presses never land on item kind 52. Holding '0', '1' and '3'
        // together for one frame unlocks it, and 52 then 79 opens a list of kinds 53 to 72.
        Play.mainMenu();
        Settings.resetLocks();
        for (int i = 0; i < 10; i++) {
            assertNotEquals(52, MenuScreen.getCurrentItemKind());
            Play.press(-2);
        }
        Play.mainMenu();
        GloftKRFA.game.keyPressed(48);
        GloftKRFA.game.keyPressed(49);
        GloftKRFA.game.keyPressed(51);
        Play.frames(1);
        GloftKRFA.game.keyReleased(48);
        GloftKRFA.game.keyReleased(49);
        GloftKRFA.game.keyReleased(51);
        Play.choose(52);
        Play.choose(79);
        assertTrue(MenuScreen.getCurrentItemKind() >= 53 && MenuScreen.getCurrentItemKind() <= 72);
    }

    @Test
    public void job09OptionsTurnSoundOffAndResetProgress() throws Exception {
        // Options 17, 35 and 29 turn sound off. With everything unlocked and slot 0 filled, 17, 27
        // and 30 reset: locks back to 14, no slots, state 17.
        Play.mainMenu();
        GameState.setEnabled(true);
        Play.choose(17);
        Play.choose(35);
        Play.choose(29);
        assertFalse(GameState.isEnabled());
        Play.mainMenu();
        Settings.unlockAll();
        GameScreen.slotFilledMask = 1;
        Play.choose(17);
        Play.choose(27);
        Play.choose(30);
        assertEquals(14, Settings.episodeLocks);
        assertEquals(0, GameScreen.slotFilledMask);
        assertEquals(17, Graphics2.gameState);
    }

    @Test
    public void job10CreditsRunAndReturn() throws Exception {
        Play.mainMenu();
        Play.choose(24);
        assertEquals(24, Graphics2.gameState);
        Play.frames(20);
        Play.press(-7);
        assertTrue(Play.waitState(10, -7, 100));
    }

    @Test
    public void job10CreditsAtTheCareerEndLeadToTheMenu() throws Exception {
        // Starts a career as job05 does, up to state 91, then forces the final ranking: episode 3,
        // its scores, stage 16. -5 moves it to stage 17, -6 opens credits (24), and two -7 presses
        // return to state 10.
        Play.mainMenu();
        Play.choose(75);
        Play.press(-5);
        Play.press(50);
        Play.frames(60);
        Play.press(-6);
        Play.press(-5);
        assertEquals(91, Graphics2.gameState);
        // The ranking after the last round of episode 3, as stage 16 shows it.
        Settings.episode = 3;
        ResultScreen.loadResources();
        ResultScreen.setScores(Settings.scores);
        java.lang.reflect.Field stage = Play.field(GameScreen.class, "stage");
        stage.setInt(null, 16);
        Play.field(GameScreen.class, "fadeLevel").setInt(null, 999);
        Play.frames(5);
        Play.press(-5);
        Play.frames(20);
        assertEquals(17, stage.getInt(null));
        Play.press(-6);
        assertEquals(24, Graphics2.gameState);
        Play.frames(20);
        Play.press(-7);
        Play.frames(20);
        Play.press(-7);
        assertTrue(Play.waitState(10, 0, 10));
    }

    @Test
    public void job12ExitAsksThenSaysGoodbyeAndQuits() throws Exception {
        Play.mainMenu();
        // Exit (25) and then 30 go to state 101, which ends in state -1.
        Play.choose(25);
        Play.choose(30);
        assertEquals(101, Graphics2.gameState);
        assertTrue(Play.waitState(-1, 0, 200));
    }

    @Test
    public void job05CareerNamesASlotAndStartsTheFirstRound() throws Exception {
        // 75 and -5 open state 76; key 50 and -6 reach 91, and -7 returns to state 10. Starting
        // again reaches host state 47 with slot 0 saved as "A" and its bit set.
        Play.mainMenu();
        Play.choose(75);
        Play.press(-5);
        assertEquals(76, Graphics2.gameState);
        Play.press(50);
        Play.frames(60);
        Play.press(-6);
        assertEquals(91, Graphics2.gameState);
        Play.frames(5);
        Play.press(-7);
        assertTrue(Play.waitState(10, 0, 5));
        Play.choose(75);
        Play.press(-5);
        assertTrue(Play.waitState(47, -5, 600));
        assertEquals("A", SaveManager.readSlot(0));
        assertEquals(1, GameScreen.slotFilledMask & 1);
    }

    @Test
    public void job14ProgressSurvivesARestart() throws Exception {
        // Writes slot 1 (B, episode 2) with locks 6, commits, wipes the in-memory copies, then
        // load and loadSlot must bring each one back.
        Play.mainMenu();
        Settings.unlockAll();
        Settings.episodeLocks = 6;
        GameScreen.slotNames[1] = "B";
        Settings.episode = 2;
        SaveManager.writeSlot(1);
        GameScreen.slotFilledMask |= 2;
        SaveManager.commit();
        Settings.resetLocks();
        GameScreen.slotFilledMask = 0;
        Settings.episode = 0;
        SaveManager.load();
        assertEquals(6, Settings.episodeLocks);
        assertEquals(2, GameScreen.slotFilledMask & 2);
        SaveManager.loadSlot(1);
        assertEquals(2, Settings.episode);
        assertEquals("B", GameScreen.playerName);
    }

    @Test
    public void job04FreePlayRoundEndsOnTheResultScreenAndReturnsToTheList() throws Exception {
        // A round with its tutorial skipped reaches host state 5 as a win; -5 returns to state 52.
        Play.freePlay();
        Play.skipTutorial();
        assertTrue(Play.waitHost(5, -5, 900));
        assertTrue(ButtonInput.isWon());
        Play.press(-5);
        assertTrue(Play.waitState(52, 0, 60));
    }

    @Test
    public void job06TutorialOnceThenTimedRound() throws Exception {
        // After resetFlags the tutorial opens, and alternating -6 and -5 pages it shut. The clock
        // then runs, -6 opens pause (31), and a second round shows no tutorial.
        LevelController.resetFlags();
        Play.freePlay();
        for (int i = 0; i < 100 && !LevelController.active; i++) {
            Play.frames(1);
        }
        assertTrue(LevelController.active);
        for (int i = 0; i < 60 && LevelController.active; i++) {
            Play.press(i % 2 == 0 ? -6 : -5);
            Play.frames(10);
        }
        assertFalse(LevelController.active);
        Play.skipTutorial();
        long left = ButtonInput.getTimeRemaining();
        Play.frames(10);
        assertTrue(ButtonInput.getTimeRemaining() < left);
        Play.press(-6);
        assertEquals(31, Graphics2.gameState);
        Play.mainMenu();
        Play.freePlay();
        Play.frames(100);
        assertFalse(LevelController.active);
    }

    @Test
    public void job07PauseMenuResumesRestartsAndQuits() throws Exception {
        // From pause (31), 99 resumes to 47. 73 with 30 restarts, putting the host below state 3,
        // and 33 with 30 quits to state 10.
        Play.freePlay();
        Play.skipTutorial();
        Play.frames(30);
        Play.press(-6);
        assertEquals(31, Graphics2.gameState);
        Play.choose(99);
        assertEquals(47, Graphics2.gameState);
        Play.press(-6);
        Play.choose(73);
        Play.choose(30);
        assertTrue(ButtonInput.currentState < 3);
        Play.skipTutorial();
        Play.press(-6);
        Play.choose(33);
        Play.choose(30);
        assertTrue(Play.waitState(10, 0, 60));
    }

    @Test
    public void job08HelpFromTheMenuAndInGame() throws Exception {
        Play.mainMenu();
        Play.choose(23);
        Play.choose(26);
        assertEquals(26, Graphics2.gameState);
        Play.frames(5);
        // A click holds the key for several frames: back leaves the page for the topic list only.
        GloftKRFA.game.keyPressed(-7);
        Play.frames(5);
        GloftKRFA.game.keyReleased(-7);
        Play.frames(2);
        assertEquals(23, Graphics2.gameState);
        // From the in-round pause menu, 23 goes straight to help page 26.
        Play.freePlay();
        Play.skipTutorial();
        Play.press(-6);
        Play.choose(23);
        assertEquals(26, Graphics2.gameState);
    }

    @Test
    public void job13MenuMusicComesBackAfterIdling() throws Exception {
        // After sound stops and the app is hidden and shown again, sound 0 resumes by itself after
        // more than 50 and fewer than 120 frames.
        Play.mainMenu();
        GameState.setEnabled(true);
        GameState.stopAll();
        assertFalse(GameState.isPlaying());
        GloftKRFA.game.hideNotify();
        GloftKRFA.game.showNotify();
        int frame = 0;
        while (frame < 120 && !GameState.isPlaying()) {
            Play.frames(1);
            frame++;
        }
        assertTrue(frame > 50 && frame < 120);
        assertEquals(0, GameState.getLastSound());
    }

    @Test
    public void job16PausingTheAppStopsSoundAndOpensThePauseMenu() throws Exception {
        // pauseApp stops the playing sound; after startApp and two frames the round is in state
        // 31.
        Play.freePlay();
        Play.skipTutorial();
        Play.frames(30);
        GameState.setEnabled(true);
        GameState.playSound(0, 0, 0);
        assertTrue(GameState.isPlaying());
        GloftKRFA midlet = (GloftKRFA) Graphics2.midlet;
        midlet.pauseApp();
        assertFalse(GameState.isPlaying());
        midlet.startApp();
        Play.frames(2);
        assertEquals(31, Graphics2.gameState);
    }
}
