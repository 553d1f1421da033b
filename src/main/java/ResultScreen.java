/*
 * Draws HUD digits, the result panel and a four-row ranking table, mostly from the HUD sprite that
 * GameCanvas provides. The timer and counter place each digit at x, y pairs read from the frame
 * offsets of the current digitSet frame, refetched into digitPositions on every call. countdown
 * picks whether the timer shows remaining or used time. The ranking needs loadResources for the
 * sheet and offsets and setScores for the values and order; isDataReady reports whether both have
 * run.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResultScreen implements GameConstants
{
    static Sprite buttonLayer;
    private static byte digitSet = 19;
    private static int[] digitPositions;
    static boolean countdown = true;
    private static Sprite numberSheet;
    private static int[] rankOffsets;
    private static int[] nameOffsets;
    private static int[] scoreOffsets;
    static int[] scores;
    static int[] rankOrder;

    /**
     * Tests bit 4 only: 0x13 gives true and 0x0F gives false.
     */
    static boolean isFlagSet(final int flags) {
        if ((flags & 0x10) != 0x0) {
            return true;
        }
        return false;
    }

    static void fillScreen(final int color) {
        Graphics2.graphics.setColor(color);
        Graphics2.graphics.fillRect(0, 0, 240, 320);
    }

    static void drawBackground() {
        drawBackgroundImage(Graphics2.graphics);
    }

    /**
     * Decodes resource "/28" only on the first call and caches the image in
     * GameCanvas.backgroundImage. Later calls just redraw it, so clearing that field forces a reload.
     */
    private static void drawBackgroundImage(final Graphics graphics) {
        if (GameCanvas.backgroundImage == null) {
            Graphics2.openArchive("/28");
            final byte[] bs;
            GameCanvas.backgroundImage = Image.createImage(bs = Graphics2.readEntry(0), 0, bs.length);
            Graphics2.closeArchive();
        }
        graphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
    }

    public static void setDigitSet(final int value) {
        // The byte cast happens before the check. So 276 becomes 20 and is kept, while any other
        // result, such as 21 or a negative number, falls back to 19.
        digitSet = (byte)value;
        if (digitSet != 19 && digitSet != 20) {
            digitSet = 19;
        }
    }

    /**
     * Draws frame 7 + digit for each place, with the ones digit at x and the tens digit 13 pixels
     * to its left; below 10 the tens digit is skipped. Example: 42 draws frame 9 at x and frame 11
     * at x - 13.
     */
    static void drawNumber(final int value, final int x, final int y) throws Exception {
        int drawX = x;
        final int tens = value / 10;
        final int ones = value % 10;
        final Sprite sprite;
        (sprite = GameCanvas.getHudSprite()).draw(Graphics2.graphics, 7 + ones, drawX, y, 0);
        if (tens > 0) {
            drawX -= 13;
            sprite.draw(Graphics2.graphics, 7 + tens, drawX, y, 0);
        }
    }

    static void drawTimer() {
        final Graphics graphics = Graphics2.graphics;
        final Sprite sprite;
        (sprite = GameCanvas.getHudSprite()).setPalette(2);
        // Game type 1 in an active level shows frame 19 and the remaining time. Any other active
        // level shows only frame 22.
        if (ButtonInput.getGameType() == 1 && LevelController.active) {
            sprite.draw(graphics, 19, 0, 0, 0);
            drawClock(((int)ButtonInput.getTimeRemaining() + 999) / 1000);
            return;
        }
        if (LevelController.active) {
            sprite.draw(graphics, 22, 0, 0, 0);
            return;
        }
        // With the timer off, the label is frame 24 for game type 13 and frame 23 otherwise, and
        // the method returns before drawing any digits. With the timer on, the label frame is
        // digitSet.
        if (!ButtonInput.isTimerEnabled()) {
            if (ButtonInput.getGameType() == 13) {
                sprite.draw(graphics, 24, 0, 0, 0);
            }
            else {
                sprite.draw(graphics, 23, 0, 0, 0);
            }
        }
        else {
            sprite.draw(graphics, digitSet, 0, 0, 0);
        }
        int secondsLeft;
        if (ResultScreen.countdown) {
            // Adding 999 before dividing rounds milliseconds up to whole seconds: 1 ms shows 1,
            // 1000 shows 1 and 1001 shows 2.
            secondsLeft = ((int)ButtonInput.getTimeRemaining() + 999) / 1000;
        }
        else {
            secondsLeft = ((int)ButtonInput.getTimeUsed() + 999) / 1000;
        }
        if (!ButtonInput.isTimerEnabled()) {
            return;
        }
        // blink during the last 20 seconds of a countdown
        if (secondsLeft != 0 && ResultScreen.countdown && secondsLeft <= 20 && Graphics2.frameCount % 20 >= 10) {
            sprite.draw(graphics, 27, 0, 0, 0);
        }
        drawClock(secondsLeft);
    }

    /**
     * Splits seconds into one minutes digit and two seconds digits: 125 gives 2, 0 and 5. Slots 0
     * to 2 hold the digits and slot 3 holds the separator frame 17.
     */
    private static void drawClock(final int seconds) {
        final int minutes = seconds / 60;
        final int rest;
        final int tens = (rest = seconds - minutes * 60) / 10;
        final int ones = rest - tens * 10;
        ResultScreen.digitPositions = GameCanvas.getHudSprite().getFrameOffsets(ResultScreen.digitSet);
        drawDigitSlot(0, minutes);
        drawDigitSlot(1, tens);
        drawDigitSlot(2, ones);
        drawSeparator(3);
    }

    private static void drawDigitSlot(final int slot, final int frame) {
        final Graphics graphics = Graphics2.graphics;
        final int x = ResultScreen.digitPositions[2 * slot + 0];
        final int y = ResultScreen.digitPositions[2 * slot + 1];
        GameCanvas.getHudSprite().draw(graphics, 7 + frame, x, y, 0);
    }

    private static void drawSeparator(final int slot) {
        final Graphics graphics = Graphics2.graphics;
        final int x = ResultScreen.digitPositions[2 * slot + 0];
        final int y = ResultScreen.digitPositions[2 * slot + 1];
        GameCanvas.getHudSprite().draw(graphics, 17, x, y, 0);
    }

    /**
     * Fills slots 4 to 7 from the ones digit leftward and skips leading zeros. Example: 305 draws
     * 5, 0 and 3 in slots 4, 5 and 6, so the inner zero still shows.
     */
    public static void drawCounter(final int value) {
        final int thousands = value / 1000;
        final int hundreds = (value - thousands * 1000) / 100;
        final int tens = (value - (thousands * 1000 + hundreds * 100)) / 10;
        final int ones = value - (thousands * 1000 + hundreds * 100 + tens * 10);
        ResultScreen.digitPositions = GameCanvas.getHudSprite().getFrameOffsets(ResultScreen.digitSet);
        drawDigitSlot(4, ones);
        if (value > 9) {
            drawDigitSlot(5, tens);
        }
        if (value > 99) {
            drawDigitSlot(6, hundreds);
        }
        if (value > 999) {
            drawDigitSlot(7, thousands);
        }
    }

    static void drawTitle(final String text) {
        TextRenderer.drawText(0, text, 120, 20, 3);
    }

    static void drawGrid() {
        Graphics2.setColor(0);
        int bottom = 320;
        // Walks top down and bottom up 2 pixels at a time until the two cross. Every even row from
        // 0 to 320 gets a black line, and row 160 is drawn twice.
        for (int top = 0; top <= bottom; top += 2, bottom -= 2) {
            Graphics2.drawLine(0, top, 240, top);
            Graphics2.drawLine(0, bottom, 240, bottom);
        }
    }

    public static void showResult(final int score, final int maxScore, final int rank, final String text, final short[] array) {
        // rank and array are not used, and the title is always shown.
        drawResultPanel(score, maxScore, text, true);
    }

    private static void drawResultPanel(final int score, final int maxScore, final String text, final boolean showTitle) {
        GameCanvas.resetButtons();
        GameCanvas.addButton(53, 0, 0, 240, 293);
        Graphics2.setColor(0);
        Graphics2.fillRect(0, 0, 240, 320);
        final int labelY = GameConstants.labelY;
        if (ResultScreen.buttonLayer == null) {
            ResultScreen.buttonLayer = MenuScreen.getButtonLayer();
        }
        final int frameWidth = ResultScreen.buttonLayer.getWidth(0);
        final int frameHeight = ResultScreen.buttonLayer.getHeight(0);
        if (maxScore > 1 && score < maxScore) {
            final int barWidth;
            // The percentage is taken in whole numbers first. Example: score 3 of 8 with a
            // 200-pixel frame gives 300 / 8 = 37, then 37 * 200 / 100 = 74 pixels revealed. A
            // width of zero skips the bar.
            if ((barWidth = score * 100 / maxScore * frameWidth / 100) > 0) {
                Graphics2.setClip(0, labelY - frameHeight, barWidth, frameHeight << 1);
                ResultScreen.buttonLayer.draw(Graphics2.graphics, 0, 0, labelY, 0);
                Graphics2.setClip(0, 0, 240, 320);
            }
            TextRenderer.drawText(0, Graphics2.getString(27), 120, 310, 3);
        }
        else if (score >= maxScore) {
            drawBlinkingPrompt(123, 293);
            ResultScreen.buttonLayer.draw(Graphics2.graphics, 0, 0, labelY, 0);
        }
        else {
            TextRenderer.drawText(0, Graphics2.getString(27), 120, 310, 3);
        }
        if (showTitle) {
            TextRenderer.drawText(0, Utils.replaceCaretAlternating(Graphics2.getString(ButtonInput.nameTextForGameType(ButtonInput.getGameType())), 0, 2), 120, 20, 3);
        }
        TextPager.renderPage(Utils.replaceCaretAlternating(text, 1, 2), TextRenderer.getSmallFont(), 1, null, 0, -1, 120, 53, 240, 320, 17);
    }

    static void drawBlinkingPrompt(final int x, final int y) {
        // The text shows for the first 250 ms of every 500 ms, bottom-centred with anchor 33. The
        // buttons are reset to the single button 53 on every call, whether or not the text is
        // visible.
        if (Graphics2.currentTime() % 500 < 250) {
            TextRenderer.getSmallFont().setPalette(1);
            TextRenderer.getSmallFont().drawText(Graphics2.graphics, Graphics2.getString(29), x, y, 33);
        }
        GameCanvas.resetButtons();
        GameCanvas.addButton(53, 0, 0, 240, 293);
    }

    static void drawUpArrow(final int x, final int y) {
        TextRenderer.getMenuFont().setPalette(0);
        TextRenderer.getMenuFont().draw(Graphics2.graphics, 2, x, y, 0);
    }

    static void drawDownArrow(final int x, final int y) {
        TextRenderer.getMenuFont().setPalette(0);
        TextRenderer.getMenuFont().draw(Graphics2.graphics, 4, x, y, 0);
    }

    static void drawHelp() {
        TextPager.renderPage(Graphics2.getString(40), TextRenderer.getMenuFont(), 0, null, 0, -1, 120, 160, 216, 320, 3);
    }

    public static void setCountdown(final boolean countdown) {
        ResultScreen.countdown = countdown;
    }

    static void showRanking(final boolean b) {
        // Outside game phase 1, the ranking is drawn both before and after the grid, frame and
        // cursor, so the final draw puts the table on top. The parameter b is not used.
        if (Settings.gamePhase != 1) {
            drawDefaultRanking();
        }
        final Actor actor = Settings.getCursor();
        drawGrid();
        if (actor.isFinished()) {
            actor.setAnimation(3, -1);
        }
        actor.update(Graphics2.frameTime);
        Utils.drawFrame(7, 200, GameConstants.footerWidth, 83);
        actor.x = GameConstants.cursorX;
        actor.y = GameConstants.cursorY;
        actor.draw();
        TextPager.update(!GameCanvas.sessionActive);
        if (Settings.gamePhase != 1) {
            drawDefaultRanking();
        }
        drawBlinkingPrompt(123, 293);
    }

    public static void loadResources() {
        ResultScreen.numberSheet = ResourceLoader.loadSprite("/22", 4, true);
        // Frames 2, 3 and 4 give per-row x, y offset pairs for the rank badge, name and score.
        // drawRanking reads them at index i * 2.
        ResultScreen.rankOffsets = ResultScreen.numberSheet.getFrameOffsets(2);
        ResultScreen.nameOffsets = ResultScreen.numberSheet.getFrameOffsets(3);
        ResultScreen.scoreOffsets = ResultScreen.numberSheet.getFrameOffsets(4);
    }

    public static void releaseResources() {
        ResultScreen.numberSheet = null;
        ResultScreen.scoreOffsets = null;
        ResultScreen.nameOffsets = null;
        ResultScreen.rankOffsets = null;
        ResultScreen.scores = null;
        ResultScreen.rankOrder = null;
    }

    public static void setScores(final int[] array) {
        ResultScreen.scores = array;
        // scores keeps the caller's array reference. If its values change later without another
        // call here, rankOrder no longer matches them.
        ResultScreen.rankOrder = Graphics2.sortIndices(ResultScreen.scores);
    }

    public static boolean isDataReady() {
        if (ResultScreen.scores == null || ResultScreen.numberSheet == null || ResultScreen.rankOrder == null) {
            return false;
        }
        return true;
    }

    private static void drawDefaultRanking() {
        drawRanking(120, 140);
    }

    /**
     * Walks rankOrder from the end, so row i shows entry 3-i. The arrays need at least 4 entries.
     * Entry 0 shows GameScreen.playerName, while the others look up a string through racerIds.
     */
    public static void drawRanking(final int x, final int y) {
        ResultScreen.numberSheet.draw(Graphics2.graphics, 0, x, y, 0);
        for (int i = 0; i < 4; ++i) {
            final int rank = ResultScreen.rankOrder[3 - i];
            ResultScreen.numberSheet.draw(Graphics2.graphics, 1 + rank, x + ResultScreen.rankOffsets[i * 2 + 0], y + ResultScreen.rankOffsets[i * 2 + 1], 0);
            String label;
            if (rank == 0) {
                label = GameScreen.playerName;
            }
            else {
                // Other ranks map through Settings.racerIds to an index into GameScreen.stringIds,
                // which gives the string to look up.
                label = Graphics2.getString(GameScreen.stringIds[Settings.racerIds[rank]]);
            }
            TextRenderer.getSmallFont().setPalette(1);
            // Each row reads as rank, a dash and the name, placed with anchor 36 (left and
            // bottom). The score is centred with anchor 3, and palette 1 applies to both.
            TextRenderer.getSmallFont().drawText(Graphics2.graphics, new StringBuffer().append("").append(i + 1).append("-").append(label).toString(), x + ResultScreen.nameOffsets[i * 2 + 0], y + ResultScreen.nameOffsets[i * 2 + 1], 36);
            TextRenderer.getSmallFont().drawText(Graphics2.graphics, new StringBuffer().append("").append(ResultScreen.scores[rank]).toString(), x + ResultScreen.scoreOffsets[i * 2 + 0], y + ResultScreen.scoreOffsets[i * 2 + 1], 3);
        }
    }
}
