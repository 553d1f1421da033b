/**
 * Arithmetic shooter screen.
 * Arrows carrying sums approach the center; typing the answer fires a bullet at the matching arrow.
 * One command switch drives loading, updating and painting.
 */
public final class GameScreen2 implements GameConstants {

    /**
     * Indexed by the operator field, bits 12 to 15, of an answer code. The order matches the
     * switch in checkAnswer: 0 adds, 1 subtracts, 2 multiplies and 3 divides.
     */
    private static final String[] operatorSymbols = { "+", "-", "X", "/" };

    /**
     * centerCol is the fixed column where the dial, board and texts are drawn. centerX and centerY
     * are the point arrows are aimed at when they launch and each time they move.
     */
    private static final int centerCol = GameConstants.midX;
    static int centerX = centerCol, centerY = GameConstants.screenCenterY;
    /**
     * Counts milliseconds down in states 1 and 3. setState starts it at 1000, and updateState
     * subtracts Graphics2.frameTime on each update.
     */
    private static int stateTimer;
    //Arrow position and data
    private static int[] arrX, arrY, arrSpeed, arrAngle;

    /**
     * Animation index picked at random for each arrow at launch and passed to its actor's
     * setAnimation.
     */
    private static byte[] arrT;
    /**
     * Each code packs one sum: the first operand in bits 16 to 27, the operator in bits 12 to 15
     * and the second operand in bits 0 to 11. For 7-3 this is 7<<16 | 1<<12 | 3 = 0x71003. The
     * value -1 marks a slot with no sum.
     */
    private static int[] arrAnsCodes;
    /**
     * Pixel distance of each live arrow from the center, refreshed in checkAnswer and passed to
     * Graphics2.sortIndices to pick the order in which arrows are matched. A free slot keeps its
     * last value, which starts as -1.
     */
    private static int[] arrDist;
    /**
     * Parallel arrays, one slot per bullet, with positions in Graphics2 fixed point.
     */
    private static int[] bulletX, bulletY, bulletAngle, bulletSpeed;
    /**
     * Both come from the stage data. spawnInterval is compared with the drop in
     * ButtonInput.getTimeRemaining since the last launch.
     */
    private static int spawnInterval, timeLimit;
    /**
     * Highest operator index that randomCode may choose, so 0 allows only addition and 3 allows
     * all four operators.
     */
    private static byte maxOperator;

    /**
     * gState is -1 after reset or closing, 0 while waiting to start, 2 during play, 1 for the
     * pause after a win, 3 for the pause after a loss and 4 for closing. currentInput is -1 while
     * nothing is typed.
     */
    private static int dialAngle, score, pTimer, gState, currentInput;
    /**
     * pulseDown is the direction of pTimer. inputVisible is the blink phase of the empty-input
     * cursor. waitClear blocks digit entry after a shot. resetOnClear is set when an arrow reaches
     * the center in LevelController mode, so the finished burst rewinds pages.
     */
    private static boolean pulseDown, inputVisible, waitClear, resetOnClear;
    /**
     * The ButtonInput.getTimeRemaining value recorded at the last spawn.
     */
    private static long lastLaunch;
    /**
     * Starts at 3 in loadLevel and drops by one for each arrow that reaches the center outside
     * LevelController mode.
     */
    private static byte life;
    /**
     * Range for spawnArrow's random speed. The speed is a fixed-point step that mulFixed scales by
     * the heading's cosine and sine.
     */
    private static short arrMinSpeed;
    private static short arrMaxSpeed;

    /**
     * Slot counts for arrows and bullets. loadLevel sets both to the same stage value.
     */
    private static byte arrCount;
    private static byte bulletCount;
    /**
     * While true, paint draws fadeActor instead of the dial, and updateState advances the fade
     * instead of the arrows.
     */
    private static boolean fade;
    private static Sprite fadeSprite, dialSprite, arrowSprite, burstSprite, boardSprite, lifeSprite;
    private static Actor[] arrActors;
    private static Actor[] burstActors, bulletActors;
    private static Actor introActor, fadeActor;

    /**
     * The HUD is painted in every state, but bullets and arrows only in state 2. Arrows are drawn
     * after bullets, so they cover them.
     */
    private static void paint() {

        if (fade) {
            fadeActor.draw();
        } else {
            drawDial();
        }
        drawHud();
        switch (gState) {
            case 2:
                drawBullets();
                drawArrows();
                break;
        }
    }

