public final class Settings
{
  //Current seed for the random functions
  static long seed;
  static boolean ready;
  //Current episode
  static byte episode;
  static byte[] slotIds = new byte[10];
  static byte[] racerIds = new byte[4];
  static short timer;
  static int stage;
  static int[] scores = new int[4];
  //Episode lock bits
  static byte episodeLocks;
  //Group lock bits
  static byte groupLocks;
  //Cell bits, one byte per group
  static byte cellMasks[] = new byte[6];
  //Global cell bits
  static byte globalMask;
  static byte roundIndex;
  //Ingame state used for saving
  static byte savedState[] = new byte[12];
  static byte spare;
  static short[][] heights =
  {
    new short[18],
    new short[18],
    new short[18]
  };
  //Deck for classic stages
  static byte[] deck = new byte[5];
  static byte difficulty;
  //Main game state
  static int gamePhase;
  static boolean loaded;
  //Copy of the saved state
  static byte[] stateBuffer = new byte[12];
  //Cursor and static background
  static Actor cursor;
  static Sprite board;

  //Initialise level
  static void startLevel(int levelType, int levelId)
  {
    //Add cursor and background
    initLayers();
    //Set the state
    difficulty = (byte) levelType;
    ButtonInput.currentGameType = (byte) levelId;
    //Load level data, if any
    int page;

    // Index 0 means the level has no data, so nothing is loaded or released.
    if ((page = ButtonInput.getGameCategory(levelId)) != 0)
    {
      ResourceLoader.beginCategory(page);
      ResourceLoader.finishLoading();
    }
    //Load level
    ButtonInput.enterScreen(levelId);
    // Phase 0 makes restoreGame go back to the menu.
    gamePhase = 0;
    shuffleDeck();
  }

  //Initialise the episode
  static void initEpisode(int e) throws Exception
  {
    //Reset timers, counters, etcetera
    resetState();
    // This must follow resetState, which sets episode to 0, and must come before updateState,
    // which reads it.
    episode = (byte) e;
    updateState();
    GameScreen.saveProgress();
    //Init play
    beginSession();
  }

  //Begin play
  static void beginSession() throws Exception
  {
    initLayers();
    // The state is restored before updateState and restoreBuffer, so both see the restored values.
    GameScreen.restoreState();

    updateState();
    restoreBuffer();
    // Phase 1 makes isInPlay true and sends restoreGame to the play screen.
    gamePhase = 1;
    //Init play screen state (do not confuse with ingame state)
    GameScreen.resetGame();
    //Switch to play screen
    Graphics2.gameState = 91;
  }

  //Loads common GUI objects
  private static void initLayers()
  {
    //Add cursor
    cursor = new Actor(ResourceLoader.loadSprite("/24", 6, true), 0, 0);
    //Add board
    board = ResourceLoader.loadSprite("/20", 1, false);
    //Reset selection and scroll values
    selectedTile = -1;
    scrollY = 0;
    scrollX = 0;
    // Counters are recreated here as well as in resetState, so every level starts from zero.
    scores = new int[4];
  }

  static int selectedTile;
  static int scrollX;
  static int scrollY;

  static void selectTile(int index)
  {
    //Let go of old selection
    if (selectedTile != -1)
    {
      board.hideCell(board.currentFrame, selectedTile);
    }
    //Select a tile, -1 clears the selection
    if (index == -1)
    {
      selectedTile = -1;
      return;
    }
    //Select new tile
    selectedTile = index;
    //Reset scroll
    scrollY = 0;
    scrollX = 0;
    board.showCell(board.currentFrame, index);
  }

  static void setScroll(int x, int y)
  {
    scrollX = x;
    scrollY = y;
  }

  static void drawSelection()
  {
    if (selectedTile == -1)
    {
      return;
    }
    board.draw(Graphics2.graphics, selectedTile, scrollX, scrollY, 0);
  }

  static Actor getCursor()
  {
    return cursor;
  }

