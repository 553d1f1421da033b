import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** How StageMenu (type 17) ends a round when its time runs out. */
public class MinigameEndTest {

    @BeforeClass
    public static void installDevice() throws Exception {
        HostTest.installDevice();
    }

    @Test
    public void stageMenuRoundThatRunsOutOfTimeIsRankedNotTimedOut() {
        LevelController.setFlagsTwo(1 << 17);
        Settings.startLevel(0, 17);
        for (int i = 0; i < 2000 && !ButtonInput.isGameOver(); i++) {
            ButtonInput.updateGame();
            ButtonInput.drawGame();
            Graphics2.endFrame();
        }
        // No answer scores 0, last place: the lose screen 6, not the time-out screen 7.
        assertEquals(6, ButtonInput.getState());
    }
}