    // ── HUD ──
    private static void drawHud() {

        MenuScreen.clearOverlay();
        MenuScreen.setOverlay(1600786346, 80);
        boardSprite.draw(Graphics2.graphics, 5, centerCol, 219, 0);

        TextRenderer.getMenuFont().setPalette(0);

        // The prompt is hidden while LevelController.aligned is set. The same flag also blocks
        // keys in handleKey and stops tickArrows.
        if (!LevelController.aligned) {
            TextRenderer.getMenuFont().drawText(Graphics2.graphics, "Input Answer", centerCol, 302, 1);
        }

        // A typed number is drawn at y 219. While nothing is typed, a blinking "_" is drawn lower,
        // at y 283.
        if (currentInput != -1) {
            String s = new StringBuffer().append("").append(currentInput).toString();
            TextRenderer.getTitleFont().drawText(Graphics2.graphics, s, centerCol, 219, 3);
        } else {
            String s = "_";

            // Visibility flips on each paint where frameCount is a multiple of 10, so at one paint
            // per frame the cursor is shown for 10 frames and hidden for 10.
            if (Graphics2.frameCount % 10 == 0) {
                inputVisible = !inputVisible;
            }

            if (inputVisible) {
                TextRenderer.getTitleFont().drawText(Graphics2.graphics, s, centerCol, 283, 3);
            }
        }

        for (int h = 0; h <3; h++) {
            // Slots below life use frame 0 and the rest use frame 1. With life 2, slots 0 and 1
            // show frame 0 and slot 2 shows frame 1. Once life is below 0, every slot shows frame
            // 1.
            lifeSprite.draw(Graphics2.graphics, h < life ? 0 : 1, livesX + h * 25, 35, 0);
        }
        TextRenderer.getSmallFont().setPalette(1);
        TextRenderer.getSmallFont().drawText(Graphics2.graphics, "Lives ", 120, 50, 3);

        KeypadMenu.drawDialPad(3, 236);
    }


    /**
     * Moves the pulse timer up and down between its limits.
     */
    private static void updatePulse(){
        // Each move is 4 in the current direction. The limits are tested before the move, so
        // pTimer can pass them by up to 4: moving up from 148 gives 152, and only then does the
        // direction flip.
        int step = 1;
        if (pulseDown) {
            step = -1;
        }
        if (pTimer <= 5) {
            pulseDown = false;
        }
        if (pTimer >= 150) {
            pulseDown = true;
        }
        // pTimer moves only when the clock's remainder mod 250 is 101 to 249, which is 149 ms out
        // of every 250.
        if (Graphics2.currentTime() % 250 > 100) {
            pTimer += step * 4;
        }
    }

    // ── Bullets ──
    private static void spawnBullet(int x, int y, int angle, int speed) {

        // Takes the first slot whose bulletSpeed is 0. If every slot is live, oldIndex stays -1
        // and the shot is dropped with no other effect.
        int oldIndex = -1;

        for (int i = 0; i < bulletCount; i++) {
            if (bulletSpeed[i] == 0) {
                oldIndex = i;

                break;
            }
        }


        if (oldIndex != -1) {
            // A nonzero bulletSpeed marks the slot as live.
            bulletSpeed[oldIndex] = speed;
            bulletX[oldIndex] = x;
            bulletY[oldIndex] = y;
            bulletAngle[oldIndex] = angle;
        }

    }

    /**
     * Plays a sound and zeroes the slot, which marks it free. It is called when a bullet hits an
     * arrow and when it leaves the screen.
     */
    private static void freeBullet(int index) {

    	GameState.playSound(0, 20, 1);
        bulletSpeed[index] = 0;
        bulletX[index] = 0;
        bulletY[index] = 0;
        bulletAngle[index] = 0;
    }

    // ── Arrows ──

    private static void drawArrows() {

        // Bursts are drawn for every slot whether or not its arrow is live, because a burst keeps
        // playing after resetArrow has freed the arrow.
        for (int i = 0; i < arrCount; i++) {
            if (arrSpeed[i] != 0) {
                int x = Graphics2.fromFixed(arrX[i]);
                int y = Graphics2.fromFixed(arrY[i]);
                arrActors[i].setPosition(x, y);
                arrActors[i].draw();
                drawArrowBox(i, x, y);
            }
            if (burstActors[i].sprite != null) {
                burstActors[i].draw();
            }
        }
    }


    /**
     * The label box goes on the side of the arrow away from the center's row, offset by half the
     * current frame's width. For a frame 30 wide, an arrow below the center gets s = 15 and a box
     * from y+15 to y+35. An arrow above gets s = -15 and tp = -35, so the box spans y-35 to y-15.
     */
    private static void drawArrowBox(int a, int x, int y) {

        int d = 1;

        if (y < screenCenterY) {
            d = -1;
        }

        int s = 0;
        int tp = 0;
        int f = arrActors[a].animation;
        int g = arrActors[a].frame;
        int frm = arrActors[a].sprite.frameIndex(f, g);
        s = d * (arrActors[a].sprite.getWidth(frm) >> 1);
        tp = s + (d < 0 ? -20 : 0);
        Graphics2.setColor(0x000000);
        // A 42 by 22 black rectangle is drawn one pixel up and left of the 40 by 20 grey one,
        // which leaves a one-pixel border around it.
        Graphics2.fillRoundRect(x - 20 - 1, y + tp - 1, 42, 22, 10, 10);
        Graphics2.setColor(0x999999);
        Graphics2.fillRoundRect(x - 20, y + tp, 40, 20, 10, 10);
        drawCodeLabel(a, x, ((y + tp) + 10));
    }

