/**
 * Runs the save-slot menu, name entry and the episode flow between races: the intro animation,
 * opponent introductions, round results, standings, eliminations and the closing trophy scene. All
 * state is static and shared. The stage field picks the branch of update(), fadeLevel serves as
 * both a fade counter and a wait marker, and cursorIndex, countdown and the sprite fields carry
 * data from frame to frame. resetGame() loads the sprites that update() draws and picks stage 0 or
 * 1, so it must run before update(). onPlayerFinish() re-enters the flow at stage 8 after a race,
 * and saveProgress() writes the selected slot whenever progress changes.
 */
public final class GameScreen implements GameConstants{
   
    /**
     * Base string id for each racer id 0 to 9, indexed by values taken from Settings.racerIds. The
     * string at base + 3 is the second line shown for a racer in the stage 6 and stage 4
     * introductions.
     */
    static final int[] stringIds = new int[]{   223,
												227,
												231,
                                                235,
                                                239,
                                                243,
												247,
                                                248,
                                                249,
                                                250 
												};
    
    /**
     * The first six base ids, which the stage 0 character pick cycles through. It reads the
     * strings at base + 1 and base + 2 for the two text lines of the current choice.
     */
    static final int[] earlyStringIds = new int[]{
												 223,
												 227,
												 231,
                                                 235,
                                                 239,
                                                 243
												 };
    
    /**
     * Wrap bound for cursorIndex in stage 0. It is six, from the array above.
     */
    static final int earlyIdCount = earlyStringIds.length;
    /**
     * Intro actors played in stage 1. loadSprites creates them and the end of the intro drops
     * them.
     */
    private static Actor reelOne;
    private static Actor reelTwo;
    private static Actor reelThree;
    private static Sprite backdrop;
    /**
     * Cursor actor taken from Settings.getCursor. It slides in from the right in stages 2 to 6,
     * and createCursor puts it back at (200, 185).
     */
    private static Actor menuSprite;
    /**
     * Trophy actor of stage 17, created by beginFinalStage.
     */
    private static Actor finalSprite;
    private static Sprite headerSprite;
    private static Sprite frameSprite;
    private static Sprite buttonSprite;
    private static Sprite portraitSprite;
    private static Sprite iconSprite;
    /**
     * Fade counter stepped by 31 per frame, running from about 0 to just past 255. In stage 16 the
     * value 999 also marks that the ranking is shown and a confirm is awaited.
     */
    private static int fadeLevel;
    /**
     * Current step of the switch in update(); each case there describes its step.
     */
    private static int stage;
    /**
     * Game type picked by chooseGameType, kept until stage 7 or 10 passes it to
     * Settings.loadLevel.
     */
    private static int nextGameType;
    /**
     * Frame index for drawHud's icon and portrait. In stage 0 it is the chosen character; in stage
     * 4 it is the racer being introduced.
     */
    private static int cursorIndex;
    /**
     * Value of cursorIndex when the stage 0 texts were last loaded. A mismatch triggers a reload.
     */
    private static int lastCursorIndex;
    /**
     * Racer place still to be introduced in stage 4. It counts down from 3 to 0, where 0 is the
     * player.
     */
    private static int countdown;
    private static String promptText;
    private static String subText;
    private static String detailText;
    private static String[] menuLabels;
    private static String statusText;
    /**
     * Selected save slot, 0 to 2. Keys step it with wrap-around and a touch sets it directly.
     */
    public static int slotIndex;
    static String[] slotNames = new String[3];
    static String playerName = "";
    /**
     * One bit per save slot, 1 << slot, set once a name is stored there. For example, slots 0 and
     * 2 filled give 5.
     */
    static byte slotFilledMask = 0;
    /**
     * Position where the trophy actor is placed each frame in stage 17, re-rolled whenever its
     * animation finishes.
     */
    private static int spriteX;
    private static int spriteY;
    /**
     * Per-round scores ranked in stages 8 and 9.
     */
    private static int[] roundScores;
    /**
     * Time of the last touch confirm, used by pollInput's 500 ms delay.
     */
    private static long lastInputTime = 0L;
    
    /**
     * Stores the array by reference. Stages 8 and 9 hand it to ResultScreen when ResultScreen has
     * no data ready.
     */
    public static void setRoundScores(int[] roundScores){
        GameScreen.roundScores = roundScores;
    }
    /**
     * Prepares a session. It loads the intro sprites and the cursor, then enters stage 0 (the
     * character pick) when no racer order exists yet, shown by slotIds[0] being -1. Otherwise it
     * enters stage 1, the intro.
     */
    static void resetGame(){
        TextPager.reset();
        loadSprites();
        createCursor();
        Settings.ready = true;
        HudOverlay.showMessage(-1, -1);
        // The label array is allocated once and reused until releaseSprites drops it.
        if (menuLabels == null) {
            menuLabels = new String[4];
        }
        statusText = "";
        if (Settings.slotIds[0] == -1) {
            // lastCursorIndex -1 differs from cursorIndex 0, so the first stage 0 frame loads the
            // texts.
            cursorIndex = 0;
            lastCursorIndex = -1;
            Settings.selectTile(11);
            portraitSprite.setPalette(0);
            statusText = Graphics2.getString(183);
            stage = 0;
            return;
        }        
        // With a racer order already set, the pick texts and the three HUD sprites are not needed,
        // so they are dropped before the intro.
        menuLabels[3] = menuLabels[2] = menuLabels[1] = menuLabels[0] = null;
        portraitSprite = null;
        iconSprite = null;
        buttonSprite = null;
        promptText = null;
        subText = null;
        detailText = null;
        HudOverlay.showMessage(-1, -1);
        stage = 1;
    }
    
    /**
     * Blanks all three names and writes each slot. A failed write is ignored, so the loop still
     * writes the remaining slots.
     */
    static void clearSlots(){
        for (int i = 0; i < 3; ++i) {
            slotNames[i] = "";
            try {
                SaveManager.writeSlot(i);
            } catch (Exception e) {
            }
        }
    }
        
    
    /**
     * Drops every sprite and text this screen holds, so the next session must call resetGame to
     * reload them.
     */
    private static void releaseSprites(){
        HudOverlay.showMessage(-1, -1);
        reelOne = null;
        reelTwo = null;
        reelThree = null;
        backdrop = null;
        menuSprite = null;
        finalSprite = null;
        headerSprite = null;
        frameSprite = null;
        promptText = null;
        subText = null;
        detailText = null;
        menuLabels = null;
    }
    
