/*
 * Runs a stack-based menu over ScriptTable records. Each record holds its kind in byte 0, its
 * label text id in byte 1, a title text id in byte 2, and two values for HudOverlay.showMessage in
 * bytes 3 and 4. From byte 5 on, it holds the indices of its child records. stepStack and
 * cursorStack keep, per depth, which record is open and which child is under the cursor, while
 * scrollTop picks the first of at most four visible rows. Each frame, update() skips locked
 * entries, redraws when GameCanvas or Graphics2 flags ask for it, then handles touch and keys,
 * which can push a child through enterSubmenu or pop through goBack. initScreen() has to run
 * before navigating or drawing, since it allocates the stacks and loads the sprites used here.
 */
import javax.microedition.lcdui.Image;

public final class MenuScreen extends ScriptTable implements GameConstants
{
  /**
   * Side length of overlayPixels; -1 means no buffer has been sized yet.
   */
  public static int overlaySize;
  /**
   * Depth of the open menu in stepStack and cursorStack; 0 is the root.
   */
  static int stepDepth;
  /**
   * List position shown in the first of the four visible rows.
   */
  static int scrollTop;
  /**
   * Record index open at each depth; capacity 10.
   */
  static int[] stepStack;
  /**
   * Cursor position per depth, where position p is the child at byte 5 + p. It is kept when
   * popping, so going back lands on the previously chosen item.
   */
  static int[] cursorStack;
  static Sprite mapLayer;
  static Sprite backgroundLayer;
  static Sprite iconLayer;
  static Sprite buttonLayer;
  static Image iconImage;
  private static int blinkCounter;
  private static int flashCounter;
  private static int[] overlayPixels;
  /**
   * Time in ms when a tap on the already selected row started a hold; the item opens once 500 ms
   * have passed.
   */
  private static long holdStartTime = 0L;
  /**
   * Read by drawCursor to tint the cursor while a hold is running.
   */
  public static boolean holdActive = false;
  private static boolean blinkPhase;
  private static boolean flashPhase;

  static
  {
    overlaySize = -1;

    stepDepth = 0;

    scrollTop = 0;
  }

  /**
   * Allocates fresh stacks, which discards depth and cursor history, and loads each sprite only
   * while its field is still null. It then strips items from every record by kind. Since stripping
   * rewrites the ScriptTable records, a repeated call finds nothing more to remove.
   */
  static void initScreen()
  {
    cursorStack = new int[10];
    stepStack = new int[10];
    stepDepth = 0;
    if (mapLayer == null) {
      mapLayer = ResourceLoader.loadSprite("/24", 3, true);
      for (int i = 0; i < mapLayer.frameCount; ++i)
        mapLayer.setAnchor(i, 0, -1, -1);
    }

    if (buttonLayer == null) {
      buttonLayer = ResourceLoader.loadSpriteWithColors("/24", 4, true, new int[] { 0 });
    }

    if (backgroundLayer == null) {
      backgroundLayer = ResourceLoader.loadSprite("/24", 2, true);
    }

    if (iconLayer == null) {
      iconLayer = ResourceLoader.loadSprite("/24", 5, true);
    }

    removeItemsWithKind(2);
    removeItemsWithKind(22);
    // Variant -1 drops item kinds 19, 20 and 21; variant 0 keeps only 19, variant 1 only 21, and
    // variant 2 only 20.
    switch (GameSurface.getVariant()) {
    case -1:
      removeItemsWithKind(19);
      removeItemsWithKind(20);
      removeItemsWithKind(21);
      break;
    case 0:
      removeItemsWithKind(21);
      removeItemsWithKind(20);
      return;
    case 1:
      removeItemsWithKind(19);
      removeItemsWithKind(20);
      return;
    case 2:
      removeItemsWithKind(19);
      removeItemsWithKind(21);
      return;
    }
  }

  static void enterScreen()
  {
    Graphics2.resetTimers();

    initScreen();
    GameCanvas.sessionActive = false;
    Graphics2.gameState = 28;
  }

