import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** How AreaGameScreen (type 0) hands its finish order to the host's ranking. */
public class AreaGameTest {

    @BeforeClass
    public static void installDevice() throws Exception {
        HostTest.installDevice();
    }

    private static void set(String name, Object value) throws Exception {
        Field f = AreaGameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    public void playersTiedAtTenRankInTheOrderTheyReachedIt() throws Exception {
        Settings.startLevel(0, 0);
        // Player 1 reached 10 first, the user in the same round after him; player 3 stopped at 9.
        set("scores", new int[] {10, 10, 10, 9});
        set("chosen", new int[] {1, 0, -1});
        set("state", new Integer(3));
        set("moveTimer", new Integer(-1));
        AreaGameScreen.changeState(3);
        // Slots are user, players 3, 2, 1; the host's last index is first place.
        int[] order = Graphics2.sortIndices(ButtonInput.getSlotValues());
        assertEquals(3, order[3]);
        assertEquals(0, order[2]);
        assertEquals(2, order[1]);
        assertEquals(1, order[0]);
    }
}
