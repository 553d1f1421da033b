import javax.microedition.lcdui.Graphics;

/**
 * The race engine of minigame type 13 (BattleGame): the racers, the course objects and the
 * course markers of a map, drawn over the course that TileLayer draws.
 *
 * getX/getY/setPosition/getObjectX are course (world) pixels; a racer's (x, y) is the point its
 * sprite is drawn at, its feet. getCenterX, getGroundY and the objects' Actor x/y are screen pixels,
 * course pixels less the camera: BattleGame draws with them and compares them with each other.
 * The camera is the scroll position of TileLayer layer 0, which Screen moves after the racer it
 * follows; updateLayers and refresh place the objects on screen after it.
 *
 * Map (ResourceLoader "/7" entry 1, a byte[]; numbers big-endian, s16 signed, u8 unsigned):
 *   u16 course width, u16 course height     (a 4-byte header that loadMap skips: BattleGame passes
 *                                            offset 4, where the racers begin)
 *   u8 racers;  per racer:  s16 x, s16 y, u8 player slot
 *   u8 objects; per object: u8 type, s16 x, s16 y, u8 flags
 *   u8 markers; per marker: u8 type, s16 x
 * An object is an Actor of the object sprite (slot 2) playing animation `type`. Object flags:
 * bit0 = the slope runs on axis 2 (down) instead of axis 0 (up); bit1 = solid, step stops a racer
 * at its box 0. Marker types: 10 checkpoint, 15 finish line.
 */
final class Level {

    /** Number of racers. */
    static int actorCount;
    /** Course objects, Actors of the object sprite; animation = object type, x/y = screen position. */
    static Object[] objects;
    /** Per object: bit0 = slope on axis 2, bit1 = solid. */
    static byte[] objectFlags;
    /** Per marker: type << 16 | x (x in the low 16 bits). */
    static int[] markers;
    /** Index of the last marker. */
    static int lastMarker;

    /** Sprite slots: 0 = racers, 2 = course objects, 3 = marker icons. */
    private static Sprite[] sprites = new Sprite[4];
    /** [state][player slot] = racer animation of that state. */
    private static int[][] actionTables;
    private static Actor[] racers;
    /** Course position of each object. */
    private static int[] objectX;
    private static int[] objectY;
    private static int[] states;
    private static int[] palettes;
    private static int[] slots;
    private static int[] modes;
    /** Per racer, speeds on axis 0 (up), 1 (forward) and 2 (down) in pixels per step. */
    private static int[][] speeds;
    /** Racers in drawing order, back (smallest ground line) first. */
    private static int[] order;
    private static final int[] boxA = new int[4];
    private static final int[] boxB = new int[4];

    static void loadMap(byte[] data, int offset) {
        int p = offset;
        // Counts are unsigned bytes, 0 to 255.
        actorCount = data[p++] & 0xFF;
        racers = new Actor[actorCount];
        states = new int[actorCount];
        palettes = new int[actorCount];
        slots = new int[actorCount];
        modes = new int[actorCount];
        speeds = new int[actorCount][3];
        order = new int[actorCount];
        for (int a = 0; a < actorCount; ++a) {
            racers[a] = new Actor();
            racers[a].x = Graphics2.readShort(data, p);
            racers[a].y = Graphics2.readShort(data, p + 2);
            slots[a] = data[p + 4] & 0xFF;
            p += 5;
            // Racers start standing still.
            modes[a] = 3;
            order[a] = a;
        }
        int count = data[p++] & 0xFF;
        objects = new Object[count];
        objectFlags = new byte[count];
        objectX = new int[count];
        objectY = new int[count];
        for (int o = 0; o < count; ++o) {
            Actor obj = new Actor();
            // Only the type is stored here; setSprite(2) reads it back and starts it looping.
            // Until then the object is finished and draws nothing.
            obj.animation = data[p] & 0xFF;
            obj.x = objectX[o] = Graphics2.readShort(data, p + 1);
            obj.y = objectY[o] = Graphics2.readShort(data, p + 3);
            objectFlags[o] = data[p + 5];
            objects[o] = obj;
            p += 6;
        }
        count = data[p++] & 0xFF;
        markers = new int[count];
        for (int m = 0; m < count; ++m) {
            // x is masked so a negative x does not reach the type bits; it reads back unsigned, so
            // -1 comes back as 65535.
            markers[m] = (data[p] & 0xFF) << 16 | Graphics2.readShort(data, p + 1) & 0xFFFF;
            p += 3;
        }
        // -1 when there are no markers, so draw draws none.
        lastMarker = count - 1;
    }