  /**
   * Lazy accessor usable before initScreen; whichever loader runs first keeps the sprite, because
   * both load only when the field is null.
   */
  static Sprite getButtonLayer()
  {
    if (MenuScreen.buttonLayer == null) {
      MenuScreen.buttonLayer = ResourceLoader.loadSpriteWithColors("/24", 4, false, new int[] { 0 });
    }

    return MenuScreen.buttonLayer;
  }

  static Sprite getBackgroundLayer()
  {
    if (MenuScreen.backgroundLayer == null) {
      MenuScreen.backgroundLayer = ResourceLoader.loadSprite("/24", 2, true);
    }

    return MenuScreen.backgroundLayer;
  }

  static int getCurrentId()
  {
    return currentRecord()[0];
  }

  private static int currentEntry() {
    return stepStack[stepDepth];
  }

  private static byte[] currentRecord() {
    return ScriptTable.getRecords()[currentEntry()];
  }

  /**
   * Child record index under the cursor at the current depth; cursor 0 reads byte 5.
   */
  private static int getCurrentItemId() {
    return currentRecord()[(5 + cursorStack[stepDepth])];
  }

  private static byte[] currentItemRecord() {
    return ScriptTable.getRecords()[getCurrentItemId()];
  }

  /**
   * Masked to 0..255 so label ids above 127 don't come out negative.
   */
  private static int getCurrentItemTextId() {
    return (currentItemRecord()[1] & 0xFF);
  }

  static int getCurrentItemKind() {
    return currentItemRecord()[0];
  }

  static int getCurrentTextId() {
    return (currentRecord()[1] & 0xFF);
  }

  private static boolean isItemKind(int kind) {
    return (getCurrentItemKind() == kind);
  }

  /**
   * True only with at least two children (length - 6 > 0). A one-item menu therefore never reports
   * its item locked, and the cursor loops end at once for it.
   */
  private static boolean hasItems() {
    return (currentRecord().length - 5 - 1 > 0);
  }

  // Drops every reference to records of the given kind from all menus
  private static void removeItemsWithKind(int kind)
  {
    for (int i = 0; i < ScriptTable.getRecords().length; ++i) {
      if (ScriptTable.getRecords()[i][0] == kind)
        removeItemValue(i);
    }
  }

  /**
   * For each record, scans child bytes from 5 and, on a match, builds a copy one byte shorter with
   * the bytes after k shifted down. Example: children [3, 9, 4] with value 9 become [3, 4]. If
   * copying throws, the trace is printed and the partly filled array is still stored.
   */
  private static void removeItemValue(int value)
  {
    for (int j = 0; j < ScriptTable.getRecords().length; ++j)
      for (int k = 5; k < ScriptTable.getRecords()[j].length; ++k)
        if (ScriptTable.getRecords()[j][k] == value) {
          byte[] shortened = new byte[ScriptTable.getRecords()[j].length - 1];
          try {
            Graphics2.copyArray(ScriptTable.getRecords()[j], 0, shortened, 0, k);
            Graphics2.copyArray(ScriptTable.getRecords()[j], k + 1, shortened, k, ScriptTable.getRecords()[j].length - (k + 1));
          }
          catch (Exception e) {
            e.printStackTrace();
          }
          ScriptTable.setRecord(shortened, j);
        }
  }