    private static final void drawCodeLabel(int i, int x, int y) {
        // Unpacks the same fields as checkAnswer. For 0x71003, hi is 7, op is 1 and lo is 3, which
        // gives the label "7-3".
        int hi = (arrAnsCodes[i] & 0x0fff0000) >> 16;
        int lo = arrAnsCodes[i] & 0x0fff;
        int op = (arrAnsCodes[i] & 0x0000f000) >> 12;
        String s = new StringBuffer().append("").append(hi).append("").append(operatorSymbols[op]).append("").append(lo).toString();
        TextRenderer.getSmallFont().setPalette(3);
        TextRenderer.getSmallFont().drawText(Graphics2.graphics, s, x, y, 3);
    }

    private static void aimArrow(int a, int tX, int tY) {

        if (a >= 0) {
            int newAngle = 0;
            // The vector points from the target to the arrow. A zero angle at the target's x means
            // the arrow has arrived, and it is reset instead of moved.
            newAngle = Graphics2.angleOf(arrX[a] - Graphics2.toFixed(tX), arrY[a] - Graphics2.toFixed(tY));
            // The heading is recomputed from the current position on every call, so the arrow's
            // path follows the target rather than keeping its launch heading.
            arrAngle[a] = newAngle;
            if (newAngle != 0 || arrX[a] != Graphics2.toFixed(tX)) {
                // An arrSpeed of 0 marks the slot as free. Callers must check arrSpeed before they
                // touch the slot.
                int dX = Graphics2.mulFixed(Graphics2.cos(arrAngle[a]), arrSpeed[a]);
                int dY = Graphics2.mulFixed(Graphics2.sin(arrAngle[a]), arrSpeed[a]);
                arrX[a] = Graphics2.addFixed(arrX[a], dX);
                arrY[a] = Graphics2.addFixed(arrY[a], dY);
                // The arrow's animation advances only on updates where it moved.
                arrActors[a].update(Graphics2.frameTime);
                return;
            }
            // Freeing the arrow here also starts a burst at its last position.
            resetArrow(a);
        }
    }

    private static final void launchArrow(int x, int y, int speed) {

        // Takes the first slot whose arrSpeed is 0. When every slot is live, no arrow is launched
        // and the call has no effect.
        int a = -1;

        for (int i = 0; i < arrCount; i++) {
            if (arrSpeed[i] == 0) {
                a = i;
                break;
            }
        }

        if (a != -1) {
            arrT[a] = (byte) Graphics2.randomInRange(0, 7);
            arrSpeed[a] = speed;
            arrX[a] = x;
            arrY[a] = y;
            // The answer code is chosen at launch and stays fixed until resetArrow sets it to -1.
            arrAnsCodes[a] = randomCode();
            arrActors[a].setAnimation(arrT[a], -1);
            // initial heading relative to the center
            arrAngle[a] = Graphics2.angleOf(x - Graphics2.toFixed(centerX), y - Graphics2.toFixed(centerY));
        }
    }

    private static final int randomCode() {

        int code = 0;
        // In LevelController mode the code is always 1<<16 | 0<<12 | 1, which is the sum 1+1 with
        // answer 2.
        if (LevelController.active) return 65537;
        // maxOperator is one less than the stage's operator count, so op runs over the first
        // operators in operatorSymbols. This assumes Graphics2.randomInRange treats its upper
        // bound as exclusive, as the calls with 10 for single digits suggest.
        int op = Graphics2.randomInRange(0, maxOperator + 1);
        int num1 = Graphics2.randomInRange(0, 10);
        // A divisor is never 0 (checkAnswer divides hi by lo).
        int num2 = Graphics2.randomInRange(op == 3 ? 1 : 0, 10);
        // subtraction keeps the larger number first
        if (op == 1 && num1 <= num2) {
            code = (num2 << 16 | op << 12 | num1);
        } else {
            code = (num1 << 16 | op << 12 | num2);
        }
        return code;
    }

    private static void resetArrow(int a) {
        // The burst is placed at the arrow's pixel position before that position is zeroed below.
        // arrAngle is left as it is because launchArrow sets it again.
        burstActors[a].setSprite(burstSprite);
        burstActors[a].setAnimation(0, 1);
        burstActors[a].setPosition(Graphics2.fromFixed(arrX[a]), Graphics2.fromFixed(arrY[a]));
        arrSpeed[a] = 0;
        arrT[a] = 0;
        arrX[a] = 0;
        arrY[a] = 0;
        arrAnsCodes[a] = -1;
    }

