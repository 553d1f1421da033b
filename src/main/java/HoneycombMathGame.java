/**
 * Runs a honeycomb arithmetic game on a five-row hex grid in which even rows hold evenRowLength
 * numbered panels and odd rows hold one more; the player picks two adjacent panels whose sum,
 * difference or product equals a target. runState is the single entry point: it loads the board
 * sprite and calls initLevel, starts a round with a 45 or 60 second timer, and dispatches the
 * per-frame updateState, handleInput and render calls. updateState drives an integer state
 * machine: it refills the board one panel per tick (4), marks panels without a live neighbour as
 * -2 and builds an equation (5), waits for a pick (2), scores it (6), and removes a matching pair
 * (9). When only empty or blocked panels remain, it strips the blocked ones every 500 ms (7) and
 * then refills. Everything shares static fields: panelValues, the cursor and selection cells, the
 * equation, and the adjacentDirections scratch array, which computeNeighbors fills just before
 * markBlocked or pickAdjacent reads it.
 */
public final class HoneycombMathGame implements GameConstants
{

    /**
     * Program states.
     */
    private static int             state;

    /**
     * The length of the even rows.
     */
    private static int             evenRowLength;

    /**
     * The length of the odd rows, one longer than the even rows.
     */
    private static int             oddRowLength;

    /**
     * Vertical offset of the board.
     */
    private static int             boardTop;

    /**
     * The board sprite.
     */
    private static Sprite          boardLayer;

    /**
     * Hint cursors around the board cursor.
     */
    private static Actor[]         neighborCursors;

    /**
     * Board Cursor.
     */
    private static Actor           cursor;
    /**
     * the selected operator for the current equation
     */
    private static int             operatorIndex = 0;
    /**
     * the result for the current equation
     */
    private static int             targetResult  = 0;
    /**
     * Symbols of the available operators
     */
    private final static String[]  operatorSymbols =
                                   { "+", "-", "*"};
    
    /**
     * Board row cursor position.
     */
    private static int             cursorRow     = 0;

    /**
     * Board cursor column position.
     */
    private static int             cursorCol     = 0;
    /**
     * Score. It rises with correct answers and falls with wrong ones and with leftover blocked
     * panels, never below zero. Each change is passed to ButtonInput.setPlayerScore.
     */
    private static int             score  = 0;
    /**
     * Countdown that states 1 and 3 reduce by Graphics2.frameTime each tick; setState sets it to 0
     * on entering those states, so the first tick with a positive frame time makes it negative and
     * ends the game.
     */
    private static int             timeLeft;
    /**
     * True only while the cursor is on the last cell of an odd row, because cursorCol can reach
     * oddRowLength - 1 only there; a vertical move from that cell must also step one column back,
     * since the even row next to it is one cell shorter.
     */
    private static boolean         atLastColumn;
    /**
     * table to hold the two selected panels
     */
    private static int[][]            selectedPanels;
    /**
     * Panel grid indexed [row][column], five rows alternating evenRowLength and oddRowLength
     * cells. Values 0 and up are panel numbers, drawn as frame 4 + value; -1 is an empty cell and
     * -2 a panel with no live neighbour. A -3 cell is drawn and removed like a -2 cell, but it
     * counts as live in the neighbour and selection checks.
     */
    private static int[][]            panelValues;
    static boolean                    soundEnabled  = true;
    /**
     * Millisecond time of the last board-clearing step; setState(7) stamps it, so the first
     * blocked panel goes 500 ms after that state is entered.
     */
    static long                       stateStartTime;
    /**
     * Cells the current target was built from, as {row, column}; answers are checked against the
     * selected cells instead, so any adjacent pair that gives the target is accepted.
     */
    static int[]                      firstTermPos;
    static int[]                      secondTermPos;

    /**
     * Paints one frame. State 8 paints nothing. Otherwise, when GameCanvas.redrawNeeded is set, it
     * layers background frame 0, the cursor actor, the equation text, the grid frame, the cursor
     * and selection markers and the panels, and it registers one touch button per cell; the
     * tutorial hint arrows are handled outside that check.
     */
    private static void render()
    {
        // Paint the board and the cursor.
        switch (state)
        {
            case 8:
                break;
            default:
                if (GameCanvas.redrawNeeded)
                {
                    boardLayer.draw(Graphics2.graphics, 0, 0, 0, 0);
                    cursor.draw();

                    // The equation line appears only while the cursor actor is on its last frame;
                    // generateEquation restarts that actor on animation 5, and updateState
                    // switches it to animation 7 when an animation finishes.
                    if (cursor.frame == cursor.getFrameCount() - 1)
                    {
                        TextRenderer.getSmallFont().setPalette(3);
                        // An empty first or second pick shows X or Y in place of its value;
                        // operands sit at x 83 and 103 and the target at 123, with the operator
                        // and the equals sign at 93 and 113 in palette 1.
                        if (selectedPanels[0][0] == -1)
                            TextRenderer
                                    .getSmallFont()
                                    .drawText(Graphics2.graphics, "X", 83, 292, 20);
                        else
                            TextRenderer
                                    .getSmallFont()
                                    .drawText(
                                            Graphics2.graphics,
                                            panelValues[selectedPanels[0][0]][selectedPanels[0][1]]
                                                    + "", 83, 292, 20);
                        TextRenderer.getSmallFont().setPalette(1);
                        TextRenderer.getSmallFont().drawText(Graphics2.graphics,
                                operatorSymbols[operatorIndex] + "", 93, 292, 20);
                        TextRenderer.getSmallFont().setPalette(3);
                        if (selectedPanels[1][0] == -1)
                            TextRenderer
                                    .getSmallFont()
                                    .drawText(Graphics2.graphics, "Y", 103, 292, 20);
                        else
                            TextRenderer
                                    .getSmallFont()
                                    .drawText(
                                            Graphics2.graphics,
                                            panelValues[selectedPanels[1][0]][selectedPanels[1][1]]
                                                    + "", 103, 292, 20);
                        TextRenderer.getSmallFont().setPalette(1);
                        TextRenderer.getSmallFont().drawText(Graphics2.graphics,
                                "=", 113, 292, 20);
                        TextRenderer.getSmallFont().setPalette(3);
                        TextRenderer.getSmallFont().drawText(Graphics2.graphics,
                                "" + targetResult + "", 123, 292, 20);
                    }

                    // Frame 1 + difficulty is the grid for the current board size, drawn over frame
                    // 0.
                    boardLayer
                            .draw(Graphics2.graphics, 1 + Settings.difficulty, 0, boardTop, 0);

                    // The cursor is hidden while leftover blocked panels are being removed in
                    // state 7.
                    if (state != 7)
                        drawCursor();

                    // Painting order sets the layering: the selection marker goes over the cursor
                    // frame and panel numbers over both, and the buttons are rebuilt on every
                    // redraw from the current boardTop.
                    drawSelectionStart();

                    drawPanels();

                    addPanelButtons();
                    TextRenderer.getSmallFont().setPalette(1);

                }
                // Tutorial arrows show while nothing is picked or while the cursor still sits on
                // the first pick. Outside the tutorial the hint actors are dropped, which also
                // stops updateState from updating them.
                if (LevelController.active)
                {
                    if (selectedPanels[0][0] == -1
                            || (selectedPanels[0][0] == cursorRow && selectedPanels[0][1] == cursorCol))
                        drawMoveHints();
                }
                else
                {
                    neighborCursors = null;
                }
                break;
        }
    }