  // True when the item under the cursor is locked and has to be skipped
  private static boolean isCurrentLocked()
  {
    if (!hasItems()) {
      return false;
    }

    // Menus with id 72 or less test the label against level, episode and save-slot rules plus kind
    // flags. Higher ids derive a game type from the label text instead.
    boolean bool = getCurrentId() - 53 <= 19;

    int k;
    int j = ButtonInput.gameTypeForNameText(k = getCurrentItemTextId());
    int m;
    if (!bool)
    {
      // Index 0 from gameTypeForNameText is never treated as locked here.
      if ((j != 0) && (Settings.isGameLocked(j, 0))) {
        return true;
      }
    }
    else
    {
      // Labels 63-65 map to level 0-2 of the current menu's game type, so label 64 asks
      // isGameLocked(type, 1). Labels 67-70 map to episodes 0-3. When not locked, both fall
      // through to the kind checks below.
      if (k >= 63 && k <= 65)
      {
        if (Settings.isGameLocked(ButtonInput.gameTypeForMenuId(getCurrentId()), k - 63)) {
          return true;
        }

      }
      else if (k >= 67 && k <= 70)
      {
        if (Settings.isEpisodeLocked(k - 67)) {
          return true;
        }

      }
      else if (k == 79)
      {
        // Label 79 becomes selectable once any of save slots 0-2 has its bit in slotFilledMask; a
        // mask of 4 (slot 2) is enough.
        for (m = 0; m < 3; ++m) {
          if ((GameScreen.slotFilledMask & 1 << m) != 0) {
            return false;
          }
        }
        return true;
      }
      // Specific item kinds are tied to Settings flags; kind 52 is locked only when groups 0 and 1
      // are both locked.
      if ((isItemKind(34)) && (Settings.isInPlay()))
        return true;
      if ((isItemKind(79)) && (Settings.isGroup0Locked()))
        return true;
      if ((isItemKind(80)) && (Settings.isGroup1Locked()))
        return true;
      if ((isItemKind(81)) && (Settings.isGroup2Locked()))
        return true;
      if ((isItemKind(83)) && (Settings.isGroup4Locked()))
        return true;
      if ((isItemKind(52)) && (Settings.isGroup0Locked()) && (Settings.isGroup1Locked())) {
        return true;
      }
    }
    // Items of kind 2 always count as locked.
    return (isItemKind(2));
  }

  // True when the item at the given list position is locked
  private static boolean isLockedAt(int position)
  {
    if (!hasItems()) {
      return false;
    }
    byte b = currentRecord()[(5 + position)];
    int i = ScriptTable.getRecords()[b][0];
    int j = ScriptTable.getRecords()[b][1];
    int k;
    if ((k = ButtonInput.gameTypeForMenuId(i)) != -1)
    {
      if (Settings.isGameLocked(k, 0)) {
        return true;
      }

    }
    else
    {
      if (j >= 63 && j <= 65)
      {
        if (Settings.isGameLocked(ButtonInput.gameTypeForMenuId(getCurrentId()), j - 63)) {
          return true;
        }

      }
      else if (j >= 67 && j <= 70)
      {
        if (Settings.isEpisodeLocked(j - 67)) {
          return true;
        }

      }
      else if (j == 79)
      {
        for (int m = 0; m < 3; ++m) {
          if ((GameScreen.slotFilledMask & 1 << m) != 0) {
            return false;
          }
        }
        return true;
      }if ((i == 34) && (Settings.isInPlay()))
        return true;
      if ((i == 79) && (Settings.isGroup0Locked()))
        return true;
      if ((i == 80) && (Settings.isGroup1Locked()))
        return true;
      if ((i == 81) && (Settings.isGroup2Locked()))
        return true;
      if ((i == 83) && (Settings.isGroup4Locked()))
        return true;
      if ((i == 52) && (Settings.isGroup0Locked()) && (Settings.isGroup1Locked())) {
        return true;
      }
    }
    return (isItemKind(2));
  }

  /**
   * Per-frame entry. It returns gameState, which enterSubmenu or goBack may have changed during
   * this call.
   */
  static int update()
    throws Exception
  {
    skipUnselectable();
    updateBlink();
    updateFlash();
    // On a full redraw, a cursor resting on an item labelled with text 6 is moved to the next
    // selectable item.
    if ((Graphics2.fullRedraw) && (getCurrentItemTextId() == 6)) {
      moveCursorDown();
    }
    // Drawing comes before input, so a selection made this frame appears on the next redraw, which
    // updateSelection requests through redrawNeeded.
    if ((GameCanvas.redrawNeeded) || (Graphics2.fullRedraw) || (GameCanvas.menuRedraw)) {
      drawList();
      GameCanvas.menuRedraw = false;
    }

    updateSelection();
    return Graphics2.gameState;
  }

