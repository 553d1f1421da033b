import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The arrow shooter GameScreen2 (type 4): typed answers fire at arrows heading for the center. */
public class ArrowGameTest {

    @BeforeClass
    public static void installDevice() throws Exception {
        HostTest.installDevice();
    }

    private static void set(String name, Object value) throws Exception {
        Play.field(GameScreen2.class, name).set(null, value);
    }

    @Test
    public void shotThatLeavesTheScreenUnlocksInput() throws Exception {
        HostTest.startRound(4);
        // Answer 4 was typed and its bullet missed: it flies straight up from near the top edge.
        set("currentInput", new Integer(4));
        set("waitClear", Boolean.TRUE);
        ((int[]) Play.field(GameScreen2.class, "bulletSpeed").get(null))[0] = Graphics2.toFixed(3);
        ((int[]) Play.field(GameScreen2.class, "bulletX").get(null))[0] = Graphics2.toFixed(120);
        ((int[]) Play.field(GameScreen2.class, "bulletY").get(null))[0] = Graphics2.toFixed(5);
        ((int[]) Play.field(GameScreen2.class, "bulletAngle").get(null))[0] = 3 * Graphics2.rightAngle;
        // Two updates move the bullet off screen before the clear key is read.
        GameScreen2.handleCommand(3);
        GameScreen2.handleCommand(3);
        // The clear key takes effect once the bullet is gone.
        Play.field(Graphics2.class, "lastKey").setInt(null, 17);
        GameScreen2.handleCommand(4);
        assertEquals(-1, Play.field(GameScreen2.class, "currentInput").getInt(null));
    }
}