    /**
     * Builds the intro actors from the sprites of archive "/25". The index-only loadSprite calls
     * sit between openArchive and closeArchive. The three character-pick sprites are loaded only
     * when no racer order exists. fadeLevel starts at 255 for stage 1's fade.
     */
    private static void loadSprites(){
        Graphics2.openArchive("/25");
        Sprite sprite = ResourceLoader.loadSprite(0, true);
        reelOne = new Actor(sprite, 120, 160);
        reelOne.setAnimation(0, 1);
        sprite = ResourceLoader.loadSprite(1, true);
        // The middle reel is placed at a y equal to the height of its own frame 0, unlike the
        // other two at y 160.
        reelTwo = new Actor(sprite, 120, sprite.getHeight(0));
        reelTwo.setAnimation(0, 1);
        sprite = ResourceLoader.loadSprite(2, true);
        reelThree = new Actor(sprite, 120, 160);
        reelThree.setAnimation(0, 1);
        backdrop = ResourceLoader.loadSprite(3, true);
        if (Settings.slotIds[0] == -1) {
            portraitSprite = ResourceLoader.loadSprite(6, true);
            iconSprite = ResourceLoader.loadSprite(5, true);
            buttonSprite = ResourceLoader.loadSprite(7, true);
        }        
        Graphics2.closeArchive();
        fadeLevel = 255;
    }
    
    /**
     * Selects tile 3 and loads the header and frame images. It then takes the shared cursor actor
     * and resets its position to (200, 185) and its animation to 2.
     */
    private static void createCursor(){
        Settings.selectTile(3);
        headerSprite = ResourceLoader.loadSprite("/17", 1, true);
        frameSprite = ResourceLoader.loadSprite("/25", 4, true);
        menuSprite = Settings.getCursor();
        menuSprite.x = 200;
        menuSprite.y = 185;
        menuSprite.setAnimation(2, 1);
    }
    
    /**
     * Runs one frame of the slot list and returns -1 for no decision, 0 from the back key, 1 to 3
     * for a filled slot (slotIndex + 1), or 76 for an empty slot after preparing name entry. A
     * touch confirm is delayed: calls keep returning -1 until more than 500 ms have passed since
     * lastInputTime, then that call counts as a confirm.
     */
    static int pollInput() throws Exception {
        if (GameCanvas.redrawNeeded || Graphics2.fullRedraw) {
            showPrompt();
        }        
        int result = handleMenuInput();
        if (MenuScreen.holdActive) {            
            if (System.currentTimeMillis() - lastInputTime <= 500L) {
                return -1;
            }
            MenuScreen.holdActive = false;
            result = 1;
        }  
        if (result == 1) {
            // A filled slot is resumed directly. For slot 1 the bit tested is 2 and the result is
            // 2.
            if ((slotFilledMask & 1 << slotIndex) != 0) {
                result = slotIndex + 1;
            } else {
                // An empty stored name leaves name entry blank; otherwise the stored name becomes
                // playerName.
                if ("".equals(slotNames[slotIndex])) {
                    playerName = "";
                } else {
                    playerName = slotNames[slotIndex];
                }
                result = 76;
                KeypadMenu.loadKeys();
            }
        }         
        return result;
    }
    
    /**
     * Runs one frame of name entry. The prompt and help line are drawn only on a full redraw,
     * while the bottom strip, text field and nav pad are redrawn every frame. It returns true on
     * the frame entry completes with a non-empty name; that frame stores the name, sets the slot
     * bit and starts progress over.
     */
    static boolean enterName() {
        boolean confirmed;
        if (GameCanvas.redrawNeeded || Graphics2.fullRedraw) {
            // The entry font is set lazily to the menu font the first time a redraw happens.
            if (TextEntry.nameFont == null) {
                TextEntry.nameFont = TextRenderer.getMenuFont();
            }
            drawNamePrompt(Graphics2.getString(84));
            TextRenderer.getMenuFont().drawText(Graphics2.graphics, Graphics2.getString(86), 120, GameConstants.bottomY - 15, 3);
        } 
        Graphics2.setColor(0);
        Graphics2.fillRect(0, GameConstants.bottomY, 240, 20);
        TextEntry.update(GameConstants.bottomY -33);
        KeypadMenu.drawNavPad(3, 227);
        if (GameCanvas.redrawNeeded || Graphics2.fullRedraw) {
            GameCanvas.redrawNeeded = false;
        }
        // The assignment sits inside the condition, so confirmed holds the whole test and an empty
        // name returns false even when TextEntry reports completion.
        if (confirmed = isNameReady() && !"".equals(TextEntry.getText())) {
            playerName = TextEntry.getText();
            slotNames[slotIndex] = playerName;
            slotFilledMask |= 1 << slotIndex;
            try {
                // Progress restarts at episode 0, round 0 with four zeroed scores. Settings.save
                // and saveProgress write before SaveManager.commit. An exception skips the
                // remaining steps, yet the name and slot bit stay set and true is still returned.
                Settings.saveStage = 14;
                Settings.save();
                Settings.ready = false;
                Settings.roundIndex = 0;
                Settings.scores = new int[4];
                Settings.episode = 0;
                saveProgress();
                SaveManager.commit();
            } catch (Exception e) {
            }
        }
        
        return confirmed;
    }
    
    /**
     * Draws the prompt panel at y 60 during an active session, otherwise at y 100, with the text 9
     * pixels lower.
     */
    private static void drawNamePrompt(String prompt) {
        int top;
        int textY;
        if (GameCanvas.sessionActive) {
            top = 60;
        } else {
            top = 100;
        }
        textY = top + 9;
        int frame = MenuScreen.iconLayer.frameIndex(1, 0);
        MenuScreen.iconLayer.draw(Graphics2.graphics, frame, 120, top, 0);
        TextRenderer.drawText(0, prompt, 120, textY, 3);
    }
    
    private static boolean isNameReady(){
        return TextEntry.isComplete();        
    }
          
    /**
     * Redraws the title and the slot list starting at y 179 with 30-pixel rows.
     */
    private static void showPrompt(){
        MenuScreen.drawTitle(120);
        drawSlots(179, 30);
    }
    
