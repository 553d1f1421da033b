/*
 * Tests how MorrisGame's private static board code builds and shifts its layout, reaching the
 * fields and methods through reflection. pieceCount and boardSize are set first, then buildLayout
 * fills layout. Utils.random is then replaced so every draw is fixed, tryShiftPiece16 runs, and
 * one cell of the resulting layout is checked. HostTest.installDevice runs once before the tests.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** How MorrisGame (type 1) builds the board it shuffles into pieces. */
public class MorrisGameTest {

    @BeforeClass
    public static void installDevice() throws Exception {
        HostTest.installDevice();
    }

    private static Object get(Class c, String name) throws Exception {
        return Play.field(c, name).get(null);
    }

    private static void set(Class c, String name, Object value) throws Exception {
        Play.field(c, name).set(null, value);
    }

    /**
     * Finds a private static method by its exact parameter types and invokes it with no receiver;
     * anything it throws arrives wrapped in an InvocationTargetException and fails the test.
     */
    private static void call(String name, Class[] types, Object[] args) throws Exception {
        Method m = MorrisGame.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        m.invoke(null, args);
    }

    @Test
    public void leftShiftOnTheSixteenPieceBoardTakesNoCellFromASmallPiece() throws Exception {
        // The 8x8 Pyramid board in 2x2 pieces; piece 3 (columns 6-7) counts 2 cells, piece 2 counts 4.
        set(MorrisGame.class, "pieceCount", new Integer(16));
        set(MorrisGame.class, "boardSize", new Integer(8));
        // buildLayout runs only after pieceCount and boardSize are set, so the layout it fills
        // matches the 16-piece, 8-cell board.
        call("buildLayout", new Class[0], new Object[0]);
        // Every draw picks the horizontal left shift (3 of 0..5).
        set(Utils.class, "random", new Random() {
            public int nextInt() {
                return 858993459;
            }
        });
        call("tryShiftPiece16", new Class[] {int.class, int.class, boolean.class},
                new Object[] {new Integer(5), new Integer(0), Boolean.FALSE});
        int[][] layout = (int[][]) get(MorrisGame.class, "layout");
        // After the shift from piece 5, cell [6][0] must still belong to piece 3.
        assertEquals(3, layout[6][0]);
    }
}
