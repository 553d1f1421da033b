/*
 * Runs one minigame session as a static state machine: enterScreen loads the shared sprites and
 * selects one of eighteen game types, updateGame advances currentState once per frame and forwards
 * numbered events to that type's screen class through dispatchScreen, and drawGame renders the
 * frame from the same state. Transitions are queued with queueState and applied at the end of
 * updateGame, which also counts the session timer down. closeGame turns the final scores into
 * ranked rewards and a win, lose or timeout result. A key press on that result screen adds the
 * rewards to Settings.scores before cleanupGame releases the actors and queues state 4. The
 * remaining methods map game types to groups, text ids and categories.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method is static, so the class holds the state of exactly one session at a time.
 */
public final class ButtonInput implements GameConstants {

    // region Constants

    private static final int INIT_STATE        = -1;
    private static final int LOADING_STATE     = 0;
    private static final int INTRO_STATE       = 1;
    private static final int START_STATE       = 2;
    private static final int GAME_STATE        = 3;
    private static final int WIN_STATE         = 5;
    private static final int LOSE_STATE        = 6;
    private static final int TIMEOUT_STATE     = 7;

    /**
     * Slot 0 is the player and slots 1 to 3 are the opponents generated in closeGame.
     */
    private static final int SLOT_COUNT = 4;

    /**
     * Each type value is the case label used by dispatchScreen, boardFrame and getGameCategory,
     * and closeGame also uses it to index the score-range table at 2 + type * 2.
     */
    private static final int TYPE_AREA_GAME_SCREEN = 0;
    private static final int TYPE_MORRIS_GAME = 1;
    private static final int TYPE_MINIGAME2 = 2;
    private static final int TYPE_GAME_SCENE = 3;
    private static final int TYPE_GAME_SCREEN2 = 4;
    private static final int TYPE_STAGE_INFO = 5;
    private static final int TYPE_MINIGAME6 = 6;
    private static final int TYPE_GAME_LOGIC = 7;
    private static final int TYPE_HONEYCOMB_MATH_GAME = 8;
    private static final int TYPE_MEMORY_GAME_SCREEN = 9;
    private static final int TYPE_GAME_SCREEN3 = 10;
    private static final int TYPE_BALL_GAME = 11;
    private static final int TYPE_MINIGAME12 = 12;
    private static final int TYPE_BATTLE_GAME = 13;
    private static final int TYPE_MINIGAME12_B = 14;
    private static final int TYPE_MINIGAME12_C = 15;
    private static final int TYPE_MINIGAME16 = 16;
    private static final int TYPE_STAGE_MENU = 17;

    /**
     * Position of sprite_background; initGame applies it to the new actor, so a position set with
     * setBackgroundPosition carries over to the next session.
     */
    private static int screenX = 0;
    private static int screenY = 0;

    private static boolean isFadingIn = false;
    private static boolean isRunning = false;
    /**
     * Normally changed only at the end of updateGame from pendingState, but closeGame and exitGame
     * assign it directly.
     */
    public static int currentState;
    /**
     * -1 means no transition is waiting; queuing twice in one frame keeps only the last state.
     */
    private static int pendingState = -1;

    /**
     * Only used to build sprite_cursor in initGame, and INIT_STATE drops the reference afterwards.
     */
    private static Sprite cursorImage;
    /**
     * One-shot feedback actor: the success methods set animation 0, the fail methods 1 and the
     * neutral ones 2, and finishCursorMove draws it only while unfinished.
     */
    private static Actor sprite_cursor;
    private static Actor sprite_background;
    /**
     * Built on the HUD sprite; setPlayerScore starts its animation 0 when the score changes, and
     * drawGame plays it over the counter until it finishes.
     */
    private static Actor sprite_aux;
    private static Sprite sprite_icon;
    /**
     * Intro animation drawn in INTRO_STATE; outside LevelController sessions the countdown waits
     * for it to finish.
     */
    static Actor gameSprite;

    private static boolean drawInGame;
    private static boolean inputEnabled = false;
    /**
     * Two separate switches stop the countdown: timerEnabled, set by startTimer, enableTimer and
     * disableTimer, and isPaused, set by pauseTimer and resumeTimer. Only timerEnabled is checked
     * by closeGame when deciding on a timeout.
     */
    private static boolean timerEnabled = true;
    private static boolean isPaused = false;
    private static boolean showBackground = false;

    /**
     * Counted down by frameTime only while positive, so the last step can take it below zero: 10
     * left with a frame time of 33 ends at -23. closeGame treats anything at or below zero as a
     * timeout.
     */
    private static long timeRemaining;
    private static int startTime = 0;
    /**
     * Sum of frame times while the timer runs, reset to 0 on every applied state change.
     */
    private static int elapsedTime;
    /**
     * Shown by drawCounter and copied into slot 0 by closeGame; reset to 0 only when isInit is
     * set.
     */
    private static int playerScore;
    /**
     * Per-slot scores, then per-slot rewards once closeGame ranks them; null after cleanupGame.
     */
    private static int[] slotValues;
    /**
     * Instruction indicator actor from Settings.getCursor, driven by showText and set to animation
     * 4 again by closeGame.
     */
    private static Actor litInst = null;
    /**
     * Text currently loaded in the pager, compared by reference in showText.
     */
    private static String curInst = "";

