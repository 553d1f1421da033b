//Find-the-match minigame
public final class StageMenu implements GameConstants
{
  /**
   * Step within phase 2: 0 waits for the cursor, 1 shuffles, 6 shows the shuffled buttons, 2 waits
   * for a key, 7 holds the choice, 3 scores it, and 4 and 5 prepare the next round. After reset it
   * is -1, which matches no case.
   */
  private static int subPhase;
  /**
   * Milliseconds left in sub-phase 1. It is set to 1500 on entry and lowered by the frame time
   * each update.
   */
  private static int countdown;
  /**
   * Successful matches while the level controller is inactive. It is also pushed as the player
   * score and zeroed by loadScreen.
   */
  private static int attempts;
  private static Sprite panel;
  private static Actor[] buttons;
  private static Actor selector;
  /**
   * Result of the last comparison in checkMatch, read and cleared in sub-phase 3.
   */
  private static boolean matched = false;
  /**
   * Milliseconds sub-phase 6 shows the buttons before input opens. It is restored to 2500 when it
   * runs out, so each round gets the full time.
   */
  private static int cooldown = 2500;
  /**
   * Milliseconds sub-phase 7 holds the choice before it is scored, restored to 500 after each use.
   */
  private static int shortDelay = 500;
  /**
   * Copy of Settings.difficulty taken once loading ends. 0, 1 and 2 show three, four and five
   * buttons, and at -1 the switches draw and randomise nothing.
   */
  private static int difficulty = -1;
  /**
   * Index of the chosen button. Going by the positions set in loadScreen, 0 is the centre, 1 top,
   * 2 bottom, 3 left and 4 right.
   */
  private static int selection = 0;

  /**
   * Draws one frame. Slots come first so the buttons land on top of them, and the touch keys are
   * registered again on every frame.
   */
  private static void updateScreen()
  {
    drawLayout();
    if (phase == 2)
    {
      if (subPhase == 2)
      {
        showFindLabel();
        selector.draw();
      }
      if (subPhase == 7)
      {
        updateSelected();
      }

      // The button count matches drawLayout and randomizeButtons, e.g. difficulty 1 draws buttons
      // 0 to 3 because buttons.length - 1 is 4.
      if (subPhase == 1 || subPhase == 6)
      {
        switch (difficulty)
        {
          case 0:
            for (int i = 0; i < buttons.length - 2; i++)
            {
              buttons[i].draw();
            }
            break;
          case 1:
            for (int i = 0; i < buttons.length - 1; i++)
            {
              buttons[i].draw();
            }
            break;
          case 2:
            for (int i = 0; i < buttons.length; i++)
            {
              buttons[i].draw();
            }
            break;
          default:
            break;
        }
      }
    }
    setupKeys();
  }

  /**
   * During the hold this draws the target and only the chosen button. A selection outside 0 to 4
   * draws just the target.
   */
  private static void updateSelected()
  {
    selector.draw();
    switch (selection)
    {
      case 0:
        buttons[0].draw();
        return;
      case 1:
        buttons[1].draw();
        return;
      case 2:
        buttons[2].draw();
        return;
      case 3:
        buttons[3].draw();
        return;
      case 4:
        buttons[4].draw();
        break;
      default:
        break;
    }
  }

  private static void showFindLabel()
  {
    TextRenderer.getMenuFont().setPalette(0);
    TextRenderer.getMenuFont().drawText(Graphics2.graphics, "Find", 101, 294, 3);
  }

