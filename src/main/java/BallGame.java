/**
 * Runs a cup-shuffle round: balls are hidden under some cups on a three-column grid, random
 * neighbouring pairs are animated swapping places for a timed period, and the player taps the cup
 * holding the ball whose number is shown. handleCommand is the only public method and dispatches
 * loading, timer start, per-frame update, touch, draw, clear and reset commands. updateGame steps
 * mode (0 waiting, 2 playing, 1 or 3 counting down to a reported result, 4 closing) and, inside
 * mode 2, phase 0 show, 1 mix, 2 solve, 3 result, 4 reopen, 5 restart. All state is static and
 * shared by these methods. cups and cupValues are parallel arrays indexed by grid slot, so every
 * swap exchanges both to keep an index tied to one screen position.
 */
public final class BallGame implements GameConstants {
    /**
     * Milliseconds left in modes 1 and 3 before the result is reported; set to 6000 after
     * reporting.
     */
    private static int stateTimer;
    private static int mode;
    private static int phase;
    /**
     * Mixing budget in milliseconds, starting at 4000; it only drops while a swap is moving.
     */
    private static int solveTimer;
    private static int score;
    /**
     * Pixels moved per axis per swap step: 5, 10 or 15 for difficulty 0, 1 or 2.
     */
    private static short swapSpeed;
    /**
     * Target of the cup at secondIndex, which is where the cup at firstIndex started; firstHomeX/Y
     * is the reverse. All four are -1 while no swap pair is set.
     */
    private static short secondHomeX;
    private static short secondHomeY;
    private static short firstHomeX;
    private static short firstHomeY;
    private static byte firstIndex;
    private static byte secondIndex;
    private static byte ballCount;
    /**
     * Ball number the player must find; 0 in cupValues means an empty cup, so it starts at 1.
     */
    private static byte correctValue;
    /**
     * Slot the player tapped; between rounds it returns to a default slot: 1 for three cups, 4 for
     * six or nine.
     */
    private static byte pickedIndex;
    private static boolean swapActive;
    /**
     * Set by handleTouch on a valid tap and cleared once the result cursor is shown, which lets
     * phase 3 run its final step only after that.
     */
    private static boolean pickMade;
    private static byte[] cupValues;
    private static Actor[] cups;

    private static void drawScreen() {
        // Phases outside 1 to 3, including 4, 5 and -1, keep the SHOW label.
        String label = "SHOW";
        if (phase == 1) {
            label = "MIXING";
        } else if (phase == 2) {
            label = "SOLVE";
        } else if (phase == 3) {
            label = "RESULT";
        }
        // Only the phase label is drawn here. The cups are drawn through their actors in
        // drawCupActors.
        TextRenderer.getSmallFont().drawText(Graphics2.graphics, label, 120, 70, 3);
        if (mode == 2 && phase == 2) {
            drawSlotMarkers();
            drawPrompt();
        }
        drawCupActors();
        // Tap areas are rebuilt on every draw while LevelController is not aligned, so they follow
        // the current cup count.
        if (!LevelController.aligned) {
            addCupButtons();
        }
    }

    private static void drawPrompt() {
        // Shifts the whole prompt 26 pixels left while LevelController is active.
        int offset = LevelController.active ? -26 : 0;
        Sprite sprite;
        (sprite = cups[0].sprite).draw(Graphics2.graphics, 21, 120 + offset, 290, 0);
        TextRenderer.getMenuFont().setPalette(0);
        TextRenderer.getMenuFont().drawText(Graphics2.graphics, "Find The ball ", 46 + offset, 281, 20);
        // 1 + correctValue - 1 is just correctValue, so the sprite frame numbered like the wanted
        // ball follows the text.
        sprite.draw(Graphics2.graphics, 1 + correctValue - 1, 180 + offset, 283, 0);
    }