    /**
     * Draws the three save rows from top downward, spacing apart. It registers a touch region per
     * row and places arrows and two buttons around the list. With top 179 and spacing 30, rows sit
     * at 179, 209 and 239, listHeight is 90, and the up arrow is at 179 - 10 - 2 = 167.
     */
    private static void drawSlots(int top, int spacing){
        int regionIndex = 0;
        int y = top;
        int listHeight = 3 * spacing;
        for (int slot = 0; slot < 3; ++slot) {
            Graphics2.setColor(37112);
            int textOffset = 0;
            int fontFrame = 0;
            // The selected row gets the cursor graphic, font palette 1 and a 6-pixel text shift.
            if (slotIndex == slot) {
                MenuScreen.drawCursor(30, y);
                fontFrame = 1;                
                textOffset = 6;
            } else if (y < 288) {
                MenuScreen.drawSlot(30, y);
            }
            String label = Graphics2.getString(80);
            // A filled slot shows its name. A missing name is read from storage once and cached;
            // if the read fails, an error text is cached in its place.
            if ((slotFilledMask & 1 << slot) != 0) {
                if (slotNames[slot] == null) {
                    try {
                        slotNames[slot] = SaveManager.readSlot(slot);
                    } catch (Exception e) {
                        slotNames[slot] = "Error RMS"+e.getMessage();
                    }
                }
                label = slotNames[slot];
            }
            TextRenderer.getSmallFont().setPalette(fontFrame);            
            TextRenderer.getSmallFont().drawText(Graphics2.graphics, label, 120 + textOffset, y, 17);
            // Each region id is the slot number, which handleMenuInput compares with slotIndex.
            GameCanvas.setRegion(regionIndex, slot, 30, y, MenuScreen.backgroundLayer.getWidth(1), 22);
            ++regionIndex;
            y += spacing;
        }
        ResultScreen.drawUpArrow(120, top - spacing / 3 - 2);
        ResultScreen.drawDownArrow(120, top + listHeight - TextRenderer.getMenuFont().baseHeight + spacing / 3 - 1);
        GameCanvas.resetButtons();
        // The two buttons sit 55 pixels above the list and 14 pixels above its end. With top 179
        // that is y 124 and y 255.
        GameCanvas.addButton(-1, 95, top - 55, 50, 50);
        GameCanvas.addButton(-2, 95, top + listHeight - 14, 50, 50);
    }
    
    /**
     * Turns one frame of input into -1 (no decision), 1 (confirm) or 0 (back). A touch on the
     * already selected row confirms and starts pollInput's hold timer, while a touch on another
     * row only selects it. With no touch, the last key code is read.
     */
    private static int handleMenuInput(){
        int result;
        if (GameCanvas.hasSelectedRegion() && GameCanvas.touchActive) {
            result = -1;
            // Touching the selected row confirms; touching any other row just moves the selection
            // there.
            if (slotIndex == GameCanvas.getSelectedRegionId()) {
                GameState.playSound(0, 13, 1);
                result = 1;
                MenuScreen.holdActive = true;
                lastInputTime = System.currentTimeMillis();
            } else {
                slotIndex = GameCanvas.getSelectedRegionId();
                GameState.playSound(0, 14, 1);
            }
            GameCanvas.touchActive = false;
            GameCanvas.redrawNeeded = true;
            // Regions are removed after each touch, and drawSlots registers them again on the next
            // full redraw.
            GameCanvas.removeAllMenuRegions();
            return result;
        } else {
            result = -1;
            int keyCode;
            if ((keyCode = Graphics2.getLastKey()) >= 0) {
                // Codes 18, 5 and 11 confirm here, the same set update() checks with isKeyDown.
                if (keyCode == 18 || keyCode == 5 || keyCode == 11) {
                    GameState.playSound(0, 13, 1);
                    return 1;
                }
                
                if (keyCode == 19) {
                    GameState.playSound(0, 12, 1);
                    GameCanvas.redrawNeeded = true;
                    return 0;
                }
                
                // Codes 1 and 8 step back and codes 2 and 14 step forward, each wrapping within 0
                // to 2. Stepping back from 0 gives 2.
                if (keyCode == 1 || keyCode == 8) {
                    --slotIndex;
                    if (slotIndex < 0) {
                        slotIndex = 2;
                    }
                    GameState.playSound(0, 14, 1);
                } else if (keyCode == 2 || keyCode == 14) {
                    ++slotIndex;
                    if (slotIndex >= 3) {
                        slotIndex = 0;
                    }
                    GameState.playSound(0, 14, 1);
                }                
                // Any other key code still forces a redraw and clears the keys.
                GameCanvas.redrawNeeded = true;
                Graphics2.resetKeys();
            } else {
                // With no key pending, no redraw is requested, so pollInput skips redrawing the
                // list next frame.
                GameCanvas.redrawNeeded = false;
            }
            
            return result;
        }
    }
    