  private static void updateSelection()
  {
    // While a hold runs, all other input is ignored. After 500 ms the held item opens with sound
    // 13, and touch state and menu regions are cleared.
    if (holdActive) {
      if (System.currentTimeMillis() - holdStartTime > 500L) {
        holdActive = false;
        enterSubmenu();
        GameState.playSound(0, 13, 1);
        GameCanvas.touchActive = false;
        GameCanvas.redrawNeeded = true;
        GameCanvas.removeAllMenuRegions();
      }
      return;
    }

    // A tap on the row already under the cursor starts a hold; a tap on another row only moves the
    // cursor there.
    if ((GameCanvas.hasSelectedRegion()) && (GameCanvas.touchActive)) {
      if (cursorStack[stepDepth] == GameCanvas.getSelectedRegionId()) {
        holdActive = true;
        holdStartTime = System.currentTimeMillis();
      } else {
        cursorStack[stepDepth] = GameCanvas.getSelectedRegionId();
        GameState.playSound(0, 14, 1);
      }
      GameCanvas.touchActive = false;
      GameCanvas.redrawNeeded = true;
      GameCanvas.removeAllMenuRegions();
      return;
    }

    int i;
    if ((i = Graphics2.getLastKey()) >= 0) {
      // Keys 18, 5 and 11 open the item and 19 goes back. Sound 13 is skipped in state 35, and
      // sound 12 plays only when HudOverlay has a right message.
      if (((i == 18) || (i == 5) || (i == 11)) && (stepDepth < 10))
      {
        if (Graphics2.gameState != 35) {
          GameState.playSound(0, 13, 1);
        }
        enterSubmenu();
      } else if (i == 19) {
        if (HudOverlay.getRightMessage() > -1) {
          GameState.playSound(0, 12, 1);
        }
        goBack();
      }
      // Up (1, 8) and down (2, 14) play sound 14 only if the cursor really moved. It stays put
      // when the list has one item or every other item is locked.
      if ((i == 1) || (i == 8))
      {
        int j = cursorStack[stepDepth];
        moveCursorUp();
        if (j != cursorStack[stepDepth])
          GameState.playSound(0, 14, 1);
      }
      else if ((i == 2) || (i == 14)) {
        int k = cursorStack[stepDepth];
        moveCursorDown();
        if (k != cursorStack[stepDepth])
          GameState.playSound(0, 14, 1);
      }
      GameCanvas.redrawNeeded = true;

      Graphics2.resetKeys();
    } else {
      // With no key pressed, redrawNeeded is cleared so the list is not redrawn next frame unless
      // another flag is set.
      GameCanvas.redrawNeeded = false;
    }
  }

  /**
   * Restarts navigation at a root menu: depth 0, cursor 0, scroll 0, and gameState becomes that
   * record's kind.
   */
  static void pushEntry(int index)
  {
    Graphics2.gameState = ScriptTable.getRecords()[index][0];
    stepDepth = 0;
    stepStack[stepDepth] = index;
    cursorStack[stepDepth] = 0;
    scrollTop = 0;
    skipUnselectable();
  }

  static void openById(int id)
  {
    int i;
    // Finds the first record whose kind byte equals id and opens it as the root.
    for (i = 0; (ScriptTable.getRecords()[i][0] != id) && (i < ScriptTable.getRecords().length); ++i);
    pushEntry(i);
  }

  /**
   * Pushes the child under the cursor: gameState becomes the child's kind and its record index
   * goes onto stepStack one level deeper. States 35, 40 and 41 start their cursor on position 1
   * when the matching GameState flag is true, else on 0. State 75 resets GameScreen.slotIndex
   * instead of the cursor.
   */
  static void enterSubmenu()
  {
    GameCanvas.removeAllMenuRegions();
    // Skips locked entries first so a locked item is never the one entered.
    skipUnselectable();
    Graphics2.gameState = getCurrentItemKind();
    int i = getCurrentItemId();

    ++stepDepth;

    stepStack[stepDepth] = i;

    switch (Graphics2.gameState)
    {
    case 35:
      cursorStack[stepDepth] = (GameState.isEnabled() ? 1 : 0);
      break;
    case 40:
      cursorStack[stepDepth] = (GameState.isLoaded() ? 1 : 0);
      break;
    case 41:
      cursorStack[stepDepth] = (GameState.isReady() ? 1 : 0);
      break;
    case 75:
      GameScreen.slotIndex = 0;
      break;
    default:
      cursorStack[stepDepth] = 0;
    }
    scrollTop = 0;
    // The new menu may begin on a locked item, so it is skipped again.
    skipUnselectable();
  }