    private static void tickArrows() {

        // Per live arrow: move it, test it against bullets, then test it against the center. A hit
        // frees the arrow first, and touchesCenter checks arrSpeed again, so a shot arrow is never
        // also counted as reaching the center.
        for (int i = 0; i < arrCount; i++) {

            if (arrSpeed[i] != 0) {
                aimArrow(i, centerX, centerY);
                if (collidesWithBullet(i)) {
                    resetArrow(i);
                    currentInput = -1;
                    waitClear = false;
                    // Each bullet hit clears the input, unlocks typing and adds one to the score.
                    score++;
                }
                if (touchesCenter(i)) {
                    if (LevelController.active) {
                        resetArrow(i);
                        GameState.playSound(0, 20, 1);
                        resetOnClear = true;
                    } else {
                        ButtonInput.startCursorFailAt(156, 195);
                        resetArrow(i);
                        currentInput = -1;
                        // Life goes 3, 2, 1, 0, -1, so the fourth arrow to reach the center starts
                        // the fade and, later, the loss.
                        life -= 1;
                        waitClear = false;
                        if (life < 0) {
                            fade = true;
                            fadeActor.setAnimation(0, 1);
                            fadeActor.setPosition(centerCol, screenCenterY);
                        }
                    }
                }
            }


            // burstActors play the burst animation left where an arrow was cleared. Setting its sheet
            // to null marks the burst as done, so it is neither updated nor drawn again.
            if (burstActors[i].sprite != null) {
                burstActors[i].update(Graphics2.frameTime);

                // In LevelController mode each finished burst moves the page. It goes back two
                // pages and returns to state 0 if an arrow had reached the center, and otherwise
                // goes forward one.
                if (burstActors[i].isFinished()) {
                    if (LevelController.active) {
                        currentInput = -1;
                        if (resetOnClear) {
                            LevelController.prevPage();
                            LevelController.prevPage();
                            setState(0);
                            resetOnClear = false;
                        } else {
                            LevelController.nextPage();
                        }
                    }
                        burstActors[i].sprite = null;
                }
            }
        }
    }

    /**
     * Builds x, y, width, height boxes for the arrow's current frame and dial frame 0, each
     * centered on its own position, and tests them with Utils.intersects. A free slot returns
     * false.
     */
    private static boolean touchesCenter(int i) {

        boolean res = false;
        if (arrSpeed[i] != 0) {
            int[] bound1 = new int[4];
            int[] bound2 = new int[4];
            int f = arrActors[i].animation;
            int g = arrActors[i].frame;
            int frm = arrActors[i].sprite.frameIndex(f, g);
            bound1[2] = arrActors[i].sprite.getWidth(frm);
            bound1[3] = arrActors[i].sprite.getHeight(frm);
            int xR = Graphics2.fromFixed(arrX[i]);
            int yR = Graphics2.fromFixed(arrY[i]);
            bound1[0] = xR - (bound1[2] >> 1);
            bound1[1] = yR - (bound1[3] >> 1);
            bound2[2] = dialSprite.getWidth(0);
            bound2[3] = dialSprite.getHeight(0);
            bound2[0] = centerCol - (bound2[2] >> 1);
            bound2[1] = screenCenterY - (bound2[3] >> 1);

            if (Utils.intersects(bound1, bound2)) {
                res = true;
            }
        }
        return res;
    }

    // ── Angle ──

    private static int computeAngle(int arrA) {

        // Negates the angleOf result for the vector from the arrow to the center, then adds
        // Graphics2.angleOffset. checkAnswer uses this value for the dial and undoes the offset
        // for the bullet heading.
        return -Graphics2.angleOf(Graphics2.toFixed(centerCol) - arrX[arrA],
                         Graphics2.toFixed(screenCenterY) - arrY[arrA]) +
                    Graphics2.angleOffset;
    }



    // ── Collision ──

    private static boolean collidesWithBullet(int a) {
        int f = arrActors[a].animation;
        int g = arrActors[a].frame;
        int frm = arrActors[a].sprite.frameIndex(f, g);
        int sh = arrActors[a].sprite.getHeight(frm);
        int sw = arrActors[a].sprite.getWidth(frm);
        int xR = Graphics2.fromFixed(arrX[a]);
        int yR = Graphics2.fromFixed(arrY[a]);
        int x1 = xR - (sw >> 1);
        int y1 = yR - (sh >> 1);
        int[] bounds = new int[4];
        // bounds is ordered top, bottom, left, right. This differs from the x, y, w, h layout that
        // touchesCenter passes to Utils.intersects.
        bounds[0] = y1;
        bounds[1] = y1 + sh;
        bounds[2] = x1;
        bounds[3] = x1 + sw;
        int bx = 0;
        int by = 0;
        boolean collision = false;

        for (int i = 0; i < bulletCount; i++) {
            if (bulletSpeed[i] != 0) {
                bx = bulletX[i];
                by = bulletY[i];
                collision = Utils.containsPoint(Graphics2.fromFixed(bx), Graphics2.fromFixed(by), bounds);
            }
            if (collision) {
                freeBullet(i);
                return true;
            }
        }
        return false;
    }