    /**
     * Runs one frame of the episode flow. The screen is cleared only when a full redraw is
     * pending, and each stage branch draws its own layers and advances stage on codes 18, 11 or 5.
     * Branches that return early skip the cursor animation check, HudOverlay.drawMessages and the
     * key reset at the end.
     */
    static void update(){
        int previousStage = stage;
        if (GameCanvas.redrawNeeded || Graphics2.fullRedraw) {
            Graphics2.setColor(0);
            Graphics2.graphics.fillRect(0, 0, 240, 320);
        }        
        switch (stage) {
            // Stage 0: character pick. Codes 10 and 3 step cursorIndex back and codes 12 and 4
            // step it forward; confirm builds the racer order and code 19 leaves to the menu.
            case 0:
                TextRenderer.getSmallFont().setPalette(1);
                HudOverlay.showMessage(1, 2);
                GameCanvas.resetButtons();
                GameCanvas.addButton(-3, 0, 115, 40, 40);
                GameCanvas.addButton(-4, 200, 115, 40, 40);
                GameCanvas.addButton(53, 55, 67, 132, 127);
                // The texts are reloaded only when the choice changed since the last load.
                if (cursorIndex != lastCursorIndex) {
                    promptText = Graphics2.getString(earlyStringIds[cursorIndex] + 1);
                    subText = Graphics2.getString(earlyStringIds[cursorIndex] + 2);
                    detailText = Graphics2.getString(216);
                    menuLabels[0] = Graphics2.getString(221);
                    menuLabels[1] = Graphics2.getString(222);
                    menuLabels[2] = promptText;
                    menuLabels[3] = subText;
                    showMessage(detailText);
                    lastCursorIndex = cursorIndex;
                    GameCanvas.redrawNeeded = true;
                }                
                Settings.drawSelection();
                GameCanvas.getHudSprite().draw(Graphics2.graphics, 22, 0, 0, 0);
                frameSprite.draw(Graphics2.graphics, 0, 0, 0, 0);
                TextRenderer.getMenuFont().drawText(Graphics2.graphics, Graphics2.getString(183), 120, 12, 17);
                drawHud();
                drawScroll();
                if (Graphics2.isKeyDown(18) || Graphics2.isKeyDown(11) || Graphics2.isKeyDown(5)) {
                    GameState.playSound(0, 13, 1);
                    // Shuffle the racer order, keeping the chosen character first
                    int[] weights = new int[6];
                    for (int i = 0; i < 6; ++i) {
                        weights[i] = Utils.randomInRange(0, 1000);
                    }                    
                    // The index order returned by sortIndices for six random weights is used as a
                    // shuffled order of characters 0 to 5.
                    int[] order = Graphics2.sortIndices(weights);
                    // Swaps the chosen character into position 0. For example, {4,0,5,2,1,3} with
                    // cursorIndex 2 becomes {2,0,5,4,1,3}.
                    for (int i = 0; i < 6; ++i) {
                        if (order[i] == cursorIndex) {
                            order[i] = order[0];
                            order[0] = cursorIndex;
                            break;
                        }
                    }   
                    
                    for (int i = 0; i < 6; ++i) {
                        Settings.slotIds[i] = (byte)order[i];
                    }
                    // Slots 6 to 9 always hold ids 6 to 9, either in order or as 7, 9, 8, 6.
                    if (Utils.randomInRange(0, 100) > 50) {
                        Settings.slotIds[6] = 6;
                        Settings.slotIds[7] = 7;
                        Settings.slotIds[8] = 8;
                        Settings.slotIds[9] = 9;
                    } else {
                        Settings.slotIds[6] = 7;
                        Settings.slotIds[7] = 9;
                        Settings.slotIds[8] = 8;
                        Settings.slotIds[9] = 6;
                    }
                    // The first four slots become the racers, so racerIds[0] is the chosen
                    // character and places 1 to 3 are opponents.
                    for (int i = 0; i < 4; ++i) {
                        Settings.racerIds[i] = Settings.slotIds[i];
                    }
                    
                    menuLabels[3] = menuLabels[2] = menuLabels[1] = menuLabels[0] = null;
                    promptText = null;
                    subText = null;
                    detailText = null;
                    HudOverlay.showMessage(-1, -1);
                    // Unlocks and saves the current episode before the intro starts.
                    Settings.unlockEpisode(Settings.episode);
                    saveProgress();
                    HudOverlay.showMessage(-1, -1);
                    stage = 1;
                    GameCanvas.redrawNeeded = true;
                    break;
                }
                // Code 19 drops the sprites and returns to menu entry 0.
                if (Graphics2.isKeyDown(19)) {
                    GameState.playSound(0, 12, 1);
                    releaseSprites();
                    MenuScreen.clearOverlay();
                    MenuScreen.pushEntry(0);
                    Graphics2.resetKeys();
                    GameCanvas.redrawNeeded = true;
                    break;
                }
                if (!Graphics2.isKeyPressed(10) && !Graphics2.isKeyPressed(3)) {
                    if (Graphics2.isKeyPressed(12) || Graphics2.isKeyPressed(4)) {
                        GameState.playSound(0, 26, 1);
                        cursorIndex = (cursorIndex + 1) % earlyIdCount;
                    }
                } else {
                    GameState.playSound(0, 26, 1);
                    // Java's % keeps the sign, so (0 - 1) % 6 is -1, and the check below wraps it
                    // to 5.
                    cursorIndex = (cursorIndex - 1) % earlyIdCount;
                    if (cursorIndex < 0) {
                        cursorIndex = earlyIdCount - 1;
                    }
                }                
                drawNext();
                break;
            // Stage 1: intro. Reel one plays first, with the backdrop drawn over it once its
            // elapsed time passes 2. Reel three overlaps its end, reel two follows a fade, and a
            // fade back up leads to stage 3.
            case 1:
                HudOverlay.showMessage(-1, -1);
                reelOne.update(Graphics2.frameTime);
                reelOne.draw();
                if (reelOne.elapsed > 2) {
                    backdrop.draw(Graphics2.graphics, 0, 120, 160, 0);
                }                
                // Reel three starts when reel one has as much time left as reel three lasts, so
                // both end together. With durations 40 and 15, it starts once elapsed passes 25.
                if (reelOne.elapsed > reelOne.getDuration() - reelThree.getDuration()) {
                    reelThree.update(Graphics2.frameTime);
                    reelThree.draw();
                }
                if (reelOne.isFinished() && reelThree.isFinished()) {
                    if (!reelTwo.isFinished()) {
                        // Reel two waits while fadeLevel drops by 31 from 255: 255, 224, ... 7,
                        // then -24, and only then does it start updating.
                        if (fadeLevel > 0) {
                            fadeLevel -= 31;
                        } else {
                            reelTwo.update(Graphics2.frameTime);
                        }
                    }
                    reelTwo.draw();
                }                
                // After reel two ends, fadeLevel climbs by 31 per frame and is clamped at 255.
                // That frame sets the episode title message and drops the intro actors.
                if (reelTwo.isFinished()) {
                    fadeLevel += 31;
                    if (fadeLevel >= 255) {
                        fadeLevel = 255;
                        showMessage(Graphics2.getString(182) + " " + Graphics2.getString(191 + Settings.episode));
                        HudOverlay.showMessage(1, -1);
                        reelOne = null;
                        reelTwo = null;
                        reelThree = null;
                        backdrop = null;
                        Sprite playerSprite = Settings.getCursor().sprite;
                        // The cursor starts just off the right edge, by the width of its animation
                        // 2 frame, so stages 2 to 6 can slide it in.
                        menuSprite.x = 240 + playerSprite.getWidth(playerSprite.frameIndex(2, 0));
                        stage = 3;
                    }
                }                
                break;
            // Stages 2, 3, 5 and 6 share this drawing. Each confirm advances 2 to 3, 3 to 6, 6 to
            // 4, 5 or 12, and 5 to 7.
            case 2:
            case 3:
            case 5:
            case 6:
                drawBackground();
                if (!GameState.isActive()) {
                    GameState.playSound(0, 11, 0);
                }
                // Input and cursor movement wait until the fade is down; from 255 that takes nine
                // frames.
                if (fadeLevel > 0) {
                    fadeLevel -= 31;
                    break;
                }
                // Subtraction binds tighter than >>, so the gap to 200 is halved each frame: 300,
                // 250, 225, 213, 207, 204, 202, 201. At a gap of 1 the step is 1 >> 1 = 0, so it
                // stays at 201.
                if (menuSprite.x > 200) {
                    menuSprite.x -= menuSprite.x - 200 >> 1;
                }                
                menuSprite.update(Graphics2.frameTime);
                menuSprite.draw();
                drawScroll();
                ResultScreen.drawBlinkingPrompt(123, 293);
                if (Graphics2.isKeyDown(18) || Graphics2.isKeyDown(11) || Graphics2.isKeyDown(5)) {
                    if (stage == 2) {
                        showMessage(Graphics2.getString(191 + Settings.episode));
                        stage = 3;
                    } else if (stage == 3) {
                        showMessage(Graphics2.getString(195));
                        stage = 6;
                    } else if (stage == 6) {
                        // After six rounds, the flow goes to the episode standings.
                        if (Settings.roundIndex >= 6) {
                            showMessage(Graphics2.getString(188));
                            stage = 12;
                            return;
                        }                        
                        // Resetting to -1 first restarts animation 2 even if it is already set.
                        menuSprite.setAnimation(-1, -1);
                        menuSprite.setAnimation(2, -1);
                        // Only the first round of the first episode introduces the three opponents
                        // one at a time in stage 4; later rounds just list the field in stage 5.
                        if (Settings.episode == 0 && Settings.roundIndex == 0) {
                            if (portraitSprite == null || iconSprite == null || buttonSprite == null) {
                                portraitSprite = ResourceLoader.loadSprite("/25", 6, true);
                                iconSprite = ResourceLoader.loadSprite("/25", 5, true);
                                buttonSprite = ResourceLoader.loadSprite("/25", 7, true);
                            }                            
                            // Introductions start at place 3, and the portrait palette follows the
                            // place being introduced.
                            countdown = 3;
                            portraitSprite.setPalette(countdown);
                            cursorIndex = Settings.slotIds[countdown];
                            showMessage(Graphics2.getString(196) + Graphics2.getString(stringIds[Settings.racerIds[countdown]]) + ".\n" + Graphics2.getString(stringIds[Settings.racerIds[countdown]] + 3));
                            HudOverlay.showMessage(1, 5);
                            Settings.selectTile(11);
                            stage = 4;
                        } else {
                            // Builds a list with the player first: comma after places 0 and 1, "
                            // and " after place 2. This gives, for example, "Ann, B, C and D.".
                            String names = "";
                            for (int i = 0; i < 4; ++i) {
                                names = names + (i != 0 ? Graphics2.getString(stringIds[Settings.racerIds[i]]) : playerName);
                                if (i < 2) {
                                    names = names + ", ";
                                }                                
                                if (i == 2) {
                                    names = names + " and ";
                                }
                            }                            
                            names = names + ".";
                            showMessage(names);
                            HudOverlay.showMessage(1, -1);
                            stage = 5;
                        }
                    } else if (stage == 5) {
                        // The game type is chosen here and loaded on the next confirm in stage 7.
                        nextGameType = chooseGameType();
                        showMessage(Graphics2.getString(187) + " " + Graphics2.getString(215) + " " + (Settings.roundIndex + 1) + " - " + Graphics2.getString(ButtonInput.roundNameText(Settings.roundIndex)) + ".");
                        stage = 7;
                    }                    
                }                
                break;
            // Stage 4: opponent introductions. The static layers are drawn only on a full redraw,
            // while the text box updates every frame.
            case 4: {
                int done = 0;
                if (GameCanvas.redrawNeeded || Graphics2.fullRedraw) {
                    Settings.drawSelection();
                    GameCanvas.getHudSprite().draw(Graphics2.graphics, 22, 0, 0, 0);
                    ResultScreen.drawTitle(Graphics2.getString(195));
                    frameSprite.draw(Graphics2.graphics, 0, 0, 0, 0);
                    drawHud();
                    menuSprite.update(Graphics2.frameTime);
                    menuSprite.draw();
                    GameCanvas.redrawNeeded = false;
                }
                drawScroll();
                if (Graphics2.isKeyDown(18) || Graphics2.isKeyDown(5) || Graphics2.isKeyDown(11)) {
                    // Post-decrement: from 3 the confirms show places 2 and 1, then place 0, the
                    // player. The next confirm finds 0, ends the countdown at -1 and sets done.
                    if (countdown-- > 0) {
                        GameState.playSound(0, 18, 1);
                        Graphics2.resetKeys();
                        portraitSprite.setPalette(countdown);
                        cursorIndex = Settings.racerIds[countdown];
                        if (countdown != 0) {
                            showMessage(Graphics2.getString(196 + countdown) + Graphics2.getString(stringIds[Settings.racerIds[countdown]]) + ".\n" + Graphics2.getString(stringIds[Settings.racerIds[countdown]] + 3));
                        } else {
                            showMessage(Graphics2.getString(200) + " " + playerName + ".");
                        }
                    } else {
                        done = 1;
                    }                    
                    GameCanvas.redrawNeeded = true;
                } else if (Graphics2.isKeyDown(19)) {
                    GameState.playSound(0, 12, 1);
                    done = 1;
                    GameCanvas.redrawNeeded = true;
                }                
                // Ending the introductions frees the HUD sprites and restores the cursor. It then
                // announces the round chosen by chooseGameType and moves to stage 7.
                if (done != 0) {
                    GameState.playSound(0, 18, 1);
                    portraitSprite = null;
                    iconSprite = null;
                    buttonSprite = null;
                    nextGameType = chooseGameType();
                    menuSprite.setAnimation(-1, -1);
                    menuSprite.setAnimation(2, 1);
                    menuSprite.x = 200;
                    menuSprite.y = 185;
                    Settings.selectTile(3);
                    showMessage(Graphics2.getString(187) + " " + Graphics2.getString(215) + " " + (Settings.roundIndex + 1) + " - " + Graphics2.getString(ButtonInput.roundNameText(Settings.roundIndex)) + ".");
                    HudOverlay.showMessage(1, -1);
                    stage = 7;
                }                
                break;
            }
            // Stages 7 to 10. Stages 7 and 10 load the chosen game on confirm. Stage 8 shows the
            // round result and stage 9 the running standings.
            case 7:
            case 8:
            case 9:
            case 10: {
                if (!GameState.isActive()) {
                    GameState.playSound(0, 11, 0);
                }
               
                drawBackground();
                String title = "";
                if (stage == 8) {
                    // onPlayerFinish has already increased roundIndex, so this shows the 1-based
                    // number of the round just played; after the first round it shows 1.
                    title = Graphics2.getString(215) + " " + Settings.roundIndex + " " + Graphics2.getString(218);
                } else if (stage == 9) {
                    title = Graphics2.getString(219);
                }                
                if (stage == 9 || stage == 8) {
                    // ResultScreen is loaded once with roundScores and reused while the stage
                    // stays at 8 or 9.
                    if (!ResultScreen.isDataReady()) {
                        ResultScreen.loadResources();
                        ResultScreen.setScores(roundScores);
                    }                    
                    ResultScreen.drawTitle(title);
                    ResultScreen.drawRanking(GameConstants.rankingX,GameConstants.rankingY);
                }                
                menuSprite.update(Graphics2.frameTime);
                menuSprite.draw();
                drawScroll();
                ResultScreen.drawBlinkingPrompt(123, 293);
                if (Graphics2.isKeyDown(18) || Graphics2.isKeyDown(11) || Graphics2.isKeyDown(5)) {
                    if (stage == 9) {
                        // Leaving the standings frees the results and prepares the next round,
                        // announced in stage 10.
                        ResultScreen.releaseResources();
                        nextGameType = chooseGameType();                        
                        menuSprite.setAnimation(-1, -1);
                        menuSprite.setAnimation(2, 1);
                        menuSprite.x = 200;
                        menuSprite.y = 185;
                        showMessage(Graphics2.getString(187) + " " + Graphics2.getString(215) + " " + (Settings.roundIndex + 1) + " - " + Graphics2.getString(ButtonInput.roundNameText(Settings.roundIndex)) + ".");
                        stage = 10;
                    } else if (stage == 8) {
                        ResultScreen.releaseResources();
                        ResultScreen.loadResources();
                        // The ranking is rebuilt from the running level scores, replacing the
                        // per-round scores shown before.
                        ResultScreen.setScores(Settings.scores);                        
                        int rankedId;
                        // One of two randomly chosen remarks is shown. One names the racer at
                        // rankOrder[3] with that racer's score; the other names the racer at
                        // rankOrder[0] with one of two texts. Ranking id 0 is the player, whose
                        // name comes from playerName.
                        if (Utils.randomInRange(0, 100) > 50) {
                            String leaderName;
                            if ((rankedId = ResultScreen.rankOrder[3]) != 0) {
                                leaderName = Graphics2.getString(stringIds[Settings.racerIds[rankedId]]);
                            } else {
                                leaderName = playerName;
                            }                            
                            showMessage(Utils.formatStringWithInt(Graphics2.getString(207), leaderName, Settings.scores[ResultScreen.rankOrder[3]]));
                        } else {
                            String leaderName;
                            if ((rankedId = ResultScreen.rankOrder[0]) != 0) {
                                leaderName = Graphics2.getString(stringIds[Settings.racerIds[rankedId]]);
                            } else {
                                leaderName = playerName;
                            }                            
                            if (Utils.randomInRange(0, 100) > 50) {
                                showMessage(Utils.formatString(Graphics2.getString(208), leaderName));
                            } else {
                                showMessage(Utils.formatString(Graphics2.getString(209), leaderName));
                            }                            
                        }                        
                        // The sixth round result goes straight to the episode standings instead of
                        // stage 9.
                        if (Settings.roundIndex >= 6) {
                            showMessage(Graphics2.getString(188));
                            stage = 12;
                            return;
                        }                        
                        stage = 9;
                    } else {
                        // Stages 7 and 10 hand control to the level with the type picked earlier.
                        Settings.loadLevel(nextGameType);
                    }
                }                
                break;
            }
            // Stages 11, 12 and 15 show the episode title. Stage 12 ranks the episode scores and
            // decides continuation; stage 11 shows who is eliminated; stage 15 closes the episode.
            case 11:
            case 12:
            case 15: {
                drawBackground();
                ResultScreen.drawTitle(Graphics2.getString(67 + Settings.episode) + ".\n" + Graphics2.getString(217));
                if (stage == 11) {
                    menuSprite.update(Graphics2.frameTime);
                    menuSprite.draw();
                    drawScroll();
                } else if (stage == 15) {
                    ResultScreen.drawRanking(GameConstants.rankingX,GameConstants.rankingY);
                    menuSprite.update(Graphics2.frameTime);
                    menuSprite.draw();
                    drawScroll();
                } else if (stage == 12) {
                    // The episode ranking is loaded from Settings.scores once, on the first stage
                    // 12 frame.
                    if (!ResultScreen.isDataReady()) {
                        ResultScreen.loadResources();
                        ResultScreen.setScores(Settings.scores);
                    }
                    ResultScreen.drawRanking(GameConstants.rankingX,GameConstants.rankingY);
                    menuSprite.update(Graphics2.frameTime);
                    menuSprite.draw();
                    drawScroll();
                }                
                ResultScreen.drawBlinkingPrompt(123, 293);
                if (Graphics2.isKeyDown(18) || Graphics2.isKeyDown(11) || Graphics2.isKeyDown(5)) {
                    if (stage == 11) {
                        ResultScreen.loadResources();
                        ResultScreen.setScores(Settings.scores);
                        stage = 15;
                    } else if (stage == 15) {
                        showMessage(Graphics2.getString(190));
                        // From episode 3 on, stage 16 starts at 255 and skips its ranking wait.
                        // Earlier episodes set the 999 marker so stage 16 shows the ranking first.
                        if (Settings.episode >= 3) {
                            fadeLevel = 255;
                        } else {
                            fadeLevel = 999;
                        }                        
                        stage = 16;
                    } else {
                        menuSprite.setAnimation(-1, -1);
                        menuSprite.setAnimation(1, 1);
                        // The player goes on only if they hold second place or have the top
                        // score; otherwise the round is lost, progress resets to round 0 and
                        // is saved.
                        if (!isSecondPlace(0) && findMaxIndex() != 0) {
                            showMessage(Graphics2.getString(189));
                            stage = 13;
                            Settings.roundIndex = 0;
                            saveProgress();
                        } else {
                            // From episode 3 on, only the top score leads to stage 16; second
                            // place counts as a loss.
                            if (Settings.episode >= 3) {
                                if (findMaxIndex() == 0) {
                                    stage = 16;
                                    return;
                                } else {
                                    showMessage(Graphics2.getString(189));
                                    stage = 13;
                                    return;
                                }
                            } else {
                                int[] order = Graphics2.sortIndices(Settings.scores);
                                // Names the racers at the first two positions of the sort order;
                                // they are the two removed below.
                                String message = Graphics2.getString(202) + Graphics2.getString(stringIds[Settings.racerIds[order[0]]]) + " and " + Graphics2.getString(stringIds[Settings.racerIds[order[1]]]) + ".";
                                // Remove the two eliminated racers from the pool
                                for (int i = 0; i < 2; ++i) {
                                    for (int slot = 0; slot < 10; ++slot) {
                                        // Only the first slot holding that racer id is cleared, so
                                        // that racer is not refilled in stage 16.
                                        if (Settings.racerIds[order[i]] == Settings.slotIds[slot]) {
                                            Settings.slotIds[slot] = -1;
                                            break;
                                        }
                                    }
                                }                                
                                showMessage(message);
                                stage = 11;
                            }
                        }
                    }
                }
                
                break;
            }
            // Stage 13 shows the final ranking after a loss; confirm opens the grid menu in stage
            // 14.
            case 13:
            case 14:
                drawBackground();
                menuSprite.update(Graphics2.frameTime);
                menuSprite.draw();
                if (stage == 13) {
                    ResultScreen.drawRanking(GameConstants.rankingX,GameConstants.rankingY);
                    drawScroll();
                }                
                if (stage == 14) {
                    ResultScreen.drawGrid();
                    GameCanvas.redrawNeeded = true;
                    try {
                        // In stage 14 the menu result decides. 29 zeroes the scores and leaves for
                        // game state 28; 30 zeroes them, reloads and restarts the intro in stage
                        // 1. Any other value stays here.
                        switch (MenuScreen.update()) {
                            case 29:
                                Settings.scores[3] = 0;
                                Settings.scores[2] = 0;
                                Settings.scores[1] = 0;
                                Settings.scores[0] = 0;
                                saveProgress();
                                Graphics2.resetTimers();
                                MenuScreen.initScreen();
                                GameCanvas.sessionActive = false;
                                Graphics2.gameState = 28;
                                GameState.playSound(0, 0, 0);                              
                                break;
                            case 30:
                                Settings.scores[3] = 0;
                                Settings.scores[2] = 0;
                                Settings.scores[1] = 0;
                                Settings.scores[0] = 0;
                                saveProgress();
                                releaseSprites();
                                resetGame();
                                Graphics2.gameState = 91;
                                HudOverlay.showMessage(-1, -1);
                                stage = 1;
                        }                        
                        // Every path that does not throw returns here, so stage 14 never reaches
                        // the prompt or the message drawing below.
                        return;
                    } catch (Exception e) {
                    }
                }                
                ResultScreen.drawBlinkingPrompt(123, 293);
                if (Graphics2.isKeyDown(18) || Graphics2.isKeyDown(11) || Graphics2.isKeyDown(5)) {
                    ResultScreen.releaseResources();
                    if (stage == 13) {
                        MenuScreen.initScreen();
                        // Pushes step 57 onto the menu's step stack for the grid menu shown in
                        // stage 14.
                        MenuScreen.stepStack[MenuScreen.stepDepth] = 57;
                        stage = 14;
                    }
                }
                break;
            // Stage 16: closing the episode. With fadeLevel at 999 it shows the ranking until a
            // confirm sets it to 0. It then fades up and either starts the trophy scene or the
            // next episode.
            case 16: {
                drawBackground();
                ResultScreen.drawTitle(Graphics2.getString(67 + Settings.episode) + ".\n" + Graphics2.getString(217));
                menuSprite.update(Graphics2.frameTime);
                menuSprite.draw();
                if (fadeLevel == 999) {
                    ResultScreen.drawRanking(GameConstants.rankingX,GameConstants.rankingY);
                    drawScroll();
                }                
                // From 0 the fade runs 0, 31, ... 248, 279, so the code below runs once fadeLevel
                // passes 255.
                if (fadeLevel != 999 && fadeLevel < 255) {
                    HudOverlay.showMessage(-1, -1);
                    fadeLevel += 31;
                } else {
                    if (fadeLevel == 999) {
                        ResultScreen.drawBlinkingPrompt(123, 293);
                        if (Graphics2.isKeyDown(18) || Graphics2.isKeyDown(11) || Graphics2.isKeyDown(5)) {
                            ResultScreen.releaseResources();
                            fadeLevel = 0;
                        }                        
                        break;
                    }                    
                    int source = 1;
                    int target = 1;
                    // Score index 0 is the player, and that score is added to the lifetime total.
                    Settings.totalScore += Settings.scores[0];
                    if (Settings.episode >= 3) {
                        beginFinalStage();
                        return;
                    }                    
                    // Fill the three opponent places with the remaining racers
                    for (; source < 10 && target < 4; source++) {
                        // Slots start at 1 because place 0 keeps the player. With slotIds
                        // {2,-1,5,-1,0,1,...}, racerIds 1 to 3 become 5, 0 and 1.
                        if (Settings.slotIds[source] != -1) {
                            Settings.racerIds[target++] = Settings.slotIds[source];
                        }
                    }
                    // Reloads the intro and cursor, moves to the next episode with round 0 and
                    // zero scores, saves, and replays the intro from stage 1.
                    fadeLevel = 0;
                    createCursor();
                    loadSprites();
                    ++Settings.episode;
                    Settings.roundIndex = 0;
                    Settings.scores[3] = 0;
                    Settings.scores[2] = 0;
                    Settings.scores[1] = 0;
                    Settings.scores[0] = 0;
                    Settings.unlockEpisode(Settings.episode);
                    saveProgress();
                    HudOverlay.showMessage(-1, -1);
                    stage = 1;
                }
                
                break;
            }
            // Stage 17: trophy scene. The actor hops between random points of the trophy frame
            // until code 18 leaves to game state 24.
            case 17:
                Settings.drawSelection();
                GameCanvas.getHudSprite().draw(Graphics2.graphics, 22, 0, 0, 0);
                frameSprite.draw(Graphics2.graphics, 0, 0, 0, 0);
                drawHud();   
                finalSprite.sprite.draw(Graphics2.graphics, 0, 190, 130, 0);
                finalSprite.setPosition(spriteX, spriteY);
                finalSprite.update(Graphics2.frameTime);
                finalSprite.draw();
                // The pager takes the left soft key to turn its page, so it is read first.
                boolean leave = Graphics2.isKeyDown(18);
                drawScroll();
                // Each time the actor's run finishes, it moves to another random point of frame 0
                // and plays animation 0 or 1 again.
                if (finalSprite.isFinished()) {
                    int[] points = finalSprite.sprite.getFrameOffsets(0);
                    // The offsets are x, y pairs, and (length - 1) >> 1 is the last pair index;
                    // eight values give 3.
                    int pick = Utils.randomInRange(0, points.length - 1 >> 1);
                    spriteX = 190 + points[2 * pick + 0];
                    spriteY = 130 + points[2 * pick + 1];
                    finalSprite.setAnimation(Utils.randomInRange(0, 1), 1);
                }

                if (leave) {
                    Graphics2.resetKeys();
                    finalSprite = null;
                    Graphics2.resetTimers();
                    MenuScreen.initScreen();
                    GameCanvas.sessionActive = false;
                    GameCanvas.hintShown = true;
                    Graphics2.gameState = 24;
                    portraitSprite = null;
                    iconSprite = null;
                    buttonSprite = null;
                }                
                break;
        }
        // Once a run of animation 2 or 4 finishes, the cursor switches to 0 or 3 with -1 as the
        // second argument.
        if (menuSprite != null && menuSprite.isFinished()) {
            if (menuSprite.animation == 2) {
                menuSprite.setAnimation(0, -1);
            } else if (menuSprite.animation == 4) {
                menuSprite.setAnimation(3, -1);
            }
        }   
        HudOverlay.drawMessages();
        // A stage change during this frame clears the key state and the status line.
        if (stage != previousStage) {
            Graphics2.resetKeys();
            statusText = "";
        }            
    }   
    