    /**
     * Result texts fetched in initGame and chosen by closeGame from the final state; exitGame
     * nulls them.
     */
    private static String winInst;
    private static String loseInst;
    private static String timeloseInst;
    /**
     * Gates the pause menu in updateGame; enterScreen sets it and the result states clear it every
     * frame.
     */
    private static boolean pauseEnabled;
    /**
     * When set, drawGame shows the score counter outside LevelController sessions, and playerScore
     * is reset in initGame and cleanupGame; cleanupGame also clears the flag.
     */
    private static boolean isInit;
    private static boolean won;
    /**
     * Full-screen snapshot made by drawScreenBuffer; null means it has to be rendered again.
     */
    private static Image cachedImage;

    /**
     * currentGroup is the GAME_TYPES row of currentGameType; playerRank, set by closeGame, is 0
     * for the slot that got the largest reward, 10, and 3 for the one that got 4.
     */
    public static byte currentGameType;
    public static int currentGroup;
    public static int playerRank;

    /**
     * Six groups covering every type from 0 to 17 exactly once; groups 3 and 5 hold a single type
     * each.
     */
    static final int[][] GAME_TYPES = {
        { TYPE_STAGE_INFO, TYPE_GAME_SCREEN2, TYPE_MINIGAME6, TYPE_HONEYCOMB_MATH_GAME },
        { TYPE_AREA_GAME_SCREEN, TYPE_MINIGAME12_B, TYPE_MINIGAME12, TYPE_MINIGAME12_C },
        { TYPE_STAGE_MENU, TYPE_BALL_GAME, TYPE_GAME_SCREEN3, TYPE_MINIGAME16 },
        { TYPE_BATTLE_GAME },
        { TYPE_GAME_LOGIC, TYPE_GAME_SCENE, TYPE_MORRIS_GAME, TYPE_MINIGAME2 },
        { TYPE_MEMORY_GAME_SCREEN }
    };

    /**
     * Indexed by rank from Graphics2.sortIndices, so it must have one entry per slot in slotValues.
     */
    static final int[] REWARD_VALUES = { 4, 6, 8, 10 };

    // endregion

    // region Initialization

    static void initGame() {
        // Builds every actor the session uses; cleanupGame nulls most of them again, so the
        // cursor, score and instruction methods need this to have run first.
        Sprite spriteSurface = GameCanvas.getHudSprite();

        Sprite imageSurface = ResourceLoader.loadSprite("/22", 2, true);

        gameSprite = new Actor();
        gameSprite.setSprite(imageSurface);
        gameSprite.setAnimation(0, 1);
        // The intro actor sits at 120,160, the centre of the 240 x 320 image that drawScreenBuffer
        // uses.
        gameSprite.x = 120;
        gameSprite.y = 160;
        gameSprite.setFrame(0);

        // A fresh zeroed array each session, filled or ranked by closeGame.
        slotValues = new int[SLOT_COUNT];

        // The indicator is put at GameConstants.cursorX and cursorY here, again whenever showText
        // draws it, and in closeGame.
        litInst = Settings.getCursor();
        litInst.setAnimation(0, -1);
        litInst.x = GameConstants.cursorX;
        litInst.y = GameConstants.cursorY;

        sprite_icon = ResourceLoader.loadSprite("/9", 1, true);

        Sprite imageSurface2 = ResourceLoader.loadSprite("/22", 1, true);
        sprite_background = new Actor();
        sprite_background.setSprite(imageSurface2);
        sprite_background.setAnimation(0, 1);
        sprite_background.setPosition(screenX, screenY);

        cursorImage = ResourceLoader.loadSprite("/22", 3, false);
        sprite_cursor = new Actor();
        sprite_cursor.setSprite(cursorImage);
        // Starts with animation -1, the same value hideCursor sets.
        sprite_cursor.setAnimation(-1, -1);
        sprite_cursor.setPosition(106, 80);

        sprite_aux = new Actor();
        sprite_aux.setSprite(spriteSurface);
        sprite_aux.setAnimation(-1, -1);
        sprite_aux.setPosition(0, 0);

        winInst = Graphics2.getString(35);
        loseInst = Graphics2.getString(36);
        timeloseInst = Graphics2.getString(37);

        // Stops any sound still playing before the new session starts.
        GameState.stopAll();

        // Only an isInit session starts from a zero score; otherwise playerScore carries over.
        if (isInit) {
            playerScore = 0;
        }
    }

    // endregion

    // region Game Loop