    /**
     * Draws the tutorial arrows around the cursor, one for each neighbour cell that exists on the
     * grid, without checking whether that cell is empty. Slot numbers differ from computeNeighbors
     * directions: slot 0 is direction 0, slot 1 direction 4, slot 2 direction 1, slot 3 direction
     * 5, slot 4 direction 2 and slot 5 direction 3.
     */
    private static void drawMoveHints()
    {
        // Hint actors still at (0, 0) have not yet been placed by drawPanel with frame -1, so
        // nothing is drawn.
        if (neighborCursors[0].x == 0
                && neighborCursors[0].y == 0)
            return;

        if (cursorRow > 0)
        {
            // From an even row the previous-row neighbour keeps the column and always exists; from
            // an odd row it sits at column - 1, so column 0 has none. Example: cursor (1, 0) draws
            // no slot 0 arrow.
            if (cursorCol > ( (cursorRow % 2 == 0) ? -1 : 0))
                neighborCursors[0].draw();
        }

        if (cursorRow < 4)
        {
            if (cursorCol > ( (cursorRow % 2 == 0) ? -1 : 0))
                neighborCursors[1].draw();
        }
        if (cursorRow > 0)
        {
            // From an even row the next-column neighbour in the longer odd row always exists,
            // since cursorCol < evenRowLength holds; from an odd row the even neighbour keeps the
            // column, so the last odd cell has none.
            if (cursorCol < ( (cursorRow % 2 == 0) ? evenRowLength
                    : oddRowLength - 1))
                neighborCursors[2].draw();
        }
        if (cursorRow < 4)
        {
            if (cursorCol < ( (cursorRow % 2 == 0) ? evenRowLength
                    : oddRowLength - 1))
                neighborCursors[3].draw();
        }
        if (cursorCol > 0)
            neighborCursors[4].draw();
        if (cursorCol < ( (cursorRow % 2 == 0) ? evenRowLength - 1
                : oddRowLength - 1))
            neighborCursors[5].draw();

    }

    /**
     * Draws sprite frame _frame at a cell. Board rows run along x, 43 px apart, and columns along
     * y, 48 px apart starting at 61 + boardTop; odd rows move up 24 px, half a cell, so each odd
     * cell sits between two even ones. Example: row 1, column 0 with boardTop 25 gives (43, 62).
     */
    private static void drawPanel(final int _frame,
                                  final int _iBoardRow,
                                  final int _iBoardColumn,
                                  final int offX,
                                  final int offY)
    {
        int picX = 0 + _iBoardRow * 43;
        int picY = 61 + _iBoardColumn * 48 + boardTop;

        if (_iBoardRow % 2 != 0)
            picY -= 24;

        // Frame -1 draws nothing; it moves all six hint actors onto this cell.
        if (_frame == -1)
        {
            for (int i = 0; i < neighborCursors.length; i++)
            {
                neighborCursors[i].setPosition(picX + offX, picY + offY);
            }
        }
        else
        {
            boardLayer.draw(Graphics2.graphics, _frame, picX + offX,
                    picY + offY, 0);
        }
    }

    /**
     * State 4 is the refill, so no cursor is drawn while panels are being written. In the tutorial
     * the six hint actors are moved onto the cursor cell before frame 15 marks it.
     */
    private static void drawCursor()
    {

        if (state == 4)
            return;

        if (LevelController.active)
            drawPanel( -1, cursorRow, cursorCol, 0, 0);

        drawPanel(15, cursorRow, cursorCol, 0, 0);
    }

    private static void drawSelectionStart()
    {
        // Only the first pick gets a marker (frame 16); the second shows only as its value in the
        // equation line.
        if (selectedPanels[0][0] != -1)
        {
            drawPanel(16, selectedPanels[0][0], selectedPanels[0][1], 0,
                    0);
        }
    }

    /**
     * Empty cells (-1) draw nothing, blocked cells (-2) frame 17, -3 cells the same frame 16 as
     * the selection marker, and numbered cells frame 4 + value, offset (27, 17) inside the cell.
     * Example: value 7 uses frame 11.
     */
    private static void drawPanels()
    {
        for (int i = 0; i < panelValues.length; i++)
        {
            for (int j = 0; j < panelValues[i].length; j++)
            {
                if (panelValues[i][j] != -1)
                {
                    if (panelValues[i][j] == -2)
                    {
                        drawPanel(17, i, j, 0, 0);
                    }
                    else if (panelValues[i][j] == -3)
                    {
                        drawPanel(16, i, j, 0, 0);
                    }
                    else
                        drawPanel(4 + panelValues[i][j], i, j, 27, 17);
                }
            }
        }
    }

    /**
     * Sets the current state.
     * 
     * @param _state The new state id.
     */
    private static void setState(final int _state)
    {
        state = _state;

        // Entry actions: states 1 and 3 zero timeLeft and disable the ButtonInput timer, so the
        // end sequence runs on the next tick; state 7 stamps stateStartTime for the 500 ms removal
        // pace. Other states only store the id.
        switch (_state)
        {
            case 1:
            case 3:
                timeLeft = 0;
                ButtonInput.disableTimer();
                break;
            case 7:
            {
                stateStartTime = System.currentTimeMillis();
            }
                break;
        }
    }