  /**
   * Frame 0 is the strip behind the target. Frame 2 is drawn once per visible button, at the same
   * points loadScreen places the buttons.
   */
  private static void drawLayout()
  {
    panel.draw(Graphics2.graphics, 0, 120, 295, 0);
    switch (difficulty)
    {
      case 0:
        panel.draw(Graphics2.graphics, 2, 120, 142, 0);
        panel.draw(Graphics2.graphics, 2, 120, 82, 0);
        panel.draw(Graphics2.graphics, 2, 120, 202, 0);
        return;
      case 1:
        panel.draw(Graphics2.graphics, 2, 120, 142, 0);
        panel.draw(Graphics2.graphics, 2, 120, 82, 0);
        panel.draw(Graphics2.graphics, 2, 120, 202, 0);
        panel.draw(Graphics2.graphics, 2, 60, 142, 0);
        return;
      case 2:
        panel.draw(Graphics2.graphics, 2, 120, 142, 0);
        panel.draw(Graphics2.graphics, 2, 120, 82, 0);
        panel.draw(Graphics2.graphics, 2, 120, 202, 0);
        panel.draw(Graphics2.graphics, 2, 60, 142, 0);
        panel.draw(Graphics2.graphics, 2, 180, 142, 0);
        break;
      default:
        break;
    }
  }
  private static int endDelay;

  /**
   * Only phases 1 and 3 arm the 1000 ms end delay. Other phases leave endDelay as it is.
   */
  private static void setPhase(int p)
  {
    phase = p;
    switch (phase)
    {
      case 1:
      case 3:
        endDelay = 1000;
        break;
    }
  }
  private static int phase;