    // ── Dial ──
    private static void drawDial() {

    	// A dark disc 50 pixels across is drawn behind the dial. The dial frame is degrees*75/360,
    	// so 90 degrees gives 6750/360 = 18 after integer division.
    	Graphics2.setColor(0x282625);
        Graphics2.fillArc(centerCol - 25, screenCenterY - 25, 50, 50, 0, 360);
        int f = 0;
        int d = Graphics2.toDegrees(dialAngle);
        f = (d * 75) / 360;
        dialSprite.draw(Graphics2.graphics, 0 + f, centerCol, screenCenterY, 0);
    }

    // ── Bullets ──

    private static void drawBullets() {


        // Each bullet is drawn as a line from a point 3 pixels behind it along its heading to its
        // position, with its actor drawn on top.
        for (int i = 0; i < bulletCount; i++) {
            if (bulletSpeed[i] != 0) {
                int f = Graphics2.mulFixed(Graphics2.cos(bulletAngle[i]), Graphics2.toFixed(3));
                int g = Graphics2.mulFixed(Graphics2.sin(bulletAngle[i]), Graphics2.toFixed(3));
                int xR = Graphics2.fromFixed(bulletX[i]);
                int yR = Graphics2.fromFixed(bulletY[i]);
                int bx = Graphics2.fromFixed(Graphics2.subFixed(bulletX[i], f));
                int by = Graphics2.fromFixed(Graphics2.subFixed(bulletY[i], g));
                Graphics2.setColor(0xff0faf);
                Graphics2.drawLine(bx, by, xR, yR);
                bulletActors[i].setPosition(xR, yR);
                bulletActors[i].draw();
            }
        }
    }

    /**
     * Moves each live bullet by its speed along its heading. A bullet is freed once its pixel y is
     * at most 0, or its x is at most 0 or greater than 240. Freeing it also clears waitClear, so
     * after a miss the player can type again.
     */
    private static void moveBullets() {

        for (int i = 0; i < bulletCount; i++) {
            if (bulletSpeed[i] != 0) {
                bulletActors[i].update(Graphics2.frameTime);
                int dX = Graphics2.mulFixed(Graphics2.cos(bulletAngle[i]), bulletSpeed[i]);
                int dY = Graphics2.mulFixed(Graphics2.sin(bulletAngle[i]), bulletSpeed[i]);
                bulletX[i] = Graphics2.addFixed(bulletX[i], dX);
                bulletY[i] = Graphics2.addFixed(bulletY[i], dY);
                if (Graphics2.fromFixed(bulletY[i]) <= 0 || Graphics2.fromFixed(bulletX[i]) <= 0 ||
                    Graphics2.fromFixed(bulletX[i]) > 240) {
                    freeBullet(i);
                    waitClear = false;
                }
            }
        }
    }

    private static void resetAllArrows() {
        // Every slot, live or free, goes through resetArrow, so each one also starts a burst.
        for (int i = 0; i < arrCount; i++) {
            resetArrow(i);
        }
    }

    /**
     * Only states 1 and 3 do extra work: they start the 1000 ms end pause and stop the ButtonInput
     * timer.
     */
    private static void setState(int s) {
        gState = s;
        switch (s) {
            case 1:
            case 3:
                stateTimer = 1000;
                ButtonInput.disableTimer();
                break;
        }
    }

    // ── Game logic ──

    private static void updateState() {
        switch (gState) {
            case 0:
                // Play starts once ButtonInput.gameSprite has finished. One arrow is spawned at
                // once and the score is reset.
                if (ButtonInput.gameSprite.isFinished()) {
                    setState(2);
                    lastLaunch = ButtonInput.getTimeRemaining();
                    spawnArrow();
                    score = 0;
                    ButtonInput.setPlayerScore(score);
                }
                // In LevelController mode, a scroll position that leaves 128 mod 256 launches a
                // single arrow at pixel (250, 50) with speed 512 and starts play.
                if (LevelController.active && (LevelController.getScrollPos() % 256 == 128)) {
                    launchArrow(Graphics2.toFixed(250), Graphics2.toFixed(50), 512);
                    lastLaunch = ButtonInput.getTimeRemaining();
                    setState(2);
                }
                break;

            case 1:
            case 3:
                // Short pause before leaving the round
                stateTimer -= Graphics2.frameTime;
                if (stateTimer < 0) {
                    // State 1 is reported as a win and state 3 as a loss. State 4 then closes the
                    // game on the next update, and state -1 makes later updates do nothing.
                    ButtonInput.setWon(gState == 1);
                    stateTimer = 6000;
                    ButtonInput.hideCursor();
                    setState(4);
                    return;
                }
                break;

            case 2:
                // For example, with spawnInterval 2000, lastLaunch 60000 and 57900 remaining, the
                // difference is 2100, so an arrow spawns and lastLaunch becomes 57900.
                introActor.update(Graphics2.frameTime);
                // A new arrow is spawned each time more than spawnInterval has passed since the last
                // launch. The sign order lastLaunch - currentTime assumes the Hud clock counts
                // down.
                if (lastLaunch - ButtonInput.getTimeRemaining() > spawnInterval) {
                    if (!LevelController.active) spawnArrow();
                    lastLaunch = ButtonInput.getTimeRemaining();
                }
                // In LevelController mode, while the scroll position is below 256, an arrow is
                // within 220 pixels and aligned is clear, slot 0's speed is set to 128.
                if (LevelController.active && (LevelController.getScrollPos() < 256) && anyArrowNear() && !LevelController.aligned) {
                    arrSpeed[0] = 128;
                }
                moveBullets();

                // During the fade, arrows are frozen. When the fade finishes, every arrow is
                // cleared and the fade actor is emptied.
                if (!fade) {
                    if (!LevelController.aligned) {
                        tickArrows();
                    }
                } else {
                    fadeActor.update(Graphics2.frameTime);
                    if (fadeActor.isFinished()) {
                        resetAllArrows();
                        fadeActor.setAnimation(-1, -1);
                        fade = false;
                    }
                }
                ButtonInput.setPlayerScore(score);
                updatePulse();
                // Outside LevelController mode the round ends when time runs out or when life is
                // below 0 and the fade has finished. It is a loss if life is below 0 and a win
                // otherwise.
                if ((gState != 3 && gState != 1) &&
                    gState != 4 && (ButtonInput.getTimeRemaining() <= 0L ||
                                    (life < 0 && fadeActor.isFinished())) && !LevelController.active) {
                    if (life < 0) {
                        setState(3);
                    } else {
                        setState(1);
                    }
                    return;
                }
                break;

            case 4:
                ButtonInput.closeGame();
                setState(-1);
                return;
        }
    }

