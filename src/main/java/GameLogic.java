/**
 * Runs a grid sliding puzzle: a level resource fills a 9-column, 10-row tile grid, and the player
 * slides in one chosen direction, speeding up until a tile stops them. Along the way, counted
 * tiles lose a hit and break, arrow tiles bounce the player back, paired portals carry them across
 * the board, and reaching the exit ends the level. onGameEvent is the only public entry: it queues
 * resources, then initializes, starts, updates, draws and releases through the private methods.
 * updateFrame runs the state machine held in the static field state (1 idle, 2 exit reached, 3
 * time up, 4 awaiting result, 5 sliding, 6 bounce, 7 teleport, 8 restart, 9 no move). All methods
 * share static arrays in which cell index is row*12+col and positions are pixel offsets from the
 * grid origin in 8.8 fixed point.
 */
public final class GameLogic
    implements GameConstants
{

    /**
     * Maps the four start-tile types (type-1 from 2 to 5) to the direction bit the player may
     * first use: 1 up, 2 down, 4 left, 8 right, as handleIdle reads them.
     */
    static final int DIR_BITS[];
    /**
     * exitMask holds the allowed direction bits while idle and the single chosen bit while
     * sliding; selectedCell is the cell of a counted tile the player stopped against, or -1 when
     * there is none.
     */
    static int state, score, level, levelsCleared, selectedCell, exitMask, tutorialStep, portalIndex, pushDir,
            phase, restartStep;
    static Sprite spriteSheet, sprites16;
    static Actor portalSprite, breakSprite, playerSprite, exitSprite;
    /**
     * Both arrays are 12 by 12 but only columns 0 to 8 and rows 0 to 9 are used. tileHits is 0 for
     * empty or broken cells, -1 for other solid tiles, and 1 to 4 for hits left on a counted tile.
     */
    static short tileTypes[], tileHits[];
    /**
     * playerPos, velocity, exitPos and portalPositions are 8.8 fixed point, so value >> 8 gives
     * pixels; targetCell holds a column and row, not pixels.
     */
    static int playerPos[], velocity[], targetCell[], exitPos[], portalPositions[][];
    static boolean moveAvailable;

    /**
     * Must run before loadLevel, because loadLevel writes into the arrays created here; level is
     * set to 0 and loadLevel then advances it to 1.
     */
    private static void initLevel()
    {
        spriteSheet = (Sprite)ResourceLoader.getResource("/5", 1);
        portalSprite = new Actor();
        portalSprite.setSprite(spriteSheet);
        portalSprite.setAnimation(0, 1);
        sprites16 = (Sprite)ResourceLoader.getResource("/16", 3);
        playerSprite = new Actor();
        playerSprite.setSprite(sprites16);
        playerSprite.setAnimation(5, 1);
        breakSprite = new Actor();
        breakSprite.setSprite(sprites16);
        breakSprite.setAnimation(5, 1);
        exitSprite = new Actor();
        exitSprite.setSprite(spriteSheet);
        exitSprite.setAnimation(2, -1);
        tileTypes = new short[144];
        tileHits = new short[144];
        playerPos = new int[2];
        velocity = new int[2];
        targetCell = new int[2];
        exitPos = new int[2];
        portalPositions = new int[10][2];
        level = 0;
        selectedCell = -1;
        loadLevel();
        score = 0;
        state = 1;
    }

    /**
     * Only references are dropped; drawTiles and loadLevel would throw NullPointerException on the
     * null arrays until initLevel runs again.
     */
    private static void releaseResources()
    {
        sprites16 = null;
        spriteSheet = null;
        tileTypes = null;
        tileHits = null;
        playerPos = null;
        velocity = null;
        targetCell = null;
        exitPos = null;
        portalPositions = null;
    }

    /**
     * Called once per update tick by onGameEvent; each state either waits for an animation or
     * moves on to another state.
     */
    private static void updateFrame()
    {
        // The score is pushed to ButtonInput every frame, so the display follows the increments
        // made below.
        ButtonInput.setPlayerScore(score);
        // Outside the tutorial, running out of time forces the loss state unless the result is
        // already being shown in state 4.
        if(!LevelController.active && state != 4 && ButtonInput.getTimeRemaining() <= 0L)
            if(!LevelController.active)
                state = 3;      // time up
        switch(state)
        {
        case 1:
            handleIdle();
            break;

        // State 2 waits for the exit animation, then falls into the result code with state still
        // 2, which takes the win branch below.
        case 2:
            if(!playerSprite.isFinished())
                return;
            // fall through

        case 3:
            if(state == 3)
            {
                ButtonInput.setWon(false);
                ButtonInput.hideCursor();
            } else
            if(!LevelController.active)
            {
                ButtonInput.setWon(true);
                // Only the first 19 clears award a point and the success effect. Example: the 20th
                // clear raises levelsCleared from 19 to 20, fails the test, and state 4 then
                // closes the game because 20 > 19.
                if(++levelsCleared <= 19)
                {
                    ButtonInput.startCursorSuccessAt(120, 160);
                    score++;
                }
            } else
            {
                ButtonInput.startCursorSuccessAt(120, 160);
            }
            state = 4;
            break;

        case 4:
            // Both the player animation and the cursor effect must finish before the tutorial
            // pages on, the game closes, or the next level loads.
            if(playerSprite.isFinished() && ButtonInput.isCursorDone())
                if(LevelController.active)
                {
                    LevelController.nextPage();
                } else
                if(!ButtonInput.isWon())
                {
                    ButtonInput.closeGame();
                } else
                {
                    if(levelsCleared > 19)
                    {
                        ButtonInput.closeGame();
                        return;
                    }
                    // level already names the next level, because loadLevel advances it after
                    // every load.
                    loadLevel();
                    state = 1;
                }
            break;

        case 5:
            handleMove();
            break;

        case 6:
            handleReturn();
            break;

        case 7:
            handleTeleport();
            break;

        case 8:
            handleRestart();
            break;

        // State 9 waits for key 11; it then restarts the level through state 8 and resumes the
        // timer that handleIdle paused.
        case 9:
            if(Graphics2.getLastKey() == 11)
            {
                restartStep = 0;
                state = 8;
                ButtonInput.resumeTimer();
            }
            break;
        }
    }

    private static void drawFrame()
    {
        // Nothing is drawn until the tutorial is active, LevelController is aligned, or the intro
        // sprite has finished.
        if(LevelController.active || LevelController.aligned || ButtonInput.gameSprite.isFinished())
            switch(state)
            {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                // The grid is drawn in two layers with the player between them, so overlay frames
                // and hit counts sit on top of the player sprite.
                drawTiles(false);
                drawPlayer();
                drawTiles(true);
                if(!breakSprite.isFinished())
                {
                    breakSprite.update(Graphics2.frameTime);
                    breakSprite.draw();
                }
                // The no-move panel replaces the arrow buttons; in the restart and result states
                // no arrow buttons are set up.
                if(state == 9)
                {
                    Utils.drawFrame(7, 200, footerWidth, 83);
                    TextRenderer.getSmallFont().drawText(Graphics2.graphics, "NO MOVE", 120, 240, 3);
                    ResultScreen.drawBlinkingPrompt(123, 293);
                } else
                if(state != 8 && state != 4)
                {
                    initArrowButtons();
                    updateArrows();
                }
                break;
            }
    }

    /**
     * Called twice per frame: overlay false paints base frames, portals and the exit, and overlay
     * true paints the top frames and hit counts.
     */
    private static void drawTiles(boolean overlay)
    {
        int offsets[] = spriteSheet.getFrameOffsets(0);
        // randomInRange(0,512)-256 shifted right 8 gives a jitter of -1 or 0 pixel on each axis
        // (arithmetic shift rounds toward negative).
        // random shake offset for a tile that is about to break
        int shakeX = (Utils.randomInRange(0, 512) - 256) >> 8;
        int shakeY = (Utils.randomInRange(0, 512) - 256) >> 8;
        // Row 9 is painted first and row 0 last, so rows higher on screen overlap those below
        // them.
        for(int row = 9; row > -1; row--)
        {
            for(int col = 0; col < 9; col++)
            {
                int k = tileTypes[row * 12 + col];
                int l = tileHits[row * 12 + col];
                // Empty cells and counted tiles whose hits reached 0 are skipped, which is how a
                // broken tile disappears.
                if(k == 0 || l == 0)
                    continue;

                // All portal types were rewritten to 10 by loadLevel. During a teleport the
                // animated portal is drawn at the entry portal up to phase 1 and at the partner
                // from phase 2.
                if(k == 10)
                {
                    if(!overlay)
                        if(state == 7 && !portalSprite.isFinished())
                        {
                            // A portal position is a cell centre, so shifting and dividing by 25
                            // recovers the cell. Example: column 3 stores (3*25+12)<<8, which
                            // gives 87, and 87/25 is 3.
                            int portalCol = portalPositions[portalIndex][0] >> 8;
                            portalCol /= 25;
                            int portalRow = portalPositions[portalIndex][1] >> 8;
                            portalRow /= 25;
                            if(phase >= 2)
                            {
                                int other = portalIndex + (portalIndex % 2 == 0 ? 1 : -1);
                                portalCol = portalPositions[other][0] >> 8;
                                portalCol /= 25;
                                portalRow = portalPositions[other][1] >> 8;
                                portalRow /= 25;
                            }
                            if(portalCol == col && portalRow == row)
                            {
                                portalSprite.x = col * 25 + 10;
                                portalSprite.y = row * 25 + 45;
                                portalSprite.update(Graphics2.frameTime);
                                portalSprite.draw();
                            } else
                            {
                                spriteSheet.draw(Graphics2.graphics, 10, col * 25 + 10, row * 25 + 45, 0);
                            }
                        } else
                        {
                            spriteSheet.draw(Graphics2.graphics, 10, col * 25 + 10, row * 25 + 45, 0);
                        }
                }
                else
                if(k - 1 == 6)
                {
                    if(!overlay)
                    {
                        exitSprite.x = col * 25 + 10;
                        exitSprite.y = row * 25 + 45;
                        exitSprite.update(Graphics2.frameTime);
                        exitSprite.draw();
                    }
                }
                else
                {
                    // Counted tile types 2, 20, 21 and 22 all use the sprite frames of type 2;
                    // they differ only in their starting hit count.
                    if(k - 1 == 1 || k - 1 == 19 || k - 1 == 20 || k - 1 == 21)
                        k = 2;
                    int x = col * 25 + 10;
                    int y = row * 25 + 45;
                    // When this is the selected cell, the predecrement gives the hits left after
                    // the pending hit. The tile shakes if that hit will break it, and the count
                    // drawn below is already the reduced value. For other cells l keeps its stored
                    // value, so -1 solid tiles draw no number.
                    if(selectedCell != -1 && selectedCell == row * 12 + col && --l <= 0)
                    {
                        x += shakeX;
                        y += shakeY;
                    }
                    if(overlay)
                    {
                        // The overlay frame for a type sits 11 frames after its base frame in the
                        // sprite sheet.
                        spriteSheet.draw(Graphics2.graphics, 11 + (k - 1), x, y, 0);
                        if(l > 0)
                        {
                            TextRenderer.getSmallFont().setPalette(1);
                            TextRenderer.getSmallFont().drawText(Graphics2.graphics, l + "", x + offsets[0], y + offsets[1], 3);
                        }
                    } else
                    {
                        spriteSheet.draw(Graphics2.graphics, 0 + (k - 1), x, y, 0);
                    }
                }
            }

        }

    }

    /**
     * The animated sprite is shown while it plays. The static frame 7 is drawn otherwise, except
     * in states 2, 3, 4 and 8 and in teleport phases 1 and 2, when an animation stands in for the
     * player.
     */
    private static void drawPlayer()
    {
        if(!playerSprite.isFinished())
        {
            playerSprite.x = (playerPos[0] >> 8) + 10;
            playerSprite.y = (playerPos[1] >> 8) + 45;
            playerSprite.update(Graphics2.frameTime);
            playerSprite.draw();
        }
        if(state == 3 || state == 2 || state == 4);
        else
        if(state == 7 && (phase == 1 || phase == 2));
        else
        if(playerSprite.isFinished() && state != 8)
            spriteSheet.draw(Graphics2.graphics, 7, (playerPos[0] >> 8) + 10, (playerPos[1] >> 8) + 45, 0);
    }

    private static void loadLevel()
    {
        // Level n is resource 2+n of "/5"; cell data begins after the first 4 bytes, with one
        // 2-byte value per cell for all 144 cells.
        byte data[] = (byte[])ResourceLoader.getResource("/5", 2 + level);
        int offset = 4;
        // Every slot is reset to (-1,-1), which checkPortal treats as unused; a level must
        // fill slots in pairs for the partner lookup in handleTeleport to find a real position.
        for(int j = 0; j < 10; j++)
        {
            int pos[] = portalPositions[j];
            portalPositions[j][1] = -1;
            pos[0] = -1;
        }

        for(int k = 0; k < 144; k++)
            tileHits[k] = 0;

        for(int l = 0; l < 144; l++)
        {
            tileTypes[l] = Graphics2.readShort(data, offset);
            // The shift binds looser than the additions, so this is the cell centre in pixels
            // times 256. Example: cell 13 is column 1, row 1, giving 37<<8 = 9472.
            int px = (l % 12) * 25 + 12 << 8;
            int py = (l / 12) * 25 + 12 << 8;
            int col = l % 12;
            int row = l / 12;
            // Any nonzero type starts solid; the four counted types then override this with 1 to 4
            // hits.
            if(tileTypes[l] != 0)
                tileHits[row * 12 + col] = -1;
            if(tileTypes[l] - 1 == 1)
                tileHits[row * 12 + col] = 1;
            else
            if(tileTypes[l] - 1 == 19)
                tileHits[row * 12 + col] = 2;
            else
            if(tileTypes[l] - 1 == 20)
                tileHits[row * 12 + col] = 3;
            else
            if(tileTypes[l] - 1 == 21)
                tileHits[row * 12 + col] = 4;
            else
            if(tileTypes[l] - 1 >= 2 && tileTypes[l] - 1 <= 5)
            {
                playerPos[0] = px;
                playerPos[1] = py;
                exitMask = DIR_BITS[tileTypes[l] - 1 - 2];
            } else
            if(tileTypes[l] - 1 == 6)
            {
                // If the level holds more than one exit cell, the last one read sets exitPos.
                exitPos[0] = px;
                exitPos[1] = py;
            } else
            if(tileTypes[l] - 1 >= 8)
            {
                // Types 9 and up map to pair slots 0..9 in portalPositions; the cell itself is
                // rewritten to type 10 so drawing and collision treat all of them alike. A type
                // above 18 would index past the 10 slots.
                portalPositions[tileTypes[l] - 1 - 8][0] = px;
                portalPositions[tileTypes[l] - 1 - 8][1] = py;
                tileTypes[l] = 10;
            }
            offset++;
            offset++;
        }

        // level is incremented after loading, so it always names the next level; handleRestart
        // decrements first to reload the same one.
        level++;
        moveAvailable = true;
    }

    private static void handleIdle()
    {
        // Each direction accepts two key codes, and only when its bit is in exitMask.
        int i = Graphics2.getLastKey();
        boolean up = (exitMask & 1) != 0 && (i == 1 || i == 8);
        boolean down = (exitMask & 2) != 0 && (i == 2 || i == 14);
        boolean left = (exitMask & 4) != 0 && (i == 3 || i == 10);
        boolean right = (exitMask & 8) != 0 && (i == 4 || i == 12);
        // The tutorial accepts only up, then left, then down, advancing tutorialStep by one per
        // correct key.
        if(LevelController.active)
            if(tutorialStep == 0)
            {
                left = right = down = false;
                if(up)
                    tutorialStep++;
            } else
            if(tutorialStep == 1)
            {
                right = up = down = false;
                if(left)
                    tutorialStep++;
            } else
            if(tutorialStep == 2)
            {
                left = right = up = false;
                if(down)
                    tutorialStep++;
            }
        // A single key arrives per frame, so at most one direction is set, and exitMask narrows to
        // that bit for handleMove.
        if(up)
            exitMask = 1;
        if(down)
            exitMask = 2;
        if(left)
            exitMask = 4;
        if(right)
            exitMask = 8;
        if(up || down || left || right)
        {
            // Velocity starts from zero for each slide; handleMove builds it up frame by frame.
            velocity[0] = velocity[1] = 0;
            state = 5;
        }
        // moveAvailable is cleared by updateArrows each drawn frame and set only when some arrow is
        // usable, so false here means no legal move remains.
        if(!moveAvailable)
        {
            state = 9;
            ButtonInput.pauseTimer();
        }
    }

    /**
     * Advances one slide frame; it hands off to teleport, exit, bounce or restart, or stops the
     * player at a blocking tile and returns to idle.
     */
    private static void handleMove()
    {
        int dx = 0;
        int dy = 0;
        // The hit on a counted tile is applied when the player leaves it, on the first frame of
        // the next slide, with the break effect once the count drops below 1.
        if(selectedCell != -1)
        {
            tileHits[selectedCell]--;
            if(tileHits[selectedCell] < 1)
            {
                GameState.playSound(0, 20, 1);
                breakSprite.setAnimation(-1, -1);
                breakSprite.setAnimation(5, 1);
            }
            selectedCell = -1;
        }
        // Case 1 falls into case 2, but the check there keeps dy at -1 for up.
        switch(exitMask)
        {
        case 1:
            dy = -1;
            // fall through

        case 2:
            if(exitMask == 2)
                dy = 1;
            break;

        case 4:
        case 8:
            if(exitMask == 4)
                dx = -1;
            else
            if(exitMask == 8)
                dx = 1;
            break;
        }
        // Each frame adds 501 per unit direction, clamped to 5000. Example moving right: 501,
        // 1002, and so on until the 10th frame reaches 5010, which clamps to 5000, about 19 pixels
        // per frame.
        velocity[0] += dx + 500 * dx;
        velocity[1] += dy + 500 * dy;
        if(Graphics2.abs(velocity[0]) > 5000)
            velocity[0] = 5000 * (Graphics2.isAtMost(velocity[0], -1) ? -1 : 1);
        if(Graphics2.abs(velocity[1]) > 5000)
            velocity[1] = 5000 * (Graphics2.isAtMost(velocity[1], -1) ? -1 : 1);
        playerPos[0] += velocity[0];
        playerPos[1] += velocity[1];
        int px = playerPos[0] >> 8;
        int py = playerPos[1] >> 8;
        int speedX = Math.abs(velocity[0] >> 8);
        int speedY = Math.abs(velocity[1] >> 8);
        int col = px / 25;
        int row = py / 25;
        // The stop window is 20 pixels plus the current per-frame speed, so a fast step still
        // lands inside the stop test.
        int reachX = 12 + (7 + speedX) + 1;
        int reachY = 12 + (7 + speedY) + 1;
        // Leaving the board horizontally past the pixel limits, or vertically beyond row 10,
        // restarts the level.
        if(px < 0 || px >= 235 || row < 0 || row > 10)
        {
            restartStep = 0;
            state = 8;
        } else
        if(checkPortal())
        {
            GameState.playSound(0, 47, 1);
            state = 7;
        } else
        if(isNearExit())
        {
            // In the tutorial the exit counts only after the first tutorial step; otherwise the
            // player keeps sliding past it.
            if(!LevelController.active || tutorialStep > 0)
            {
                GameState.playSound(0, 47, 1);
                playerPos[0] = exitPos[0];
                playerPos[1] = exitPos[1];
                playerSprite.setAnimation(5, 1);
                state = 2;
            }
        } else
        if(!isFreeCell(col + dx, row + dy))
        {
            int distX = Math.abs(px - ((col + dx) * 25 + 12));
            int distY = Math.abs(py - ((row + dy) * 25 + 12));
            int type = getTileType(col + dx, row + dy);
            targetCell[0] = col + dx;
            targetCell[1] = row + dy;
            // Sliding into an arrow tile from the side it faces sends the player into state 6,
            // where handleReturn carries them onto the tile instead of stopping them in front of
            // it.
            if(type != -1)
            {
                boolean pushBack = false;
                switch(type)
                {
                case 2:
                    if(dy > 0)
                        pushBack = true;
                    break;

                case 3:
                    if(dy < 0)
                        pushBack = true;
                    break;

                case 4:
                    if(dx > 0)
                        pushBack = true;
                    break;

                case 5:
                    if(dx < 0)
                        pushBack = true;
                    break;
                }
                if(pushBack)
                {
                    state = 6;
                    return;
                }
            }
            // The player stops 20 pixels short of the blocking centre horizontally, or 19
            // vertically. Example: a blocking tile in column 5 while moving right gives
            // (137-20)<<8, pixel 117, which is in column 4.
            if(distX < reachX && distY < reachY)
            {
                velocity[0] = velocity[1] = 0;
                if(dx != 0)
                    playerPos[0] = (col + dx) * 25 + 12 + 20 * -dx << 8;
                if(dy != 0)
                    playerPos[1] = (row + dy) * 25 + 12 + 19 * -dy << 8;
                if(tileHits[(row + dy) * 12 + (col + dx)] > 0)
                {
                    breakSprite.x = (col + dx) * 25 + 12 + 10;
                    breakSprite.y = (row + dy) * 25 + 12 + 45;
                    // Remembering the counted tile lets drawTiles shake it and lets the next
                    // handleMove apply the hit.
                    selectedCell = (row + dy) * 12 + (col + dx);
                }
                // Each neighbour that isBlocked reports as enterable adds its direction bit, which
                // handleIdle and the arrow buttons then offer.
                exitMask = 0;
                if(isBlocked(col, row - 1, 1))
                    exitMask |= 1;
                if(isBlocked(col, row + 1, 2))
                    exitMask |= 2;
                if(isBlocked(col - 1, row, 4))
                    exitMask |= 4;
                if(isBlocked(col + 1, row, 8))
                    exitMask |= 8;
                GameState.playSound(0, 46, 1);
                state = 1;
            }
        }
        // State 3 is never set in this method, so in practice this runs on the restart after
        // leaving the board.
        if(state == 3 || state == 8)
        {
            GameState.playSound(0, 20, 1);
            playerSprite.setAnimation(5, 1);
        }
    }

    /**
     * Finds the first used portal slot, in index order, within the same speed-scaled window as
     * tile stops, and records it for handleTeleport.
     */
    private static boolean checkPortal()
    {
        int i = Math.abs(velocity[0] >> 8);
        int j = Math.abs(velocity[1] >> 8);
        int reachX = 12 + (7 + i) + 1;
        int reachY = 12 + (7 + j) + 1;
        for(int n = 0; n < 10; n++)
        {
            if(portalPositions[n][0] == -1 && portalPositions[n][1] == -1)
                continue;
            int distX = Math.abs(playerPos[0] - portalPositions[n][0]);
            int distY = Math.abs(playerPos[1] - portalPositions[n][1]);
            distX >>= 8;
            distY >>= 8;
            if(distX < reachX && distY < reachY)
            {
                // The exit direction follows the dominant axis of approach. Example: a player
                // below the portal gets pushDir 2, and phase 3 then places them 21 pixels above
                // the partner, still moving up.
                if(distX < distY)
                    pushDir = playerPos[1] > portalPositions[n][1] ? 2 : 1;
                else
                    pushDir = playerPos[0] > portalPositions[n][0] ? 8 : 4;
                portalIndex = n;
                phase = 0;
                return true;
            }
        }

        return false;
    }

    /**
     * Runs in four phases: ease into the entry portal, wait for the enter animations, jump to the
     * partner and wait for the emerge animations, then slide out toward pushDir.
     */
    private static void handleTeleport()
    {
        // positions are stored in pairs; the partner is the other end of the pair
        int other = portalIndex + (portalIndex % 2 == 0 ? 1 : -1);
        int dx = 0;
        int dy = 0;
        switch(phase)
        {
        case 0:
        {
            // Halving the remaining distance each frame eases the player into the portal; it ends
            // once a step is under 2 pixels.
            int stepX = portalPositions[portalIndex][0] - playerPos[0];
            int stepY = portalPositions[portalIndex][1] - playerPos[1];
            stepX /= 2;
            stepY /= 2;
            playerPos[0] += stepX;
            playerPos[1] += stepY;
            if(Math.abs(stepX >> 8) < 2 && Math.abs(stepY >> 8) < 2)
            {
                portalSprite.setAnimation(0, 1);
                playerSprite.setAnimation(6, 1);
                phase = 1;
            }
            break;
        }

        // The player is moved to the partner only once both the portal and player animations have
        // finished.
        case 1:
            if(portalSprite.isFinished() && playerSprite.isFinished())
            {
                portalSprite.setAnimation(0, 1);
                playerSprite.setAnimation(11, 1);
                playerPos[0] = portalPositions[other][0];
                playerPos[1] = portalPositions[other][1];
                phase = 2;
            }
            break;

        case 2:
            if(portalSprite.isFinished() && playerSprite.isFinished())
                phase = 3;
            break;

        case 3:
        {
            // pushDir was set by checkPortal; any other value leaves dx and dy at 0, and the
            // target is then the partner centre.
            switch(pushDir)
            {
            case 1:
                dy = -1;
                break;

            case 2:
                dy = 1;
                break;

            case 4:
                dx = -1;
                break;

            case 8:
                dx = 1;
                break;
            }
            int targetX = portalPositions[other][0] + (21 * -dx << 8);
            int targetY = portalPositions[other][1] + (21 * -dy << 8);
            int stepX = targetX - playerPos[0];
            int stepY = targetY - playerPos[1];
            stepX /= 2;
            stepY /= 2;
            // Adding twice the halved step covers the whole remaining distance, give or take one
            // unit from rounding, so the slide-out usually ends by the second frame.
            playerPos[0] += stepX * 2;
            playerPos[1] += stepY * 2;
            if(Math.abs(stepX >> 8) < 2 && Math.abs(stepY >> 8) < 2)
            {
                // Leaving the portal at half speed, in state 5 with exitMask unchanged, continues
                // the slide from the partner.
                velocity[0] >>= 1;
                velocity[1] >>= 1;
                playerPos[0] = targetX;
                playerPos[1] = targetY;
                state = 5;
            }
            // The sound is started on every frame of phase 3, not only once.
            GameState.playSound(0, 47, 1);
            break;
        }
        }
    }

    /**
     * Waits for the current player animation, reloads the same level, plays animation 5, and
     * returns to idle once that animation has finished.
     */
    private static void handleRestart()
    {
        switch(restartStep)
        {
        case 0:
            if(!playerSprite.isFinished())
            {
                return;
            } else
            {
                // loadLevel always advances level, so it is stepped back first to reload the
                // current level, which also restores broken tiles and portal slots.
                level--;
                loadLevel();
                playerSprite.setAnimation(5, 1);
                restartStep = 1;
                break;
            }

        case 1:
            if(playerSprite.isFinished())
                state = 1;
            break;
        }
    }

    /**
     * Pulls the player toward the arrow tile they hit with 500 per frame on each axis, clamped to
     * 5000, until they pass its centre along the arrow's axis.
     */
    private static void handleReturn()
    {
        int px = playerPos[0] >> 8;
        int py = playerPos[1] >> 8;
        int col = px / 25;
        int row = py / 25;
        int type = getTileType(targetCell[0], targetCell[1]);
        int dirX = col < targetCell[0] ? 1 : -1;
        int dirY = row < targetCell[1] ? 1 : -1;
        boolean arrived = false;
        int newMask = 0;
        if(col == targetCell[0])
            dirX = 0;
        if(row == targetCell[1])
            dirY = 0;
        velocity[0] += 500 * dirX;
        velocity[1] += 500 * dirY;
        if(Graphics2.abs(velocity[0]) > 5000)
            velocity[0] = 5000 * (Graphics2.isAtMost(velocity[0], -1) ? -1 : 1);
        if(Graphics2.abs(velocity[1]) > 5000)
            velocity[1] = 5000 * (Graphics2.isAtMost(velocity[1], -1) ? -1 : 1);
        playerPos[0] += velocity[0];
        playerPos[1] += velocity[1];
        // Arrival needs the centre to be crossed in the direction of approach. Type 2 is entered
        // moving down and yields exitMask 1, so the player can only leave the way they came, and
        // likewise for the other three types.
        switch(type)
        {
        case 2:
            if(playerPos[1] > targetCell[1] * 25 + 12 << 8)
            {
                newMask = 1;
                arrived = true;
            }
            break;

        case 3:
            if(playerPos[1] < targetCell[1] * 25 + 12 << 8)
            {
                newMask = 2;
                arrived = true;
            }
            break;

        case 4:
            if(playerPos[0] > targetCell[0] * 25 + 12 << 8)
            {
                newMask = 4;
                arrived = true;
            }
            break;

        case 5:
            if(playerPos[0] < targetCell[0] * 25 + 12 << 8)
            {
                newMask = 8;
                arrived = true;
            }
            break;
        }
        if(arrived)
        {
            GameState.playSound(0, 47, 1);
            // Only the coordinate on the arrow's axis is snapped to the centre; velocity is left
            // as is because handleIdle zeroes it before the next slide.
            if(type == 4 || type == 5)
                playerPos[0] = targetCell[0] * 25 + 12 << 8;
            else
                playerPos[1] = targetCell[1] * 25 + 12 << 8;
            exitMask = newMask;
            state = 1;
        }
    }

    /**
     * Returns type-1 from 2 to 5 for an arrow tile, and -1 for any other tile or a cell off the
     * grid.
     */
    private static int getTileType(int i, int j)
    {
        if(i < 0 || i >= 9 || j < 0 || j >= 10)
            return -1;
        int type;
        if((type = tileTypes[j * 12 + i] - 1) >= 2 && type <= 5)
            return type;
        else
            return -1;
    }

    /**
     * Returns true when the player may start moving toward cell (i,j) with direction bit k:
     * off-board, empty, broken and other -1 cells qualify, while type 1 and counted tiles with
     * hits left do not. An arrow tile qualifies only for the bit that makes handleMove bounce the
     * player off it.
     */
    private static boolean isBlocked(int i, int j, int k)
    {
        if(i < 0 || i >= 9 || j < 0 || j >= 10)
            return true;
        switch(tileTypes[j * 12 + i] - 1)
        {
        case 0:
            return false;

        default:
            if(tileHits[j * 12 + i] > 0)
                return false;
            else
                return true;

        case 2:
            if((k & 2) != 0)
                return true;
            else
                return false;

        case 3:
            if((k & 1) != 0)
                return true;
            else
                return false;

        case 4:
            if((k & 8) != 0)
                return true;
            else
                return false;

        case 5:
            if((k & 4) != 0)
                return true;
            else
                return false;
        }
    }

    /**
     * Off-board cells count as free so the player can slide out and trigger a restart; portal and
     * exit cells hold -1 hits and are free too, so checkPortal and isNearExit handle them.
     */
    private static boolean isFreeCell(int i, int j)
    {
        if(i < 0 || i >= 9 || j < 0 || j >= 10)
            return true;
        int type;
        if((type = tileTypes[j * 12 + i] - 1) == 0 || type >= 2 && type <= 5)
            return false;
        if(tileHits[j * 12 + i] > 0)
            return false;
        else
            return true;
    }

    /**
     * Uses a fixed 19-pixel square around the exit centre, unlike the speed-scaled windows for
     * tiles and portals.
     */
    private static boolean isNearExit()
    {
        int i = playerPos[0] - exitPos[0];
        int j = playerPos[1] - exitPos[1];
        i >>= 8;
        j >>= 8;
        int k = 19;
        if(Math.abs(i) < k && Math.abs(j) < k)
            return true;
        else
            return false;
    }

    /**
     * Actions: 0 queues resources, 1 loads and initializes, 2 starts a run, 4 updates, 5 draws, 6
     * releases, 7 resets and re-queues, 8 loads the next level, and 9 hides the cursor.
     */
    public static void onGameEvent(int action)
    {
        switch(action)
        {
        case 1:
            // initLevel runs only once ResourceLoader.loadNext() returns false.
            if(!ResourceLoader.loadNext())
            {
                initLevel();
                ResourceLoader.finishLoading();
            }
            break;

        case 2:
            if(LevelController.active)
            {
                level = 0;
                tutorialStep = 0;
            } else
            {
                levelsCleared = 0;
                // Each difficulty starts at its own level (1, 21 or 41), and a run ends after 20
                // clears, so each difficulty plays its own block of levels.
                switch(Settings.difficulty)
                {
                case 0:
                    level = 1;
                    break;

                case 1:
                    level = 21;
                    break;

                case 2:
                    level = 41;
                    break;
                }
                loadLevel();
                if(Settings.isInPlay())
                    ButtonInput.startTimer(45000, true);
                else
                    ButtonInput.startTimer(60000, true);
            }
            state = 1;
            break;

        // Updates are skipped while LevelController is aligned, and outside the tutorial also
        // until the intro sprite has finished.
        case 4:
            if(LevelController.active)
            {
                if(!LevelController.aligned)
                    updateFrame();
            } else
            if(!LevelController.aligned)
            {
                if(ButtonInput.gameSprite.isFinished())
                    updateFrame();
            }
            break;

        case 5:
            drawFrame();
            break;

        case 6:
            releaseResources();
            break;

        case 7:
            // Rewinds the tutorial pages and clears the display state, then falls into case 0 to
            // queue the resources again.
            if(LevelController.active)
            {
                TextPager.reset();
                LevelController.jumpTo(0);
                TextPager.setPage(0);
            }
            ButtonInput.hideCursor();
            ButtonInput.setPlayerScore(0);
            ButtonInput.clearScreenBuffer();
            releaseResources();
            // fall through

        case 0:
            String assets[] = (new String[] {
                "/5", "/16"
            });
            int assets2[] = (new int[] {
                1, 12
            });
            ResourceLoader.beginCategory(16);
            ResourceLoader.queue(new byte[] {
                0, 8
            }, assets, assets2, 2);
            ButtonInput.startTimer(0, false);
            ButtonInput.setInit(true);
            break;

        case 8:
            // level already points past the current level, so this loads the following one.
            loadLevel();
            break;

        case 9:
            ButtonInput.hideCursor();
            break;
        }
    }

    /**
     * Called every drawn frame before updateArrows, so buttons 2 to 5 start each frame from a
     * reset state.
     */
    private static void initArrowButtons()
    {
    	GameCanvas.resetButtons();
        for(int i = 2; i <= 5; i++)
        	GameCanvas.setButton(i, -5, 0, 0, 50, 50, false, 0);
    }

    /**
     * From the player's cell, scans outward in each direction to the first occupied, unbroken tile
     * and places an arrow button on it. moveAvailable ends the frame true only if some arrow gives
     * a usable key.
     */
    private static void updateArrows()
    {
        int i = playerPos[0] >> 8;
        int j = playerPos[1] >> 8;
        i /= 25;
        j /= 25;
        moveAvailable = false;
        GameCanvas.setButtonsEnabled(false);
        short here = tileTypes[j * 12 + i];
        // On an up or down arrow tile only vertical moves are offered, so the left and right scans
        // are skipped.
        if(here - 1 != 2 && here - 1 != 3)
        {
            for(int k = i - 1; k >= 0; k--)
            {
                short type = tileTypes[j * 12 + k];
                short hits = tileHits[j * 12 + k];
                if(type != 0 && hits != 0)
                {
                    // An arrow tile pointing back at the player is drawn with the exit-tile type
                    // so arrowKey allows the move even when adjacent.
                    if(type - 1 == 5)
                        setArrow(2, 7, k, j, i, j);
                    else
                        setArrow(2, type, k, j, i, j);
                    break;
                }
            }

            for(int l = i + 1; l < 9; l++)
            {
                short type = tileTypes[j * 12 + l];
                short hits = tileHits[j * 12 + l];
                if(type == 0 || hits == 0)
                    continue;
                if(type - 1 == 4)
                    setArrow(4, 7, l, j, i, j);
                else
                    setArrow(4, type, l, j, i, j);
                break;
            }

        }
        // On a left or right arrow tile only horizontal moves are offered, so the player gets no
        // vertical buttons.
        if(here - 1 == 4 || here - 1 == 5)
            return;
        for(int k = j - 1; k >= 0; k--)
        {
            short type = tileTypes[k * 12 + i];
            short hits = tileHits[k * 12 + i];
            if(type == 0 || hits == 0)
                continue;
            if(type - 1 == 3)
                setArrow(3, 7, i, k, i, j);
            else
                setArrow(3, type, i, k, i, j);
            break;
        }

        // As on the other three sides, an arrow tile pointing back at the player, here up from
        // below, is passed on as the exit type so it stays usable when adjacent.
        for(int l = j + 1; l < 10; l++)
        {
            short type = tileTypes[l * 12 + i];
            short hits = tileHits[l * 12 + i];
            if(type != 0 && hits != 0)
            {
                if(type - 1 == 2)
                    setArrow(5, 7, i, l, i, j);
                else
                    setArrow(5, type, i, l, i, j);
                break;
            }
        }

    }

    /**
     * Centres the button on the tile cell, 12 pixels up and left of its drawn corner, and enables
     * it only when arrowKey returns a real key.
     */
    private static void setArrow(int button, int type, int col, int row, int curCol, int curRow)
    {
        int key = arrowKey(type, col, row, curCol, curRow);
        GameCanvas.setButtonX(button, col * 25 + 10 - 12);
        GameCanvas.setButtonY(button, row * 25 + 45 - 12);
        if(key != -5)
        {
        	GameCanvas.setButtonEnabled(button, true);
        	GameCanvas.setButtonKey(button, key);
        } else
        {
        	GameCanvas.setButtonEnabled(button, false);
        }
    }

    private static int arrowKey(int type, int col, int row, int curCol, int curRow)
    {
        // returns the key code for the direction, or -5 when the tile is adjacent
        if(row == curRow && (type - 1 == 6 || col != curCol - 1 && col != curCol + 1))
        {
            moveAvailable = true;
            // Row and column matches are tested separately, since the target tile always shares
            // either the player's row or the player's column.
            if(col < curCol)
                return 52;
            else
                return 54;
        }
        if(col == curCol && (type - 1 == 6 || row != curRow - 1 && row != curRow + 1))
        {
            moveAvailable = true;
            if(row < curRow)
                return 50;
            else
                return 56;
        } else
        {
            return -5;
        }
    }

    /**
     * Fills DIR_BITS in the order up, down, left, right, matching the start-tile types in
     * loadLevel.
     */
    static 
    {
        DIR_BITS = (new int[] {
            1, 2, 4, 8
        });
    }
}