    /**
     * Game ticker.
     */
    private static void updateState()
    {
        // Whenever the cursor actor's animation has finished, it is restarted on animation 7.
        if (cursor.isFinished())
            cursor.setAnimation(7, 1);

        cursor.update(Graphics2.frameTime);
        // neighborCursors is null outside the tutorial; render sets it so.
        if (neighborCursors != null)
        {
            neighborCursors[0].update(Graphics2.frameTime);
            neighborCursors[1].update(Graphics2.frameTime);
            neighborCursors[2].update(Graphics2.frameTime);
            neighborCursors[3].update(Graphics2.frameTime);
            neighborCursors[4].update(Graphics2.frameTime);
            neighborCursors[5].update(Graphics2.frameTime);
        }
        switch (state)
        {
            // State 0 only hands over to the refill state 4; runState(2) and initLevel set it
            // directly.
            case 0:
                setState(4);
                break;

            case 1:
            case 3:
                // Since setState zeroed timeLeft, any positive frame time ends the game on the
                // first tick here: setWon gets true in state 1 and false in state 3, and state 8
                // closes the game on the next tick.
                timeLeft -= Graphics2.frameTime;
                if (timeLeft < 0)
                {
                    ButtonInput.setWon(state == 1);
                    timeLeft = 6000;
                    ButtonInput.hideCursor();
                    setState(8);
                }
                break;
            case 2:
            {
                // Waiting for a pick: the timer is enabled once ButtonInput.gameSprite has
                // finished, and blocked panels are re-marked on every tick.
                if (ButtonInput.gameSprite.isFinished())
                    ButtonInput.enableTimer();

                refreshBlocked();

                // if the time is up, show the result
                if (ButtonInput.getTimeRemaining() <= 0 && !LevelController.active)
                {
                    // The timeout is skipped in the tutorial, so a tutorial round never ends by
                    // time.
                    setState(1);
                }

            }
                break;
            case 4:

                // Writes one panel per tick; on difficulty 0 the 12 cells take 12 ticks, and then
                // the cursor returns to the middle and state 5 begins.
                if (fillNextPanel())
                {
                    resetCursor();
                    setState(5);
                }
                break;
            case 5:
            {
                // Blocked panels are marked first, so isBoardCleared treats them as gone and
                // pickRandomStart and pickAdjacent never land on a panel without a live neighbour.
                refreshBlocked();
                // The board counts as cleared when every cell is -1 or -2; state 7 then charges a
                // point for each leftover blocked panel.
                if (isBoardCleared())
                {
                    System.out.println("honeycomb done");
                    setState(7);
                }
                else
                {
                    generateEquation();
                    setState(2);
                }
            }
                break;
            case 6:
            {

                // Outside the tutorial, or while it is aligned, the pair is scored and blocked
                // panels are re-marked; state 9 later empties the pair if it matched.
                if (!LevelController.active || LevelController.aligned)
                {
                    verifyAnswer();
                    refreshBlocked();
                    setState(9);
                }
                else
                {
                    // Tutorial path: the result only turns the tutorial page, forward on a match
                    // and back otherwise, and the pick is cleared before state 9, so state 9
                    // leaves panelValues untouched.
                    int res = -1;
                    switch (operatorIndex)
                    {
                        case 0:
                            res = panelValues[selectedPanels[0][0]][selectedPanels[0][1]]
                                    + panelValues[selectedPanels[1][0]][selectedPanels[1][1]];
                            break;
                        case 1:
                            res = panelValues[selectedPanels[0][0]][selectedPanels[0][1]]
                                    - panelValues[selectedPanels[1][0]][selectedPanels[1][1]];
                            break;
                        case 2:
                            res = panelValues[selectedPanels[0][0]][selectedPanels[0][1]]
                                    * panelValues[selectedPanels[1][0]][selectedPanels[1][1]];
                            break;

                    }
                    setState(9);
                    if (res == targetResult)
                    {
                        clearSelection();
                        LevelController.nextPage();
                    }
                    else
                    {
                        clearSelection();
                        LevelController.prevPage();
                    }
                }
            }

                break;
            case 9:
            {
                // Removal waits for ButtonInput.isCursorIdle after the feedback started by
                // verifyAnswer, then empties a matching pair. Either way the pick is cleared, and
                // state 5 re-marks blocked panels and builds the next equation.
                if (!LevelController.active
                        && ButtonInput.isCursorIdle()
                        && selectedPanels[0][0] != -1
                        && selectedPanels[1][0] != -1)
                {
                    int res = -1;
                    switch (operatorIndex)
                    {
                        case 0:
                            res = panelValues[selectedPanels[0][0]][selectedPanels[0][1]]
                                    + panelValues[selectedPanels[1][0]][selectedPanels[1][1]];
                            break;
                        case 1:
                            res = panelValues[selectedPanels[0][0]][selectedPanels[0][1]]
                                    - panelValues[selectedPanels[1][0]][selectedPanels[1][1]];
                            break;
                        case 2:
                            res = panelValues[selectedPanels[0][0]][selectedPanels[0][1]]
                                    * panelValues[selectedPanels[1][0]][selectedPanels[1][1]];
                            break;

                    }
                    if (res == targetResult)
                    {
                        panelValues[selectedPanels[0][0]][selectedPanels[0][1]] = -1;

                        panelValues[selectedPanels[1][0]][selectedPanels[1][1]] = -1;
                    }
                    clearSelection();
                    setState(5);
                }
            }
                break;
            case 7:
            {
                System.out.println("STATE SUBSTRACT");

                // One leftover panel goes every 500 ms; when removeMarkedPanel finds none, state 4
                // refills the board.
                if ( (System.currentTimeMillis() - stateStartTime) > 500)
                {
                    stateStartTime = System.currentTimeMillis();
                    System.out.println("substractIsolated");
                    if (!removeMarkedPanel())
                    {
                        setState(4);
                    }
                }
            }
                break;
            case 8:
            {
                // State 8 closes the game and parks at -1, which no case handles, so later ticks
                // only update actors and request redraws.
                ButtonInput.closeGame();
                setState( -1);
                break;
            }

        }

        // A redraw is requested after every tick, so render repaints each frame whatever the
        // state.
        GameCanvas.redrawNeeded = true;
    }

