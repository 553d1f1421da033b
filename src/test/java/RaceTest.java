/*
 * Loads the shipped race course from classpath resources into the static Level, TileLayer and
 * Screen engines, then moves the player actor and checks stepping, collision, finish markers and
 * the camera. Every test changes these shared statics, so loadCourse rebuilds the whole course
 * before each test. It loads the map, sprites, action tables, actor states, the tile layer and the
 * screen size, in that order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;

/** The race engine of minigame type 13 (Level, TileLayer, Screen) on the shipped course. */
public class RaceTest {

    /**
     * PLAYER is the actor index moved by every test; HURDLE is the animation the first object
     * ahead of the player is expected to carry.
     */
    private static final int PLAYER = 3;
    private static final int HURDLE = 8;

    /**
     * Reads the whole resource into memory in 4 KB chunks; the loop ends when read returns -1 at
     * end of stream, and also on a 0 return.
     */
    private static byte[] read(String name) throws Exception {
        InputStream in = RaceTest.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Sprite sprite(String name) throws Exception {
        Sprite s = new Sprite();
        s.load(read(name), 0);
        return s;
    }

    /**
     * Returns the resource's bytes without the first one; the three tile tables are passed to
     * TileLayer.init in this form.
     */
    private static byte[] table(String name) throws Exception {
        byte[] d = read(name);
        byte[] b = new byte[d.length - 1];
        System.arraycopy(d, 1, b, 0, b.length);
        return b;
    }

    @Before
    public void loadCourse() throws Exception {
        Screen.reset(0);
        Level.loadMap(read("/7/1"), 4);
        Level.setSprite(0, sprite("/8/7"));
        Level.setSprite(2, sprite("/8/3"));
        // Fifteen action tables of {1, 1, 1, 1} are installed, and then each actor's state 1 is
        // set to -1.
        int[][] states = new int[15][];
        for (int s = 0; s < 15; ++s) {
            states[s] = new int[] {1, 1, 1, 1};
        }
        Level.setActionTables(states);
        for (int a = 0; a < Level.actorCount; ++a) {
            Level.setState(1, a, -1);
        }
        // Layer 0 is built from the three trimmed tables and the tile sprite. setSize then gives
        // the 240 x 320 view that the camera tests check against.
        TileLayer.init(0, table("/8/4"), table("/8/5"), table("/8/6"), sprite("/8/1"), true, 16, 1, 0);
        Screen.setSize(240, 320);
    }

    @Test
    public void racerAdvancesAtItsSpeedUntilAnObstacleStopsIt() {
        // One step with a motion of 5 moves the player from x to x + 5.
        int x = Level.getX(PLAYER);
        Level.setMotion(1, 5, PLAYER);
        Level.step(PLAYER);
        assertEquals(x + 5, Level.getX(PLAYER));

        // After 200 more steps the player is expected to be stopped, so one further step leaves x
        // unchanged.
        for (int i = 0; i < 200; ++i) {
            Level.step(PLAYER);
        }
        int stoppedAt = Level.getX(PLAYER);
        Level.step(PLAYER);
        assertEquals(stoppedAt, Level.getX(PLAYER));
        int hurdle = Level.findObject(PLAYER, 3);
        assertEquals(HURDLE, ((Actor) Level.objects[hurdle]).animation);
        assertTrue(stoppedAt < Level.getObjectX(hurdle));
        // The player does not overlap the hurdle at the stop point but does one pixel further on,
        // so the stop is the last free x.
        assertTrue(!Level.collides(PLAYER, 0, hurdle, 0));
        Level.setPosition(stoppedAt + 1, Level.getY(PLAYER), PLAYER);
        assertTrue(Level.collides(PLAYER, 0, hurdle, 0));
    }

    @Test
    public void passingTheEndMarkerFinishesTheRace() {
        // BattleGame.checkMarker: a type 10 marker passed moves to the next, up to lastMarker;
        // the race ends when the player's x passes a type 15 marker.
        int index = 0;
        // The player moves 5 px per pass. The marker index advances only past type 10 markers and
        // only up to lastMarker, and the loop ends at a type 15 marker.
        boolean finished = false;
        int x = Level.getX(PLAYER);
        for (int i = 0; i < 1000 && !finished; ++i) {
            x += 5;
            Level.setPosition(x, Level.getY(PLAYER), PLAYER);
            int markerX = Level.markers[index] & 0xFFFF;
            if (Level.getX(PLAYER) > markerX) {
                if (Level.getMarkerType(index) == 15) {
                    finished = true;
                } else if (Level.getMarkerType(index) == 10 && index < Level.lastMarker) {
                    ++index;
                }
            }
        }
        assertTrue(finished);
        // The finish must come after every earlier marker, with the index equal to lastMarker, and
        // inside the course width.
        assertEquals(Level.lastMarker, index);
        assertTrue(Level.getX(PLAYER) < TileLayer.getWidth(0));
    }

    @Test
    public void cameraKeepsThePlayerInViewWithinTheCourse() {
        // The player is swept across the course in 37 px steps, and the camera is updated after
        // each step.
        Screen.follow(PLAYER, 2);
        int width = TileLayer.getWidth(0);
        for (int x = Level.getX(PLAYER); x < width; x += 37) {
            Level.setPosition(x, Level.getY(PLAYER), PLAYER);
            Screen.updateCamera();
            int camX = TileLayer.getX(0);
            int camY = TileLayer.getY(0);
            // The camera never shows past the layer edges, the player's centre x stays inside the
            // 240 px view, and its y relative to the camera stays within 0 to 320.
            assertTrue(camX >= 0 && camX + 240 <= width);
            assertTrue(camY >= 0 && camY + 320 <= TileLayer.getHeight(0));
            assertTrue(Level.getCenterX(PLAYER) >= 0 && Level.getCenterX(PLAYER) < 240);
            assertTrue(Level.getY(PLAYER) - camY >= 0 && Level.getY(PLAYER) - camY <= 320);
        }
    }

    @Test
    public void cameraFlagThreeLeadsThePlayerAndASmoothDragEnds() {
        // With follow flag 3 the camera sits 180 px to the left of the player: 1000 - 180 = 820.
        Level.setPosition(1000, Level.getY(PLAYER), PLAYER);
        Screen.follow(PLAYER, 3);
        Screen.updateCamera();
        assertEquals(1000 - 180, TileLayer.getX(0));
        // The course is as high as the view, so the drag moves along x only and then ends.
        Screen.follow(PLAYER, 1);
        // With settled set, updateCamera is called until dragging clears or 200 updates have run.
        Screen.settled = true;
        boolean ended = false;
        for (int i = 0; i < 200 && !ended; ++i) {
            Screen.updateCamera();
            ended = !Screen.dragging;
        }
        assertTrue(ended);
        // Flag 1 leaves the camera 120 px to the left of the player, half the 240 px view: 1000 -
        // 120 = 880.
        assertEquals(1000 - 120, TileLayer.getX(0));
    }
}