    /**
     * True when index sits at the second-to-last position of the order returned by sortIndices for
     * the four scores.
     */
    private static boolean isSecondPlace(int index){
        int[] order = Graphics2.sortIndices(Settings.scores);
        return index == order[order.length - 2];
    }
    
    /**
     * Sets up stage 17. It loads the HUD sprites and the trophy, and places the trophy actor at a
     * random offset point of frame 0 shifted by (190, 130). It then shows a message with the
     * player's name and total score.
     */
    private static void beginFinalStage(){
        cursorIndex = Settings.racerIds[0];
        Settings.selectTile(11);
        portraitSprite = ResourceLoader.loadSprite("/25", 6, true);
        iconSprite = ResourceLoader.loadSprite("/25", 5, true);
        buttonSprite = ResourceLoader.loadSprite("/25", 7, true);        
        Sprite trophySprite = ResourceLoader.loadSprite("/25", 8, true);
        finalSprite = new Actor(trophySprite, 120, 160);
        finalSprite.setAnimation(0, 1);
        int[] points = trophySprite.getFrameOffsets(0);
        int pick = Utils.randomInRange(0, points.length - 1 >> 1);
        spriteX = 190 + points[2 * pick + 0];
        spriteY = 130 + points[2 * pick + 1];
        // The first "%s" in the template is replaced by playerName.
        String template = Graphics2.getString(252);
        String message = Graphics2.getString(251) 
                + "\n" 
                + template.substring(0, template.indexOf("%s")) 
                + playerName 
                + template.substring(template.indexOf("%s") + 2) 
                + "\n" 
                + Graphics2.getString(253) 
                + " " + Settings.totalScore 
                + ".";
        showMessage(message);
        HudOverlay.showMessage(1, -1);        
        stage = 17;
        drawButtons();
    }
    