    /**
     * Empties the first -2 or -3 cell in row-major order and takes one point off the score,
     * floored at 0, reporting the score even when it is unchanged; returns false when none remain.
     * Example: three blocked panels and score 2 end at score 0 after three calls.
     */
    private static boolean removeMarkedPanel()
    {
        for (int i = 0; i < panelValues.length; i++)
        {
            for (int j = 0; j < panelValues[i].length; j++)
            {
                if (panelValues[i][j] == -2
                        || panelValues[i][j] == -3)
                {
                    if (score > 0)
                        score--;
                    ButtonInput.setPlayerScore(score);
                    panelValues[i][j] = -1;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any numbered or -3 cell means the board is not cleared.
     */
    private static boolean isBoardCleared()
    {
        for (int i = 0; i < panelValues.length; i++)
        {
            for (int j = 0; j < panelValues[i].length; j++)
            {
                if (panelValues[i][j] == -2
                        || panelValues[i][j] == -1)
                    continue;
                return false;
            }
        }
        return true;
    }

    /**
     * Handles user input.
     */
    private static void handleInput()
    {
        // No input is taken until ButtonInput reports its cursor idle.
        if (!ButtonInput.isCursorIdle())
            return;

        int cmd;

        // Touch path: when key 11 was the last key, the pressed button id becomes a cell and
        // selectPanel moves the cursor there. If key 11 went down this frame, case 11 below then
        // picks that cell. A cell that may not pair with the first pick ends handling here.
        if (!LevelController.aligned
                && Graphics2.getLastKey() == 11)
        {
            cmd = GameCanvas.getSelectedButtonId();

            if (cmd != -1)
            {
                ButtonInput.playCueSound();
                if (!selectPanel(cmd))
                    return;
            }
        }

        cmd = Graphics2.getLastKey();
        // getLastKey repeats a held key every frame; only the frame it went down counts.
        if (cmd >= 0 && !Graphics2.isKeyPressed(cmd))
            cmd = -1;

        // While the tutorial is aligned, keys do nothing; the touch path above is also off then.
        if (LevelController.aligned)
            return;
        if (cmd >= 0)
            ButtonInput.playCueSound();

        // Recomputed before each move, so the up and down checks know whether the shorter even row
        // needs a column shift.
        if (cursorCol == oddRowLength - 1)
            atLastColumn = true;
        else
            atLastColumn = false;
        switch (cmd)
        {
            // Codes 1 and 8 step to the previous column and codes 2 and 14 to the next, within the
            // row and, when there is a first pick, only onto a cell adjacent to it.
            case 1:
            case 8:
                GameState.playSound(0, 14, 1);
                if (canMoveLeft())
                {
                    cursorCol--;

                }
                break;

            case 2:
            case 14:
                GameState.playSound(0, 14, 1);
                if (canMoveRight())
                {
                    cursorCol++;

                }
                break;

            // Codes 3 and 10 go to the previous row and codes 4 and 12 to the next, keeping the
            // column index; from the last odd cell the column also drops by one to fit the shorter
            // even row.
            case 3:
            case 10:
                GameState.playSound(0, 14, 1);
                if (canMoveUp())
                {
                    cursorRow--;
                    if (atLastColumn)
                    {
                        cursorCol--;
                        atLastColumn = false;
                    }
                }
                break;

            case 4:
            case 12:
                GameState.playSound(0, 14, 1);

                if (canMoveDown())
                {
                    cursorRow++;
                    if (atLastColumn)
                    {
                        cursorCol--;
                        atLastColumn = false;
                    }

                }
                break;

            // Codes 5 and 11 pick the cursor cell; the second valid pick switches to state 6 for
            // scoring.
            case 5:
            case 11:
            {
                if (!selectSecondPanel())
                    break;
                setState(6);
                break;
            }
            // Codes 7, 9, 13 and 15 are diagonal steps matching computeNeighbors directions 0, 4,
            // 1 and 5. From an even row the column stays the same for 7 and 9 and rises by one for
            // 13 and 15; from an odd row it drops by one for 7 and 9 and stays the same for 13 and
            // 15.
            case 7:
                GameState.playSound(0, 14, 1);
                if (selectedPanels[0][0] == -1)
                {
                    if (cursorRow % 2 == 0)
                    {
                        // cursorCol >= 0 always holds, so from an even row only the first-row
                        // check applies.
                        if (cursorRow > 0 && cursorCol >= 0)
                            cursorRow--;
                    }
                    else if (cursorRow > 0 && cursorCol > 0)
                    {
                        cursorRow--;
                        cursorCol--;
                    }
                }
                else
                {
                    // With a first pick, the step is refused when the cursor is left of it in the
                    // same row, and the cursor may only move toward the pick's row. Example: pick
                    // and cursor at (2, 1); code 7 reaches (1, 1), and a second 7 is refused
                    // because row 1 is less than row 2.
                    if (cursorCol - selectedPanels[0][1] < 0
                            && cursorRow == selectedPanels[0][0])
                        return;

                    if (cursorRow % 2 == 0)
                    {
                        if (cursorRow > 0 && (cursorRow - selectedPanels[0][0] >= 0))
                            cursorRow--;
                    }
                    else if (cursorCol > 0 && cursorRow > 0
                            && (cursorRow - selectedPanels[0][0] >= 0))
                    {
                        cursorCol--;
                        cursorRow--;
                    }
                }
                break;

            case 9:
                GameState.playSound(0, 14, 1);
                if (selectedPanels[0][0] == -1)
                {
                    if (cursorRow % 2 == 0)
                    {
                        if (cursorRow < 4 && cursorCol >= 0)
                            cursorRow++;
                    }
                    else if (cursorRow < 4 && cursorCol > 0)
                    {
                        cursorRow++;
                        cursorCol--;
                    }
                }
                else
                {
                    if (cursorCol - selectedPanels[0][1] < 0
                            && cursorRow == selectedPanels[0][0])
                        return;

                    if (cursorRow % 2 == 0)
                    {
                        if (cursorRow < 4
                                && (cursorRow - selectedPanels[0][0] <= 0))
                            cursorRow++;
                    }
                    else if (cursorCol > 0 && cursorRow < 5
                            && (cursorRow - selectedPanels[0][0] <= 0))
                    {
                        cursorCol--;
                        cursorRow++;
                    }

                }
                break;

            case 13:
                GameState.playSound(0, 14, 1);

                if (selectedPanels[0][0] == -1)
                {
                    if (cursorRow % 2 == 0)
                    {
                        if (cursorRow > 0)
                        {
                            cursorRow--;
                            cursorCol++;
                        }
                    }
                    else if (cursorRow > 0 && cursorCol < oddRowLength - 1)
                    {
                        cursorRow--;
                    }
                }
                else
                {
                    // Codes 13 and 15 mirror this: the step is refused when the cursor is right of
                    // the first pick in the same row.
                    if (cursorCol - selectedPanels[0][1] > 0
                            && cursorRow == selectedPanels[0][0])
                        return;

                    if (cursorRow % 2 == 0)
                    {
                        if (cursorRow > 0
                                && (cursorRow - selectedPanels[0][0] >= 0))
                        {
                            cursorCol++;
                            cursorRow--;
                        }
                    }
                    else if (cursorCol < oddRowLength - 1 && cursorRow > 0
                            && (cursorRow - selectedPanels[0][0] >= 0))
                    {
                        cursorRow--;
                    }
                }
                break;
            case 15:
                GameState.playSound(0, 14, 1);

                if (selectedPanels[0][0] == -1)
                {
                    if (cursorRow % 2 == 0)
                    {
                        if (cursorRow < 4)
                        {
                            cursorRow++;
                            cursorCol++;
                        }
                    }
                    else if (cursorRow < 4 && cursorCol < oddRowLength - 1)
                    {
                        cursorRow++;
                    }
                }
                else
                {
                    if (cursorCol - selectedPanels[0][1] > 0
                            && cursorRow == selectedPanels[0][0])
                        return;

                    if (cursorRow % 2 == 0)
                    {
                        if (cursorRow < 4
                                && (cursorRow - selectedPanels[0][0] <= 0))
                        {
                            cursorCol++;
                            cursorRow++;
                        }
                    }
                    else if (cursorCol < oddRowLength - 1
                            && cursorRow < 5
                            && (cursorRow - selectedPanels[0][0] <= 0))
                    {
                        cursorRow++;
                    }
                }
                break;
        }

    }

    /**
     * Handles a pick press. The first press on a cell holding neither -1 nor -2 stores it as the
     * first pick. A press on a different such cell stores the second pick and returns true, the
     * only case that leads to state 6. Pressing the first pick again clears both, and presses on
     * -1 or -2 cells change nothing. Adjacency is not checked here; that is left to the movement
     * rules and selectPanel.
     */
    private static boolean selectSecondPanel()
    {
        if (selectedPanels[0][0] == -1)
        {
            GameState.playSound(0, 13, 1);
            if (panelValues[cursorRow][cursorCol] == -1
                    || panelValues[cursorRow][cursorCol] == -2)
            {
            }
            else
            {
                selectedPanels[0][0] = cursorRow;
                selectedPanels[0][1] = cursorCol;
            }
        }
        else
        {
            if (panelValues[cursorRow][cursorCol] == -1
                    || panelValues[cursorRow][cursorCol] == -2)
            {

            }
            else
            {
                GameState.playSound(0, 12, 1);
                if (! (selectedPanels[0][0] == cursorRow && selectedPanels[0][1] == cursorCol))
                {
                    selectedPanels[1][0] = cursorRow;
                    selectedPanels[1][1] = cursorCol;
                    return true;
                }
                else
                {
                    clearSelection();
                }
            }
        }
        return false;
    }

    /**
     * Scores the picked pair: a match adds a point and starts the success feedback at (120, 160),
     * and a miss starts the fail feedback and takes a point off unless the score is 0. Subtraction
     * is first minus second, while generateEquation makes the target non-negative, so the larger
     * panel must be picked first. Example: 7 and 4 with target 3; picking 4 first gives -3 and
     * misses.
     */
    private static void verifyAnswer()
    {
        System.out.println("VERIFY ANSWER");
        int result = -1;
        switch (operatorIndex)
        {
            case 0:
                result = panelValues[selectedPanels[0][0]][selectedPanels[0][1]]
                        + panelValues[selectedPanels[1][0]][selectedPanels[1][1]];
                break;
            case 1:
                result = panelValues[selectedPanels[0][0]][selectedPanels[0][1]]
                        - panelValues[selectedPanels[1][0]][selectedPanels[1][1]];
                break;
            case 2:
                result = panelValues[selectedPanels[0][0]][selectedPanels[0][1]]
                        * panelValues[selectedPanels[1][0]][selectedPanels[1][1]];
                break;

        }

        if (result == targetResult)
        {
            score++;
            ButtonInput.setPlayerScore(score);
            ButtonInput.startCursorSuccessAt(120, 160);
        }
        else
        {
            ButtonInput.startCursorFailAt(120, 160);
            if (score > 0)
            {
                score--;
                ButtonInput.setPlayerScore(score);
            }
        }
    }

    /**
     * True when two cells touch on the hex grid or are the same cell. Rows more than one apart
     * fail; in the same row, columns may differ by one. Across rows, the test depends on the
     * parity of row_from: an even cell j touches odd cells j and j + 1, and an odd cell j touches
     * even cells j - 1 and j, matching the half-cell shift in drawPanel. Example: (2, 1) touches
     * (1, 1) and (1, 2) but not (1, 0).
     */
    private static boolean isAdjacent(final int row_from,
                                      final int col_from,
                                      final int row_to,
                                      final int col_to)
    {

        if (row_from - row_to > 1 || row_to - row_from > 1)
        {
            return false;
        }

        if (row_from == row_to)
        {
            if (col_from == col_to)
                return true;
            if (col_from - col_to == 1 || col_to - col_from == 1)
                return true;
            return false;
        }
        if (row_from % 2 == 0)
        {
            if (col_from == col_to)
                return true;
            if (col_from == col_to - 1)
                return true;
            return false;
        }
        if (col_from == col_to)
            return true;
        else if (col_from == col_to + 1)
            return true;
        return false;
    }

    /**
     * From the last odd cell the target is (row - 1, col - 1); odd rows are 1 and 3, so no row
     * bound is needed there. Otherwise the target keeps the column, and when there is a first pick
     * it must be adjacent to it.
     */
    private static boolean canMoveUp()
    {
        if (atLastColumn)
            return selectedPanels[0][0] == -1
                    || isAdjacent(selectedPanels[0][0], selectedPanels[0][1],
                            cursorRow - 1, cursorCol - 1);

        // The column bound always holds here: on an odd row cursorCol is below oddRowLength - 1
        // once atLastColumn is false, and on an even row it is at most evenRowLength - 1.
        if ( (cursorRow > 0 && cursorCol <= (cursorRow % 2 == 1 ? evenRowLength - 1
                : oddRowLength - 1)))
        {
            if (selectedPanels[0][0] != -1)
            {
                if (isAdjacent(selectedPanels[0][0], selectedPanels[0][1],
                        cursorRow - 1, cursorCol))
                    return true;
                else
                    return false;
            }
            return true;
        }
        else
            return false;
    }

    /**
     * Same rules as canMoveUp toward row + 1, with row 4 as the last row.
     */
    private static boolean canMoveDown()
    {
        if (atLastColumn)
            return selectedPanels[0][0] == -1
                    || isAdjacent(selectedPanels[0][0], selectedPanels[0][1],
                            cursorRow + 1, cursorCol - 1);

        if ( (cursorRow < 4 && cursorCol <= (cursorRow % 2 == 1 ? evenRowLength - 1
                : oddRowLength - 1)))
        {
            if (selectedPanels[0][0] != -1)
            {
                if (isAdjacent(selectedPanels[0][0], selectedPanels[0][1],
                        cursorRow + 1, cursorCol))
                    return true;
                else
                    return false;
            }
            return true;
        }
        else
            return false;
    }

    /**
     * Refuses at the last index of the current row, whose length depends on the row's parity, then
     * requires adjacency to the first pick when there is one.
     */
    private static boolean canMoveRight()
    {
        if (cursorCol >= (cursorRow % 2 == 0 ? evenRowLength - 1
                : oddRowLength - 1))
            return false;

        if (selectedPanels[0][0] == -1)
            return true;
        else if (isAdjacent(selectedPanels[0][0], selectedPanels[0][1],
                cursorRow, cursorCol + 1))
            return true;
        return false;

    }

    /**
     * Refuses at column 0, then requires adjacency to the first pick when there is one.
     */
    private static boolean canMoveLeft()
    {

        if (cursorCol <= 0)
            return false;

        if (selectedPanels[0][0] == -1)
            return true;
        else if (isAdjacent(selectedPanels[0][0], selectedPanels[0][1],
                cursorRow, cursorCol - 1))
            return true;

        return false;
    }

    /**
     * Progress a single game tick.
     * 
     * @param _id The tick id.
     */
    public static void runState(final int _id)
    {

        // Ids: 1 loads one resource per call and runs initLevel once loading ends, 2 starts a
        // round, 3 ticks, 4 reads input, 5 paints and 6 does nothing. Ids 0 and 7 break out of the
        // switch, queue the board sprite and restart the timer below; any other id returns.
        switch (_id)
        {
            case 0:
                break;

            // Pre-load the necessary assets.
            case 1:
            {
                // When loadNext returns false, initLevel fetches the board sprite from
                // ResourceLoader and then loading is finished.
                if (!ResourceLoader.loadNext())
                {
                    initLevel();
                    ResourceLoader.finishLoading();
                }
                return;
            }

            // Start new game.
            case 2:
            {
                // Back to state 0 so the board is refilled; after a tutorial the state would stay
                // at 9, where no equation is set and the time-up check never runs.
                state = 0;
                clearSelection();
                resetCursor();

                fillBoard();
                generateEquation();

                // Settings.isInPlay chooses a 45 000 ms round, otherwise 60 000 ms; the same
                // choice is repeated after the switch.
                if (Settings.isInPlay())
                    ButtonInput.startTimer(45000, true);
                else
                    ButtonInput.startTimer(60000, true);

                return;
            }

            // Run the default state.
            case 3:
            {
                updateState();
            }
                return;

            case 4:
            {
                handleInput();
            }
                return;

            case 5:
            {

                render();
            }
                return;

            case 6:
            {
            }
                return;

            case 7:
            {
                // Leaving the tutorial resets it to its first page and drops any pick before the
                // cursor, score display and screen buffer are cleared.
                if (LevelController.active)
                {
                    clearSelection();
                    TextPager.reset();
                    LevelController.jumpTo(0);
                    TextPager.setPage(0);
                }
                ButtonInput.hideCursor();
                ButtonInput.setPlayerScore(0);
                ButtonInput.clearScreenBuffer();
            }
                break;

            default:
                return;
        }

        // Reached only from ids 0 and 7: queues path "/13" with type 8 and count 2 in category 3,
        // the resource initLevel later fetches at index 1 as the board sprite.
        final byte[] types =
                { 8};
        final String[] paths =
                { "/13"};
        final int[] counts =
                { 2};
        ResourceLoader.beginCategory(3);
        ResourceLoader.queue(types, paths, counts, 2);
        if (Settings.isInPlay())
            ButtonInput.startTimer(45000, true);
        else
            ButtonInput.startTimer(60000, true);
    }

    /**
     * Initialize level data.
     */
    private static void initLevel()
    {
        // Larger boards start higher: boardTop is 25, 13 or 8 for difficulty 0, 1 or 2, and any
        // other difficulty keeps the previous value.
        switch (Settings.difficulty)
        {
            case 0:
                boardTop = 25;
                break;
            case 1:
                boardTop = 13;
                break;
            case 2:
                boardTop = 8;
                break;

        }

        cursorRow = 0;
        cursorCol = 0;

        // Even rows hold 2 + difficulty panels and odd rows one more, so difficulty 0 gives 2 + 3
        // + 2 + 3 + 2 = 12 panels and difficulty 2 gives 22.
        evenRowLength = 2 + Settings.difficulty;
        oddRowLength = evenRowLength + 1;

        // The selection array must exist before clearSelection and before any render or input call
        // reads it.
        selectedPanels = new int[2][2];
        clearSelection();
        if (GameCanvas.backgroundImage != null)
            GameCanvas.backgroundImage = null;

        // The cursor and the six hint actors share the board sprite; hint actor k uses animation 8
        // + k.
        boardLayer = (Sprite) ResourceLoader.getResource("/13", 1);
        cursor = new Actor();
        cursor.setSprite(boardLayer);
        cursor.setPosition(0, 160);
        cursor.setAnimation(7, 1);
        neighborCursors = new Actor[6];
        neighborCursors[0] = new Actor();
        neighborCursors[0].setSprite(boardLayer);
        neighborCursors[1] = new Actor();
        neighborCursors[1].setSprite(boardLayer);
        neighborCursors[2] = new Actor();
        neighborCursors[2].setSprite(boardLayer);
        neighborCursors[3] = new Actor();
        neighborCursors[3].setSprite(boardLayer);
        neighborCursors[4] = new Actor();
        neighborCursors[4].setSprite(boardLayer);
        neighborCursors[5] = new Actor();
        neighborCursors[5].setSprite(boardLayer);

        neighborCursors[0].setAnimation(8, -1);
        neighborCursors[1].setAnimation(9, -1);
        neighborCursors[2].setAnimation(10, -1);
        neighborCursors[3].setAnimation(11, -1);
        neighborCursors[4].setAnimation(12, -1);
        neighborCursors[5].setAnimation(13, -1);
        ButtonInput.setInit(true);
        score = 0;
        ButtonInput.setPlayerScore(score);
        // Starting at state 0 sends the first tick into the one-panel-per-tick refill, which
        // overwrites the board that fillBoard writes below.
        state = 0;
        panelValues = new int[5][];

        for (int i = 0; i < 5; i++)
        {
            if (i % 2 == 0)
                panelValues[i] = new int[evenRowLength];
            else
                panelValues[i] = new int[oddRowLength];
        }

        resetCursor();
        fillBoard();

        GameCanvas.redrawNeeded = true;
    }

    private static int pickOperator()
    {
        // The tutorial always uses addition. Difficulty 0 picks + or -, and difficulties 1 and 2
        // pick any of the three operators; any other difficulty yields -1.
        if (LevelController.active)
            return 0;

        switch (Settings.difficulty)
        {
            case 0:
                return Graphics2.randomInRange(0, 100) % 2;
            case 1:
                return Graphics2.randomInRange(0, 100) % 3;
            case 2:
                return Graphics2.randomInRange(0, 100) % 3;
        }
        return -1;
    }

    private static void generateEquation()
    {
        System.out.println("generate Equation");
        // Restarting the cursor actor on animation 5 takes it off its last frame, so render stops
        // drawing the equation until the actor gets there again.
        cursor.setAnimation(5, 1);
        // The tutorial always pairs (0, 0) and (0, 1), which the fill methods set to 3 and 2; with
        // addition from pickOperator the target is 3 + 2 = 5.
        if (LevelController.active)
        {
            firstTermPos = new int[2];
            secondTermPos = new int[2];
            firstTermPos[0] = 0;
            firstTermPos[1] = 0;
            secondTermPos[0] = 0;
            secondTermPos[1] = 1;
        }
        else
        {
            firstTermPos = pickRandomStart();
            secondTermPos = pickSecondTerm(firstTermPos);
        }
        operatorIndex = pickOperator();
        switch (operatorIndex)
        {
            case 0:
                targetResult = panelValues[firstTermPos[0]][firstTermPos[1]]
                        + panelValues[secondTermPos[0]][secondTermPos[1]];
                break;
            case 1:
                // Subtraction takes the larger minus the smaller, so the target is never negative:
                // panels 4 and 9 give 5.
                if (panelValues[firstTermPos[0]][firstTermPos[1]] > panelValues[secondTermPos[0]][secondTermPos[1]]) targetResult = panelValues[firstTermPos[0]][firstTermPos[1]]
                        - panelValues[secondTermPos[0]][secondTermPos[1]];
                else targetResult = panelValues[secondTermPos[0]][secondTermPos[1]]
                        - panelValues[firstTermPos[0]][firstTermPos[1]];
                break;
            case 2:
                targetResult = panelValues[firstTermPos[0]][firstTermPos[1]]
                        * panelValues[secondTermPos[0]][secondTermPos[1]];
                break;

        }
    }

    /**
     * Draws random neighbours of firstPos until one lies on the board and is not empty.
     */
    private static int[] pickSecondTerm(final int[] firstPos)
    {
        System.out.println("gETtERM");
        int[] secondPos = null;
        do
        {
            resetNeighbors();
            secondPos = pickAdjacent(firstPos);
        }
        while (secondPos[0] == -1
                || secondPos[1] == -1
                || panelValues[secondPos[0]][secondPos[1]] == -1);
        return secondPos;
    }

    /**
     * Marks every numbered or -3 cell that touches no live cell as -2, in row-major order.
     * Adjacency is symmetric, so a cell being blocked means no live cell counts it as a neighbour;
     * marking it takes no live neighbour away from another cell, and one pass suffices.
     */
    private static void refreshBlocked()
    {
        int[] pos = new int[2];
        for (int i = 0; i < panelValues.length; i++)
        {
            for (int j = 0; j < panelValues[i].length; j++)
            {
                pos[0] = i;
                pos[1] = j;
                if (panelValues[pos[0]][pos[1]] == -1
                        || panelValues[pos[0]][pos[1]] == -2)
                {
                    continue;
                }
                else
                {
                    computeNeighbors(pos);
                    markBlocked(pos);
                }
            }
        }
    }

    /**
     * Reads adjacentDirections, so computeNeighbors must have just run for pos; if every entry is
     * -1, the cell becomes -2 and true is returned.
     */
    private static boolean markBlocked(final int[] pos)
    {
        for (int x = 0; x < adjacentDirections.length; x++)
        {
            if (adjacentDirections[x] != -1)
            {
                return false;
            }
        }
        panelValues[pos[0]][pos[1]] = -2;
        return true;
    }

    /**
     * Scratch result of computeNeighbors, read by markBlocked and pickAdjacent: entry x holds x
     * while direction x leads to a live cell, otherwise -1. Every computeNeighbors call overwrites
     * it.
     */
    private static int[] adjacentDirections =
                                            { 0, 1, 2, 3, 4, 5};

    /**
     * Directions for cell (i, j): 0 and 1 go to row i - 1, 2 and 3 to columns j - 1 and j + 1 in
     * the same row, and 4 and 5 to row i + 1. In neighbouring rows, directions 0 and 4 use column
     * j from an even row and j - 1 from an odd row; directions 1 and 5 use j + 1 from an even row
     * and j from an odd row.
     */
    private static void computeNeighbors(final int[] pos)
    {
        for (int x = 0; x < adjacentDirections.length; x++)
            adjacentDirections[x] = x;
        int i = pos[0];
        int j = pos[1];

        if (i - 1 < 0)
        {
            adjacentDirections[0] = -1;
            adjacentDirections[1] = -1;
        }
        if (i + 1 >= 5)
        {
            adjacentDirections[4] = -1;
            adjacentDirections[5] = -1;
        }
        // At column 0 an odd row also loses 0 and 4, since they would use column -1; an even row
        // keeps them because they stay at column 0.
        if (j - 1 < 0)
        {
            if (i % 2 == 0)
                adjacentDirections[2] = -1;
            else
            {
                adjacentDirections[0] = -1;
                adjacentDirections[2] = -1;
                adjacentDirections[4] = -1;
            }
        }
        // At the last column an odd row also loses 1 and 5: they keep column j, one past the end
        // of the shorter even row. An even row keeps them, since j + 1 fits in the longer odd row.
        // Example: difficulty 0, cell (1, 2) keeps only 0, 2 and 4.
        if (j + 1 >= (i % 2 == 0 ? evenRowLength : oddRowLength))
        {
            if (i % 2 == 0)
                adjacentDirections[3] = -1;
            else
            {
                adjacentDirections[1] = -1;
                adjacentDirections[3] = -1;
                adjacentDirections[5] = -1;
            }
        }
        // Surviving directions are dropped when their cell is -1 or -2; -3 and numbered cells
        // count as live.
        for (int x = 0; x < adjacentDirections.length; x++)
        {
            switch (adjacentDirections[x])
            {
                case 0:
                    if (panelValues[i - 1][j - ( (i % 2 == 0) ? 0 : 1)] == -1
                            || panelValues[i - 1][j - ( (i % 2 == 0) ? 0
                                    : 1)] == -2)
                        adjacentDirections[x] = -1;
                    break;
                case 1:
                    if (panelValues[i - 1][j + ( (i % 2 == 0) ? 1 : 0)] == -1
                            || panelValues[i - 1][j + ( (i % 2 == 0) ? 1
                                    : 0)] == -2)
                        adjacentDirections[x] = -1;
                    break;
                case 2:
                    if (panelValues[i][j - 1] == -1
                            || panelValues[i][j - 1] == -2)
                        adjacentDirections[x] = -1;
                    break;
                case 3:
                    if (panelValues[i][j + 1] == -1
                            || panelValues[i][j + 1] == -2)
                        adjacentDirections[x] = -1;
                    break;
                case 4:
                    if (panelValues[i + 1][j - ( (i % 2 == 0) ? 0 : 1)] == -1
                            || panelValues[i + 1][j - ( (i % 2 == 0) ? 0
                                    : 1)] == -2)
                        adjacentDirections[x] = -1;
                    break;
                case 5:
                    if (panelValues[i + 1][j + ( (i % 2 == 0) ? 1 : 0)] == -1
                            || panelValues[i + 1][j + ( (i % 2 == 0) ? 1
                                    : 0)] == -2)
                        adjacentDirections[x] = -1;
                    break;
            }
        }
    }

    /**
     * Picks a random live neighbour of pos using computeNeighbors, drawing direction slots at
     * random until one is live, and returns a new {row, column} array.
     */
    private static int[] pickAdjacent(final int[] pos)
    {
        System.out.println("getAdyacentPanel");
        computeNeighbors(pos);
        int i = pos[0];
        int j = pos[1];

        int idx = -1;
        int rand;
        int direction;

        int[] neighbor = new int[2];
        do
        {
            direction = -1;
            // This loop ends only if at least one direction is still live. From state 5 that holds
            // because refreshBlocked has just turned every panel without a live neighbour into -2,
            // and pickRandomStart never returns a -1 or -2 panel. On a freshly filled board every
            // panel has live neighbours. The case -1 branch below cannot be reached, since direction
            // never leaves this loop as -1.
            while (direction == -1)
            {
                rand = Graphics2.randomInRange(0, 100);

                idx = rand % adjacentDirections.length;

                if (adjacentDirections[idx] != -1)
                    direction = adjacentDirections[idx];
            }
            switch (direction)
            {
                case 0:
                    neighbor[0] = i - 1;
                    neighbor[1] = j - ( (i % 2 == 0) ? 0 : 1);
                    break;
                case 1:
                    neighbor[0] = i - 1;
                    neighbor[1] = j + ( (i % 2 == 0) ? 1 : 0);
                    break;
                case 2:
                    neighbor[0] = i;
                    neighbor[1] = j - 1;
                    break;
                case 3:
                    neighbor[0] = i;
                    neighbor[1] = j + 1;
                    break;
                case 4:
                    neighbor[0] = i + 1;
                    neighbor[1] = j - ( (i % 2 == 0) ? 0 : 1);
                    break;
                case 5:
                    neighbor[0] = i + 1;
                    neighbor[1] = j + ( (i % 2 == 0) ? 1 : 0);
                    break;
                case -1:
                    System.out.println("NO ADYACENTS!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    return null;
                default:
                    break;
            }
            System.out.println("ady: " + direction);
            System.out.println("TERM2 CERO:" + neighbor[0]);
            System.out.println("TERM2 ONe:" + neighbor[1]);
        }
        while (panelValues[neighbor[0]][neighbor[1]] == -1 || panelValues[neighbor[0]][neighbor[1]] == -2);

        return neighbor;
    }

    /**
     * Starts at (0, 0) and keeps that cell whenever it holds a live value, so random draws happen
     * only once (0, 0) is -1 or -2. The loop ends only if some live cell exists, which state 5
     * ensures by checking isBoardCleared first.
     */
    private static int[] pickRandomStart()
    {
        int[] firstPos;
        // pick the first term
        firstPos = new int[2];
        firstPos[0] = 0;
        firstPos[1] = 0;
        resetNeighbors();
        while (panelValues[firstPos[0]][firstPos[1]] == -1 || panelValues[firstPos[0]][firstPos[1]] == -2)
        {
            // The row is drawn first so the column range can follow its parity, letting odd rows
            // yield their extra cell.
            firstPos[0] = Graphics2.randomInRange(0, 5);
            firstPos[1] = Graphics2.randomInRange(0, firstPos[0] % 2 == 0
                    ? evenRowLength
                    : oddRowLength);

        }
        computeNeighbors(firstPos);
        System.out.println("TERM1 CERO:" + firstPos[0]);
        System.out.println("TERM1 ONe:" + firstPos[1]);
        return firstPos;
    }

    private static void resetNeighbors()
    {
        for (int x = 0; x < adjacentDirections.length; x++)
        {
            adjacentDirections[x] = x;
        }
    }

    /**
     * A -1 in selectedPanels[k][0] means slot k is empty; slot 0 is the first pick and slot 1 the
     * second, each as {row, column}, and callers test only the row entry.
     */
    private static void clearSelection()
    {
        selectedPanels[0][0] = -1;
        selectedPanels[1][0] = -1;
        selectedPanels[0][1] = -1;
        selectedPanels[1][1] = -1;
    }
    /**
     * Next cell for fillNextPanel, in row-major order; both return to 0 after the last cell, so
     * the next refill starts at (0, 0).
     */
    static int fillColumn = 0;
    static int fillRow = 0;

    /**
     * Writes one random number into the next cell and advances, returning true only after the last
     * cell of row 4. In the tutorial (0, 0) stays 3 and (0, 1) stays 2, so its fixed equation 3 +
     * 2 = 5 holds.
     */
    private static boolean fillNextPanel()
    {
        panelValues[fillRow][fillColumn] = Graphics2.randomInRange(0, 10);
        if (LevelController.active)
        {
            if (fillRow == 0 && fillColumn == 0)
            {
                panelValues[fillRow][fillColumn] = 3;
            }
            if (fillRow == 0 && fillColumn == 1)
            {
                panelValues[fillRow][fillColumn] = 2;
            }
        }
        // After a row's last column, filling moves to column 0 of the next row; after row 4 it
        // wraps to (0, 0) and reports the refill done.
        if (fillColumn == panelValues[fillRow].length - 1)
        {
            if (fillRow == panelValues.length - 1)
            {
                fillColumn = 0;
                fillRow = 0;
                return true;
            }
            else
            {
                fillColumn = 0;
                fillRow++;
            }
        }
        else
            fillColumn++;
        return false;
    }

    /**
     * Puts the cursor on even row 2 at its middle column: difficulties 0, 1 and 2 give columns 1,
     * 1 and 2, always inside that row of 2, 3 or 4 cells.
     */
    private static void resetCursor()
    {
        cursorRow = 2;
        cursorCol = oddRowLength % 2 == 0 ? (oddRowLength >> 1) - 1
                : oddRowLength >> 1;
    }

    /**
     * Fills the whole grid at once, with the same tutorial values as fillNextPanel.
     */
    private static void fillBoard()
    {
        for (int i = 0; i < panelValues.length; i++)
        {
            for (int j = 0; j < panelValues[i].length; j++)
            {
                panelValues[i][j] = Graphics2.randomInRange(0, 10);
                if (LevelController.active)
                {
                    if (i == 0 && j == 0)
                    {
                        panelValues[i][j] = 3;
                    }
                    if (i == 0 && j == 1)
                    {
                        panelValues[i][j] = 2;
                    }
                }
            }
        }

    }

    /**
     * Registers one touch button per cell, empty ones included, with ids 0 upward in row-major
     * order, which selectPanel decodes. Each 41 by 44 box starts 15 px left of and 16 px above
     * where drawPanels puts the number: x = 43 * row + 12 and y = 48 * column + 62 + boardTop,
     * less 24 on odd rows. Example: cell (0, 0) at difficulty 0 is at (12, 87).
     */
    private static void addPanelButtons()
    {
        int num = 0;
        GameCanvas.resetButtons();

        num = 0;
        for (int i = 0; i < panelValues.length; i++)
        {
            for (int j = 0; j < panelValues[i].length; j++)
            {
                GameCanvas.addButtonEx(53, 0 + i * 43
                        + 27 - 15, 61 + j * 48
                        + 17 - ( (i % 2 == 0)
                        ? 0
                        : 24) - 16
                        + boardTop, 41, 44, true, num);
                num++;
            }
        }
    }

    /**
     * Turns a button id into a cell and moves the cursor there. With no first pick any cell is
     * accepted; otherwise the cell must be within one row and one column of the first pick and not
     * on the side the hex layout excludes. Returning false makes handleInput skip the rest of its
     * input.
     */
    private static boolean selectPanel(int num)
    {
        int iBoardRow = 0;
        int iBoardColumn = 0;

        // Ids run row by row over the jagged board in the same order as addPanelButtons, so each
        // even/odd row pair holds evenRowLength + oddRowLength ids. With lengths 2 and 3, id 7
        // gives pair 1 and offset 2. That offset is past the 2 cells of row 2, so it lands on row
        // 3, column 0.
        int pair = num / (evenRowLength + oddRowLength);

        int offset = num - pair * (evenRowLength + oddRowLength);

        if (offset < evenRowLength)
        {

            iBoardRow = (pair) * 2;
            iBoardColumn = offset;
        }
        else
        {

            iBoardRow = (pair) * 2 + 1;
            iBoardColumn = offset - evenRowLength;
        }

        if (selectedPanels[0][0] == -1)
        {
            cursorRow = iBoardRow;
            cursorCol = iBoardColumn;
            return true;
        }
        else if (Graphics2.abs(selectedPanels[0][0] - iBoardRow) < 2
                && Graphics2.abs(selectedPanels[0][1] - iBoardColumn) < 2)
        {
            // origin - selection equals 3 times the column difference plus the row difference,
            // which identifies the offset. From an even row, 2 and 4 mean column - 1 in the next
            // or previous row; from an odd row, -2 and -4 mean column + 1. These are the cells
            // isAdjacent rejects. Example: first pick (2, 1) and pick (1, 0) give origin 5,
            // selection 1 and difference 4, so the pick is refused.
            int origin = selectedPanels[0][1] * 3 + selectedPanels[0][0];
            int selection = iBoardColumn * 3 + iBoardRow;
            if (selectedPanels[0][0] % 2 == 0)
            {
                if (origin - selection == 2 || origin - selection == 4)
                    return false;
            }
            else if (origin - selection == -2 || origin - selection == -4)
                return false;
            cursorRow = iBoardRow;
            cursorCol = iBoardColumn;
            return true;
        }
        else
            return false;
    }
}
