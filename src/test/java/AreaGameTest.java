import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** How AreaGameScreen (type 0) ends its game and hands its finish order to the host's ranking. */
public class AreaGameTest {

    @BeforeClass
    public static void installDevice() throws Exception {
        HostTest.installDevice();
    }

    private static void set(String name, Object value) throws Exception {
        // Writes a static of AreaGameScreen directly, bypassing its game logic.
        Play.field(AreaGameScreen.class, name).set(null, value);
    }

    @Test
    public void playersTiedAtTenRankInTheOrderTheyReachedIt() throws Exception {
        Settings.startLevel(0, 0);
        // Player 1 reached 10 first, the user in the same round after him; player 3 stopped at 9.
        set("scores", new int[] {10, 10, 10, 9});
        set("finishOrder", new int[] {1, 0, -1});
        set("state", new Integer(3));
        set("moveTimer", new Integer(-1));
        // In state 3 with a finish order set, this ends the game and fills the host's slot values.
        AreaGameScreen.changeState(3);
        // Slots are user, players 3, 2, 1; the host's last index is first place.
        int[] order = Graphics2.sortIndices(ButtonInput.getSlotValues());
        // Player 1 finished first, so his slot (3) is first, then the user, player 2, and player 3
        // on 9.
        assertEquals(3, order[3]);
        assertEquals(0, order[2]);
        assertEquals(2, order[1]);
        assertEquals(1, order[0]);
    }

    @Test
    public void decidedGameWaitsInItsResultStateBeforeClosing() throws Exception {
        LevelController.setFreePlaySeenFlags(1 << 0);
        Settings.startLevel(0, 0);
        // Runs until the host plays, so the screen has started before its fields are forced.
        for (int i = 0; i < 50 && ButtonInput.getState() != 3; i++) {
            ButtonInput.updateGame();
            ButtonInput.drawGame();
            Graphics2.endFrame();
        }
        // The user reached 10 first and the board animation has run to its end.
        set("finishOrder", new int[] {0, -1, -1});
        set("answered", Boolean.TRUE);
        set("frameIndex", new Integer(66));
        set("subState", new Integer(2));
        set("state", new Integer(2));
        set("moveTimer", new Integer(0));
        // Called twice: the first call decides the game, the second is the frame after it.
        AreaGameScreen.changeState(3);
        AreaGameScreen.changeState(3);
        // Still in the win state a frame later, not already on the way out (6).
        assertEquals(1, Play.field(AreaGameScreen.class, "state").getInt(null));
    }
}