    private static boolean anyArrowNear() {

        // Returns true at the first live arrow whose center is within 220 pixels of the screen
        // center.
        boolean res = false;
        for (int i = 0; i < arrCount; i++) {
            if (arrSpeed[i] != 0) {
                int xR = Graphics2.fromFixed(arrX[i]);
                int yR = Graphics2.fromFixed(arrY[i]);
                if (Utils.distance(xR, centerCol, yR, screenCenterY) <= 220) {
                    return true;
                }
            }
        }
        return res;
    }

    // ── Input ──

    private static void handleKey() {
        // Keys are ignored while LevelController.aligned is set or while a shot is pending
        // (waitClear).
        if (!LevelController.aligned && !waitClear) {
            int key;

            // Key codes 6 to 15 map to the digits 0 to 9, and key 17 clears the input.
            // A held digit counts once: getLastKey stays set while the key is down.
            if ((key = Graphics2.getLastKey()) >= 6 && key <= 15 && Graphics2.isKeyPressed(key)) {
                appendDigit(key - 6);
                return;
            }
            // The clear key is acted on from getLastKey alone, without the isKeyPressed check that
            // digits need.
            if (key == 17) {

                currentInput = -1;
                GameState.playSound(0, 17, 1);

            }
        }
    }

    private static void spawnArrow() {

        // A negative y spawns the arrow above the top edge. Otherwise it comes in from the left or
        // right side at that y.
        int spawnY = Graphics2.randomInRange(-30, 160);
        int edgeX = 0;
        int spawnX = 0;

        if (spawnY < 0) {

            // Random horizontal position for top-spawned arrows
            spawnX = Graphics2.randomInRange(0, 240);

            // Top spawns are pushed out of the middle band. For example, 100 becomes 30 and 150
            // becomes 220, while 40 and 200 stay where they are.
            if (spawnX >= 50 && spawnX <= 190) {
                if (spawnX <= 120) {
                    spawnX -= 70;
                } else {
                    spawnX += 70;
                }
            }

        } else {

            int i = (Graphics2.nextRandom() % 2 ==
                     0) ? 1 : -1;
            // A side spawn sits 30 pixels outside the screen: x 270 when i is 1, or x -30 when i
            // is -1.
            edgeX = (i > 0) ? 0 + 240 : 0;
            // Off-screen horizontally: 30px beyond edge
            spawnX = edgeX + (i * 30);

        }
        int speed = Graphics2.randomInRange(arrMinSpeed, arrMaxSpeed);

        launchArrow(Graphics2.toFixed(spawnX), // x relative
                    Graphics2.toFixed(spawnY), // y relative
                    speed); //speed relative;
    }

    /**
     * Appends one digit and checks after each key, so the first typed prefix that equals an
     * arrow's answer fires at once. Values stay below 1000: 99 then 5 gives 995, but 100 then 5 is
     * refused and the input stays 100.
     */
    private static void appendDigit(int n) {
        GameState.playSound(0, 17, 1);
        if (currentInput != -1) {
            int n1 = (currentInput * 10) + n;
            if (n1 < 1000) {
                currentInput = n1;
            }
        } else {
            currentInput = n;
        }
        checkAnswer();
    }