    static void updateGame() {
        // Reads currentState once, so a transition queued during this frame takes effect only
        // after the per-frame dispatch and timer step below.
        int state = currentState;
        boolean keepUpdating = true;
        switch (state) {
            // First state after enterScreen. Dispatch codes sent from this class are 0 here, 1
            // loading, 2 start, 4 game, 3 every running frame, 5 draw and 6 cleanup.
            case INIT_STATE:
                // Runs every frame while in INIT_STATE. No method in this class queues
                // LOADING_STATE or START_STATE, so leaving INIT_STATE depends on a queueState call
                // from outside this class.
                ResourceLoader.loading = true;
                LevelController.init();
                dispatchScreen(0);
                resetTimeScale();
                LevelController.startHUDSession(currentGameType);
                // The image is already wrapped in sprite_cursor, so only this reference is
                // dropped.
                cursorImage = null;
                break;
            case LOADING_STATE:
                dispatchScreen(1);
                break;
            case INTRO_STATE:
                // The break keeps a finished intro from being updated again; the queued GAME_STATE
                // applies at the end of this call.
                if (gameSprite.isFinished()) {
                    queueState(GAME_STATE);
                    break;
                }
                gameSprite.update(Graphics2.frameTime);
                break;
            // Rewinds gameSprite so INTRO_STATE plays it from frame 0; a tutorial skips
            // straight to 3. Setting isRunning here enables the timer and per-frame dispatch
            // below.
            case START_STATE:
                // HUD message -2 appears under the same condition that routes through the intro,
                // when LevelController is not active.
                if (!LevelController.active) {
                    HudOverlay.showMessage(-2, -1);
                }
                dispatchScreen(2);
                gameSprite.setAnimation(0, 1);
                gameSprite.setFrame(0);
                if (!LevelController.active) {
                    queueState(INTRO_STATE);
                } else {
                    queueState(GAME_STATE);
                }
                // sessionActive is cleared here and set again when the pause menu opens, which
                // blocks the interrupt check from reopening it.
                GameCanvas.sessionActive = false;
                isRunning = true;
                break;
            case GAME_STATE:
                // Event 4 goes to the screen every frame until MenuController.started is set
                // below.
                if (!MenuController.started) {
                    dispatchScreen(4);
                }
                // Cursor and background one-shot animations advance here while drawGame draws
                // them; a finished animation is left at rest.
                if (sprite_cursor != null && !sprite_cursor.isFinished()) {
                    sprite_cursor.update(Graphics2.frameTime);
                }
                if (sprite_background != null && !sprite_background.isFinished()) {
                    sprite_background.update(Graphics2.frameTime);
                }
                // LevelController.update runs every frame; only when it returns false and
                // MenuController reports a start while paused does the menu take over, which also
                // stops event 3 and event 4 dispatch.
                if (!LevelController.update() && MenuController.checkStart() && MenuController.paused) {
                    MenuController.started = true;
                    GameCanvas.sessionActive = true;
                }
                break;
            case WIN_STATE:
            // Rewards must be added to Settings.scores before cleanupGame, which nulls slotValues.
            // keepUpdating stays false so the per-frame dispatch below is skipped. Clearing
            // pauseEnabled also keeps the pause menu from opening on the result screen.
            case LOSE_STATE:
            case TIMEOUT_STATE:
                HudOverlay.showMessage(1, -1);
                // Any of key codes 18, 11 or 5 confirms the result screen; until then message 1 is
                // shown each frame.
                if (Graphics2.isKeyPressed(18) || Graphics2.isKeyPressed(11) || Graphics2.isKeyPressed(5)) {
                    // After closeGame each slot holds its reward, 4 to 10, which is added to the
                    // matching Settings.scores entry, so the player's reward goes to entry 0.
                    for (int i = 0; i < SLOT_COUNT; i++) {
                        Settings.scores[i] += slotValues[i];
                    }
                    cleanupGame();
                }
                keepUpdating = false;
                pauseEnabled = false;
                break;
            default:
                break;
        }
        // Dispatch and the timer only run once START_STATE has set isRunning, and never in
        // LOADING_STATE.
        if (state != LOADING_STATE && isRunning) {
            // Event 3 is skipped in INIT_STATE, while the pause menu (gameState 31) or
            // MenuController is up, and on result screens.
            if (state != INIT_STATE && Graphics2.gameState != 31 && !MenuController.started && keepUpdating) {
                dispatchScreen(3);
            }
            // All three pause switches must be clear; elapsedTime keeps counting even after
            // timeRemaining has reached zero.
            if (timerEnabled && !paused && !isPaused) {
                elapsedTime += Graphics2.frameTime;
                // With LevelController active the countdown holds while it is aligned; otherwise
                // it starts only after the intro animation ends.
                if (LevelController.active) {
                    if (!LevelController.aligned && timeRemaining > 0L) {
                        timeRemaining -= Graphics2.frameTime;
                    }
                } else if (timeRemaining > 0L && gameSprite.isFinished()) {
                    timeRemaining -= Graphics2.frameTime;
                }
            }
        }
        // Applying the queued state last keeps currentState stable for the whole frame, and the
        // pause check below already sees the new state.
        if (pendingState != -1) {
            currentState = pendingState;
            elapsedTime = 0;
            pendingState = -1;
        }
        // Open the pause menu on the menu key or when the app was interrupted
        if (pauseEnabled && currentState >= 1) {
            // Only states from INTRO_STATE on can pause. An interruption opens the menu only while
            // sessionActive is clear, and opening it sets the flag, so it triggers once.
            boolean keyPressed = Graphics2.isKeyTriggered(18);
            boolean interrupted = Graphics2.interrupted && !GameCanvas.sessionActive;
            if (keyPressed || interrupted) {
                GameCanvas.sessionActive = true;
                Graphics2.gameState = 31;
                // Fresh ten-deep menu stacks with step 13 at depth 0 set the screen the pause menu
                // opens on; gameState 31 also stops event 3 dispatch above.
                MenuScreen.cursorStack = new int[10];
                MenuScreen.stepStack = new int[10];
                MenuScreen.stepDepth = 0;
                MenuScreen.stepStack[MenuScreen.stepDepth] = 13;
                GameCanvas.redrawNeeded = true;
                if (GameState.isPlaying()) {
                    GameState.stopAll();
                }
            }
        }
    }

    // endregion

    // region Cursor Feedback

