/*
 * Checks the Graphics2 engine on its own: key codes reaching key indices, per-frame key edges,
 * touch taps, fixed-point trigonometry, archive reads, paged text and the text pack. Before each
 * test, setUp installs the test device, builds a TestCanvas over the running midlet and display,
 * and clears the keys. frame() advances one frame by painting offscreen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class EngineTest {
    // A canvas whose device reports code 200 as the FIRE game action.
    static class TestCanvas extends Graphics2 {
        TestCanvas() {
            // keeps the statics of a game another test may have started
            super(Graphics2.midlet, Graphics2.display);
        }

        void updateGameState() {
        }

        /**
         * Only code 200 is FIRE; the input test expects FIRE to land on index 5.
         */
        public int getGameAction(int code) {
            return code == 200 ? Canvas.FIRE : 0;
        }
    }

    private TestCanvas canvas;

    @Before
    public void setUp() throws Exception {
        TestDevice.install();
        canvas = new TestCanvas();
        Graphics2.resetKeys();
    }

    private void frame() {
        canvas.paint(Image.createImage(240, 320).getGraphics());
    }

    @Test
    public void rawCodeGameActionMapKeyAndSoftKeyReachTheirIndex() {
        // Each route in turn: raw '#' reaches index 17, code 200 via FIRE reaches 5, a mapKey
        // entry reaches 3, and soft keys -6 and -7 reach 18 and 19. getLastKey reports the latest.
        canvas.keyPressed('#');
        assertTrue(Graphics2.isKeyDown(17));
        canvas.keyPressed(200);
        assertTrue(Graphics2.isKeyDown(5));
        Graphics2.mapKey(false, 'x', 3);
        canvas.keyPressed('x');
        assertTrue(Graphics2.isKeyDown(3));
        canvas.keyPressed(-6);
        assertTrue(Graphics2.isKeyDown(18));
        canvas.keyPressed(-7);
        assertTrue(Graphics2.isKeyDown(19));
        assertEquals(19, Graphics2.getLastKey());
    }

    @Test
    public void keyIsPressedForOneFrameButHeldUntilReleased() {
        // Pressed lasts one frame and down lasts until release; release gives a one-frame
        // triggered edge and sets getLastKey back to -1.
        canvas.keyPressed('2');
        assertTrue(Graphics2.isKeyPressed(8));
        frame();
        assertFalse(Graphics2.isKeyPressed(8));
        assertTrue(Graphics2.isKeyDown(8));
        assertEquals(8, Graphics2.getLastKey());
        canvas.keyReleased('2');
        assertFalse(Graphics2.isKeyDown(8));
        assertTrue(Graphics2.isKeyTriggered(8));
        assertEquals(-1, Graphics2.getLastKey());
        frame();
        assertFalse(Graphics2.isKeyTriggered(8));
    }

    @Test
    public void buttonTapLiftedBeforeTheNextFrameStillReleasesItsKey() {
        GameCanvas game = new GameCanvas(Graphics2.midlet, Graphics2.display);
        // a state with no screen of its own: the frame runs only the touch steps
        Graphics2.gameState = 16;
        // Press and release both come before any frame, yet the first paint still shows index 18
        // down; five frames later it is up.
        game.pointerPressed(30, 300);
        game.pointerReleased(30, 300);
        game.paint(Image.createImage(240, 320).getGraphics());
        assertTrue(Graphics2.isKeyDown(18));
        for (int i = 0; i < 5; i++) {
            game.paint(Image.createImage(240, 320).getGraphics());
        }
        assertFalse(Graphics2.isKeyDown(18));
    }

    @Test
    public void sinCosAtan2RoundTripAndAngleOf() {
        // atan2 must return each angle exactly, and angleOf must return the angle plus 128, & 255.
        // Lengths near 25600 mean cos and sin use a scale of 256: 100 * 256 = 25600, within 200.
        for (int a = 0; a < Graphics2.fullCircle; a++) {
            int dx = Graphics2.cos(a) * 100;
            int dy = Graphics2.sin(a) * 100;
            assertEquals(a, Graphics2.atan2(dx, dy));
            assertEquals((a + 128) & 255, Graphics2.angleOf(dx, dy));
            int len = Graphics2.sqrt((long) dx * dx + (long) dy * dy);
            assertTrue(Math.abs(len - 25600) <= 200);
        }
        // atan2 takes (dx, dy): along +dy gives a right angle and (0, 0) gives 0. In fixed point,
        // 6 times one half gives 3.
        assertEquals(Graphics2.rightAngle, Graphics2.atan2(0, 100));
        assertEquals(0, Graphics2.atan2(0, 0));
        assertEquals(Graphics2.toFixed(3), Graphics2.mulFixed(Graphics2.toFixed(6), Graphics2.divide(1, 2)));
    }

    @Test
    public void archiveEntryReadsBackItsBytes() {
        Graphics2.openArchive("/0");
        assertArrayEquals("EN\n".getBytes(), Graphics2.readEntry(0));
        Graphics2.closeArchive();
    }

    @Test
    public void pagedTextKeepsEachPageWhole() throws Exception {
        // The | splits the pages; "One" and "Two" each stay whole on a page of their own.
        TextPager.setText("One|Two", null, 1, 14, 211, 200, 50, 20, true);
        java.lang.reflect.Field pages = Play.field(TextPager.class, "pageTexts");
        assertEquals("One", ((String[]) pages.get(null))[0]);
        assertEquals("Two", ((String[]) pages.get(null))[1]);
    }

    @Test
    public void nativeModeDrawsTextWithoutALineTable() {
        Graphics2.graphics = Image.createImage(240, 320).getGraphics();
        TextRenderer.nativeMode = true;
        assertNull(TextPager.renderPage("One", TextRenderer.getSmallFont(), 0, null, 0, 0, 120, 160, 200, 100, 1));
        TextRenderer.nativeMode = false;
    }

    @Test
    public void textPackGivesEachIdAndFormatterFillsIt() {
        // Language 0 of /0 is EN. Pack /1 gives ids 0 to 257 strings starting with T and the id;
        // an unknown id returns just T and the id.
        Graphics2.initLanguage("/0");
        assertEquals("EN", Graphics2.getLanguageName(0));
        Graphics2.loadTextPack("/1", 0, 1);
        for (int id = 0; id < 258; id++) {
            assertTrue(Graphics2.getString(id).startsWith("T" + id));
        }
        assertEquals("T9999", Graphics2.getString(9999));
        assertEquals("T203 Kim", Utils.formatString(Graphics2.getString(203), "Kim"));
        assertEquals("T207 Kim 12", Utils.formatStringWithInt(Graphics2.getString(207), "Kim", 12));
    }
}