  /**
   * enterScreen reallocates the stacks, leaving record 0 as parent at depth 0. index is then
   * pushed at depth 1 with cursor 0 from the fresh array, and gameState stays at the 28 set by
   * enterScreen.
   */
  static void pushChild(int index)
  {
    // Acts on the menu that was open before enterScreen resets the stacks.
    skipUnselectable();
    enterScreen();
    ++stepDepth;
    stepStack[stepDepth] = index;

    clampScroll();
    scrollTop = 0;
    skipUnselectable();
  }

  /**
   * Steps upward, wrapping from 0 to the last position (length - 6), until an unlocked item is
   * reached, then scrolls it into view.
   */
  static void moveCursorUp() {
    do {
      --cursorStack[stepDepth];
      if (cursorStack[stepDepth] < 0) {
        cursorStack[stepDepth] = (currentRecord().length - 5 - 1);
      }
    }while (isCurrentLocked());
    clampScroll();
  }

  static void moveCursorDown() {
    do {
      ++cursorStack[stepDepth];
      if (cursorStack[stepDepth] > currentRecord().length - 5 - 1)
        cursorStack[stepDepth] = 0;
    }
    while (isCurrentLocked());

    clampScroll();
  }

  /**
   * Tests the current item before moving and only advances forward while it is locked, marking a
   * redraw whenever it moves.
   */
  private static void skipUnselectable() {
    while (isCurrentLocked()) {
      ++cursorStack[stepDepth];
      if (cursorStack[stepDepth] > currentRecord().length - 5 - 1)
        cursorStack[stepDepth] = 0;
      GameCanvas.redrawNeeded = true;
    }
    clampScroll();
  }

  /**
   * Keeps the cursor inside the four-row window, then scrolls one more row up when the cursor sits
   * on the top row, so the row above stays visible. Example: cursor 5 with scrollTop 6 gives 5,
   * then 4, showing positions 4-7.
   */
  private static void clampScroll()
  {
    while ((cursorStack[stepDepth] < scrollTop)) {
      --scrollTop;
    }
    while ((cursorStack[stepDepth] >= scrollTop + 4)) {
      ++scrollTop;
    }
    if ((currentRecord().length > 4) && (cursorStack[stepDepth] == scrollTop) && (scrollTop > 0))
      --scrollTop;
  }

  /**
   * Once warmed up, flashCounter swings between 4 and 6, flipping flashPhase at each bound.
   * updateBlink does the same with blinkCounter between 19 and 61.
   */
  private static void updateFlash()
  {
    if (flashPhase) {
      if (++flashCounter > 5) {
        flashPhase = !flashPhase;
      }
    } else if (--flashCounter < 5) {
      flashPhase = !flashPhase;
    }
  }

  private static void updateBlink()
  {
    if (blinkPhase) {
      if (++blinkCounter > 60) {
        blinkPhase = !blinkPhase;
      }
    } else if (--blinkCounter < 20) {
      blinkPhase = !blinkPhase;
    }
  }

  public static void goBack()
  {
    GameCanvas.removeAllMenuRegions();

    // Pops only below the root and only when the open menu's byte 4 is not -1. The parent's cursor
    // is kept, and gameState returns to the parent's kind.
    if ((stepDepth > 0) && (currentRecord()[4] != -1)) {
      --stepDepth;
      Graphics2.gameState = currentRecord()[0];
    } else if ((GameCanvas.sessionActive) && ((Graphics2.gameState == 31) || (Graphics2.gameState == 99)))
    {
      if (Graphics2.gameState != 31) {
        HudOverlay.showMessage(-1, -1);
      }
      else
        HudOverlay.showMessage(-2, -1);
      Graphics2.gameState = 47;
      GameCanvas.sessionActive = false;
      ButtonInput.clearScreenBuffer();
      GameCanvas.idleFlag = true;
      GameCanvas.idleCounter = 10;
      GameCanvas.setButtonsEnabled(true);
    } else if ((stepDepth == 0) && (Graphics2.gameState == 15)) {
      pushEntry(0);
    }
    // Scroll restarts at 0 even though the cursor is kept; the next update's skipUnselectable runs
    // clampScroll, which brings the cursor back into view.
    scrollTop = 0;
    GameCanvas.redrawNeeded = true;
  }