    private static void checkAnswer() {
        // Distances are refreshed only for live arrows. Slots are then tried in the order
        // sortIndices returns for arrDist, and the first match fires.
        for (int i = 0; i < arrCount; i++) {
            if (arrSpeed[i] != 0) {
                int xx = Graphics2.fromFixed(arrX[i]);
                int yy = Graphics2.fromFixed(arrY[i]);
                arrDist[i] = Utils.distance(xx, centerCol, yy, screenCenterY);
            }
        }
        int[] index = Graphics2.sortIndices(arrDist);
        for (int n = 0; n < arrCount; n++) {
            int i = index[n];
            // Free slots hold -1 and are skipped. Division is integer division, so 9/4 gives 2.
            if (arrAnsCodes[i] != -1) {
                int hi = (arrAnsCodes[i] & 0x0fff0000) >> 16;
                int lo = arrAnsCodes[i] & 0x0fff;
                int op = (arrAnsCodes[i] & 0x0000f000) >> 12;
                int res = -1;
                switch (op) {
                    case 0:
                        res = hi + lo;
                        break;
                    case 1:
                        res = hi - lo;
                        break;
                    case 2:
                        res = hi * lo;
                        break;
                    case 3:
                        res = hi / lo;
                        break;
                }
                // On a match, the dial is turned toward that arrow, with dialAngle wrapped back
                // into 0 to fullCircle, and a bullet leaves the center at 3 pixels per update in
                // fixed point.
                if (res == currentInput) {
                    int ang = computeAngle(i);
                    int speed = Graphics2.toFixed(3);
                    dialAngle = ang;
                    if (dialAngle > Graphics2.fullCircle) {
                        dialAngle -= Graphics2.fullCircle;
                    } else if (dialAngle < 0) {
                        dialAngle += Graphics2.fullCircle;
                    }
                    // The bullet heading is computed as -(ang - angleOffset), which is the negated
                    // angleOf result in computeAngle. It therefore points from the center toward
                    // the arrow.
                    spawnBullet(Graphics2.toFixed(centerCol),
                                Graphics2.toFixed(screenCenterY),
                                -(ang - Graphics2.angleOffset), speed);
                    ButtonInput.startCursorSuccessAt(156, 195);
                    waitClear = true;
                    GameState.playSound(0, 19, 1);
                    // Only one bullet is fired per typed digit. Input is then locked until a
                    // bullet hits an arrow or leaves the screen, or an arrow reaches the center.
                    return; // only fire once
                }
            }
        }
    }

    // ── State machine entry ──

    public static void handleCommand(int command) {
        // Every case except 0 and 7 returns. Only those two fall through to the resource queueing
        // after the switch.
        switch (command) {
            case 0: // Init
                break;

            case 1: // Load
                // Each Load command loads one more queued item. Once loadNext returns false, the
                // level is built from the loaded resources and loading is closed.
                if (!ResourceLoader.loadNext()) {
                    loadLevel();
                    ResourceLoader.finishLoading();
                    return;
                }
                return;

            case 2: // Start
                // Starts the round clock with the stage's timeLimit and enters state 0 to wait for
                // the intro.
                ButtonInput.startTimer(timeLimit, true);
                ButtonInput.setInit(true);
                setState(0);
                return;

            case 3: // Update
                updateState();
                return;

            case 4: // Input event
            	handleKey();
            	return;

            case 5: // Paint
                paint();
                return;

            case 6: // Exit
                reset();
                return;
            case 7: // Restart
                if (LevelController.active) {
                    TextPager.reset();
                    LevelController.jumpTo(0);
                    TextPager.setPage(0);
                }

                ButtonInput.hideCursor();
                ButtonInput.setPlayerScore(0);
                ButtonInput.clearScreenBuffer();
                reset();
                break;
            case 8:
                // Zeroes the clock and jumps to state 2, so the next update ends the round as a
                // win with score 999, unless life is below 0 or LevelController mode is on.
                ButtonInput.startTimer(0, true);
                score = 999;
                gState = 2;
                return;

            case 9: // Clear the field
                // Clears the same slots as resetArrow but stops the bursts instead of starting new
                // ones. Sprites and arrays are kept, so play can go on without loading again.
                for (int i = 0; i < bulletCount; i++) {
                    bulletSpeed[i] = 0;
                    bulletX[i] = 0;
                    bulletY[i] = 0;
                    bulletAngle[i] = 0;
                }
                for (int i = 0; i < arrCount; i++) {
                    arrSpeed[i] = 0;
                    arrT[i] = 0;
                    arrX[i] = 0;
                    arrY[i] = 0;
                    arrAnsCodes[i] = -1;
                    if (burstActors[i].sprite != null) {
                        burstActors[i].setAnimation(-1, -1);
                    }
                }
                ButtonInput.hideCursor();
                ButtonInput.setPlayerScore(0);
                currentInput = -1;
                score = 0;
                dialAngle = Graphics2.startAngle;
                waitClear = false;
                return;

            default:
                return;
        }
        // Queues the "/15" group with 7 items and the "/9" group with 1 item. loadLevel reads
        // items 1 to 6 of "/15" and item 1 of "/9".
        byte[] types = { 8, 0 };
        String[] paths = { "/15", "/9" };
        int[] counts = { 7, 1 };
        ResourceLoader.beginCategory(2);

        ResourceLoader.queue(types, paths, counts,
                                 2);

        ButtonInput.startTimer(0, false);
    }