    private static void drawSlotMarkers() {
        Sprite sprite = cups[0].sprite;
        for (int index = 0; index < cups.length; index++) {
            // Same grid as the cups: index % 3 gives x 60, 120 or 180 and index / 3 gives y 145,
            // 190 or 235; index 4 gives (120, 190). The marker frame is 3 + index.
            sprite.draw(Graphics2.graphics, 3 + index, 60 + index * 60 - index / 3 * 3 * 60, 145 + index / 3 * 45, 0);
        }
    }

    private static void drawCupActors() {
        for (int index = 0; index < cups.length; index++) {
            cups[index].draw();
        }
    }

    private static void setMode(int mode) {
        BallGame.mode = mode;
    }

    // Moves both selected cups one step toward each other's starting position.
    private static void stepSwap() {
        int dx1 = cups[firstIndex].x - firstHomeX;
        int dy1 = cups[firstIndex].y - firstHomeY;
        int dx2 = cups[secondIndex].x - secondHomeX;
        int dy2 = cups[secondIndex].y - secondHomeY;
        // Both cups are at their targets: swapActive goes false, and updateGame then commits the
        // slot exchange.
        if (dx1 == 0 && dy1 == 0 && dx2 == 0 && dy2 == 0) {
            swapActive = false;
            resetCupFrames();
            return;
        }
        byte low;
        // low and high are the smaller and larger of the two indices, whatever order pickSwapPair
        // chose them in.
        byte high = (low = firstIndex < secondIndex ? firstIndex : secondIndex) == firstIndex ? secondIndex : firstIndex;
        int dist = Graphics2.abs(secondHomeX - firstHomeX);
        int wide = 0;
        // Neighbours in a row are 60 apart, so a gap over 70 means the pair wraps between rows,
        // e.g. slots 2 and 3 at x 180 and 60, gap 120; that selects animation 11 instead of 5.
        if (dist > 70) {
            wide = 1;
        }
        // The higher slot gets the mapped animation (8 for 5, 10 for 11) and the lower slot the
        // unmapped one; setAnimation is only called when the animation differs.
        if (cups[high].animation != mapFrame(wide != 0 ? 11 : 5)) {
            cups[high].setAnimation(mapFrame(wide != 0 ? 11 : 5), 1);
        }
        if (cups[low].animation != (wide != 0 ? 11 : 5)) {
            cups[low].setAnimation(wide != 0 ? 11 : 5, 1);
        }
        // Swap animations advance at half the frame time.
        cups[firstIndex].update(Graphics2.frameTime / 2);
        cups[secondIndex].update(Graphics2.frameTime / 2);
        // Each axis moves swapSpeed toward its target, and an axis already at zero is left alone.
        // A step can overshoot, e.g. dy -5 with speed 10 becomes +5, and clampToHome handles that.
        byte stepX1 = (byte) (dx1 < 0 ? 1 : -1);
        if (dx1 != 0) {
            cups[firstIndex].x = cups[firstIndex].x + stepX1 * swapSpeed;
        }
        byte stepY1 = (byte) (dy1 < 0 ? 1 : -1);
        if (dy1 != 0) {
            cups[firstIndex].y = cups[firstIndex].y + stepY1 * swapSpeed;
        }
        byte stepX2 = (byte) (dx2 < 0 ? 1 : -1);
        if (dx2 != 0) {
            cups[secondIndex].x = cups[secondIndex].x + stepX2 * swapSpeed;
        }
        byte stepY2 = (byte) (dy2 < 0 ? 1 : -1);
        if (dy2 != 0) {
            cups[secondIndex].y = cups[secondIndex].y + stepY2 * swapSpeed;
        }
        // Passes the deltas from before this step so clampToHome can detect a sign change.
        clampToHome(dx1, dy1, dx2, dy2);
    }