  /**
   * Gives each visible button a frame from Utils.randomDistinct over the visible count. It runs on
   * every frame of sub-phase 1, so the frames left when the countdown ends are the ones the player
   * must search.
   */
  private static void randomizeButtons()
  {
    switch (difficulty)
    {
      case 0:
        int[] array = Utils.randomDistinct(0, buttons.length - 2, 3);
        for (int i = 0; i < buttons.length - 2; i++)
        {
          buttons[i].setFrame(array[i]);
        }
        break;
      case 1:
        array = Utils.randomDistinct(0, buttons.length - 1, 4);
        for (int i = 0; i < buttons.length - 1; i++)
        {
          buttons[i].setFrame(array[i]);
        }
        break;
      case 2:
        array = Utils.randomDistinct(0, buttons.length, 5);
        for (int i = 0; i < buttons.length; i++)
        {
          buttons[i].setFrame(array[i]);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Picks the target frame with Utils.randomBelow over the visible count, e.g. randomBelow(3) at
   * difficulty 0, keeping it within the range the buttons' frames come from.
   */
  private static void randomizeSelector()
  {
    switch (difficulty)
    {
      case 0:
        selector.setFrame(Utils.randomBelow(buttons.length - 2));
        return;
      case 1:
        selector.setFrame(Utils.randomBelow(buttons.length - 1));
        return;
      case 2:
        selector.setFrame(Utils.randomBelow(buttons.length));
        break;
      default:
        break;
    }
  }

  /**
   * Advances the minigame one update: phase 0 waits for a start, 2 plays rounds, 1 or 3 hold the
   * result for endDelay, and 4 closes the minigame.
   */
  private static void updateInGame()
  {
    switch (phase)
    {
      case 0:
        // With the controller active, play starts when the scroll position sits halfway through a
        // 256 step, e.g. 384 % 256 is 128.
        if (LevelController.active &&
          LevelController.getScrollPos() % 256 == 128)
        {
          setPhase(2);
          subPhase = 0;
        }
        // Play also starts once the game sprite's animation has finished.
        if (ButtonInput.gameSprite.isFinished())
        {
          setPhase(2);
          subPhase = 0;
        }
        break;
      case 2:
        switch (subPhase)
        {
          case 0:
            // A new round waits until the controller is not aligned and the cursor animation is
            // done.
            if (!LevelController.aligned && ButtonInput.isCursorDone())
            {
              subPhase = 1;
              countdown = 1500;
              randomizeSelector();
            }
            break;
          case 1:
            randomizeButtons();

            countdown -= Graphics2.frameTime;

            // The shuffle ends only once the countdown goes below zero. On that frame the buttons
            // were shuffled but the target was not.
            if (countdown < 0)
            {
              GameState.playSound(0, 14, 1);
              subPhase = 6;
            }
            else
            {
              randomizeSelector();
            }

            break;
          case 3:
            // checkMatch set matched when the choice was made. It is cleared below in both cases,
            // so the next round starts from false.
            if (matched)
            {
              ButtonInput.showCursorSuccessCentered();
              if (!LevelController.active)
              {
                // Without the controller each success adds one to the score. With it, the level
                // moves to the next page and play returns to phase 0.
                attempts++;
                ButtonInput.setPlayerScore(attempts);
              }
              if (LevelController.active)
              {

                LevelController.nextPage();
                // Sets the field directly and so leaves endDelay untouched. The time check below
                // is skipped because the controller is active.
                phase = 0;
              }
            }
            else
            {
              ButtonInput.showCursorFailCentered();
            }
            matched = false;

            subPhase = 4;
            break;
          case 4:
            // Selection goes back to 0 so the centre button is the default for the next round.
            ButtonInput.showCursorNeutralCentered();
            selection = 0;
            subPhase = 5;
            break;
          case 5:
            // Once the cursor animation is done the cycle restarts at sub-phase 0 with a new
            // shuffle.
            if (ButtonInput.isCursorDone())
            {
              subPhase = 0;
            }
            break;
          case 6:
            cooldown -= Graphics2.frameTime;

            if (cooldown < 0)
            {
              subPhase = 2;
              cooldown = 2500;
            }
            break;
          case 7:
            shortDelay -= Graphics2.frameTime;

            if (shortDelay < 0)
            {
              subPhase = 3;
              shortDelay = 500;
            }
            break;
          default:
            break;
        }
        // The time limit applies only without the level controller. On time-out the minigame
        // enters phase 3, which arms the 1000 ms delay and later reports setWon(false).
        if (phase != 3 && phase != 1)
        {
          if (!LevelController.active)
          {
            if (ButtonInput.getTimeRemaining() <= 0L)
            {
              setPhase(3);
              return;
            }
          }
        }
        break;
      case 1:
      case 3:
        // Once the delay goes below zero the result is reported, and only phase 1 counts as a win.
        endDelay -= Graphics2.frameTime;
        if (endDelay < 0)
        {
          ButtonInput.setWon(phase == 1);
          // Stops the timer as the other minigames do, so closeGame ranks the round instead of
          // always reporting a time-out.
          ButtonInput.startTimer(0, false);
          endDelay = 6000;
          ButtonInput.hideCursor();
          setPhase(4);
          return;
        }
        break;
      case 4:
        // closeGame is called on every update while the minigame stays in phase 4.
        ButtonInput.closeGame();
        return;
      default:
        break;
    }
  }

  /**
   * Reads keys only in phase 2 sub-phase 2. While in sub-phase 7, it compares the target frame
   * with the chosen button's frame.
   */
  private static void checkMatch()
  {
    switch (phase)
    {
      case 2:
        if (subPhase == 2)
        {
          int key = Graphics2.getLastKey();

          boolean up = Graphics2.isKeyDown(1);
          boolean down = Graphics2.isKeyDown(2);
          boolean left = Graphics2.isKeyDown(3);
          boolean right = Graphics2.isKeyDown(4);

          // Keys 7, 9, 15 and 13 each set two direction flags to act as diagonals. Only the first
          // one held counts, in that order.
          if (Graphics2.isKeyDown(7))
          {
            left = true;
            up = true;
          }
          else if (Graphics2.isKeyDown(9))
          {
            right = true;
            up = true;
          }
          else if (Graphics2.isKeyDown(15))
          {
            right = true;
            down = true;
          }
          else if (Graphics2.isKeyDown(13))
          {
            left = true;
            down = true;
          }
          // At difficulty 1 or 2, combined directions only move the selection between buttons and
          // return before the key is read, so they never commit a choice. At difficulty 0 they
          // fall through to the key.
          if (StageMenu.difficulty == 1)
          {
            // For example, with selection 2, up plus left makes it 3 and returns, so no button is
            // committed on this call.
            if (up && left)
            {
              if (selection == 2)
                selection = 3;
              return;
            }
            else if (up && right)
            {
              if (selection == 3)
                selection = 1;
              return;
            }
            else if (down && right)
            {
              if (selection == 3)
                selection = 2;
              return;
            }
            else if (down && left)
            {
              if (selection == 1)
              {
                selection = 3;
              }
              return;
            }
          }
          else if (StageMenu.difficulty == 2)
          {
            // For example, selection 4 with up plus left becomes 1. Any selection not listed stays
            // as it is, and the call still returns.
            if (up && left)
            {
              if (selection == 2)
              {
                selection = 3;
                return;
              }
              if (selection == 4)
              {
                selection = 1;
              }
              return;
            }
            else if (up && right)
            {
              if (selection == 3)
              {
                selection = 1;
                return;
              }
              if (selection == 2)
              {
                selection = 4;
              }
              return;
            }
            else if (down && right)
            {
              if (selection == 1)
              {
                selection = 4;
                return;
              }
              if (selection == 3)
              {
                selection = 2;
              }
              return;
            }
            else if (down && left)
            {
              if (selection == 1)
              {
                selection = 3;
                return;
              }
              if (selection == 4)
              {
                selection = 2;
              }
              return;

            }
          }
          // Each pair of key values picks one button. Buttons 3 and 4 can be chosen only at the
          // difficulties that show them. Sub-phase 7 commits the choice.
          switch (key)
          {
            // Key 1 or 8 picks the top button.
            case 1:
            case 8:
              selection = 1;
              subPhase = 7;
              break;
            case 2:
            case 14:
              selection = 2;
              subPhase = 7;
              break;
            case 3:
            case 10:
              if (StageMenu.difficulty == 2 ||
                StageMenu.difficulty == 1)
              {
                selection = 3;
                subPhase = 7;
              }
              break;
            case 4:
            case 12:
              if (StageMenu.difficulty == 2)
              {
                selection = 4;
                subPhase = 7;
              }
              break;
            case 5:
            case 11:
              // Key 5 or 11 picks the centre button, which every difficulty shows.
              selection = 0;
              subPhase = 7;
              break;
            default:
              break;
          }
        }

        // This runs on every call during sub-phase 7, so matched is worked out again each frame of
        // the hold. Selection does not change then, so the result stays the same.
        if (subPhase == 7)
        {
          if (selector.frame == buttons[selection].frame)
          {
            matched = true;
          }
          else
          {
            matched = false;
          }
        }
        break;
      default:
        break;
    }


  }

  /**
   * Each event type is one step of the minigame: 1 loads, 2 starts the timer, 3 updates, 4 reads
   * input, 5 draws and 6 resets. Types 0 and 7 fall through to queue the resources.
   */
  public static void handleEvent(int type)
  {
    switch (type)
    {
      case 0:
        break;
      case 1:
        // loadNext returning false marks the end of loading, and only then are the actors built
        // and the difficulty copied. Otherwise the call just returns and waits for the next step.
        if (!ResourceLoader.loadNext())
        {
          loadScreen();

          // A Settings.difficulty outside 0 to 2 leaves the difficulty as it was.
          switch (Settings.difficulty)
          {
            case 0:
              difficulty = 0;
              break;
            case 1:
              difficulty = 1;
              break;
            case 2:
              difficulty = 2;
              break;
            default:
              break;
          }
          ResourceLoader.finishLoading();
        }
        return;
      case 2:
        // Career play allows 45 seconds and any other play 60.
        if (Settings.isInPlay())
        {
          ButtonInput.startTimer(45000, true);
        }
        else
        {
          ButtonInput.startTimer(60000, true);
        }
        ButtonInput.setInit(true);
        return;
      case 3:
        updateInGame();
        return;
      case 4:
        checkMatch();
        return;
      case 5:
        updateScreen();
        return;
      case 6:
        reset();
        return;
      // Restarts the minigame. When the controller is active it rewinds the controller and text
      // pages, then it clears the score and screen and breaks, so the resources are queued again
      // as for type 0.
      case 7:
        if (LevelController.active)
        {
          TextPager.reset();
          LevelController.jumpTo(0);
          TextPager.setPage(0);
        }
        ButtonInput.hideCursor();
        ButtonInput.setPlayerScore(0);
        ButtonInput.clearScreenBuffer();
        reset();
        break;
      case 9:
        // Puts the actors back to their loadScreen positions and animation and restarts at phase 0
        // without reloading. subPhase is left as it was.
        for (int i = 0; i < buttons.length; i++)
        {
          buttons[i].setAnimation(0, -1);
        }
        buttons[0].setPosition(120, 142);
        buttons[1].setPosition(120, 82);
        buttons[2].setPosition(120, 202);
        buttons[3].setPosition(60, 142);
        buttons[4].setPosition(180, 142);
        selector.setAnimation(0, -1);
        selector.setPosition(145, 294);
        phase = 0;
        ButtonInput.hideCursor();
        return;
      default:
        return;
    }

    //Load minigame resources
    byte[] resourceTypes =
    {
      8, 8
    };
    // The three arrays are parallel. Their length, 2, is also passed as the state that follows
    // loading.
    String[] resourcePaths =
    {
      "/21", "/18"
    };
    int[] entryCounts =
    {
      2, 2
    };
    // Queues both files under category 9. The timer stays stopped until type 2 starts it.
    ResourceLoader.beginCategory(9);
    ResourceLoader.queue(resourceTypes, resourcePaths, entryCounts, resourceTypes.length);
    ButtonInput.startTimer(0, false);
  }

  /**
   * Drops the sprite reference and parks subPhase at -1 so no sub-phase case runs. Phase and the
   * actors are left as they are.
   */
  private static void reset()
  {
    panel = null;
    subPhase = -1;
  }

  /**
   * Builds the five buttons and the target from entry 1 of "/21". All six actors share that one
   * sprite, and later only the buttons for the current difficulty are drawn.
   */
  private static void loadScreen()
  {
    if (GameCanvas.backgroundImage != null)
    {
      GameCanvas.backgroundImage = null;
    }
    attempts = 0;
    panel = (Sprite) ResourceLoader.getResource("/21", 1);
    buttons = new Actor[5];
    for (int i = 0; i < buttons.length; i++)
    {
      buttons[i] = new Actor();
      buttons[i].setSprite(panel);
      buttons[i].setAnimation(0, -1);
    }
    buttons[0].setPosition(120, 142);
    buttons[1].setPosition(120, 82);
    buttons[2].setPosition(120, 202);
    buttons[3].setPosition(60, 142);
    buttons[4].setPosition(180, 142);
    selector = new Actor();
    selector.setSprite(panel);
    selector.setAnimation(0, -1);
    selector.setPosition(145, 294);
    selection = 0;
    phase = 0;
  }

  /**
   * Registers one touch area per button slot with codes 53, 50, 56, 52 and 54, the MIDP key codes
   * for keypad 5, 2, 8, 4 and 6. All five areas take the same last two values, 44 and 47.
   */
  private static void setupKeys()
  {
    GameCanvas.resetButtons();
    GameCanvas.addButton(53, 97, 119, 44, 47);
    GameCanvas.addButton(50, 97, 59, 44, 47);
    GameCanvas.addButton(56, 97, 179, 44, 47);
    GameCanvas.addButton(52, 37, 119, 44, 47);
    GameCanvas.addButton(54, 157, 119, 44, 47);
  }
}