    private static void reset() {
        // resetAllArrows must run before the arrays are dropped, because it reads burstActors and
        // the arrow arrays. Afterwards the screen needs loadLevel again before it can update or
        // paint.
        resetAllArrows();
        arrowSprite = null;
        boardSprite = null;
        burstSprite = null;
        arrActors = null;
        burstActors = null;
        fadeSprite = null;
        fadeActor = null;
        bulletActors = null;
        dialSprite = null;
        arrX = null;
        arrY = null;
        arrT = null;
        arrSpeed = null;
        arrAngle = null;
        bulletAngle = null;
        bulletX = null;
        bulletY = null;
        bulletSpeed = null;
        dialAngle = 0;
        score = 0;
        currentInput = 0;
        gState = -1;
        life = 0;
        lifeSprite = null;
        introActor = null;
        arrMinSpeed = 0;
        arrMaxSpeed = 0;
        arrCount = 0;
        bulletCount = 0;
        timeLimit = 0;
        spawnInterval = 0;
       maxOperator = 0;
        KeypadMenu.releaseKeys();
    }

    /**
     * Reads the stage row 7*difficulty. For difficulty 1 that is entries 7 to 13, and the time
     * limit comes from entry 7 or entry 8 depending on Settings.isInPlay.
     */
    private static void loadLevel() {

        if (GameCanvas.backgroundImage != null) GameCanvas.backgroundImage = null;
        waitClear = false;
        inputVisible = false;
        pTimer = 20;
        currentInput = -1;
        arrowSprite = (Sprite) ResourceLoader.getResource("/15", 1);
        dialSprite = (Sprite) ResourceLoader.getResource("/15", 2);
        fadeSprite = (Sprite) ResourceLoader.getResource("/15", 3);
        burstSprite = (Sprite) ResourceLoader.getResource("/15", 4);
        boardSprite = (Sprite) ResourceLoader.getResource("/9", 1);

        fadeActor = new Actor();
        fadeActor.setSprite(fadeSprite);
        life = 3;

        lifeSprite = (Sprite) ResourceLoader.getResource("/15", 5);
        // seven values per stage
        int[] stageData = (int[]) ResourceLoader.getResource("/15", 6);
        // stageData holds seven ints per stage: two alternative time limits, the speed minimum and
        // maximum, the arrow count, the operator count and the spawn interval.
        if(Settings.isInPlay()){
            timeLimit = stageData[7 * Settings.difficulty + 0];
        }else{
            timeLimit = stageData[7 * Settings.difficulty + 1];
        }


        arrMinSpeed = (short) stageData[7 * Settings.difficulty + 2];
        arrMaxSpeed = (short) stageData[7 * Settings.difficulty + 3];
        arrCount = (byte) stageData[7 * Settings.difficulty + 4];
        // Bullets and arrows share one slot count. The loop below relies on this when it creates
        // arrActors and burstActors using bulletCount.
        bulletCount = arrCount;
        // An operator count of 2 gives maxOperator 1, which allows addition and subtraction.
        maxOperator = (byte) (stageData[7 * Settings.difficulty + 5] - 1);
        spawnInterval = stageData[7 * Settings.difficulty + 6];
        bulletAngle = new int[bulletCount];
        bulletX = new int[bulletCount];
        bulletY = new int[bulletCount];
        bulletSpeed = new int[bulletCount];
        bulletActors = new Actor[bulletCount];
        for (int i = 0; i < bulletCount; i++) {
            bulletActors[i] = new Actor();
            // Bullets reuse the dial sprite, using its animation 2.
            bulletActors[i].setSprite(dialSprite);
            bulletActors[i].setAnimation(2, -1);
        }
        arrX = new int[arrCount];
        arrY = new int[arrCount];
        arrT = new byte[arrCount];
        arrSpeed = new int[arrCount];
        arrAngle = new int[arrCount];
        arrActors = new Actor[arrCount];
        burstActors = new Actor[arrCount];
        arrAnsCodes = new int[arrCount];
        arrDist = new int[arrCount];
        for (int i = 0; i < arrCount; i++) {
            // Codes start at -1 so checkAnswer skips slots that have never been launched.
            arrAnsCodes[i] = -1;
            arrDist[i] = -1;
        }
        for (int i = 0; i < bulletCount; i++) {
            arrActors[i] = new Actor();
            burstActors[i] = new Actor();
            arrActors[i].setSprite(arrowSprite);
        }
        introActor = new Actor();
        introActor.setSprite(GameCanvas.getHudSprite());
        introActor.setAnimation(1, -1);
        introActor.setPosition(0, 240);
        resetOnClear = false;
        // The dial starts at Graphics2.startAngle, the same value the clear command (9) restores.
        dialAngle = Graphics2.startAngle;
        KeypadMenu.setKeyStyle(1);
    }


}