    /** Slot 0 = racer sprite, 2 = object sprite, 3 = marker icons. */
    static void setSprite(int slot, Sprite s) {
        // Slot 0 and 2 need loadMap first: they walk racers and objects.
        sprites[slot] = s;
        if (slot == 0) {
            for (int a = 0; a < actorCount; ++a) {
                racers[a].setSprite(s);
            }
        } else if (slot == 2) {
            for (int o = 0; o < objects.length; ++o) {
                Actor obj = (Actor) objects[o];
                int type = obj.animation;
                obj.setSprite(s);
                obj.setAnimation(type, -1);
            }
        }
    }

    static void setActionTables(int[][] tables) {
        actionTables = tables;
    }

    static void setPalette(int a, int palette) {
        palettes[a] = palette;
    }

    static void release() {
        actorCount = 0;
        objects = null;
        objectFlags = null;
        objectX = null;
        objectY = null;
        markers = null;
        lastMarker = 0;
        racers = null;
        states = null;
        palettes = null;
        slots = null;
        modes = null;
        speeds = null;
        order = null;
        actionTables = null;
        sprites = new Sprite[4];
    }

    /** Starts the animation of `state` for racer a; loops -1 = forever, 1 = once. */
    static void setState(int state, int a, int loops) {
        states[a] = state;
        // Needs setActionTables; the animation depends on both the state and the player slot.
        racers[a].setAnimation(actionTables[state][slots[a]], loops);
    }

    static int getState(int a) {
        return states[a];
    }

    static boolean isAnimationDone(int a) {
        return racers[a].isFinished();
    }

    /** Sets racer a's speed on one axis without changing its motion mode. */
    static void setSpeed(int speed, int axis, int a) {
        speeds[a][axis] = speed;
    }

    /**
     * Sets the motion: axis 1 = forward at `speed`, 0 = up and 2 = down by `speed` on the next
     * step, 3 = stand still. Axes 1 and 3 become the motion mode.
     */
    static void setMotion(int axis, int speed, int a) {
        switch (axis) {
        case 3:
            speeds[a][0] = speeds[a][1] = speeds[a][2] = 0;
            modes[a] = 3;
            break;
        case 1:
            // Falls through so the forward speed is stored too; axes 0 and 2 leave the mode as it
            // is.
            modes[a] = 1;
            // fall through
        default:
            speeds[a][axis] = speed;
        }
    }

    static int getMotionMode(int a) {
        return modes[a];
    }

    /**
     * Moves racer a one step: forward by its axis 1 speed, up or down by its one-step vertical
     * speeds. A solid object that the racer's box 0 would run into stops it at the object's edge,
     * and the end of the course (TileLayer layer 0) stops it too.
     */
    static void step(int a) {
        Actor r = racers[a];
        int dx = speeds[a][1];
        // Up and down apply once and are cleared; axis 0 lowers y, so 3 up moves y from 50 to 47.
        r.y += speeds[a][2] - speeds[a][0];
        speeds[a][0] = speeds[a][2] = 0;
        if (dx > 0) {
            int x0 = r.x;
            for (int o = 0; o < objects.length; ++o) {
                // Each object is tested from the start position; dx only shrinks, so the nearest
                // stop wins. An object the racer already overlaps is skipped, so it can move out
                // of it.
                r.x = x0;
                if ((objectFlags[o] & 2) != 0 && !collides(a, 0, o, 0)) {
                    r.x = x0 + dx;
                    if (collides(a, 0, o, 0)) {
                        // Stop with the racer's box edge at the object's box edge.
                        dx -= boxA[2] - boxB[0];
                    }
                }
            }
            // Restored before the final dx is applied.
            r.x = x0;
        }
        r.x += dx;
        // Only the far end is clamped.
        if (r.x > TileLayer.getWidth(0)) {
            r.x = TileLayer.getWidth(0);
        }
    }

    static int getX(int a) {
        return racers[a].x;
    }

    static int getY(int a) {
        return racers[a].y;
    }

    /** Screen x of the centre of the racer's box 0. */
    static int getCenterX(int a) {
        racerBox(a, 0);
        // >> binds after +, so this is the midpoint: box 100 to 120 with camera 40 gives 70.
        return (boxA[0] + boxA[2] >> 1) - TileLayer.getX(0);
    }

