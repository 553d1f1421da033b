/*
 * Checks Sprite and Actor against one sprite bank built by hand. bank() writes the binary data
 * through a DataOutputStream and loads it, and each test then reads timing, frame geometry or text
 * layout from it. The device must be installed first, which the class-level setup does once.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {

    /**
     * Runs once before any test, so the emulated device is set before the first Sprite or Actor is
     * built.
     */
    @BeforeClass
    public static void device() throws Exception {
        TestDevice.install();
    }

    /**
     * Two frames: frame 0 = 10x20 at (-5,-20) with points (1,2) and (3,4); frame 1 = 4x4.
     * Animation 0 = frame 0 for 100 ms, frame 1 for 50 ms. Font flag as given, small font.
     */
    private static Sprite bank(boolean font) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeByte('S');
        d.writeByte(font ? 1 : 0);
        d.writeByte(8);
        d.writeByte(2);
        d.writeShort(2);
        d.writeShort(-5); d.writeShort(-20); d.writeShort(10); d.writeShort(20);
        d.writeByte(1); d.writeShort(-5); d.writeShort(-20); d.writeShort(10); d.writeShort(20); d.writeInt(0);
        d.writeByte(2); d.writeShort(1); d.writeShort(2); d.writeShort(3); d.writeShort(4);
        d.writeByte(0);
        d.writeShort(0); d.writeShort(0); d.writeShort(4); d.writeShort(4);
        d.writeByte(0);
        d.writeByte(0);
        d.writeByte(0);
        d.writeShort(1);
        d.writeByte(2); d.writeShort(0); d.writeShort(100); d.writeShort(1); d.writeShort(50);
        d.writeByte(1); d.writeInt(0xFFFFFF);
        Sprite s = new Sprite();
        s.load(bytes.toByteArray(), 0);
        return s;
    }

    @Test
    public void oneShotAnimationEndsAfterItsDurations() throws Exception {
        Actor a = new Actor(bank(false), 0, 0);
        a.setAnimation(0, 1);
        // The animation lasts 100 + 50 = 150 ms, so after 149 ms its last step is still playing;
        // the next 1 ms reaches 150 and ends the single play.
        a.update(149);
        assertFalse(a.isFinished());
        a.update(1);
        assertTrue(a.isFinished());
    }

    @Test
    public void loopingAnimationNeverEnds() throws Exception {
        Actor a = new Actor(bank(false), 0, 0);
        // A count of -1 loops; 100 updates of 70 ms run 7000 ms, far past the 150 ms one play
        // takes.
        a.setAnimation(0, -1);
        for (int i = 0; i < 100; ++i) {
            a.update(70);
        }
        assertFalse(a.isFinished());
    }

    @Test
    public void frameBoundsAndPointsComeFromTheData() throws Exception {
        Sprite s = bank(false);
        assertEquals(10, s.getWidth(0));
        assertEquals(20, s.getHeight(0));
        // Bounds are left, top, right, bottom: right = -5 + 10 = 5 and bottom = -20 + 20 = 0.
        assertArrayEquals(new int[] { -5, -20, 5, 0 }, s.getFrameBounds(0));
        assertArrayEquals(new int[] { 1, 2, 3, 4 }, s.getFrameOffsets(0));
        assertEquals(3, s.getOffsetX(0, 1));
        assertEquals(1, s.frameIndex(0, 1));
    }

    @Test
    public void layoutSplitsAtTheWidthAndAtNewlines() throws Exception {
        Sprite s = bank(true);
        String text = "aaa bbb\nccc";
        // wide enough for "aaa bbb": only the newline splits
        short[] wide = s.layoutText(text, 1000);
        // Index 0 holds the line count and index 1 the end of the first line, here the newline at
        // 7.
        assertEquals(2, wide[0]);
        assertEquals(7, wide[1]);
        // narrower than "aaa bbb" but wider than "aaa": it also splits after the space
        short[] narrow = s.layoutText(text, s.stringWidth(text, 0, 5));
        assertEquals(3, narrow[0]);
        // The first line ends at 4, after the space, yet its width at index 2 is that of "aaa"
        // alone; lines two and three end at 7 and 11.
        assertEquals(4, narrow[1]);
        assertEquals(s.stringWidth(text, 0, 3), narrow[2]);
        assertEquals(7, narrow[3]);
        assertEquals(11, narrow[5]);
    }
}