    /**
     * Layers the HUD: button frame 4, then the icon and portrait at frame cursorIndex, then button
     * frame 5 on top, all anchored at the same positions.
     */
    private static void drawHud(){
        buttonSprite.draw(Graphics2.graphics, 4, 30, 44, 0);
        iconSprite.draw(Graphics2.graphics, 0 + cursorIndex, 80, 119, 0);
        portraitSprite.draw(Graphics2.graphics, 0 + cursorIndex, 80, 119, 0);
        buttonSprite.draw(Graphics2.graphics, 5, 30, 44, 0);
    }
    
    /**
     * Draws button frame 6 at the right and left edges, with the last argument 1 on the right and
     * 0 on the left.
     */
    private static void drawNext(){
        buttonSprite.draw(Graphics2.graphics, 6, 233, 115, 1);
        buttonSprite.draw(Graphics2.graphics, 6, 8, 115, 0);
    }
    
    /**
     * Draws the shared backdrop layers. The status text, if any, is drawn at (236, 316) in palette
     * 0 before the frame image covers the rest.
     */
    private static void drawBackground(){
        Settings.drawSelection();
        headerSprite.draw(Graphics2.graphics, 1, 0, 0, 0);
        GameCanvas.getHudSprite().draw(Graphics2.graphics, 22, 0, 0, 0);
        if (statusText.length() > 0) {
            TextRenderer.getMainFont().setPalette(0);
            TextRenderer.getMainFont().drawText(Graphics2.graphics, statusText, 236, 316, 24);
        }
        
        frameSprite.draw(Graphics2.graphics, 0, 0, 0, 0);
    }
    
