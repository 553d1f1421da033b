import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * How a minigame's round ends and what score it reports: StageMenu (type 17) when its time runs
 * out, GameScreen3 (type 10) on its last hit.
 */
public class MinigameEndTest {

    @BeforeClass
    public static void installDevice() throws Exception {
        HostTest.installDevice();
    }

    @Test
    public void stageMenuRoundThatRunsOutOfTimeIsRankedNotTimedOut() {
        HostTest.startFreePlay(17, true);
        // Capped at 2000 frames, so a round that never ends fails on the state check instead of
        // hanging the run.
        for (int i = 0; i < 2000 && !ButtonInput.isGameOver(); i++) {
            HostTest.frame();
        }
        // No answer scores 0, last place: the lose screen 6, not the time-out screen 7.
        assertEquals(6, ButtonInput.getState());
    }

    /**
     * Reads a static field only: get(null) on an instance field throws NullPointerException.
     */
    private static Object field(Class c, String name) throws Exception {
        return Play.field(c, name).get(null);
    }

    @Test
    public void laneGameHitOnTheOnlyEntryLeftIsReported() throws Exception {
        HostTest.startRound(10);
        // One entry of type 0 in the middle of lane 0's hit zone, and the key for type 0 goes down.
        int[] zone = ((int[][]) field(GameScreen3.class, "hitZones"))[0];
        ((int[][]) field(GameScreen3.class, "entries"))[0] =
                new int[] {0, 0, (zone[2] + zone[3]) / 2, (zone[0] + zone[1]) / 2, 1, 1};
        Play.field(GameScreen3.class, "entryCount").setInt(null, 1);
        ((boolean[]) field(Graphics2.class, "keyHit"))[1] = true;
        // Both keyHit[1] and lastKey are set, so the key for type 0 reads as down either way it is
        // checked.
        Play.field(Graphics2.class, "lastKey").setInt(null, 1);
        GameScreen3.handleCommand(4);
        assertEquals(1, ((Integer) field(ButtonInput.class, "playerScore")).intValue());
    }
}