  private static void drawList() throws Exception
  {
    if ((Graphics2.fullRedraw) && (GameCanvas.sessionActive) && (Graphics2.gameState != 34)) {
      ButtonInput.drawScreenBuffer();
    }
    // Shows up to four rows of 30 px, centred on a state-specific y. Example: three items in the
    // default state give j = 90 and top m = 234 - 45 = 189.
    int i = Math.min(currentRecord().length - 5, 4);
    int j = i * 30;
    int k;
    if (Graphics2.gameState == 8) k = 202; else if (Graphics2.gameState == 27) k = 202; else if (Graphics2.gameState == 23) k = 234; else if (Graphics2.gameState == 52) k = 234; else if (Graphics2.gameState == 34) k = 160; else if (Graphics2.gameState == 31) k = 224; else k = 234;
    int m = k - (j >> 1);

    if ((GameCanvas.sessionActive) && (Graphics2.gameState != 10)) {
      // The panel starts 20 px above the first row and ends 2 px below the last row's slot (m + j
      // + 2).
      drawPanel(m - 20, j + 22);
    }
    drawTitle(120);

    int n = m;
    int b = 0;
    for (int position = scrollTop; (position < currentRecord().length - 5) && 
      (position - scrollTop < 4); ++position) {
      byte[] item = ScriptTable.getRecords()[currentRecord()[(5 + position)]];
      Graphics2.setColor(37112);

      if (cursorStack[stepDepth] == position) {
        drawCursor(30, n);
      } else if (n < Graphics2.getScreenHeight() * 90 / 100) {
        drawSlot(30, n);
      }

      // Palette 2 marks locked rows and rows of kinds 19-21, which also get an icon. The cursor
      // row always uses palette 1 and shifts its text 6 px right, matching the 6 px shift in
      // drawCursor.
      int palette = (isLockedAt(position)) ? 2 : 0;

      int hasIcon = ((item[0] == 19) || (item[0] == 20) || (item[0] == 21)) ? 1 : 0;

      if (hasIcon != 0) palette = 2;

      int offsetX = 0;
      int offsetY = 1;

      if (cursorStack[stepDepth] == position) {
        palette = 1;
        offsetX = 6;
        offsetY = 0;
      }

      String str = Graphics2.getString(item[1] & 0xFF);

      TextRenderer.getSmallFont().setPalette(palette);
      TextRenderer.getSmallFont().drawText(Graphics2.graphics, str, 120 + offsetX, n + offsetY, 17);

      if (hasIcon != 0) {
        // The icon is decoded from resource /28 once and cached in iconImage.
        if (iconImage == null) {
          byte[] imageData = (byte[])ResourceLoader.getResource("/28", 1);
          iconImage = Image.createImage(imageData, 0, imageData.length);
        }

        GameSurface.drawImage(Graphics2.graphics, iconImage, 1, n + 3, 0);
      }

      // A kind 17 item adds string 40 near the bottom of the screen.
      if (item[0] == 17) {
        TextRenderer.getMenuFont().setPalette(0);
        TextRenderer.getMenuFont().drawText(Graphics2.graphics, Graphics2.getString(40), GameConstants.menuLabelX, 315, 33);
      }

      // The touch region's id b counts visible rows, while its value is the list position that
      // goes into cursorStack.
      GameCanvas.setRegion(b, position, 30, n - 3, mapLayer.getWidth(1), 22);
      ++b;
      n += 30;
    }
    // The arrows and the -1 and -2 buttons are placed above and below the list from the same m and
    // j.
    ResultScreen.drawUpArrow(120, m - 10 - 4);
    ResultScreen.drawDownArrow(120, m + j + 10 - 16);

    GameCanvas.resetButtons();
    GameCanvas.addButton(-1, 95, m - 55, 50, 50);
    GameCanvas.addButton(-2, 95, m + j - 14, 50, 50);

    // Byte 4 of the open menu also decides whether goBack may pop it.
    HudOverlay.showMessage(currentRecord()[3], currentRecord()[4]);
    HudOverlay.drawMessages();
  }