    /**
     * Resets the pager so the new text starts at its first page inside the box at (18, 222), 204
     * by 68.
     */
    private static void showMessage(String text){
        TextPager.reset();
        TextPager.setText(text, TextRenderer.getSmallFont(), 1, 18, 222, 204, 68, 20, true);
    }
    
    /**
     * Draws the message frame and advances the pager. The up arrow shows when a page precedes the
     * current one, and the down arrow when one follows it.
     */
    private static void drawScroll(){
        Utils.drawFrame(11, 215, 218, 82);
        TextPager.update(!GameCanvas.sessionActive);
        int pageCount = TextPager.getPageCount();
        int page = TextPager.getPage();
        if (page > 0) {            
            ResultScreen.drawUpArrow(120,215);            
        }        
        if (page < pageCount - 1) {
            ResultScreen.drawDownArrow(120,297);            
        }
    }
    
    /**
     * Writes the selected slot, except at round 6 of episode 3. Write errors are ignored.
     */
    public static void saveProgress(){
        try {
            if (Settings.roundIndex == 6 && Settings.episode == 3) {
                return;
            }            
            SaveManager.writeSlot(slotIndex);                        
        } catch (Exception e) {
        }        
    }
    
    /**
     * Loads the selected slot while keeping the in-memory slot mask, restoring it after the load.
     * On failure the mask is left as loadSlot left it.
     */
    static void restoreState(){
        try {
            byte savedMask = slotFilledMask;                       
            SaveManager.loadSlot(slotIndex);
            slotFilledMask = savedMask;                        
        } catch (Exception e) {
        }        
    }
    