    // Snaps a cup onto its target once it has reached or passed it.
    private static void clampToHome(int dx, int dy, int dx2, int dy2) {
        int firstDx = cups[firstIndex].x - firstHomeX;
        int firstDy = cups[firstIndex].y - firstHomeY;
        int secondDx = cups[secondIndex].x - secondHomeX;
        int secondDy = cups[secondIndex].y - secondHomeY;
        // A product of zero or less means that axis reached zero or changed sign during the step;
        // the cup snaps only when both axes qualify. For example, dy -5 stepped by 10 gives +5,
        // the product is -25, and y snaps to the target.
        if (firstDx * dx <= 0 && firstDy * dy <= 0) {
            cups[firstIndex].x = firstHomeX;
            cups[firstIndex].y = firstHomeY;
        }
        if (secondDx * dx2 <= 0 && secondDy * dy2 <= 0) {
            cups[secondIndex].x = secondHomeX;
            cups[secondIndex].y = secondHomeY;
        }
    }

    /**
     * Runs after the animated swap, when the two actors sit at each other's slot positions.
     * Exchanging both arrays keeps index i meaning grid slot i for drawing, tapping and scoring.
     */
    private static void swapCupSlots() {
        byte tmp = cupValues[firstIndex];
        cupValues[firstIndex] = cupValues[secondIndex];
        cupValues[secondIndex] = tmp;
        Actor tmpCup = cups[firstIndex];
        cups[firstIndex] = cups[secondIndex];
        cups[secondIndex] = tmpCup;
    }

    private static boolean isSwapActive() {
        return swapActive;
    }

    // Picks a random cup and a neighbour, and records each one's position as the other's target.
    private static void pickSwapPair() {
        int first;
        int second;
        // The neighbour is first plus or minus 1, chosen by a random bit, and falling off either
        // end flips to the other side: with three cups, first 2 plus 1 gives 3, so 1 is used;
        // first 0 minus 1 gives -1, so 1 is used.
        if ((second = (first = Utils.randomBelow(cupValues.length)) + (Graphics2.nextRandom() % 2 == 1 ? -1 : 1)) >= cupValues.length) {
            second = first - 1;
        }
        if (second < 0) {
            second = first + 1;
        }
        firstIndex = (byte) first;
        secondIndex = (byte) second;
        // Each cup's target is the other cup's current position, captured before either one moves.
        secondHomeX = (short) cups[firstIndex].x;
        secondHomeY = (short) cups[firstIndex].y;
        firstHomeX = (short) cups[secondIndex].x;
        firstHomeY = (short) cups[secondIndex].y;
        swapActive = true;
    }

    /**
     * Gives the animation used by the higher-index cup of a swap: 5 becomes 8, 9 and 12 trade
     * places, and 10 and 11 trade places. Other values pass through unchanged.
     */
    private static int mapFrame(int frame) {
        switch (frame) {
            case 5:
                return 8;
            case 9:
                return 12;
            case 10:
                return 11;
            case 11:
                return 10;
            case 12:
                return 9;
            default:
                return frame;
        }
    }

    private static void revealPicked() {
        // A ball cup shows the state for its ball number minus one; an empty cup shows state 4.
        if (cupValues[pickedIndex] != 0) {
            cups[pickedIndex].setAnimation(0 + cupValues[pickedIndex] - 1, 1);
            return;
        }
        cups[pickedIndex].setAnimation(4, 1);
    }

    /**
     * Advances only cups in a reveal state: ball cups in animation 0 or 1 and empty cups in 4.
     * Returns true when the first of these finishes, after setting every cup back to animation 2.
     * Returns false while none has finished or none is in those states.
     */
    private static boolean waitCupsSettled() {
        boolean found = false;
        for (int index = 0; index < cupValues.length; index++) {
            if (cupValues[index] != 0) {
                if (cups[index].animation == 1 || cups[index].animation == 0) {
                    cups[index].update(Graphics2.frameTime);
                    if (cups[index].isFinished()) {
                        resetCupFrames();
                        return true;
                    }
                }
            } else if (cups[index].animation == 4) {
                cups[index].update(Graphics2.frameTime);
                if (cups[index].isFinished()) {
                    resetCupFrames();
                    return true;
                }
            }
        }
        return found;
    }

