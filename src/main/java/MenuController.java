/**
 * Drives a small option-description menu through a state field that updateState advances once per
 * call. State 0 picks the level from the menu cursor stack and loads the string table, then
 * immediately runs state 1. Each frame, state 1 draws the background, the text for the option
 * chosen from OPTION_LAYOUT, the header and HUD messages, and lets the text pager step the
 * selection. Key 19 leaves through state 2, or backs out two screens at once when a game is in
 * progress. Separately, setPaused arms checkStart, which on the start key moves to state 3; that
 * state shows one category text until key 19 restores input, timer and session.
 */
public final class MenuController implements GameConstants {
    /**
     * Current step: 0 loads, 1 shows the option text, 2 closes the menu on the next call, 3 shows
     * the in-game text set up by checkStart.
     */
    private static int state;
    private static Sprite currentScreen;
    /**
     * Holds either the full string table indexed by option id (states 0 to 2) or a one-element
     * array with the category text (state 3).
     */
    private static String[] strings;
    /**
     * Row of OPTION_LAYOUT in use, 0 to 5; it also offsets the header title string.
     */
    private static int level;
    /**
     * Index into the current level's row, kept between 0 and row length minus 1 by drawOptions.
     */
    private static int selected;
    /**
     * Key that checkStart tests; setPaused always stores 7.
     */
    private static int startKey;
    public static boolean started;
    private static boolean needsRedraw;
    public static boolean paused;
    // Option ids available on each level, in display order.
    private static final int[][] OPTION_LAYOUT;

    static {
        level = 0;
        selected = 0;


        int[] group0;
        group0 = new int[]{0, 2, 1, 3};

        int[] group1;
        group1 = new int[]{4, 5, 7, 8};

        int[] group2;
        group2 = new int[]{9, 10, 11, 12};

        int[] group3;
        group3 = new int[]{13};

        int[] group4;
        group4 = new int[]{16, 17, 14, 15};

        int[] group5;
        group5 = new int[]{18};
        // Row index equals level; for example, level 1 with selected 2 gives option id 7.
        OPTION_LAYOUT = new int[][]{group0, group1, group2, group3, group4, group5};
    }

    static void updateState() {
        Sprite introSprite;
        introSprite = GameCanvas.getHudSprite();
        switch (state) {
            default:
                break;
            case 0:
                // Level comes from the top of the menu's cursor stack, so stepDepth must be at
                // least 1 and the value a valid OPTION_LAYOUT row.
                level = MenuScreen.cursorStack[MenuScreen.stepDepth - 1];
                loadLocale();
                HudOverlay.showMessage(-1, 2);
                state = 1;
                needsRedraw = false;
                // Recursing into state 1 draws the first frame within this same call.
                updateState();
                break;
            case 1:
                if (Graphics2.isKeyPressed(19)) {
                    GameState.playSound(0, 12, 1);
                    state = 2;
                    // With a game in progress the menu is torn down here and goBack runs twice,
                    // skipping state 2 and its extra frame.
                    if (ButtonInput.isInProgress()) {
                        Graphics2.resetKeys();
                        level = 0;
                        selected = 0;
                        state = 0;
                        strings = null;
                        if (currentScreen != null) {
                            currentScreen.release();
                        }
                        currentScreen = null;
                        TextPager.reset();
                        MenuScreen.goBack();
                        MenuScreen.goBack();
                        return;
                    }
                }
                // Reached both when no key was pressed and after key 19 set state 2 outside a
                // game, so one last frame is drawn before state 2 closes the menu.
                MenuScreen.getBackgroundLayer().draw(Graphics2.graphics, 4, 0, 0, 0);
                drawOptions(currentOption());
                introSprite.draw(Graphics2.graphics, 1, 0, 0, 0);
                introSprite.draw(Graphics2.graphics, 1, 240, 0, 1);
                drawHeader();
                HudOverlay.drawMessages();
                GameCanvas.redrawNeeded = true;
                return;
            case 2:
                // Redraws the parent screen and header for this final frame, then resets level,
                // selection and pager so the next entry starts at state 0 from the top.
                MenuScreen.drawScreen();
                drawHeader();
                level = 0;
                selected = 0;
                state = 0;
                if (currentScreen != null) {
                    currentScreen.release();
                }
                currentScreen = null;
                TextPager.reset();
                MenuScreen.goBack();
                return;
            case 3:
                // The category text loads only while strings is null; the same branch pauses the
                // game timer, which key 19 resumes.
                if (strings == null) {
                    strings = loadStrings(ButtonInput.getGameCategory(ButtonInput.currentGameType));
                    HudOverlay.showMessage(-1, 2);
                    ButtonInput.pauseTimer();
                }

                if (GameCanvas.redrawNeeded) {
                    // Index 0 because strings here holds only the one category text.
                    drawOptions(0);
                    HudOverlay.showMessage(-1, 2);
                    HudOverlay.drawMessages();
                }

                // Exiting clears started and resets to state 0, so the next checkStart call
                // re-enables input.
                if (Graphics2.isKeyPressed(19)) {
                    GameState.playSound(0, 12, 1);
                    started = false;
                    strings = null;
                    GameCanvas.sessionActive = false;
                    ButtonInput.clearText();
                    level = 0;
                    selected = 0;
                    state = 0;
                    if (currentScreen != null) {
                        currentScreen.release();
                    }

                    currentScreen = null;
                    TextPager.reset();
                    HudOverlay.showMessage(-2, -1);
                    ButtonInput.setInputEnabled(true);
                    ButtonInput.resumeTimer();
                }

        }

    }