    public static void showCursorFailAt(int x, int y) {
        // Moves the cursor even while an animation runs, but restarts the fail animation and sound
        // only once the previous one has finished, so rapid calls do not cut it short.
        sprite_cursor.setPosition(x, y);
        if (sprite_cursor.isFinished()) {
            GameState.playSound(0, 15, 1);
            sprite_cursor.setAnimation(1, 1);
        }
    }

    /**
     * Centre of the 240 x 320 screen.
     */
    public static void showCursorFailCentered() {
        showCursorFailAt(120, 160);
    }

    /**
     * Like showCursorFailAt, but silent and with animation 2.
     */
    private static void showCursorNeutralAt(int x, int y) {
        sprite_cursor.setPosition(x, y);
        if (sprite_cursor.isFinished()) {
            sprite_cursor.setAnimation(2, 1);
        }
    }

    public static void showCursorNeutralCentered() {
        showCursorNeutralAt(120, 160);
    }

    public static void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
    }

    public static boolean isInputEnabled() {
        return inputEnabled;
    }

    public static int getScreenX() {
        return screenX;
    }

    public static int getScreenY() {
        return screenY;
    }

    /**
     * A new array each call with the background x and y followed by 1 and 1.
     */
    public static int[] getBackgroundBounds() {
        return new int[] { screenX, screenY, 1, 1 };
    }

    public static Actor getBackgroundSprite() {
        return sprite_background;
    }

    public static void playCueSound() {
        GameState.playSound(0, 17, 1);
    }

    /**
     * boardFrame may pass -1, which goes to Settings.selectTile unchanged.
     */
    private static void selectBoardFrame(int frame) {
        Settings.selectTile(frame);
    }

    public static void setBoardScroll(int x, int y) {
        Settings.setScroll(x, y);
    }

    /**
     * Unlike showCursorFailAt, does nothing at all, not even the move, while the previous
     * animation runs.
     */
    public static void startCursorFailAt(int x, int y) {
        if (sprite_cursor.isFinished()) {
            GameState.playSound(0, 15, 1);
            sprite_cursor.setAnimation(1, 1);
            sprite_cursor.setPosition(x, y);
        }
    }

    /**
     * Same busy rule as startCursorFailAt; the sound is 20 for TYPE_GAME_SCREEN2 and 16 otherwise.
     */
    public static void startCursorSuccessAt(int x, int y) {
        if (sprite_cursor.isFinished()) {
            if (currentGameType == TYPE_GAME_SCREEN2) {
                GameState.playSound(0, 20, 1);
            } else {
                GameState.playSound(0, 16, 1);
            }
            sprite_cursor.setAnimation(0, 1);
            sprite_cursor.setPosition(x, y);
        }
    }

    /**
     * Returns the same value as isCursorDone.
     */
    public static boolean isCursorIdle() {
        return sprite_cursor.isFinished();
    }

    /**
     * Same pattern as showCursorFailAt with animation 0; TYPE_MINIGAME2 gets sound 45 instead of
     * 16.
     */
    public static void showCursorSuccessAt(int x, int y) {
        sprite_cursor.setPosition(x, y);
        if (sprite_cursor.isFinished()) {
            if (currentGameType == TYPE_MINIGAME2) {
                GameState.playSound(0, 45, 1);
            } else {
                GameState.playSound(0, 16, 1);
            }
            sprite_cursor.setAnimation(0, 1);
        }
    }

    public static void showCursorSuccessCentered() {
        showCursorSuccessAt(120, 160);
    }

    public static void hideCursor() {
        sprite_cursor.setAnimation(-1, -1);
    }

    public static boolean isCursorDone() {
        return sprite_cursor.isFinished();
    }

    // endregion

    // region Timer Control

    static void startTimer(int time, boolean enabled) {
        // startTime keeps the full amount so getTimeUsed can subtract what remains.
        timeRemaining = time;
        timerEnabled = enabled;
        startTime = time;
    }

    static void enableTimer() {
        timerEnabled = true;
    }

    static void disableTimer() {
        timerEnabled = false;
    }

    /**
     * Stops the countdown without touching timerEnabled, so closeGame still reports a timeout if
     * time had already run out.
     */
    static void pauseTimer() {
        isPaused = true;
    }

    static void resumeTimer() {
        isPaused = false;
    }

    static boolean isTimerEnabled() {
        return timerEnabled;
    }

    static void setPauseEnabled(boolean b) {
        pauseEnabled = b;
    }

    // endregion

    // region Drawing

    static void drawGame() {
        // Loading shows only the loading screen, and nothing is drawn before isRunning is set.
        if (currentState == LOADING_STATE) {
            ResourceLoader.drawLoading();
            return;
        }
        if (isRunning) {
            // Each frame starts from a cleared screen and the board selection, then the game
            // screen draws on top with event 5.
            Utils.clearScreen(Graphics2.graphics, 0);
            Settings.drawSelection();
            dispatchScreen(5);
            // drawInGame is set by enterScreen and gates the whole HUD layer.
            if (drawInGame) {
                ResultScreen.drawTimer();
                if (!LevelController.active && isInit) {
                    ResultScreen.drawCounter(playerScore);
                    // The score animation is advanced here rather than in updateGame, so it only
                    // plays while the HUD is drawn.
                    if (sprite_aux.animation == 0 && !sprite_aux.isFinished()) {
                        sprite_aux.draw();
                        sprite_aux.update(Graphics2.frameTime);
                    }
                }
                // The background appears only after setShowBackground(true) and until its
                // animation finishes.
                if (sprite_background != null && showBackground && !sprite_background.isFinished()) {
                    sprite_background.draw();
                }
                // Win and loss differ only in the flag passed to showRanking; a timeout is drawn
                // like a loss.
                switch (currentState) {
                    case INTRO_STATE:
                        gameSprite.draw();
                        break;
                    case WIN_STATE:
                        ResultScreen.showRanking(true);
                        break;
                    case LOSE_STATE:
                        ResultScreen.showRanking(false);
                        break;
                    case TIMEOUT_STATE:
                        ResultScreen.showRanking(false);
                        break;
                    default:
                        break;
                }
                // LevelController, HUD messages and the cursor come last so they sit above the
                // game and result screens.
                LevelController.render();
                HudOverlay.drawMessages();
                finishCursorMove();
            }
            // MenuController.updateState runs from here even when drawInGame is false.
            if (MenuController.started) {
                MenuController.updateState();
            }
        }
    }

    private static void finishCursorMove() {
        // A finished cursor animation is simply not drawn, which is how the feedback disappears.
        if (!sprite_cursor.isFinished()) {
            sprite_cursor.draw();
        }
    }

    // endregion

    // region Utility

    static boolean isClosed() {
        // True only for state 4, which cleanupGame queues and exitGame sets.
        if (currentState == 4) {
            return true;
        }
        return false;
    }

    static boolean isWon() {
        return won;
    }

    /**
     * Renders the whole screen once into a 240 x 320 image by swapping Graphics2.graphics, then
     * restores it. Later calls only blit the cached copy until clearScreenBuffer. Anchor 20 is
     * Graphics.TOP | Graphics.LEFT.
     */
    static void drawScreenBuffer() {
        if (cachedImage == null) {
            Graphics oldG = Graphics2.graphics;
            // drawGame and drawGrid draw through Graphics2.graphics, so pointing it at the image
            // captures them; the old Graphics is restored before the blit.
            cachedImage = Image.createImage(240, 320);
            Graphics2.graphics = cachedImage.getGraphics();
            drawGame();
            ResultScreen.drawGrid();
            Graphics2.graphics = oldG;
        }
        Graphics2.graphics.drawImage(cachedImage, 0, 0, 20);
    }

    /**
     * The next drawScreenBuffer call renders a new snapshot; cleanupGame calls this.
     */
    public static void clearScreenBuffer() {
        cachedImage = null;
    }

    public static void setInit(boolean b) {
        isInit = b;
    }

    // endregion

    // region Timer Access

    static long getTimeRemaining() {
        return timeRemaining;
    }

    static long getTimeUsed() {
        // With startTimer(45000, true) and 12000 left this gives 33000; an overshoot to -20 gives
        // 45020.
        return startTime - timeRemaining;
    }

    // endregion

    // region Instruction Display

    static void clearText() {
        // Resetting curInst makes the next showText call load the pager again.
        curInst = "";
    }

    static void showText(String newInst) {
        // While LevelController reports playable, nothing is drawn and the current text is
        // forgotten so it loads again afterwards.
        if (LevelController.isPlayable()) {
            curInst = "";
            return;
        }
        // != compares String references, so an equal text held in a different object also restarts
        // the pager and animation 4.
        if (curInst != newInst) {
            TextPager.setText(newInst, TextRenderer.getSmallFont(), 1, 14, 211, 200, 50, 20, true);
            litInst.setAnimation(-1, -1);
            litInst.setAnimation(4, -1);
            curInst = newInst;
        } else if (litInst.animation != 3 && litInst.isFinished()) {
            litInst.setAnimation(-1, -1);
            litInst.setAnimation(3, -1);
        }
        litInst.update(Graphics2.frameTime);
        // The footer frame is drawn every call, whether or not the indicator is.
        Utils.drawFrame(7, 200, GameConstants.footerWidth, 83);
        if (!LevelController.active) {
            litInst.x = GameConstants.cursorX;
            litInst.y = GameConstants.cursorY;
            litInst.draw();
        }
        // The pager is passed false while GameCanvas.sessionActive is set, as after the pause menu
        // opens.
        TextPager.update(!GameCanvas.sessionActive);
    }

    // endregion

    // region State Management

    static void enterScreen(int type) {
        // Nothing else loads the host's sprites, and state -1 below already drops cursorImage.
        initGame();
        currentGameType = (byte) type;
        // currentGroup is -1 for a type that is not in GAME_TYPES.
        currentGroup = findGroup(type);
        currentState = INIT_STATE;
        pendingState = -1;
        isRunning = false;
        drawInGame = true;
        pauseEnabled = true;
        isFadingIn = !isFadingIn;
        // Picks the board tile for the type; boardFrame gives -1 for types without one.
        selectBoardFrame(boardFrame(currentGameType));
    }

    static void queueState(int state) {
        // Sound 18 plays whenever WIN_STATE is queued, the same sound closeGame plays when won is
        // set.
        if (state == WIN_STATE) {
            GameState.playSound(0, 18, 1);
        }
        pendingState = state;
    }

    /**
     * Types 9 and 12 to 15 give -1, no board frame, and unknown types give 0.
     */
    private static int boardFrame(int type) {
        switch (type) {
            case 0:
                return 3;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 6;
            case 4:
                return 3;
            case 5:
                return 4;
            case 6:
                return 3;
            case 7:
                return 4;
            case 8:
                return 1;
            case 9:
            case 12:
            case 13:
            case 14:
            case 15:
                return -1;
            case 10:
                return 3;
            case 11:
                return 0;
            case 16:
                return 12;
            case 17:
                return 8;
            default:
                return 0;
        }
    }

    static int getState() {
        return currentState;
    }

    static byte getGameType() {
        return currentGameType;
    }

    static void closeGame() {
        // Called when a round ends to pick the result state, turn slotValues into rewards and load
        // the result text.
        GameCanvas.resetButtons();
        ResultScreen.loadResources();
        // Timeouts take priority: any game but TYPE_MORRIS_GAME whose timer is enabled and at or
        // below zero ends in TIMEOUT_STATE whatever won says.
        if (getGameType() != TYPE_MORRIS_GAME && timerEnabled && getTimeRemaining() <= 0L) {
            currentState = TIMEOUT_STATE;
        }
        if (currentState != TIMEOUT_STATE) {
            // won only picks this sound and the interim state; playerRank below decides the final
            // WIN_STATE or LOSE_STATE.
            if (won) {
                GameState.playSound(0, 18, 1);
                currentState = WIN_STATE;
            } else {
                GameState.playSound(0, 8, 1);
                currentState = LOSE_STATE;
            }
        }
        // Generate the opponents' scores from the per-level score ranges
        if (currentGameType != TYPE_BATTLE_GAME && currentGameType != TYPE_AREA_GAME_SCREEN && currentGameType != TYPE_MORRIS_GAME) {
            byte[] ranges = null;
            // Table 0, 1 or 2 of /26 by difficulty, with 2 and 3 sharing table 2; any other
            // difficulty leaves low and high at 0.
            switch (Settings.difficulty) {
                case 0:
                    ranges = (byte[]) ResourceLoader.getResource("/26", 0);
                    break;
                case 1:
                    ranges = (byte[]) ResourceLoader.getResource("/26", 1);
                    break;
                case 2:
                case 3:
                    ranges = (byte[]) ResourceLoader.getResource("/26", 2);
                    break;
                default:
                    break;
            }
            int low = 0;
            int high = 0;
            if (ranges != null) {
                // Two entries per type after the first two, scaled by 256 so the division by 3
                // keeps fractions until the final shift; type 5 reads entries 12 and 13.
                low = ranges[2 + (currentGameType * 2) + 0] << 8;
                high = ranges[2 + (currentGameType * 2) + 1] << 8;
            }
            // The range is split into thirds; a zero step, as when low equals high, becomes 4 so
            // the random call still has a range.
            int step = (high - low) / 3;
            if (step == 0) {
                step = 4;
            }
            // Each draw from Utils.randomDistinct is offset by low plus difficulty steps and
            // shifted back: bytes 10 and 40 give low 2560 and step 2560, so at difficulty 1 a draw
            // of 300 gives (2560 + 2560 + 300) >> 8 = 21.
            int[] scores = Utils.randomDistinct(0, step, 3);
            for (int i = scores.length - 1; i > -1; i--) {
                scores[i] = low + (Settings.difficulty * step) + scores[i];
                scores[i] >>= 8;
            }
            // Slot 0 is always the player. For types 13, 0 and 1 the block above is skipped and
            // slotValues is ranked as it stands, zero unless filled through getSlotValues.
            slotValues[0] = playerScore;
            slotValues[1] = scores[0];
            slotValues[2] = scores[1];
            slotValues[3] = scores[2];
        }
        // Replace the scores by the rewards for their ranks
        int[] order = Graphics2.sortIndices(slotValues);
        for (int rank = order.length - 1; rank > -1; rank--) {
            slotValues[order[rank]] = REWARD_VALUES[rank];
            if (order[rank] == 0) {
                playerRank = (REWARD_VALUES.length - 1) - rank;
            }
        }
        // The rank overrides the earlier result: playerRank 0 wins and any other rank loses unless
        // the game timed out. Sound 9 marks the top rank and sound 8 the bottom one.
        if (playerRank == 0) {
            GameState.playSound(0, 9, 1);
            if (currentState != TIMEOUT_STATE) {
                currentState = WIN_STATE;
            }
        } else if (currentState != TIMEOUT_STATE) {
            currentState = LOSE_STATE;
        }
        if (playerRank == 3) {
            GameState.playSound(0, 8, 1);
        }
        // ResultScreen and GameScreen receive the rewards, not the raw scores.
        ResultScreen.setScores(slotValues);
        litInst.x = GameConstants.cursorX;
        litInst.y = GameConstants.cursorY;
        litInst.setAnimation(4, 2);
        String str;
        // The text follows the final state, with LOSE_STATE taking the default.
        switch (currentState) {
            case WIN_STATE:
                str = winInst;
                break;
            case TIMEOUT_STATE:
                str = timeloseInst;
                break;
            default:
                str = loseInst;
                break;
        }
        TextPager.setText(str, TextRenderer.getSmallFont(), 1, 14, 211, 200, 50, 20, true);
        ResultScreen.setDigitSet(19);
        GameScreen.setRoundScores(slotValues);
    }

    static void exitGame() {
        // Leaves without the result-screen key path, so no rewards reach Settings.scores; the menu
        // screen is reinitialised and gameState becomes 28.
        cleanupGame();
        HudOverlay.showMessage(-1, -1);
        winInst = null;
        loseInst = null;
        timeloseInst = null;
        Graphics2.resetKeys();
        MenuScreen.initScreen();
        GameCanvas.sessionActive = false;
        Graphics2.gameState = 28;
        GameState.playSound(0, 0, 0);
        // cleanupGame has already queued 4; assigning it now makes isClosed true before the next
        // updateGame.
        currentState = 4;
        ResultScreen.setDigitSet(19);
    }

    static void setWon(boolean hasWon) {
        won = hasWon;
    }

    static boolean isGameOver() {
        // True only for the three result states.
        if (getState() != TIMEOUT_STATE && getState() != WIN_STATE && getState() != LOSE_STATE) {
            return false;
        }
        return true;
    }

    static boolean isGameRunning() {
        return isRunning;
    }

    // endregion

    // region Cursor

    static Sprite getIconSprite() {
        return sprite_icon;
    }

    // endregion

    // region Game Logic Helpers

    private static void cleanupGame() {
        // Called from the result screen and from exitGame. Afterwards the cursor, score and
        // instruction methods meet null fields until enterScreen runs initGame again.
        ResultScreen.releaseResources();
        isRunning = false;
        GameState.stopAll();
        dispatchScreen(6);
        Graphics2.resetKeys();
        setShowBackground(false);
        // Both the actors and their sprite references are dropped.
        sprite_cursor.sprite = null;
        sprite_cursor = null;
        sprite_aux.sprite = null;
        sprite_aux = null;
        gameSprite = null;
        litInst = null;
        slotValues = null;
        sprite_icon = null;
        curInst = null;
        // State 4 has no case in updateGame. isClosed reports it, and isInProgress treats it as not
        // running.
        queueState(4);
        clearScreenBuffer();
        MenuController.setPaused(false);
        ResultScreen.setCountdown(true);
        // An isInit round leaves with score 0 and the flag cleared, so the next session starts
        // without the counter unless setInit is called again.
        if (isInit) {
            playerScore = 0;
            setInit(false);
        }
    }

    static int[] getSlotValues() {
        // Returns the field itself, so writes by callers land in the array closeGame ranks; null
        // after cleanupGame.
        return slotValues;
    }

    public static void setBackgroundPosition(int x, int y) {
        screenX = x;
        screenY = y;
        // Also moves the existing background actor, so initGame must have run.
        sprite_background.setPosition(screenX, screenY);
    }

    public static void setShowBackground(boolean show) {
        showBackground = show;
    }

    public static void setPlayerScore(int value) {
        // Only a real change restarts the score animation, so setting the same value every frame
        // does not.
        if (playerScore != value) {
            sprite_aux.setAnimation(0, 1);
        }
        playerScore = value;
    }

    static boolean isInProgress() {
        // True in every state except INIT_STATE, LOADING_STATE and the closed state 4.
        if (getState() != 4 && getState() != INIT_STATE && getState() != LOADING_STATE) {
            return true;
        }
        return false;
    }

    private static void resetTimeScale() {
        // timeScale ends as 10000 after four multiplications by 10.
        paused = false;
        timeScale = 1;
        for (int i = 1; i < 5; i++) {
            timeScale *= 10;
        }
    }

    static int timeScale;
    /**
     * Cleared by resetTimeScale in INIT_STATE; when set it stops the countdown in updateGame.
     */
    static boolean paused;

    // endregion

    // region Dispatch

    static void dispatchScreen(int dispatchType) {
        // Sends one event code to the screen class of currentGameType; types 12, 14 and 15 share
        // Minigame12, and any other value does nothing.
        switch (currentGameType) {
            case 0:
                AreaGameScreen.changeState(dispatchType);
                return;
            case 1:
                MorrisGame.enterState(dispatchType);
                return;
            case 2:
                Minigame2.handle(dispatchType);
                return;
            case 3:
                GameScene.handleMessage(dispatchType);
                return;
            case 4:
                GameScreen2.handleCommand(dispatchType);
                return;
            case 5:
                StageInfo.handle(dispatchType);
                return;
            case 6:
                Minigame6.handle(dispatchType);
                return;
            case 7:
                GameLogic.onGameEvent(dispatchType);
                return;
            case 8:
                HoneycombMathGame.runState(dispatchType);
                return;
            case 9:
                MemoryGameScreen.runState(dispatchType);
                return;
            case 10:
                GameScreen3.handleCommand(dispatchType);
                return;
            // Types 11 and 17 share category 9, and nothing in the code tells BallGame and
            // StageMenu apart (same bank, pack /18, two tutorial pages, 45/60 s timers). Swapping
            // them would only exchange their tutorial, help and name texts and the board frame.
            case 11:
                BallGame.handleCommand(dispatchType);
                return;
            case 12:
            case 14:
            case 15:
                Minigame12.handle(dispatchType);
                break;
            case 13:
                BattleGame.dispatchState(dispatchType);
                return;
            case 16:
                Minigame16.handle(dispatchType);
                return;
            case 17:
                StageMenu.handleEvent(dispatchType);
                return;
            default:
                break;
        }
    }

    // endregion

    // region Group Data

    static int findGroup(int type) {
        // Searches groups from last to first and returns the first one holding type; since each
        // type appears once, type 11 gives 2 and an unknown type gives -1.
        int group = GAME_TYPES.length - 1;
        while (group > -1) {
            for (int i = GAME_TYPES[group].length - 1; i > -1; i--) {
                if (GAME_TYPES[group][i] == type) {
                    return group;
                }
            }
            group--;
        }
        return -1;
    }

    static int findIndexInGroup(int type, int group) {
        // group must be 0 to 5, so a -1 from findGroup cannot be passed here. Type 11 in group 2
        // gives index 1.
        for (int i = GAME_TYPES[group].length - 1; i > -1; i--) {
            if (GAME_TYPES[group][i] == type) {
                return i;
            }
        }
        return -1;
    }

    static int[] getGroup(int group) {
        // Returns the shared row itself, so changing it changes GAME_TYPES.
        return GAME_TYPES[group];
    }

    // endregion

    // region Key Mapping

    static int gameTypeForNameText(int key) {
        // Inverse of nameTextForGameType for ids 139 to 156; any other id gives 0, the same result
        // as 143.
        switch (key) {
            case 139:
                return TYPE_STAGE_INFO;
            case 140:
                return TYPE_MINIGAME6;
            case 141:
                return TYPE_GAME_SCREEN2;
            case 142:
                return TYPE_HONEYCOMB_MATH_GAME;
            case 143:
                return TYPE_AREA_GAME_SCREEN;
            case 144:
                return TYPE_MINIGAME12_B;
            case 145:
                return TYPE_MINIGAME12;
            case 146:
                return TYPE_MINIGAME12_C;
            case 147:
                return TYPE_STAGE_MENU;
            case 148:
                return TYPE_BALL_GAME;
            case 149:
                return TYPE_GAME_SCREEN3;
            case 150:
                return TYPE_MINIGAME16;
            case 151:
                return TYPE_BATTLE_GAME;
            case 152:
                return TYPE_MORRIS_GAME;
            case 153:
                return TYPE_MINIGAME2;
            case 154:
                return TYPE_GAME_LOGIC;
            case 155:
                return TYPE_GAME_SCENE;
            case 156:
                return TYPE_MEMORY_GAME_SCREEN;
            default:
                return 0;
        }
    }

    static int nameTextForGameType(int slot) {
        // Each of the 18 types maps to a distinct id from 139 to 156; unknown types give 0.
        switch (slot) {
            case TYPE_AREA_GAME_SCREEN:
                return 143;
            case TYPE_MORRIS_GAME:
                return 152;
            case TYPE_MINIGAME2:
                return 153;
            case TYPE_GAME_SCENE:
                return 155;
            case TYPE_GAME_SCREEN2:
                return 141;
            case TYPE_STAGE_INFO:
                return 139;
            case TYPE_MINIGAME6:
                return 140;
            case TYPE_GAME_LOGIC:
                return 154;
            case TYPE_HONEYCOMB_MATH_GAME:
                return 142;
            case TYPE_MEMORY_GAME_SCREEN:
                return 156;
            case TYPE_GAME_SCREEN3:
                return 149;
            case TYPE_BALL_GAME:
                return 148;
            case TYPE_MINIGAME12:
                return 145;
            case TYPE_BATTLE_GAME:
                return 151;
            case TYPE_MINIGAME12_B:
                return 144;
            case TYPE_MINIGAME12_C:
                return 146;
            case TYPE_MINIGAME16:
                return 150;
            case TYPE_STAGE_MENU:
                return 147;
        }
        return 0;
    }

    static int roundNameText(int level) {
        // Level n from 0 to 5 gives text id 71 + n; anything else gives 0.
        switch(level) {
            case 0: return 71;
            case 1: return 72;
            case 2: return 73;
            case 3: return 74;
            case 4: return 75;
            case 5: return 76;
        }
        return 0;
    }

    /**
     * Unlike gameTypeForNameText, an unknown id returns -1. Ids 63 and 65 have no game type.
     */
    static int gameTypeForMenuId(int key) {
        switch(key) {
            case 53: return TYPE_AREA_GAME_SCREEN;
            case 54: return TYPE_MORRIS_GAME;
            case 55: return TYPE_MINIGAME2;
            case 56: return TYPE_GAME_SCENE;
            case 57: return TYPE_GAME_SCREEN2;
            case 58: return TYPE_STAGE_INFO;
            case 59: return TYPE_MINIGAME6;
            case 60: return TYPE_GAME_LOGIC;
            case 61: return TYPE_HONEYCOMB_MATH_GAME;
            case 62: return TYPE_MINIGAME16;
            case 64: return TYPE_MEMORY_GAME_SCREEN;
            case 66: return TYPE_MINIGAME12;
            case 67: return TYPE_BATTLE_GAME;
            case 68: return TYPE_MINIGAME12_B;
            case 69: return TYPE_MINIGAME12_C;
            case 70: return TYPE_STAGE_MENU;
            case 71: return TYPE_GAME_SCREEN3;
            case 72: return TYPE_BALL_GAME;
        }
        return -1;
    }

    static int getGameCategory(int type) {
        int category = -1;
        // Types 12, 14 and 15 share category 5, matching their shared handler in dispatchScreen;
        // unknown types give -1.
        switch (type) {
            case 0:
                category = 4;
                break;
            case 1:
                category = 14;
                break;
            case 2:
                category = 15;
                break;
            case 3:
                category = 17;
                break;
            case 4:
                category = 2;
                break;
            case 5:
                category = 0;
                break;
            case 6:
                category = 1;
                break;
            case 7:
                category = 16;
                break;
            case 8:
                category = 3;
                break;
            case 9:
                category = 18;
                break;
            case 10:
                category = 11;
                break;
            case 11:
                category = 9;
                break;
            case 12:
            case 14:
            case 15:
                category = 5;
                break;
            case 13:
                category = 13;
                break;
            case 16:
                category = 12;
                break;
            case 17:
                category = 9;
                break;
            default:
                break;
        }
        return category;
    }

    // endregion
}