    private static void resetCupFrames() {
        for (int index = 0; index < cups.length; index++) {
            cups[index].setAnimation(2, 1);
        }
    }

    private static void assignBalls() {
        // Ball b goes to slot slots[b] with number b + 1 and animation b, so with two balls the
        // cups show animations 0 and 1.
        int[] slots = Utils.randomDistinct(0, cups.length, ballCount);
        int value = 1;
        // Clears old balls before the new ones are written.
        resetCups();
        for (int ball = 0; ball < ballCount; ball++) {
            cupValues[slots[ball]] = (byte) value;
            cups[slots[ball]].setAnimation(0 + ball, 1);
            value++;
        }
        // value is now ballCount + 1 and is the upper argument when drawing which ball number must
        // be found.
        correctValue = (byte) Graphics2.randomInRange(1, value);
    }

    private static void resetCups() {
        for (int index = 0; index < cupValues.length; index++) {
            cupValues[index] = 0;
            cups[index].setAnimation(2, 1);
        }
    }

    /**
     * -1 marks that there is no pair and no targets.
     */
    private static void resetHomePositions() {
        secondHomeX = -1;
        secondHomeY = -1;
        firstHomeX = -1;
        firstHomeY = -1;
        firstIndex = -1;
        secondIndex = -1;
    }

    /**
     * Animation 3 on all cups; phase 4 then waits in checkCupsReached for it to finish.
     */
    private static void showCupsOpen() {
        for (int index = 0; index < cups.length; index++) {
            cups[index].setAnimation(3, 1);
        }
    }

    private static boolean checkCupsReached() {
        boolean found = false;
        for (int index = 0; index < cups.length; index++) {
            cups[index].update(Graphics2.frameTime);
            if (cups[index].isFinished()) {
                found = true;
                // Uses the same default as initLevel: 3 / 2 = 1 for three cups, 6 / 2 + 1 = 4 for
                // six, and 9 / 2 = 4 for nine.
                pickedIndex = cups.length % 2 == 0 ? (byte) ((cups.length >> 1) + 1) : (byte) (cups.length >> 1);
                break;
            }
        }
        return found;
    }