    /** Screen y of the racer's feet, its ground line. */
    static int getGroundY(int a) {
        return racers[a].y - TileLayer.getGroundOffset(0);
    }

    static void setPosition(int x, int y, int a) {
        racers[a].setPosition(x, y);
    }

    static int getObjectX(int obj) {
        return objectX[obj];
    }

    /** The first object whose box `kind` overlaps racer a's box 0, or -1. */
    static int findObject(int a, int kind) {
        for (int o = 0; o < objects.length; ++o) {
            if (collides(a, 0, o, kind)) {
                return o;
            }
        }
        return -1;
    }

    /** Whether box `kindA` of racer a overlaps box `kindB` of object obj. */
    static boolean collides(int a, int kindA, int obj, int kindB) {
        racerBox(a, kindA);
        // Frame 0's box, given as offset and size; the lines below turn it into course corners.
        sprites[2].getCollisionBox(((Actor) objects[obj]).animation, 0, kindB, boxB, 0);
        boxB[0] += objectX[obj];
        boxB[1] += objectY[obj];
        boxB[2] += boxB[0];
        boxB[3] += boxB[1];
        // Strict, so boxes that only touch do not collide.
        return boxA[0] < boxB[2] && boxB[0] < boxA[2] && boxA[1] < boxB[3] && boxB[1] < boxA[3];
    }

    /** Box `kind` of racer a's current animation, as {x1, y1, x2, y2} in course pixels, into boxA. */
    private static void racerBox(int a, int kind) {
        Actor r = racers[a];
        // A racer with no animation uses animation 0's box.
        sprites[0].getCollisionBox(r.animation < 0 ? 0 : r.animation, 0, kind, boxA, 0);
        boxA[0] += r.x;
        boxA[1] += r.y;
        boxA[2] += boxA[0];
        boxA[3] += boxA[1];
    }

    static int getMarkerType(int m) {
        return markers[m] >> 16;
    }

    static int getPlayerSlot(int a) {
        return slots[a];
    }

    /**
     * Places the objects on screen after the camera, and sorts the racers for drawing: the racer
     * with the higher ground line first.
     */
    static void updateLayers() {
        int camX = TileLayer.getX(0);
        int camY = TileLayer.getY(0);
        for (int o = 0; o < objects.length; ++o) {
            ((Actor) objects[o]).setPosition(objectX[o] - camX, objectY[o] - camY);
        }
        for (int i = 1; i < actorCount; ++i) {
            // Stable insertion sort; order is kept between frames, so an almost sorted list costs
            // little.
            for (int j = i; j > 0 && getGroundY(order[j - 1]) > getGroundY(order[j]); --j) {
                int t = order[j];
                order[j] = order[j - 1];
                order[j - 1] = t;
            }
        }
    }

    /** Advances the racers', the objects' and the tiles' animations by the frame time; then updateLayers. */
    static void refresh() {
        int dt = Graphics2.frameTime;
        for (int a = 0; a < actorCount; ++a) {
            racers[a].update(dt);
        }
        for (int o = 0; o < objects.length; ++o) {
            ((Actor) objects[o]).update(dt);
        }
        TileLayer.animate(dt);
        updateLayers();
    }

    /** Draws the markers, the objects and the racers, shifted by the camera. */
    static void draw() {
        Graphics g = Graphics2.graphics;
        int camX = TileLayer.getX(0);
        int camY = TileLayer.getY(0);
        for (int m = 0; m <= lastMarker; ++m) {
            // Markers sit at course y 0; frame 1 marks the finish line, frame 0 any other marker.
            sprites[3].draw(g, getMarkerType(m) == 15 ? 1 : 0, (markers[m] & 0xFFFF) - camX, -camY, 0);
        }
        for (int o = 0; o < objects.length; ++o) {
            ((Actor) objects[o]).draw();
        }
        for (int i = 0; i < actorCount; ++i) {
            int a = order[i];
            // Racers share one bank, so each sets its own palette just before drawing.
            sprites[0].setPalette(palettes[a]);
            drawShifted(racers[a], camX, camY);
        }
    }

    private static void drawShifted(Actor actor, int camX, int camY) {
        // Actor draws at its own x and y, so they are shifted to the screen and restored to course
        // pixels after.
        actor.x -= camX;
        actor.y -= camY;
        actor.draw();
        actor.x += camX;
        actor.y += camY;
    }
}
