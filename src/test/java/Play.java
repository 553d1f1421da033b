import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Runs the MIDlet in MicroEmulator's headless host and plays it: frames are painted by the test. */
final class Play {
    static Graphics g;

    /** Starts GloftKRFA once per test run, with in-memory record stores. */
    static void boot() throws Exception {
        // The boot runs only while game is still null, so later calls in the same run reuse the
        // started MIDlet.
        if (GloftKRFA.game == null) {
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--device",
                    "org/microemu/device/large/device.xml", "--propertiesjad", "GloftKRFA.jad", "GloftKRFA"});
            g = Image.createImage(240, 320).getGraphics();
            // The test paints every frame itself: the game's own loop is stopped.
            java.lang.reflect.Field running = field(Graphics2.class, "running");
            java.lang.reflect.Field thread = field(Graphics2.class, "thread");
            // Waits at most 500 x 10 ms for the loop's thread to exist, so there is a thread to
            // join below.
            for (int i = 0; i < 500 && thread.get(null) == null; i++) {
                Thread.sleep(10);
            }
            // Once running is false the loop can end. The join then waits up to 5 s, so the loop
            // is not painting alongside the test.
            running.setBoolean(null, false);
            ((Thread) thread.get(null)).join(5000);
        }
    }

    /** A field of the game's class, made accessible to the test. */
    static java.lang.reflect.Field field(Class c, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            Thread.sleep(20);
            // As the stopped loop would: one frame's time.
            Graphics2.frameTime = Graphics2.frameDelay;
            GloftKRFA.game.paint(g);
        }
    }

    /** Presses and releases a raw key code, a frame each. */
    static void press(int code) throws Exception {
        GloftKRFA.game.keyPressed(code);
        frames(1);
        GloftKRFA.game.keyReleased(code);
        frames(1);
    }

    /** Paints frames until the game reaches the state, pressing the code (0: none) every 10 frames. */
    static boolean waitState(int state, int code, int maxFrames) throws Exception {
        for (int i = 0; i < maxFrames && Graphics2.gameState != state; i++) {
            // Presses on iterations 9, 19, 29 and so on. A press paints two frames itself, so more
            // than maxFrames frames can be painted.
            if (code != 0 && i % 10 == 9) {
                press(code);
            } else {
                frames(1);
            }
        }
        // Returns a result rather than throwing, so each caller decides whether a miss is an
        // error.
        return Graphics2.gameState == state;
    }

    /** Moves the menu cursor down to the first item of the kind and enters it. */
    static void choose(int kind) throws Exception {
        // At most 12 presses of -2. An item further down than that fails the check below.
        for (int i = 0; i < 12 && MenuScreen.getCurrentItemKind() != kind; i++) {
            press(-2);
        }
        if (MenuScreen.getCurrentItemKind() != kind) {
            throw new AssertionError("no menu item of kind " + kind + " in menu " + MenuScreen.getCurrentId());
        }
        press(-6);
        frames(2);
    }

    /** Back to the main menu through state 28, as the game itself does after a screen. */
    static void mainMenu() throws Exception {
        // States below 8 are waited out for up to 600 frames. A timeout is ignored here and
        // surfaces as the failure below.
        if (Graphics2.gameState < 8) {
            waitState(8, 0, 600);
        }
        GameCanvas.sessionActive = false;
        Graphics2.resetKeys();
        // The session flag and held keys are cleared first, so nothing carries into the menu that
        // state 28 leads to.
        Graphics2.gameState = 28;
        if (!waitState(10, 0, 50)) {
            throw new AssertionError("no main menu: state " + Graphics2.gameState);
        }
    }

    /** From the main menu, with every game unlocked, into the first free-play game at the first difficulty. */
    static void freePlay() throws Exception {
        mainMenu();
        Settings.unlockAll();
        choose(52);
        choose(79);
        press(-6);
        press(-6);
        frames(2);
        if (Graphics2.gameState != 47) {
            throw new AssertionError("no round: state " + Graphics2.gameState);
        }
    }

    /** Paints frames until the round's host state is reached, pressing the code every 15 frames. */
    static boolean waitHost(int hostState, int code, int maxFrames) throws Exception {
        for (int i = 0; i < maxFrames && ButtonInput.currentState != hostState; i++) {
            // Unlike waitState, the code is pressed even when it is 0, on every 15th iteration.
            if (i % 15 == 14) {
                press(code);
            } else {
                frames(1);
            }
        }
        return ButtonInput.currentState == hostState;
    }

    /** Leaves the round's tutorial, if it shows, with the back key, and waits until the round runs. */
    static void skipTutorial() throws Exception {
        // Up to 900 iterations. The back key -7 is pressed only while the tutorial is active;
        // otherwise frames run until host state 3.
        for (int i = 0; i < 900 && (LevelController.active || ButtonInput.currentState != 3); i++) {
            if (LevelController.active && i % 15 == 14) {
                press(-7);
            } else {
                frames(1);
            }
        }
        if (LevelController.active || ButtonInput.currentState != 3) {
            throw new AssertionError("round not running: host state " + ButtonInput.currentState);
        }
    }
}