    private static void updateGame() {
        switch (mode) {
            case 0:
                // Either trigger starts a round: a scroll position of 128 mod 256 while
                // LevelController is active, or ButtonInput.gameSprite finishing.
                if (LevelController.active && LevelController.getScrollPos() % 256 == 128) {
                    setMode(2);
                    phase = 0;
                    pickMade = false;
                    assignBalls();
                }
                if (ButtonInput.gameSprite.isFinished()) {
                    setMode(2);
                    phase = 0;
                    pickMade = false;
                    assignBalls();
                }
                break;
            case 1:
            case 3:
                // stateTimer is 0 after initLevel, so with a positive frame time the first frame
                // here goes below zero at once. Mode 1 reports true to setWon and mode 3 reports
                // false.
                stateTimer -= Graphics2.frameTime;
                if (stateTimer < 0) {
                    ButtonInput.setWon(mode == 1);
                    ButtonInput.startTimer(0, false);
                    stateTimer = 6000;
                    ButtonInput.hideCursor();
                    setMode(4);
                    return;
                }
                break;
            case 2:
                switch (phase) {
                    case 0:
                        // Waits for the reveal animations set by assignBalls to end and for the
                        // cursor to finish before mixing starts.
                        if (!LevelController.aligned && ButtonInput.isCursorDone() && waitCupsSettled()) {
                            phase = 1;
                            solveTimer = 4000;
                            pickSwapPair();
                        }
                        break;
                    case 1:
                        if (isSwapActive()) {
                            stepSwap();
                            solveTimer -= Graphics2.frameTime;
                            GameState.playSound(0, 26, 1);
                            break;
                        }
                        // A swap has just ended, and it is committed before another starts or
                        // solving begins, so the arrays always match the positions on screen.
                        swapCupSlots();
                        // solveTimer is checked only between swaps, so a swap that has started
                        // always completes, even after 4000 ms.
                        if (solveTimer < 0) {
                            phase = 2;
                            resetHomePositions();
                            if (LevelController.active) {
                            }
                            break;
                        }
                        pickSwapPair();
                        break;
                    case 2:
                        // handleTouch has already scored this pick.
                        if (pickMade) {
                            phase = 3;
                            revealPicked();
                        }
                        break;
                    case 3:
                        // Once the reveal ends, the result cursor appears 30 pixels below the
                        // picked cup. Clearing pickMade lets the next block run after that cursor
                        // finishes.
                        if (waitCupsSettled()) {
                            int x = cups[pickedIndex].x;
                            int y = cups[pickedIndex].y + 30;
                            if (cupValues[pickedIndex] == correctValue) {
                                ButtonInput.showCursorSuccessAt(x, y);
                            } else {
                                ButtonInput.showCursorFailAt(x, y);
                            }
                            pickMade = false;
                            resetCupFrames();
                        }
                        // With LevelController active, a positive score resets the score and moves
                        // to the next page, otherwise it moves to the previous page, and mode 0
                        // waits for the next trigger. Otherwise all cups open.
                        if (!pickMade && ButtonInput.isCursorDone()) {
                            if (LevelController.active) {
                                if (score > 0) {
                                    score = 0;
                                    ButtonInput.setPlayerScore(score);
                                    LevelController.nextPage();
                                } else {
                                    LevelController.prevPage();
                                }
                                mode = 0;
                            } else {
                                showCupsOpen();
                            }
                            phase = 4;
                        }
                        break;
                    case 4:
                        if (checkCupsReached()) {
                            ButtonInput.showCursorNeutralCentered();
                            phase = 5;
                        }
                        break;
                    case 5:
                        if (ButtonInput.isCursorDone()) {
                            // Starts the next round with new balls at the cups' current slots.
                            assignBalls();
                            phase = 0;
                        }
                        break;
                    default:
                        break;
                }
                // Checked after every phase step: an expired timer outside LevelController mode
                // ends play through mode 1.
                if (mode != 3 && mode != 1 && ButtonInput.getTimeRemaining() <= 0L && !LevelController.active) {
                    setMode(1);
                    return;
                }
                break;
            case 4:
                // Mode -1 matches no case, so updateGame does nothing after closing.
                ButtonInput.closeGame();
                setMode(-1);
                return;
            default:
                break;
        }
    }