    public static void setPaused(boolean pausedValue) {
        setPausedWithKey(pausedValue, 7);
    }

    private static void setPausedWithKey(boolean pausedValue, int key) {
        startKey = key;
        paused = pausedValue;
    }

    public static boolean checkStart() {
        // The key does nothing unless paused; once started is true it stays true across calls
        // until state 3 clears it, keeping input disabled meanwhile.
        if (Graphics2.isKeyPressed(startKey) && paused) {
            started = true;
            state = 3;
        }

        ButtonInput.setInputEnabled(!started);
        return started;
    }

    /**
     * The index is an option id into the full table, or 0 for the one-element table in state 3.
     */
    private static void drawOptions(int index) {
        TextPager.initText(strings[index], TextRenderer.getSmallFont(), 1, 120, 166, 160, 160, 3, 2, true, false);
        if (needsRedraw) {
            TextPager.scrollToEnd();
            needsRedraw = false;
        }

        MenuScreen.drawPanel(80, 160);
        if (ButtonInput.isInProgress()) {
            TextPager.update(false);
        } else {
            int scroll;
            // A return of 1 moves to the next option and -1 to the previous one, clamped to the
            // row bounds; on level 3, which has one option, neither moves.
            if ((scroll = TextPager.update(true)) == 1) {
                if (selected < OPTION_LAYOUT[level].length - 1) {
                    ++selected;
                }
            } else if (scroll == -1 && selected > 0) {
                --selected;
            }

            // Arrow buttons (id -1 up, -2 down) are rebuilt every frame and offered only when not
            // paused and a neighbouring option exists.
            if (!paused) {
                GameCanvas.resetButtons();
                if (selected > 0) {
                    ResultScreen.drawUpArrow(120, 65);
                    GameCanvas.addButton(-1, 95, 40, 50, 50);
                }

                if (selected < OPTION_LAYOUT[level].length - 1) {
                    ResultScreen.drawDownArrow(120, 256);
                    GameCanvas.addButton(-2, 95, 231, 50, 50);
                }

            }
        }
    }

    private static void drawHeader() {

        int cx = 120;
        // Title is string 55 during a game, otherwise 158 + level; for example, level 2 gives 160.
        if (ButtonInput.isInProgress()) {
            TextRenderer.drawText(3, Graphics2.getString(55), cx, 5, 17);
        } else {
            TextRenderer.drawText(3, Graphics2.getString(151 + 7 + level), cx, 5, 17);
        }

        // The option id comes from ButtonInput.getGroup(level), not OPTION_LAYOUT; outside a game
        // the second line is skipped when its name text is 151 or 156.
        int optionId = ButtonInput.getGroup(level)[selected];
        if (!ButtonInput.isInProgress() && (ButtonInput.nameTextForGameType(optionId) == 151 || ButtonInput.nameTextForGameType(optionId) == 156)) {
        } else {
            TextRenderer.drawText(3, Graphics2.getString(ButtonInput.nameTextForGameType(optionId)), cx, 21, 17);
        }

    }

    private static void loadLocale() {
        Graphics2.openArchive("/EN");
        // Reads table 3 of the "/EN" archive, opening and closing the archive around the read.
        strings = ResourceLoader.loadStrings(3);
        Graphics2.closeArchive();
    }

    private static int currentOption() {
        // During a game the selection follows the current game type's position in its group,
        // overriding the pager's choice.
        if (ButtonInput.isInProgress()) {
            selected = ButtonInput.findIndexInGroup(ButtonInput.currentGameType, ButtonInput.currentGroup);
        }

        return OPTION_LAYOUT[level][selected];
    }

    /**
     * Returns a one-element array holding entry textIndex of table 3, reopening the archive on
     * each call.
     */
    private static String[] loadStrings(int textIndex) {
        Graphics2.openArchive("/EN");
        String[] allStrings = ResourceLoader.loadStrings(3);
        String[] result;
        (result = new String[1])[0] = allStrings[textIndex - 0];
        Graphics2.closeArchive();
        return result;
    }
}
