/*
 * Runs the game's screen flow one step per call and turns touches into key events on a portrait
 * canvas. updateGameState first stops everything while the canvas is wider than it is tall. It
 * then advances the touch state machine and switches on gameState to draw and step one screen.
 * Most menu screens take their next state from MenuScreen.update results and MenuScreen.stepDepth.
 * The pointer callbacks hit-test two static tables, regions and buttons; updateTouchState then
 * issues keyPressed and keyReleased over later calls. The constructor must run first, because it
 * allocates both tables and installs the two soft-key buttons that resetButtons keeps.
 */
import javax.microedition.lcdui.Image;

/**
 * gameState, fullRedraw, frameTime, the drawing calls and the key queries used without
 * qualification all come from Graphics2, since interface fields would be final and could not be
 * assigned here.
 */
public final class GameCanvas extends Graphics2
        implements GameConstants, LayoutConstants {

    /**
     * Index into languages. States 4 and 7 use it to build languagePath, and state 18 turns it
     * into a selection; state 0 puts only one entry in languages, so 0 is the only index that
     * array can serve.
     */
    static int             languageIndex  = 0;
    /**
     * States 4 and 7 set it to "/" followed by the language name; state 1 sets "/EN" directly.
     */
    static String          languagePath     = null;

    /**
     * Read from the MIDlet-Version application property in state 0; it is null if that attribute
     * is absent.
     */
    static String        appVersion;
    /**
     * False until state 0 has filled keyActionMap, so no key combination can fire during start-up.
     */
    static boolean                  controlsReady          = false;

    /**
     * When true, state 28 moves on to state 31 rather than the menu in state 10, and the calls to
     * GameState.resume after the switch are skipped; state 99 clears it.
     */
    static boolean                  sessionActive           = false;
    /**
     * State 10 sets it on every call, so the menu there is redrawn each frame whatever
     * redrawNeeded holds.
     */
    static boolean                  menuRedraw        = false;

    /**
     * While true, both choices in state 8 continue to state 9 instead of popping the menu stack;
     * both choices clear it.
     */
    static boolean              startupSoundPrompt;
    /**
     * Set by choice 30 in state 8, then consumed by state 9, which plays one sound and clears it.
     */
    static           boolean            soundToggled;

    /**
     * Language ids that getLanguageName turns into a path segment; state 0 stores the single id 0.
     */
    byte[] languages;

    /**
     * Used in two ways: state 4 accumulates milliseconds in it once the intro animation ends,
     * while states 5, 6 and 7 store an absolute deadline of currentTime() plus 3500.
     */
    long  stateTimer;
    /**
     * A null value tells state 4 that the intro is not yet loaded; it is set back to null when the
     * intro ends.
     */
    static Sprite introSprite = null;

    static Actor    introAnimator       = null;

    /**
     * Loaded from the same "/24" archive as the intro sprite (entry 1), but kept after the intro;
     * it stays null until state 4 first runs.
     */
    static Sprite         hudSprite      = null;

    /**
     * Maps an input index to the action code that state 42 passes to GameSurface.handleAction. It
     * has KEY_COUNT entries, and any index not assigned in state 0 holds 0.
     */
    static int[]                    keyActionMap                = null;
    /**
     * Asks for a full redraw on the next call. Most states draw only when this flag or fullRedraw
     * is set, and most clear it after drawing.
     */
    static boolean                  redrawNeeded               = false;

    static Image backgroundImage       = null;

    /**
     * Decoded once, from entry 2 of archive "/28", on the first call of state 6, and released when
     * that state ends.
     */
    private static Image loadingImage;
    /**
     * Reset to 0 on the way into state 3; choice 30 in state 25 negates it.
     */
    int        menuCursor;

    /**
     * Stays -1 until a call in states 53 to 72 stores the result of ButtonInput.gameTypeForMenuId.
     * States 88 to 90 pass it to Settings.startLevel unchanged.
     */
    static int                      selectedLevelId       = -1;
    /**
     * Milliseconds left in state 101. frameTime is subtracted on each call, and once the value
     * drops below zero the state becomes -1.
     */
    static int                      timeLeft           = 1200;
    static boolean                  hintShown            = false;
    /**
     * Set by state 98 for a partial lock outcome. The next call of state 10 consumes it by pushing
     * entry 40 and moving the cursor up, then ends that call without drawing.
     */
    private static boolean          menuRequested           = false;
    /**
     * Set when state 100 is left with input index 18. The next call of state 10 clears it and goes
     * to state 18 if GameSurface.isAvailable().
     */
    private static boolean          backRequested             = false;

    /**
     * Frames left before the idle step. It counts down only while idleFlag is set; at zero,
     * GameState.resume runs (if no session is active) and the count is reset to 100.
     */
    static int                idleCounter                = 100;
    static boolean                  idleFlag         = false;

    /**
     * True while the canvas is wider than it is tall. Going back to portrait clears it and runs
     * the superclass hideNotify and showNotify once.
     */
    public static boolean                  landscapeMode                  = false;

    // 1 while a region is being touched, 2 while a button is
    static int                      pressState;
    /**
     * Index of the region hit last, or -1. Re-tapping the same index is what turns a selection
     * into an activation.
     */
    static int                      selectedRegion;
    static int                      selectedButton;
    /**
     * Region progress bits. A first tap on a new region walks 2, 4 and 8. A tap on the region
     * already at 8 walks 16, 32 and 64, then returns to 8 so that a further tap activates it
     * again.
     */
    static int                      regionFlags;
    /**
     * Button progress bits: 1 idle, 2 touched, 4 press sent, 8 held, 16 release seen (ORed in by
     * pointerReleased), then 32 and 64 before returning to 1.
     */
    static int                      buttonFlags;
    static int                      regionCount                  = 0;
    static int[]                    regionIds                 = null;
    /**
     * Each row holds {x, y, width, height}; rows at or past regionCount are ignored by hit tests.
     */
    static int[][]                  regionRects               = null;
    /**
     * Slots 0 and 1 always hold the soft keys that the constructor adds; resetButtons cuts the
     * count back to 2.
     */
    static int                      buttonCount                  = 0;
    /**
     * Key code that updateTouchState passes to keyPressed and keyReleased for each button.
     */
    static int[]                    buttonKeys                  = null;

    /**
     * Value returned by getSelectedButtonId; buttons added by addButton and addButtonDefault get
     * -1.
     */
    static int[]                    buttonIds                 = null;
    /**
     * Buttons marked false are skipped in the pointerPressed hit test.
     */
    static boolean[]                buttonEnabled          = null;
    static int[][]                  buttonRects               = null;
    /**
     * pointerX and pointerY hold the position from the latest press, release or drag callback.
     */
    static int                      pointerX;

    static int                      pointerY;
    /**
     * One-hot phase of the touch machine: 1 idle, 2 just touched, 4 press sent, 8 held, 16 release
     * due, 32 and 64 winding down. updateTouchState moves it at most one phase per call.
     */
    private static int              touchState                  = 1;
    /**
     * Is 3 between a drag callback and the next release, and 1 otherwise; isDragging reads it.
     */
    private static int              dragState                   = 1;

    /**
     * Set on a region hit.
     */
    public static boolean                  touchActive               = false;

    /**
     * The order matters here. The tables must be allocated before the two addButtonDefault calls,
     * which append at indices 0 and 1 because buttonCount is 0 and then 1. Capacity is 70 buttons
     * and 10 regions; an index beyond that would throw ArrayIndexOutOfBoundsException.
     */
    public GameCanvas(Object midlet, final Object display) {
        super(midlet, display);
        registerKeyMappings();
        initButtons(70);
        initRegions(10);
        // Soft keys -6 and -7 sit at x 0 and x 180, both at y 293 and 60 by 27 in size, along the
        // bottom edge.
        addButtonDefault(0, -6, 0, 293, 60, 27);
        addButtonDefault(1, -7, 180, 293, 60, 27);
    }

    /**
     * Passes the digit key codes 2, 4, 5, 6 and 8 with indices 8, 10, 11, 12 and 14. In
     * keyActionMap those indices carry the same actions as indices 1, 3, 5, 4 and 2; for example
     * index 11 and index 5 both hold 25.
     */
    private static void registerKeyMappings() {
        mapKey(false, KEY_NUM2, 8);
        mapKey(false, KEY_NUM4, 10);
        mapKey(false, KEY_NUM5, 11);
        mapKey(false, KEY_NUM6, 12);
        mapKey(false, KEY_NUM8, 14);
    }

    /**
     * Steps the game by one frame. Runtime exceptions inside the switch are printed and cut the
     * frame short, but the sound check at the end still runs. Checked exceptions, including any
     * from the recursive call in state 23, propagate to the caller.
     */
    final void updateGameState() throws Exception {
        try {
            // In landscape the frame ends here, so neither the touch machine nor any state
            // advances until the canvas is portrait again; exceptions from this block are ignored.
            if (getWidth() > getHeight()) {
                landscapeMode = true;
                GameState.stopAll();
                drawLandscapeWarning();
                return;
            } else if (landscapeMode) {
                landscapeMode = false;
                super.hideNotify();
                super.showNotify();
            }
        } catch (Exception e) {
        }
        // Runs before the switch, so any keyPressed or keyReleased it issues this frame happens
        // before the state handlers poll keys.
        updateTouchState();
        try {
            // debug key combination
            final boolean debugSkip = (controlsReady && isKeyDown(6) && isKeyDown(16) && isKeyDown(10));
            // A gameState value with no case does nothing here, but the idle counter,
            // SoundBackend.tick and the final sound check still run.
            switch (gameState) {
                // One-time start-up that loads language data, the text pack, saved data and the
                // input table, then hands over to the intro in state 4.
                case 0:
                {
                    Utils.fillOverlay(graphics, 0);
                    initLanguage("/0");
                    GameState.setEnabled(true);
                    GameState.preload();
                    appVersion = midlet.getAppProperty("MIDlet-Version");
                    loadTextPack("/1", 0, 1);
                    setEncoding("ISO-8859-1");
                    languages = new byte[1];
                    languages[0] = 0;
                    TextRenderer.initColors();
                    // A failed load is ignored, and start-up continues with whatever values were
                    // already in place.
                    try {
                        SaveManager.load();
                    } catch (Exception e) {
                    }
                    // The switch has already read gameState, so setting it here, before the
                    // remaining start-up steps, only affects the next frame.
                    gameState = 4;
                    if (!startupSoundPrompt) {
                        startupSoundPrompt = GameState.isEnabled();
                    }
                    // After this line the flag is true in every case, so on the first pass state 8
                    // leads on to state 9.
                    startupSoundPrompt = true;
                    GameSurface.init(midlet, display, SCREEN_WIDTH, SCREEN_HEIGHT);
                    // Indices 1 to 5 and their digit-key twins map to actions 21, 32, 23, 24 and
                    // 25; index 18 maps to 25 and 19 to 26. KEY_COUNT must be at least 20 for
                    // these stores to succeed.
                    keyActionMap = new int[KEY_COUNT];
                    keyActionMap[0] = 0;
                    keyActionMap[1] = 21;
                    keyActionMap[2] = 32;
                    keyActionMap[3] = 23;
                    keyActionMap[4] = 24;
                    keyActionMap[5] = 25;
                    keyActionMap[8] = 21;
                    keyActionMap[10] = 23;
                    keyActionMap[11] = 25;
                    keyActionMap[12] = 24;
                    keyActionMap[14] = 32;
                    keyActionMap[18] = 25;
                    keyActionMap[19] = 26;
                    keyActionMap[6] = 0;
                    keyActionMap[7] = 0;
                    keyActionMap[9] = 0;
                    keyActionMap[13] = 0;
                    keyActionMap[15] = 0;
                    keyActionMap[16] = 0;
                    keyActionMap[17] = 0;
                    // The key combinations read from here on (unlock-all in the main menu).
                    controlsReady = true;
                    break;
                }
                // Fixes the path to English and goes straight to the menu set-up in state 3.
                case 1: {
                    languagePath = "/EN";
                    gameState = 3;
                    menuCursor = 0;
                    break;
                }
                case 2: {
                    break;
                }
                // Puts 8 at the top of the menu step stack, matching the state entered here, so
                // that later pops find the right screen.
                case 3: {
                    MenuScreen.initScreen();
                    MenuScreen.stepStack[MenuScreen.stepDepth] = 8;
                    gameState = 8;
                    redrawNeeded = true;
                    break;
                }
                // The first call loads both sprites and places the animation at (120,160); later
                // calls advance it by frameTime, on a white background.
                case 4: {
                    if (introSprite == null) {
                        introSprite = ResourceLoader.loadSprite("/24", 0, true);
                        hudSprite = ResourceLoader.loadSprite("/24", 1, true);
                        introAnimator = new Actor();
                        introAnimator.setSprite(introSprite);
                        introAnimator.setAnimation(0, 1);
                        introAnimator.x = 120;
                        introAnimator.y = 160;
                        stateTimer = 0L;
                    } else {
                        introAnimator.update(frameTime);
                    }
                    setColor(16777215);
                    fillRect(0, 0, getScreenWidth(), getScreenHeight());
                    introAnimator.draw();
                    // The hold only counts after the animation finishes. With a frameTime of 50,
                    // stateTimer reaches 3550 on the 71st call after that point, which passes the
                    // 3500 limit.
                    if (introAnimator.isFinished()) {
                        stateTimer += frameTime;
                        if (stateTimer > 3500L) {
                            introSprite = null;
                            introAnimator = null;
                            gameState = 6;
                            // From here on, stateTimer holds an absolute deadline, not an
                            // accumulated count.
                            stateTimer = currentTime() + 3500L;
                            languagePath = new StringBuffer().append("/").append(getLanguageName(languages[languageIndex])).toString();
                            ResourceLoader.clearCache();
                            redrawNeeded = true;
                        }
                    }
                    break;
                }
                // Draws the help page once per redraw request, then moves on to state 6 with a new
                // 3.5 second deadline once the current one passes.
                case 5: {
                    if (redrawNeeded || fullRedraw) {
                        ResultScreen.fillScreen(0);
                        ResultScreen.drawHelp();
                        redrawNeeded = false;
                    }
                    if (currentTime() > stateTimer) {
                        gameState = 6;
                        stateTimer = currentTime() + 3500L;
                        redrawNeeded = true;
                    }
                    break;
                }
                // redrawNeeded is not cleared in this state, so once it is set the image is
                // redrawn on every call until the deadline passes.
                case 6: {
                    if (loadingImage == null) {
                        openArchive("/28");
                        byte[] bytes;
                        loadingImage = Image.createImage(bytes = readEntry(2), 0, bytes.length);
                        closeArchive();
                    }
                    if (redrawNeeded || fullRedraw) {
                        ResultScreen.fillScreen(0);
                        // Anchor 3 is HCENTER|VCENTER, so the image is centred on (120,160).
                        graphics.drawImage(loadingImage, 120, 160, 3);
                    }
                    if (currentTime() > stateTimer) {
                        gameState = 7;
                        // Releasing the image means it is decoded again if state 6 runs later.
                        loadingImage = null;
                        stateTimer = currentTime() + 3500L;
                        redrawNeeded = true;
                    }
                    break;
                }
                // Pages string 42 in the menu font into a 216 by 320 box centred at (120,160),
                // then goes to the menu set-up once the deadline passes.
                case 7: {
                    if (redrawNeeded || fullRedraw) {
                        ResultScreen.fillScreen(0);
                        TextPager.renderPage(getString(42), TextRenderer.getMenuFont(), 0, null, 0, -1, 120, 160, 216, 320, 3);
                        redrawNeeded = false;
                    }
                    if (currentTime() > stateTimer) {
                        // Builds the same path as state 4, so state 3 finds it set whichever route
                        // led here.
                        languagePath = new StringBuffer().append("/").append(getLanguageName(languages[languageIndex])).toString();
                        gameState = 3;
                        menuCursor = 0;
                        redrawNeeded = true;
                    }
                    break;
                }
                // The background is drawn and then covered with black, and sound stays disabled
                // while no choice has been made.
                case 8: {
                    if (redrawNeeded || fullRedraw) {
                        ResultScreen.drawBackground();
                        setColor(0);
                        fillRect(0, 0, getScreenWidth(), getScreenHeight());
                    }
                    GameState.setEnabled(false);
                    // Results 29 and 30 are the two choices on this screen. Both end with
                    // startupSoundPrompt cleared and the choice saved.
                    switch (MenuScreen.update()) {
                        case 29: {
                            GameState.refresh();
                            if (startupSoundPrompt) {
                                gameState = 9;
                            } else {
                                // Outside the start-up prompt, one stack level is popped and the
                                // state becomes the screen id found there.
                                MenuScreen.stepDepth--;
                                gameState = MenuScreen.getCurrentId();
                            }
                            startupSoundPrompt = false;
                            GameState.setEnabled(false);
                            SaveManager.save();
                            break;
                        }
                        case 30: {
                            // Enables sound and sets soundToggled, so state 9 plays a confirmation
                            // sound on its next call.
                            GameState.setEnabled(true);
                            GameState.refresh();
                            soundToggled = true;
                            if (startupSoundPrompt) {
                                gameState = 9;
                            } else {
                                MenuScreen.stepDepth--;
                                gameState = MenuScreen.getCurrentId();
                            }
                            startupSoundPrompt = false;
                            SaveManager.save();
                            break;
                        }
                    }
                    break;
                }
                // Shows the prompt until input index 11 or 5 arrives, then goes to the menu hub in
                // state 28.
                case 9: {
                    if (redrawNeeded || fullRedraw) {
                        ResultScreen.drawBackground();
                        resetButtons();
                        // A single button covering the whole area above the soft keys (0,0 to
                        // 240,293) sends KEY_NUM5, so tapping anywhere continues.
                        addButton(KEY_NUM5, 0, 0, 240, 293);
                        ResultScreen.drawBlinkingPrompt(123, 293);
                        redrawNeeded = false;
                    }
                    if (soundToggled) {
                        GameState.playSound(0, 0, 1);
                        soundToggled = false;
                    }
                    // Setting the flag on every call makes the prompt redraw every frame.
                    redrawNeeded = true;
                    if (isKeyPressed(11) || isKeyPressed(5)) {
                        gameState = 28;
                        resetKeys();
                        backgroundImage = null;
                        break;
                    }
                    break;
                }
                // The main menu. A pending menuRequested or backRequested takes over the whole
                // call before any drawing.
                case 10: {
                    menuRedraw = true;
                    if (menuRequested) {
                        menuRequested = false;
                        MenuScreen.pushEntry(40);
                        MenuScreen.moveCursorUp();
                        break;
                    }
                    if (backRequested) {
                        backRequested = false;
                        if (GameSurface.isAvailable()) {
                            gameState = 18;
                        }
                        break;
                    }
                    if (redrawNeeded || fullRedraw || menuRedraw) {
                        MenuScreen.drawScreen();
                    }
                    // Besides unlocking, this sets each deck slot to its own index, so the deck
                    // reads 0, 1, 2 and so on.
                    if (controlsReady && isKeyDown(6) && isKeyDown(7) && isKeyDown(9)) {
                        Settings.unlockAll();
                        ResultScreen.fillScreen(16711680);
                        for (byte b = 0; b < Settings.deck.length; ++b) {
                            Settings.deck[b] = b;
                        }
                    }
                    // Results 19 to 21 open the surface through state 18; result 22 goes to state
                    // 42 without that state's GameSurface.open call.
                    switch (MenuScreen.update()) {
                        case 19:
                        case 20:
                        case 21: {
                            gameState = 18;
                            break;
                        }
                        case 22: {
                            gameState = 42;
                            break;
                        }
                    }
                    break;
                }
                // If Settings is not ready, this call acts like state 15 and switches to it,
                // including the index 19 check.
                case 11:
                case 74: {
                    if (!Settings.isReady()) {
                        gameState = 15;
                        MenuScreen.openById(15);
                        Settings.initEpisode(0);
                        HudOverlay.showMessage(-1, -1);
                        if (isKeyTriggered(19)) {
                            MenuScreen.pushChild(75);
                            gameState = 75;
                            redrawNeeded = true;
                            resetKeys();
                        }
                        break;
                    }
                    if (redrawNeeded || fullRedraw) {
                        MenuScreen.drawScreen();
                    }
                    // 12 enters state 15, 13 pops one level and goes back, and 14 begins a session
                    // while staying in this state.
                    switch (MenuScreen.update()) {
                        case 12: {
                            gameState = 15;
                            MenuScreen.openById(15);
                            break;
                        }
                        case 13: {
                            MenuScreen.stepDepth--;
                            MenuScreen.goBack();
                            break;
                        }
                        case 14: {
                            Settings.beginSession();
                            HudOverlay.showMessage(-1, -1);
                            break;
                        }
                    }
                    // Input index 19 opens child screen 75 from this state; sound 12 plays on this
                    // path but not on the not-ready path above.
                    if (isKeyTriggered(19)) {
                        GameState.playSound(0, 12, 1);
                        MenuScreen.pushChild(75);
                        gameState = 75;
                        redrawNeeded = true;
                        resetKeys();
                        break;
                    }
                    break;
                }
                case 15: {
                    // gameplay frame
                    Settings.initEpisode(0);
                    HudOverlay.showMessage(-1, -1);
                    if (isKeyTriggered(19)) {
                        MenuScreen.pushChild(75);
                        gameState = 75;
                        redrawNeeded = true;
                        resetKeys();
                    }
                    break;
                }
                // A menu with no state changes here; any transition comes from inside
                // MenuScreen.update.
                case 17: {
                    if (redrawNeeded || fullRedraw) {
                        MenuScreen.drawScreen();
                    }
                    MenuScreen.update();
                    break;
                }
                case 18: {
                    // Copies languageIndex when it is 0 to 6, and any other value gives 0; for
                    // example index 9 gives selection 0.
                    int selection = 0;
                    switch (languageIndex) {
                        case 0: {
                            selection = 0;
                            break;
                        }
                        case 1: {
                            selection = 1;
                            break;
                        }
                        case 2: {
                            selection = 2;
                            break;
                        }
                        case 3: {
                            selection = 3;
                            break;
                        }
                        case 4: {
                            selection = 4;
                            break;
                        }
                        case 5: {
                            selection = 5;
                            break;
                        }
                        case 6: {
                            selection = 6;
                            break;
                        }
                    }
                    // Opens the surface with string 27 and the selection, stops all sound, and
                    // lets state 42 run it.
                    GameSurface.open(getString(27), selection);
                    GameState.stopAll();
                    gameState = 42;
                    break;
                }
                case 23: {
                    if (redrawNeeded || fullRedraw) {
                        // Draws the menu when ButtonInput.getState() is 4, -1 or 0, and the
                        // buffered screen for any other state.
                        if (ButtonInput.getState() == 4 || ButtonInput.getState() == -1 || ButtonInput.getState() == 0) {
                            MenuScreen.drawScreen();
                        } else {
                            ButtonInput.drawScreenBuffer();
                        }
                    }
                    // Moves the cursor down currentGroup rows, enters that submenu, then calls
                    // updateGameState again, so the new state, the touch machine and the idle
                    // steps run a second time in this frame.
                    if (ButtonInput.isInProgress()) {
                        for (int i = 0; i < ButtonInput.currentGroup; ++i) {
                            MenuScreen.moveCursorDown();
                        }
                        MenuScreen.enterSubmenu();
                        this.updateGameState();
                        break;
                    }
                    MenuScreen.update();
                    break;
                }
                // Buttons are reset only when redrawing; CreditsScreen.updateCredits runs on every
                // call.
                case 24: {
                    if (redrawNeeded || fullRedraw) {
                        MenuScreen.drawScreen();
                        resetButtons();
                    }
                    CreditsScreen.updateCredits();
                    break;
                }
                // A two-way confirm: 29 returns and 30 negates menuCursor and starts the timed
                // notice in state 101.
                case 25: {
                    if (redrawNeeded || fullRedraw) {
                        if (ButtonInput.getState() == 4 || ButtonInput.getState() == -1 || ButtonInput.getState() == 0) {
                            MenuScreen.drawScreen();
                        } else {
                            ButtonInput.drawScreenBuffer();
                        }
                    }
                    switch (MenuScreen.update()) {
                        case 29: {
                            // Drops stepDepth by two and takes the next state from
                            // MenuScreen.getCurrentId(), the same pattern that the later confirms
                            // use.
                            MenuScreen.stepDepth -= 2;
                            gameState = MenuScreen.getCurrentId();
                            break;
                        }
                        case 30: {
                            menuCursor *= -1;
                            gameState = 101;
                            break;
                        }
                    }
                    break;
                }
                case 26: {
                    MenuController.updateState();
                    break;
                }
                // Shows string 97 in a panel; choice 30 erases all saved progress through
                // resetGameData before going back one level.
                case 27: {
                    if (redrawNeeded || fullRedraw) {
                        MenuScreen.drawScreen();
                        Utils.drawPanel(12, 234, 216, 54);
                        TextRenderer.getSmallFont().setPalette(1);
                        TextRenderer.getSmallFont().drawText(graphics, getString(97), GameConstants.midX, 260, 3);
                    }
                    switch (MenuScreen.update()) {
                        case 29: {
                            MenuScreen.stepDepth--;
                            MenuScreen.goBack();
                            break;
                        }
                        case 30: {
                            GameCanvas.resetGameData();
                            MenuScreen.stepDepth--;
                            MenuScreen.goBack();
                            break;
                        }
                    }
                    break;
                }
                // The hub that most exits return to. It plays sound 13 and resets the menu, then
                // enters state 31 with 13 on the stack if a session is active, otherwise the main
                // menu.
                case 28: {
                    GameState.playSound(0, 13, 1);
                    MenuScreen.initScreen();
                    if (sessionActive) {
                        MenuScreen.stepStack[MenuScreen.stepDepth] = 13;
                        gameState = 31;
                    } else {
                        gameState = 10;
                    }
                    redrawNeeded = true;
                    break;
                }
                case 31: {
                    // While a session is active and ButtonInput reports no time used, the play
                    // timer start is reset on every call, so the clock starts from the first call
                    // that records time.
                    if (sessionActive && ButtonInput.getTimeUsed() == 0) {
                        PlayTimer.startTime = System.currentTimeMillis();
                    }
                    if (redrawNeeded || fullRedraw) {
                        ButtonInput.drawScreenBuffer();
                    }
                    MenuScreen.update();
                    break;
                }
                case 32: {
                    if (redrawNeeded || fullRedraw) {
                        ButtonInput.drawScreenBuffer();
                    }
                    MenuScreen.update();
                    break;
                }
                // 29 returns two levels and 30 calls ButtonInput.exitGame while staying in this
                // state.
                case 33: {
                    if (redrawNeeded || fullRedraw) {
                        ButtonInput.drawScreenBuffer();
                    }
                    switch (MenuScreen.update()) {
                        case 29: {
                            MenuScreen.stepDepth -= 2;
                            gameState = MenuScreen.getCurrentId();
                            break;
                        }
                        case 30: {
                            ButtonInput.exitGame();
                            break;
                        }
                    }
                    break;
                }
                // Shows string 96. Choice 30 exits the game and then navigates by cursor steps:
                // into the screen, down one, into that submenu, down currentGroup rows, and into
                // the next submenu; with currentGroup 2 the cursor moves down two rows there.
                case 34: {
                    if (redrawNeeded || fullRedraw) {
                        ButtonInput.drawScreenBuffer();
                        Utils.drawPanel(12, 234, 216, 54);
                        TextRenderer.getSmallFont().setPalette(1);
                        TextRenderer.getSmallFont().drawText(graphics, getString(96), GameConstants.midX, 260, 3);
                    }
                    switch (MenuScreen.update()) {
                        case 29: {
                            MenuScreen.stepDepth -= 2;
                            gameState = MenuScreen.getCurrentId();
                            break;
                        }
                        case 30: {
                            ButtonInput.exitGame();
                            MenuScreen.enterScreen();
                            MenuScreen.moveCursorDown();
                            MenuScreen.enterSubmenu();
                            for (int i = 0; i < ButtonInput.currentGroup; ++i) {
                                MenuScreen.moveCursorDown();
                            }
                            MenuScreen.enterSubmenu();
                            break;
                        }
                    }
                    break;
                }
                // Sound settings. For an item of kind 41 the enable flag is left alone, and only a
                // sound is played.
                case 35:
                case 41: {
                    if (redrawNeeded || fullRedraw) {
                        if (ButtonInput.getState() == 4 || ButtonInput.getState() == -1 || ButtonInput.getState() == 0 || !ButtonInput.isGameRunning()) {
                            MenuScreen.drawScreen();
                        } else {
                            ButtonInput.drawScreenBuffer();
                        }
                    }
                    switch (MenuScreen.update()) {
                        case 29: {
                            MenuScreen.stepDepth -= 2;
                            gameState = MenuScreen.getCurrentId();
                            if (MenuScreen.getCurrentItemKind() != 41) {
                                GameState.setEnabled(false);
                            }
                            SaveManager.save();
                            break;
                        }
                        case 30: {
                            MenuScreen.stepDepth -= 2;
                            gameState = MenuScreen.getCurrentId();
                            if (MenuScreen.getCurrentItemKind() != 41) {
                                GameState.setEnabled(true);
                                // At stack depth 0 sound 13 plays, deeper down sound 0.
                                if (MenuScreen.stepDepth == 0) {
                                    GameState.playSound(0, 13, 1);
                                } else {
                                    GameState.playSound(0, 0, 0);
                                }
                            } else {
                                GameState.playSound(0, 0, 1);
                            }
                            // Restarts the sound only if no session is active and nothing is
                            // playing.
                            if (!sessionActive && !GameState.isPlaying()) {
                                GameState.resume();
                            }
                            SaveManager.save();
                            break;
                        }
                        case 36: {
                            if (GameState.isEnabled()) {
                                GameState.setEnabled(false);
                            }
                            MenuScreen.stepDepth -= 2;
                            gameState = MenuScreen.getCurrentId();
                            SaveManager.save();
                            break;
                        }
                        case 37: {
                            // The volume is stored and sound is cycled off and on only when the
                            // level differs or sound was off; the 66 and 100 cases follow the same
                            // rule.
                            if (SoundBackend.volume != 33 || !GameState.isEnabled()) {
                                SoundBackend.setVolume(33);
                                GameState.setEnabled(false);
                                GameState.setEnabled(true);
                            }
                            MenuScreen.stepDepth -= 2;
                            gameState = MenuScreen.getCurrentId();
                            SaveManager.save();
                            break;
                        }
                        case 38: {
                            if (SoundBackend.volume != 66 || !GameState.isEnabled()) {
                                SoundBackend.setVolume(66);
                                GameState.setEnabled(false);
                                GameState.setEnabled(true);
                            }
                            MenuScreen.stepDepth -= 2;
                            gameState = MenuScreen.getCurrentId();
                            SaveManager.save();
                            break;
                        }
                        case 39: {
                            if (SoundBackend.volume != 100 || !GameState.isEnabled()) {
                                SoundBackend.setVolume(100);
                                GameState.setEnabled(false);
                                GameState.setEnabled(true);
                            }
                            MenuScreen.stepDepth -= 2;
                            gameState = MenuScreen.getCurrentId();
                            SaveManager.save();
                            break;
                        }
                    }
                    break;
                }
                // Rebuilds a full-area button that sends 255 on every call, then feeds one action
                // to the surface.
                case 42: {
                    resetButtons();
                    addButton(255, 0, 0, 240, 293);
                    int action = 0;
                    // Every pressed index is cleared, and the highest pressed index decides the
                    // action. For example, with indices 3 and 12 down the action is
                    // keyActionMap[12], which is 24.
                    for (int k = 0; k != GameCanvas.keyActionMap.length; ++k) {
                        if (isKeyDown(k)) {
                            action = GameCanvas.keyActionMap[k];
                            clearKey(k);
                        }
                    }
                    // Index 18 forces action 25 and index 19 forces 26 with sound 12, overriding
                    // the table value.
                    if (isKeyDown(18)) {
                        action = 25;
                        clearKey(5);
                        clearKey(18);
                    } else if (isKeyDown(19)) {
                        GameState.playSound(0, 12, 1);
                        action = 26;
                        clearKey(19);
                    }
                    GameSurface.draw(graphics);
                    // When handleAction returns true, the menu is reset and control returns to the
                    // hub in state 28.
                    if (GameSurface.handleAction(action)) {
                        MenuScreen.initScreen();
                        gameState = 28;
                        break;
                    }
                    break;
                }
                // On the normal path Settings.shutdown and Settings.refresh run on every call, and
                // Settings.restoreGame runs once ButtonInput reports closed. The key combination
                // instead waits one second, marks the game won and closes it.
                case 47: {
                    try {
                        if (debugSkip) {
                            Thread.sleep(1000L);
                            ButtonInput.setWon(true);
                            ButtonInput.closeGame();
                            Settings.restoreGame();
                            break;
                        } else {
                            Settings.shutdown();
                            Settings.refresh();
                            if (ButtonInput.isClosed()) {
                                Settings.restoreGame();
                                break;
                            }
                            break;
                        }
                    } catch (Exception e2) {
                        // Any exception here covers the screen in red and writes its text at the
                        // top left, then the frame ends.
                        setColor(16711680);
                        fillRect(0, 0, 999, 999);
                        setColor(16777215);
                        graphics.drawString(new StringBuffer().append("").append(e2.toString()).toString(), 0, 0, 0);
                        e2.printStackTrace();
                        break;
                    }
                }
                case 73: {
                    if (redrawNeeded || fullRedraw) {
                        if (ButtonInput.getState() == 4 || ButtonInput.getState() == -1 || ButtonInput.getState() == 0) {
                            MenuScreen.drawScreen();
                        } else {
                            ButtonInput.drawScreenBuffer();
                        }
                    }
                    switch (MenuScreen.update()) {
                        case 29: {
                            MenuScreen.stepDepth -= 2;
                            gameState = MenuScreen.getCurrentId();
                            break;
                        }
                        // Sets the game sprite animation, dispatches screen 7 and moves on to
                        // state 47.
                        case 30: {
                            ButtonInput.gameSprite.setAnimation(0, 1);
                            ButtonInput.dispatchScreen(7);
                            gameState = 47;
                            break;
                        }
                    }
                    break;
                }
                case 75: {
                    if (redrawNeeded || fullRedraw) {
                        MenuScreen.drawScreen();
                    }
                    int nextState;
                    // pollInput results: 76 or 77 become the state (76 also starts text entry), 0
                    // goes back, -1 waits, and any other value restores the screen and reopens 74.
                    if ((nextState = GameScreen.pollInput()) == 76 || nextState == 77) {
                        if (nextState == 76) {
                            TextEntry.begin();
                        }
                        gameState = nextState;
                        HudOverlay.showMessage(1, 2);
                        redrawNeeded = true;
                    } else if (nextState == 0) {
                        gameState = 75;
                        MenuScreen.goBack();
                    } else if (nextState != -1) {
                        GameScreen.restoreState();
                        gameState = 74;
                        MenuScreen.openById(74);
                        redrawNeeded = true;
                    }
                    // These run on every call, after any transition above, so the overlay stays
                    // visible.
                    HudOverlay.showMessage(1, 2);
                    HudOverlay.drawMessages();
                    break;
                }
                // Name entry. On a redraw, all regions are removed before the navigation grid is
                // drawn at (3,227).
                case 76: {
                    if (redrawNeeded || fullRedraw) {
                        MenuScreen.drawScreen();
                        removeAllMenuRegions();
                        KeypadMenu.drawNavGrid(3, 227);
                    }
                    if (GameScreen.enterName()) {
                        gameState = 15;
                        MenuScreen.openById(15);
                        redrawNeeded = true;
                        resetButtons();
                        KeypadMenu.releaseKeys();
                        resetKeys();
                        break;
                    }
                    // Input index 19 returns to state 75; sound 12 plays only if a right-side
                    // message is showing.
                    if (getLastKey() == 19) {
                        gameState = 75;
                        if (HudOverlay.getRightMessage() > -1) {
                            GameState.playSound(0, 12, 1);
                        }
                        resetButtons();
                        KeypadMenu.releaseKeys();
                        redrawNeeded = true;
                    }
                    // This check runs even after the transition above. Empty text sets
                    // redrawNeeded and changes the overlay message, so the screen is redrawn every
                    // frame while the field is empty.
                    if ("".equals(TextEntry.getText())) {
                        redrawNeeded = true;
                        HudOverlay.showMessage(-1, 2);
                    } else {
                        HudOverlay.showMessage(1, 2);
                    }
                    HudOverlay.drawMessages();
                    break;
                }
                case 79:
                case 80:
                case 81:
                case 82:
                case 83:
                case 84:
                case 52: {
                    if (redrawNeeded || fullRedraw) {
                        MenuScreen.drawScreen();
                    }
                    MenuScreen.update();
                    break;
                }
                // Records the level id for the current menu on every call, so states 88 to 90 can
                // start it.
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                case 60:
                case 61:
                case 62:
                case 63:
                case 64:
                case 65:
                case 66:
                case 67:
                case 68:
                case 69:
                case 70:
                case 71:
                case 72: {
                    GameCanvas.selectedLevelId = ButtonInput.gameTypeForMenuId(MenuScreen.getCurrentId());
                    if (redrawNeeded || fullRedraw) {
                        MenuScreen.drawScreen();
                    }
                    MenuScreen.update();
                    break;
                }
                // States 85 to 87 store difficulty 0, 1 or 2 and pop two levels.
                case 85: {
                    Settings.difficulty = 0;
                    MenuScreen.stepDepth -= 2;
                    gameState = MenuScreen.getCurrentId();
                    break;
                }
                case 86: {
                    Settings.difficulty = 1;
                    MenuScreen.stepDepth -= 2;
                    gameState = MenuScreen.getCurrentId();
                    break;
                }
                case 87: {
                    Settings.difficulty = 2;
                    MenuScreen.stepDepth -= 2;
                    gameState = MenuScreen.getCurrentId();
                    break;
                }
                // States 88 to 90 start a level with first argument 0, 1 or 2 and the stored id,
                // which is -1 if no level menu has run; all three then enter state 47.
                case 88: {
                    Settings.startLevel(0, selectedLevelId);
                    HudOverlay.showMessage(-1, -1);
                    gameState = 47;
                    break;
                }
                case 89: {
                    Settings.startLevel(1, selectedLevelId);
                    HudOverlay.showMessage(-1, -1);
                    gameState = 47;
                    break;
                }
                case 90: {
                    Settings.startLevel(2, selectedLevelId);
                    HudOverlay.showMessage(-1, -1);
                    gameState = 47;
                    break;
                }
                case 91: {
                    GameScreen.update();
                    break;
                }
                case 98: {
                    // groupLocks 0 returns to the hub. A nonzero value at stage 5 shows credits
                    // (state 100) if the surface is available; at other stages it returns with
                    // menuRequested set.
                    resetKeys();
                    if (Settings.groupLocks != 0) {
                        if (Settings.stage == 5) {
                            if (GameSurface.isAvailable()) {
                                gameState = 100;
                            } else {
                                gameState = 28;
                            }
                        } else {
                            gameState = 28;
                            menuRequested = true;
                        }
                    } else {
                        gameState = 28;
                    }
                    break;
                }
                // Ends the session and returns to state 47. Buttons from index 2 on are
                // re-enabled, and an idle count of 10 is armed; because this call already counts
                // down to 9, GameState.resume runs on the tenth call counting this one.
                case 99: {
                    gameState = 47;
                    sessionActive = false;
                    ButtonInput.clearScreenBuffer();
                    ButtonInput.resumeTimer();
                    HudOverlay.showMessage(-2, -1);
                    setButtonsEnabled(true);
                    idleFlag = true;
                    idleCounter = 10;
                    break;
                }
                case 100: {
                    // Credits start once, on the first call after a redraw request; input index 18
                    // leaves through the hub and on to state 18.
                    if (redrawNeeded) {
                        CreditsScreen.startCredits();
                        redrawNeeded = false;
                    }
                    if (isKeyTriggered(18)) {
                        gameState = 28;
                        backRequested = true;
                    }
                    break;
                }
                // Shows string 26 over a tinted overlay. With a frameTime of 50, timeLeft is 0
                // after 24 calls, which is not yet below zero, and -50 after the 25th, which sets
                // state -1.
                case 101: {
                    Utils.fillOverlay(graphics, -1591455112);
                    TextRenderer.drawText(0, getString(26), 120, 160, 3);
                    timeLeft -= frameTime;
                    if (timeLeft < 0) {
                        gameState = -1;
                        break;
                    }
                    break;
                }
            }
            // A full redraw arms the idle countdown, so GameState.resume runs 100 frames after the
            // first armed frame unless the counter is rearmed lower.
            if (fullRedraw) {
                idleFlag = true;
            }
            if (idleFlag) {
                --idleCounter;
            }
            if (idleCounter <= 0) {
                if (!sessionActive) {
                    GameState.resume();
                }
                idleFlag = false;
                idleCounter = 100;
            }
            // Reached only if the switch finished without a runtime exception.
            SoundBackend.tick();
        } catch (RuntimeException re) {
            re.printStackTrace();
        }
        // Outside the try block, so it runs even after a runtime exception. In menu states 9, 10,
        // 17, 23, 24 and 26 with no session active, a nonzero last sound is cleared and sound is
        // resumed.
        if ((gameState == 9 || gameState == 10 || gameState == 17 || gameState == 23 || gameState == 24 || gameState == 26) && !sessionActive && GameState.getLastSound() != 0) {
            GameState.setLastSound(0);
            GameState.resume();
        }
    }

    /**
     * Clears scores, progress, locks, level flags, the player name and the slots, and saves last
     * so the saved data holds the cleared values.
     */
    private static void resetGameData() throws Exception {
        Settings.clearScores();
        Settings.clearProgress();
        Settings.resetLocks();
        LevelController.resetFlags();
        GameScreen.playerName = "";
        GameScreen.clearSlots();
        GameScreen.slotIndex = 0;
        SaveManager.save();
    }

    /**
     * Null until state 4 has run once.
     */
    static Sprite getHudSprite() {
        return GameCanvas.hudSprite;
    }

    /**
     * Fills the whole canvas, not the game area, after widening the clip to the canvas bounds.
     * Anchor 17 is TOP|HCENTER, so the four lines sit centred 20 pixels apart around the middle.
     * Drawing errors are ignored.
     */
    private void drawLandscapeWarning() {
        try {
            graphics.setColor(0);
            final int width = getWidth();
            final int height = getHeight();
            graphics.setClip(0, 0, width, height);
            graphics.fillRect(0, 0, width, height);
            graphics.setColor(16777215);
            final int cx = width >> 1;
            final int cy = height >> 1;
            graphics.drawString("The game is not supported", cx, cy - 30, 17);
            graphics.drawString("in landscape mode.", cx, cy - 10, 17);
            graphics.drawString("Please switch your phone", cx, cy + 10, 17);
            graphics.drawString("to portrait mode.", cx, cy + 30, 17);
        } catch (Exception ex) {
        }
    }

    /**
     * Hit-tests regions first, in index order, and returns on the first hit, so a region masks any
     * button beneath it. Otherwise the first enabled button hit in index order is taken, which
     * puts the soft keys ahead of later buttons.
     */
    protected final void pointerPressed(final int x, final int y) {
        pointerX = x;
        pointerY = y;
        GameSurface.onPointerPressed(x, y);
        if (regionRects != null) {
            for (int i = 0; i < regionCount; ++i) {
                if (regionRects[i] != null && hitTest(x, y, regionRects[i])) {
                    // A different region restarts at flag 2, which only selects it.
                    if (selectedRegion != i) {
                        selectedRegion = i;
                        regionFlags = 2;
                    }
                    // A tap on the region that has already settled at flag 8 switches to flag 16,
                    // which sends a -5 press.
                    if ((regionFlags & 0x8) != 0x0 && selectedRegion == i) {
                        selectedRegion = i;
                        regionFlags = 16;
                    }
                    touchActive = true;
                    pressState = 1;
                    touchState = 2;
                    return;
                }
            }
        }
        if (buttonRects != null) {
            for (int i = 0; i < buttonCount; ++i) {
                if (buttonRects[i] != null && buttonEnabled[i] && hitTest(x, y, buttonRects[i])) {
                    // A second touch on the same button is ignored unless its cycle has returned
                    // to idle (flag 1).
                    if (selectedButton == i) {
                        if (buttonFlags != 1) {
                            return;
                        }
                    } else if (buttonFlags >= 20 && buttonFlags <= 28) {
                        this.keyReleased(buttonKeys[selectedButton]);
                    }
                    selectedButton = i;
                    pressState = 2;
                    buttonFlags = 2;
                    touchState = 2;
                    break;
                }
            }
        }
    }

    /**
     * Ends any drag. Regions need no release, because their cycle advances by frames alone.
     */
    protected final void pointerReleased(final int x, final int y) {
        pointerX = x;
        pointerY = y;
        GameSurface.onPointerReleased(x, y);
        dragState = 1;
        // Only values 2 to 15 qualify, meaning a button press is under way and the release is not
        // yet marked. A release before the next frame (flag 2) is kept until the press is sent.
        if (buttonFlags >= 2 && buttonFlags < 16) {
            buttonFlags |= 0x10;
        }
    }

    /**
     * Only marks dragging; the touch is not hit-tested again, so sliding off a button does not
     * cancel it.
     */
    protected final void pointerDragged(final int x, final int y) {
        pointerX = x;
        pointerY = y;
        GameSurface.onPointerDragged(x, y);
        dragState = 3;
    }

    // Advances the touch state machine one step per frame, turning taps into key events.
    private void updateTouchState() {
        // Each branch tests one touchState bit, so one call moves a touch by at most one phase.
        // Regions act only while pressState is 1; button bits are checked in every phase.
        if ((touchState & 0x2) != 0x0) {
            // A first tap goes from flag 2 to 4 with no key. A repeat tap (flag 16) sends the -5
            // press now and moves to 32.
            if (pressState == 1) {
                if ((regionFlags & 0x2) != 0x0) {
                    regionFlags = 4;
                    touchState = 4;
                } else if ((regionFlags & 0x10) != 0x0) {
                    this.keyPressed(-5);
                    regionFlags = 32;
                    touchState = 4;
                }
            }
            // A button sends its key press on the first frame after the touch. Its release waits
            // until pointerReleased has set flag 0x10, which an early release has set already.
            if ((buttonFlags & 0x2) != 0x0) {
                this.keyPressed(buttonKeys[selectedButton]);
                // Keeps bit 0x10, so a release that arrived before this call is not lost; 18
                // becomes 20.
                buttonFlags = 4 | (buttonFlags & 0x10);
                touchState = 4;
            }
        } else if ((touchState & 0x4) != 0x0) {
            // Region flags 4 and 32 move on to 8 and 64; a button at 4 gains bit 0x8 and is now
            // held.
            if (pressState == 1) {
                if ((regionFlags & 0x4) != 0x0) {
                    regionFlags = 8;
                    touchState = 8;
                }
                if ((regionFlags & 0x20) != 0x0) {
                    regionFlags = 64;
                    touchState = 8;
                }
            }
            if ((buttonFlags & 0x4) != 0x0) {
                buttonFlags |= 0x8;
                touchState = 8;
            }
        } else if ((touchState & 0x8) != 0x0) {
            // A region touch passes straight on; a button waits at phase 8 until both its held bit
            // and its release bit are set, and isTouchPressed stays true while it waits.
            if (pressState == 1) {
                touchState = 16;
            }
            if ((buttonFlags & 0x8) != 0x0 && (buttonFlags & 0x10) != 0x0) {
                touchState = 16;
            }
        } else if ((touchState & 0x10) != 0x0) {
            // Both region paths end with a -5 release: the selecting tap from flag 8 and the
            // activating tap from flag 64.
            if (pressState == 1 && ((regionFlags & 0x40) != 0x0 || (regionFlags & 0x8) != 0x0)) {
                this.keyReleased(-5);
                touchState = 32;
            }
            if ((buttonFlags & 0x10) != 0x0) {
                this.keyReleased(buttonKeys[selectedButton]);
                buttonFlags = 32;
                touchState = 32;
            }
        } else if ((touchState & 0x20) != 0x0) {
            // Region flag 64 falls back to 8, which leaves the region ready for another activating
            // tap.
            if ((buttonFlags & 0x20) != 0x0) {
                buttonFlags = 64;
            }
            if ((regionFlags & 0x40) != 0x0) {
                regionFlags = 8;
            }
            touchState = 64;
        } else if ((touchState & 0x40) != 0x0) {
            // The button returns to flag 1, which pointerPressed needs before it will accept a new
            // touch on the same button.
            if ((buttonFlags & 0x40) != 0x0) {
                buttonFlags = 1;
            }
            touchState = 1;
        }
    }

    /**
     * True while the machine sits at phase 8. For a button this lasts until its release is seen.
     */
    public static boolean isTouchPressed() {
        return GameCanvas.touchState == 8;
    }

    /**
     * True for one call of updateTouchState, at the phase just before idle.
     */
    public static boolean isTouchReleased() {
        return GameCanvas.touchState == 64;
    }

    public static boolean isDragging() {
        return GameCanvas.dragState == 3;
    }

    /**
     * The array is read as {x, y, width, height}.
     */
    private static boolean hitTest(final int x, final int y, final int[] rect) {
        return containsPoint(x, y, rect[0], rect[1], rect[2], rect[3]);
    }

    /**
     * Edges are excluded. For a rectangle at (0,293) measuring 60 by 27, x must be 1 to 59 and y
     * 294 to 319.
     */
    private static boolean containsPoint(final int x, final int y, final int left, final int top, final int width, final int height) {
        return x > left && y > top && x < left + width && y < top + height;
    }

    /**
     * Requires pressState 1, so a button touch after a region touch makes this false.
     */
    public static boolean hasSelectedRegion() {
        return GameCanvas.selectedRegion >= 0 && GameCanvas.selectedRegion < GameCanvas.regionCount && GameCanvas.pressState == 1;
    }

    /**
     * Capacity is fixed here; setRegion throws for any index at or past it.
     */
    private static void initRegions(final int capacity) {
        GameCanvas.selectedRegion = -1;
        GameCanvas.regionCount = 0;
        GameCanvas.regionRects = new int[capacity][];
        GameCanvas.regionIds = new int[capacity];
    }

    /**
     * An index below regionCount rewrites that row in place; an index equal to regionCount appends
     * a new row; a larger index is ignored.
     */
    public static void setRegion(final int index, final int regionId, final int x, final int y, final int width, final int height) {
        if (index < GameCanvas.regionCount) {
            GameCanvas.regionIds[index] = regionId;
            GameCanvas.regionRects[index][0] = x;
            GameCanvas.regionRects[index][1] = y;
            GameCanvas.regionRects[index][2] = width;
            GameCanvas.regionRects[index][3] = height;
        } else if (index == GameCanvas.regionCount) {
            GameCanvas.regionIds[GameCanvas.regionCount] = regionId;
            GameCanvas.regionRects[GameCanvas.regionCount] = new int[] { x, y, width, height };
            ++GameCanvas.regionCount;
        }
    }

    /**
     * Prints to standard output and resets the count; old rows are replaced when setRegion appends
     * from index 0 again.
     */
    public static void removeAllMenuRegions() {
        System.out.println("removeAllMenuRegions");
        GameCanvas.selectedRegion = -1;
        GameCanvas.regionCount = 0;
    }

    /**
     * Returns the id of the last region hit, even after its touch cycle has ended, until
     * removeAllMenuRegions resets the selection.
     */
    public static int getSelectedRegionId() {
        return (GameCanvas.regionIds != null && GameCanvas.selectedRegion != -1) ? GameCanvas.regionIds[GameCanvas.selectedRegion] : -1;
    }

    /**
     * The four button arrays share one index and capacity, and setButton keeps them in step.
     */
    private static void initButtons(final int capacity) {
        GameCanvas.selectedButton = -1;
        GameCanvas.buttonCount = 0;
        GameCanvas.buttonRects = new int[capacity][];
        GameCanvas.buttonKeys = new int[capacity];
        GameCanvas.buttonIds = new int[capacity];
        GameCanvas.buttonEnabled = new boolean[capacity];
    }

    /**
     * Appends an enabled button with id -1 at the current count.
     */
    public static void addButton(final int keyCode, final int x, final int y, final int width, final int height) {
        addButtonDefault(GameCanvas.buttonCount, keyCode, x, y, width, height);
    }

    /**
     * Appends at the current count with the given enabled flag and id.
     */
    public static void addButtonEx(final int keyCode, final int x, final int y, final int width, final int height, final boolean enabled, final int buttonId) {
        setButton(GameCanvas.buttonCount, keyCode, x, y, width, height, enabled, buttonId);
    }

    private static void addButtonDefault(final int index, final int keyCode, final int x, final int y, final int width, final int height) {
        setButton(index, keyCode, x, y, width, height, true, -1);
    }

    /**
     * Same rules as setRegion: rewrite below buttonCount, append at buttonCount, ignore above it.
     */
    public static void setButton(final int index, final int keyCode, final int x, final int y, final int width, final int height, final boolean enabled, final int buttonId) {
        if (index < GameCanvas.buttonCount) {
            GameCanvas.buttonKeys[index] = keyCode;
            GameCanvas.buttonRects[index][0] = x;
            GameCanvas.buttonRects[index][1] = y;
            GameCanvas.buttonRects[index][2] = width;
            GameCanvas.buttonRects[index][3] = height;
            GameCanvas.buttonIds[index] = buttonId;
            GameCanvas.buttonEnabled[index] = enabled;
        } else if (index == GameCanvas.buttonCount) {
            GameCanvas.buttonKeys[GameCanvas.buttonCount] = keyCode;
            GameCanvas.buttonRects[GameCanvas.buttonCount] = new int[] { x, y, width, height };
            GameCanvas.buttonIds[GameCanvas.buttonCount] = buttonId;
            GameCanvas.buttonEnabled[GameCanvas.buttonCount] = enabled;
            ++GameCanvas.buttonCount;
        }
    }

    // keeps only the two soft-key buttons
    public static void resetButtons() {
        // Only the count moves. The next addButton appends at index 2 with a new rectangle, and
        // slots past the count are skipped by hit tests.
        GameCanvas.buttonCount = 2;
    }

    public static void setButtonsEnabled(final boolean enabled) {
        // Starts at index 2, so the two soft keys keep their enabled state.
        for (int i = 2; i < GameCanvas.buttonCount; ++i) {
            GameCanvas.buttonEnabled[i] = enabled;
        }
    }

    /**
     * Indices outside 0 to buttonCount minus 1 are ignored, and the setters below follow the same
     * bound.
     */
    public static void setButtonEnabled(final int index, final boolean enabled) {
        if (index >= 0 && index < GameCanvas.buttonCount) {
            GameCanvas.buttonEnabled[index] = enabled;
        }
    }

    /**
     * Returns the id of the last button touched, or -1 before any touch or when that button was
     * added with the default id.
     */
    public static int getSelectedButtonId() {
        return (GameCanvas.buttonIds != null && GameCanvas.selectedButton != -1) ? GameCanvas.buttonIds[GameCanvas.selectedButton] : -1;
    }

    public static void setButtonKey(final int index, final int keyCode) {
        if (index >= 0 && index < GameCanvas.buttonCount) {
            GameCanvas.buttonKeys[index] = keyCode;
        }
    }

    public static void setButtonX(final int index, final int x) {
        if (index >= 0 && index < GameCanvas.buttonCount) {
            GameCanvas.buttonRects[index][0] = x;
        }
    }

    public static void setButtonY(final int index, final int y) {
        if (index >= 0 && index < GameCanvas.buttonCount) {
            GameCanvas.buttonRects[index][1] = y;
        }
    }

    public static void setButtonWidth(final int index, final int value) {
        if (index >= 0 && index < GameCanvas.buttonCount) {
            GameCanvas.buttonRects[index][2] = value;
        }
    }

    /**
     * Left empty; a rotation is caught by the width-versus-height test at the start of
     * updateGameState.
     */
    public final void sizeChanged(final int width, final int height) {
    }
}