    private static void handleTouch() {
        switch (mode) {
            case 2:
                {
                    int touched;
                    if (phase == 2 && !LevelController.aligned && (touched = Graphics2.getLastKey()) != -1 && !pickMade) {
                        // Key code minus 7 gives the slot, so code 7 picks slot 0. Out-of-range
                        // results are ignored and leave pickMade false.
                        pickedIndex = (byte) (touched - 7);
                        if (pickedIndex < cupValues.length && pickedIndex >= 0) {
                            if (cupValues[pickedIndex] == correctValue) {
                                // Score counts correct picks and is sent to ButtonInput at once.
                                score++;
                                ButtonInput.setPlayerScore(score);
                            }
                            pickMade = true;
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Every case returns except 0 and 7, which break out to queue the cup sprite resources.
     * Command 1 loads one queued resource per call and builds the level once loadNext returns
     * false. Command 2 starts a 45 s or 60 s timer, depending on Settings.isInPlay. Commands 3, 4
     * and 5 update, handle touch and draw; 6 clears the level; 9 resets positions and score.
     */
    public static void handleCommand(int command) {
        switch (command) {
            case 0:
                break;
            case 1:
                if (!ResourceLoader.loadNext()) {
                    initLevel();
                    ResourceLoader.finishLoading();
                    return;
                }
                return;
            case 2:
                if (Settings.isInPlay()) {
                    ButtonInput.startTimer(45000, true);
                } else {
                    ButtonInput.startTimer(60000, true);
                }
                ButtonInput.setInit(true);
                return;
            case 3:
                updateGame();
                return;
            case 4:
                handleTouch();
                return;
            case 5:
                drawScreen();
                return;
            case 6:
                clearLevel();
                return;
            case 7:
                if (LevelController.active) {
                    TextPager.reset();
                    LevelController.jumpTo(0);
                    TextPager.setPage(0);
                }
                ButtonInput.hideCursor();
                ButtonInput.setPlayerScore(0);
                ButtonInput.clearScreenBuffer();
                clearLevel();
                break;
            case 9:
                resetLevel();
                ButtonInput.hideCursor();
                score = 0;
                ButtonInput.setPlayerScore(score);
                return;
            default:
                return;
        }
        // Queues path "/18" for category 9, which initLevel later reads as resource 1 of that
        // path, then stops the timer.
        byte[] frames = {8};
        String[] paths = {"/18"};
        int[] counts = {2};
        ResourceLoader.beginCategory(9);
        ResourceLoader.queue(frames, paths, counts, 2);
        ButtonInput.startTimer(0, false);
    }

    private static void clearLevel() {
        cups = null;
        cupValues = null;
        ballCount = 0;
        // Phase -1 matches no phase case.
        phase = -1;
    }

    private static void initLevel() {
        if (GameCanvas.backgroundImage != null) {
            GameCanvas.backgroundImage = null;
        }
        stateTimer = 0;
        score = 0;
        ButtonInput.setPlayerScore(score);
        Sprite cupSprite = (Sprite) ResourceLoader.getResource("/18", 1);
        // Three cups per difficulty step (3, 6 or 9), laid out three per row; difficulty 2 hides
        // two balls, the others hide one.
        cups = new Actor[(Settings.difficulty + 1) * 3];
        cupValues = new byte[(Settings.difficulty + 1) * 3];
        ballCount = (byte) (Settings.difficulty == 2 ? 2 : 1);
        for (int index = 0; index < cups.length; index++) {
            cups[index] = new Actor();
            cups[index].setSprite(cupSprite);
            cups[index].setAnimation(2, 1);
            cups[index].setPosition(60 + index * 60 - index / 3 * 3 * 60, 145 + index / 3 * 45);
        }
        mode = 0;
        resetHomePositions();
        swapSpeed = (short) (5 * (Settings.difficulty + 1));
        pickedIndex = cups.length % 2 == 0 ? (byte) ((cups.length >> 1) + 1) : (byte) (cups.length >> 1);
    }

    /**
     * Puts the cups back on the grid and returns to mode 0 without allocating new arrays; command
     * 9 clears the score itself.
     */
    private static void resetLevel() {
        for (int index = 0; index < cups.length; index++) {
            cups[index].setAnimation(2, 1);
            cups[index].setPosition(60 + index * 60 - index / 3 * 3 * 60, 145 + index / 3 * 45);
        }
        mode = 0;
        resetHomePositions();
        pickedIndex = cups.length % 2 == 0 ? (byte) ((cups.length >> 1) + 1) : (byte) (cups.length >> 1);
    }

    private static void addCupButtons() {
        GameCanvas.resetButtons();
        for (int index = 0; index < cups.length; index++) {
            // Each tap area is 40 by 43 pixels, starting 20 pixels up and left of the cup's grid
            // point, and sends keypadDigits[index].
            GameCanvas.addButton(LayoutConstants.keypadDigits[index], 60 + index * 60 - index / 3 * 3 * 60 - 20, 145 + index / 3 * 45 - 20, 40, 43);
        }
    }
}
