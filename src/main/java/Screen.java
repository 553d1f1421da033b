/**
 * Scrolls tile layer 0 to follow a chosen racer, either jumping straight to the target or, when
 * settled is set, moving toward it in small steps. follow picks the racer and its alignment,
 * setSize records the view size, and updateCamera reads the racer's position from Level and passes
 * a scroll target to dragTo. dragging and settled are package-visible flags: settled selects the
 * stepped path and is cleared once that path finishes. reset must run before setSize because
 * setSize ORs the bounds into the stored value.
 */
public final class Screen implements GameConstants {
    static boolean dragging = false;
    static boolean settled = false;
    private static byte targetRacer = -1;
    private static byte alignFlags = 0;
    /**
     * Stepped-scroll progress: 0 start, 1 stepping, 2 finishing.
     */
    private static int dragStage = 0;
    /**
     * Racer position packed with x in the high 16 bits and y in the low 16; y must be within 0 to
     * 65535 to unpack intact.
     */
    private static int packedPosition;
    // Width in bits 12..23, height in bits 0..11.
    private static int packedBounds;
    // X in the high 16 bits, y in the low 16 bits.
    private static int packedOrigin;

    static void setSize(int width, int height) {
        TileLayer.setArea(width, height, 32, 32);
        // This ORs into the existing value without clearing it. reset must clear it first,
        // and both values must stay within 0 to 4095.
        packedBounds |= width << 12 | height;
    }

    static void reset(int index) {
        TileLayer.release(index);
        dragging = false;
        settled = false;
        targetRacer = -1;
        alignFlags = 0;
        dragStage = 0;
        packedPosition = 0;
        packedBounds = 0;
        packedOrigin = 0;
    }

    static void follow(int racer, int flags) {
        targetRacer = (byte) racer;
        alignFlags = (byte) flags;
    }

    static int getTargetRacer() {
        return targetRacer;
    }

    private static void dragTo(int x, int y, boolean drag) {
        if (drag) {
            switch(dragStage) {
            case 0:
                packedOrigin = TileLayer.getX(0) << 16 | TileLayer.getY(0);
                dragging = true;
                ++dragStage;
                return;
            case 1:
                int dx = x - (packedOrigin >> 16);
                int dy = y - (packedOrigin & '\uffff');
                // Steps while there is a delta on an axis where the course is larger than the
                // view, and then both axes move. Each axis moves 1 pixel when within 20 of the
                // target and 15 otherwise, so dx 50 moves 15 and dx 5 moves 1.
                if (dx != 0 && exceedsLimit(1) || dy != 0 && exceedsLimit(2)) {
                    int stepY = 0;
                    if (dy != 0) {
                        stepY = dy > 0 ? 1 : -1;
                    }

                    int stepX = 0;
                    if (dx != 0) {
                        stepX = dx > 0 ? 1 : -1;
                    }

                    int speedX = stepX * dx < 20 ? 1 : 15;
                    int speedY = stepY * dy < 20 ? 1 : 15;
                    TileLayer.scrollTo(0, (packedOrigin >> 16) + stepX * speedX, (packedOrigin & '\uffff') + stepY * speedY);
                    packedOrigin = TileLayer.getX(0) << 16 | TileLayer.getY(0);
                } else {
                    ++dragStage;
                }
                break;
            case 2:
                // Clearing settled makes later calls scroll straight to the target.
                dragStage = 0;
                settled = false;
                dragging = false;
            }

        } else {
            TileLayer.scrollTo(0, x, y);
        }
    }

    private static boolean exceedsLimit(int axis) {
        boolean exceeds = false;
        switch(axis) {
        case 1:
            if (getCourseWidth() > getPackedWidth()) {
                exceeds = true;
            }
            break;
        case 2:
            // 32 pixels of the course height are left out of this comparison.
            if (getCourseHeight() - 32 > getPackedHeight()) {
                exceeds = true;
            }
        }

        return exceeds;
    }

    private static int getPackedWidth() {
        return (packedBounds & 16773120) >> 12;
    }

    private static int getPackedHeight() {
        return packedBounds & 4095;
    }

    static void updateCamera() {
        if (targetRacer != -1) {
            int x = 0;
            int y = 0;
            packedPosition = Level.getX(targetRacer) << 16 | Level.getY(targetRacer);
            x = (packedPosition & -65536) >> 16;
            y = packedPosition & '\uffff';
            if ((alignFlags & 3) == 1) {
                // The low two bits set where the racer sits across the view; y is always centred.
                // With width 240, flag 1 puts the racer at 120, flag 2 at 45 (3/16 of the width),
                // and flag 3 at 180 (3/4). Flag 0 leaves the scroll unchanged.
                dragTo(x - (getPackedWidth() >> 1), y - (getPackedHeight() >> 1), settled);
            } else if ((alignFlags & 3) == 2) {
                dragTo(x - (getPackedWidth() >> 1) + (getPackedWidth() >> 2) + (getPackedWidth() >> 4), y - (getPackedHeight() >> 1), settled);
            } else if ((alignFlags & 3) == 3) {
                dragTo(x - (getPackedWidth() >> 1) - (getPackedWidth() >> 2), y - (getPackedHeight() >> 1), settled);
            }

        }
    }

    private static int getCourseWidth() {
        return TileLayer.getWidth(0);
    }

    private static int getCourseHeight() {
        return TileLayer.getHeight(0);
    }

    static void drawLayer(int frame) {
        TileLayer.drawLayer(Graphics2.graphics, 0, 0, frame);
    }
}