  //Resets all variables to their initial state
  static void resetState()
  {
    stage = 0; //Reset stage row
    scores = new int[4];
    // Defaults are set before the save is loaded, so values from a save overwrite them.
    resetLocks();
    //Restart randomiser
    seed = Utils.randomBelow(Integer.MAX_VALUE);
    for (int i = 0; i < 10; i++)
    {
      slotIds[i] = -1;
    }
    for (int i = 0; i < 4; i++)
    {
      racerIds[i] = -1;
    }
    ready = false;
    Utils.setSeed(seed);
    roundIndex = 0;
    // Clears the episode, so callers must set it again after this call.
    episode = 0;
    shuffleDeck();
    spare = 0;
    //Try retrieving save state
    try
    {
      //Load saved state, if possible
      SaveManager.loadProgress();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Refills the deck with its fixed five values before shuffling, so repeated calls never build on
   * an earlier order.
   */
  private static void shuffleDeck()
  {
    deck[0] = 0;
    deck[1] = 2;
    deck[2] = 3;
    deck[3] = 16;
    deck[4] = 17;
    // Each position swaps with a random index anywhere in the deck, not only with the positions
    // not yet visited.
    for (int i = deck.length - 1; i >= 0; i--)
    {
      int x = Utils.randomBelow(deck.length);
      byte v = deck[i];
      deck[i] = deck[x];
      deck[x] = v;
      //Shuffle the first entry again while it is flagged
      if (i == 0 && ResultScreen.isFlagSet(deck[0]))
      {
        i++;
      }
    }
  }

  //Resets the timer and the lock masks
  static void resetLocks()
  {
    timer = 0;
    // 14 sets bits 1 to 3 and leaves bit 0 clear. 15 sets the four global bits 0 to 3. 63 sets all
    // six group bits, one for each group.
    episodeLocks = 14;
    globalMask = 15;
    groupLocks = 63;
    for (int i = 0; i < 6; i++)
    {
      cellMasks[i] = 15;
    }
  }

  //Clears every lock bit, opening all levels
  static void unlockAll()
  {
    episodeLocks = 0;
    groupLocks = 0;
    globalMask = 0;
    for (int i = 0; i < 6; i++)
    {
      cellMasks[i] = 0;
    }
  }

  //Derives the difficulty from the episode
  private static void updateState()
  {
    // Episodes 1 and 3 alternate with the parity of roundIndex: episode 1 gives 0 or 1, episode 3
    // gives 1 or 2. An episode outside 0 to 5 leaves difficulty unchanged.
    switch (episode)
    {
      case 0:
        difficulty = 0;
        break;

      case 1:
        difficulty = (byte) (roundIndex % 2);
        break;

      case 2:
        difficulty = 1;
        break;

      case 3:
        difficulty = (byte) (1 + roundIndex % 2);
        break;

      case 4:
        difficulty = 2;
        break;

      case 5:
        difficulty = 2;
        break;
    }
  }

  //Fills the height table
  static void initHeights()
  {
    for (int i = 0; i < heights.length; i++)
    {
      short[] h = heights[i];
      for (int j = 0; j < h.length; j++)
      {
        // Row i is filled with 10 + 5i, so the rows hold 10, 15 and 20.
        h[j] = (short) (10 + i * 5);
      }
    }
    LevelTable.fillTable();
  }

  static void refresh()
  {
    ButtonInput.drawGame();
  }

  static void shutdown() throws Exception
  {
    ButtonInput.updateGame();
  }

  static boolean isReady()
  {
    return ready;
  }

  static boolean isGroup0Locked()
  {
    return isGroupLocked(0);
  }

  static boolean isGroup1Locked()
  {
    return isGroupLocked(1);
  }

  static boolean isGroup2Locked()
  {
    return isGroupLocked(2);
  }

  static boolean isGroup4Locked()
  {
    return isGroupLocked(4);
  }

  /**
   * A set bit in groupLocks locks the group on its own. Otherwise it is locked when every game in
   * it is locked for level type 0. A group with no games counts as locked.
   */
  private static boolean isGroupLocked(int id)
  {
    //Is the group's own bit set?
    int[] types = ButtonInput.getGroup(id);
    if ((groupLocks & (1 << id)) != 0)
    {
      return true;
    }
    //Are all its games locked?
    for (int j = types.length - 1; j > -1; j--)
    {
      if (!isGameLocked(types[j], 0))
      {
        return false;
      }
    }
    return true;
  }

  static boolean isGameLocked(int id, int lvlType)
  {
    int group = ButtonInput.findGroup(id);
    int bit = ButtonInput.findIndexInGroup(id, group);
    //Group cell flag
    if ((cellMasks[group] & (1 << bit)) != 0)
    {
      return true;
    }
    //Global flag
    if ((globalMask & (1 << lvlType)) != 0)
    {
      return true;
    }
    return false;
  }

  static boolean isEpisodeLocked(int episodeIndex)
  {
    if ((episodeLocks & (1 << episodeIndex)) != 0)
    {
      return true;
    }
    return false;
  }

  static void unlockEpisode(int episodeIndex)
  {
    //Clear the episode bit
    Settings.episodeLocks &= ~(1 << episodeIndex);
    //Clear the global bit
    Settings.globalMask &= ~(1 << episodeIndex);
    // This clears the lock bits of all six groups, not only the ones that contain the episode.
    Settings.groupLocks = 0;
    //Clear the matching cell bits of every group
    for (int r = 0; r < 6; r++)
    {
      for (int j = 0; j < 18; j++)
      {
        int index;
        if ((index = ButtonInput.findIndexInGroup(j, r)) == episodeIndex)
        {
          Settings.cellMasks[r] &= ~(1 << index);
        }
      }
    }
  }

  //Resumes from the current game phase
  static void restoreGame() throws Exception
  {
    // For any phase other than 0 or 1, nothing changes.
    if (gamePhase == 0)
    {
      MenuScreen.initScreen();
      GameCanvas.sessionActive = false;
      Graphics2.gameState = 28;
      MenuScreen.moveCursorDown();
      MenuScreen.enterSubmenu();
      Graphics2.resetTimers();
      GameState.playSound(0, 0, 0);
    }
    else if (gamePhase == 1)
    {
      GameScreen.onPlayerFinish();
      Graphics2.gameState = 91;
    }
  }

  //Copies the saved state into the state buffer
  private static void restoreBuffer()
  {
    // Copies all 12 bytes. A failure is only printed and leaves the buffer as it was.
    try
    {
      Graphics2.copyArray(savedState, 0, stateBuffer, 0, savedState.length);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  static void loadLevel(int levelId)
  {
    ButtonInput.currentGameType = (byte) levelId;
    //Load level data
    ResourceLoader.beginCategory(ButtonInput.getGameCategory(levelId));
    ResourceLoader.finishLoading();
    if (isInPlay())
    {
      GameScreen.resetToTitle();
    }
    //Let go of old selection
    if (selectedTile != -1)
    {
      board.hideCell(board.currentFrame, selectedTile);
    }
    Graphics2.resetTimers();
    //Load level
    ButtonInput.enterScreen(levelId);
    Graphics2.gameState = 47;
  }

  static boolean isInPlay()
  {
    if (gamePhase == 1)
    {
      return true;
    }
    return false;
  }

  //Career total score
  static int totalScore;
  //State a saved career resumes at
  static int saveStage;

  //Snapshots the in-game state into the saved state (the inverse of restoreBuffer)
  static void save()
  {
    stateBuffer[0] = (byte) saveStage;
    Graphics2.copyArray(stateBuffer, 0, savedState, 0, savedState.length);
  }

  //Clears the scores, for "reset progress"
  static void clearScores()
  {
    scores = new int[4];
    totalScore = 0;
  }

  //Clears the career progress and the filled slots, for "reset progress"
  static void clearProgress()
  {
    for (int i = 0; i < 10; i++)
    {
      slotIds[i] = -1;
    }
    for (int i = 0; i < 4; i++)
    {
      racerIds[i] = -1;
    }
    episode = 0;
    roundIndex = 0;
    stage = 0;
    ready = false;
    GameScreen.slotFilledMask = 0;
  }
}