  /**
   * Draws frame 0 shifted 6 px, tinted with palette 1 during a hold, then resets palette 0 so
   * later draws are unaffected. Frame 1 is drawn over it.
   */
  public static void drawCursor(int x, int y)
  {
    if (holdActive) {
      mapLayer.setPalette(1);

      mapLayer.draw(Graphics2.graphics, 0, x + 6, y, 0);
      mapLayer.setPalette(0);
    } else {
      mapLayer.draw(Graphics2.graphics, 0, x + 6, y, 0);
    }
    mapLayer.draw(Graphics2.graphics, 1, x + 6, y, 0);
  }

  public static void drawSlot(int x, int y) {
    mapLayer.draw(Graphics2.graphics, 0, x, y, 0);
  }

  /**
   * Clears the 240x320 screen, then draws background frame 0, the button sprite and background
   * frame 1 in that order, so frame 1 goes over the button.
   */
  public static void drawScreen() {
    Graphics2.setColor(0);
    Graphics2.fillRect(0, 0, 240, 320);

    backgroundLayer.draw(Graphics2.graphics, 0, 0, 42, 0);

    drawButton();

    backgroundLayer.draw(Graphics2.graphics, 1, 0, 42, 0);
  }

  private static void drawButton() {
    buttonLayer.draw(Graphics2.graphics, 0, 0, 0, 0);
  }

  /**
   * Reallocates only when the size changes or after clearOverlay. Every fill writes all pixels, so
   * pixel 0 shows whether the buffer already holds color; a new array is all zeros, so color 0
   * needs no fill.
   */
  public static void setOverlay(int color, int size) {
    if ((overlayPixels == null) || (MenuScreen.overlaySize != size)) {
      overlayPixels = new int[size * size];
      MenuScreen.overlaySize = size;
    }
    if (overlayPixels[0] != color)
      for (int j = 0; j < overlayPixels.length; ++j)
        overlayPixels[j] = color;
  }

  public static void clearOverlay()
  {
    overlayPixels = null;
  }

  /**
   * Draws a black box centred on x 120, as wide as icon frame 18, with frame 18 at its top and
   * bottom. Side lines run half a frame height past the bottom, and frame 19 sits at the middle of
   * each side, the right one drawn with transform argument 1.
   */
  public static void drawPanel(int y, int height) {
    int i = iconLayer.getWidth(18) >> 1;
    int j = iconLayer.getHeight(18) >> 1;
    Graphics2.setColor(0);
    Graphics2.fillRect(120 - i, y, 2 * i, height);
    iconLayer.draw(Graphics2.graphics, 18, 120, y, 0);
    iconLayer.draw(Graphics2.graphics, 18, 120, y + height, 0);
    Graphics2.setColor(3577169);
    Graphics2.drawLine(120 - i, y, 120 - i, y + height + j);
    Graphics2.drawLine(120 + i, y, 120 + i, y + height + j);
    iconLayer.draw(Graphics2.graphics, 19, 120 - i, y + (height >> 1), 0);
    iconLayer.draw(Graphics2.graphics, 19, 120 + i + 1, y + (height >> 1), 1);
  }

  /**
   * Skipped for menu 10. The title frame sits at y 46 during a session, 113 otherwise, with the
   * text 9 px lower. Title ids 61 and 210 use frame 16 and are paged within a 220 px width; others
   * use frame 17 on one line. 210 is tested after masking with 0xFF because the byte is stored
   * signed.
   */
  public static void drawTitle(int x) {
    if (getCurrentId() != 10)
    {
      int i;
      i = (GameCanvas.sessionActive) ? 46 : 113;
      Graphics2.setColor(0);

      int j;
      if ((currentRecord()[2] == 61) || ((currentRecord()[2] & 0xFF) == 210))
      {
        j = 16;
      }
      else {
        j = 17;
      }

      iconLayer.draw(Graphics2.graphics, j, 120, i, 0);
      String str = Graphics2.getString(currentRecord()[2] & 0xFF);
      i += 9;

      if ((currentRecord()[2] != 61) && ((currentRecord()[2] & 0xFF) != 210))
      {
        TextRenderer.drawText(0, str, x, i, 3);
      }
      else {
        TextPager.renderPage(str, TextRenderer.getMenuFont(), 0, null, 0, -1, x, i, 220, 320, 3);
      }
    }
  }
}