    /**
     * Returns the index of the highest of the four scores, scanning from both ends inward. On a
     * tie the first one visited wins, in the order 0, 3, 1, 2; with all scores equal the result is
     * 0.
     */
    private static int findMaxIndex(){
        int best = -9999;
        int bestIndex = -1;
        int high = 3;
        int low = 0;
        while (low <= high) {
            if (Settings.scores[low] > best) {
                bestIndex = low;
                best = Settings.scores[low];
            }            
            if (Settings.scores[high] > best) {
                bestIndex = high;
                best = Settings.scores[high];
            }            
            ++low;
            --high;
        }        
        return bestIndex;
    }
    
    /**
     * Picks the game type from the row for the current round, column by episode, falling back to
     * the last column. Difficulty becomes the episode capped at 2. For example, episode 3 with a
     * three-entry row gives table[2] and difficulty 2.
     */
    private static int chooseGameType(){
        int[] table = ButtonInput.GAME_TYPES[Settings.roundIndex];
        Settings.difficulty = (byte) (0 + Settings.episode);
        if (Settings.difficulty > 2) {
            Settings.difficulty = 2;
        }        
        return Settings.episode >= table.length ? table[table.length - 1] : table[Settings.episode];
    }
    
    /**
     * Frees this screen's sprites and texts before going back to the title.
     */
    public static void resetToTitle(){
        releaseSprites();
    }
    
    /**
     * Called after a race. It restores the cursor, counts the round, saves and commits, then shows
     * a message for the player's place 0 to 3 and enters stage 8. Any other place shows no new
     * message.
     */
    public static void onPlayerFinish(){
        createCursor();
        ++Settings.roundIndex;
        try {
            saveProgress();
            SaveManager.commit();
        } catch (Exception e) {
        }
        
        switch (ButtonInput.playerRank) {
            case 0:
                GameState.playSound(0, 18, 1);
                showMessage(Utils.formatString(Graphics2.getString(203), playerName));
                break;
            case 1:
                showMessage(Graphics2.getString(204));
                break;
            case 2:
                showMessage(Graphics2.getString(205));
                break;
            case 3:
                GameState.playSound(0, 8, 1);
                showMessage(Utils.formatString(Graphics2.getString(206), playerName));
                break;
        }            
        stage = 8;
    }
    
    /**
     * Replaces the touch buttons with -1 and -2 at y 190 and 272 for the trophy scene.
     */
    private static void drawButtons(){
        GameCanvas.resetButtons();
        GameCanvas.addButton(-1, 95, 190, 50, 50);
        GameCanvas.addButton(-2, 95, 272, 50, 50);
    }
    
}
