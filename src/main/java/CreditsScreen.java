/**
 * Runs the credits screen as a three-state machine that updateCredits advances once per frame,
 * with all progress kept in static fields that last between visits. State 0 grows a filled band
 * outward from y 160 until it covers the 240 by 320 screen, waits out a countdown and, on the
 * first visit only, loads the credit lines from the language archive. State 1 scrolls those lines
 * upward under a fixed header. State 2 leaves the screen and resets the slide and scroll. Key 19
 * sets state 2 or, while a hint is shown, restarts the slide.
 */
public final class CreditsScreen implements GameConstants
{
    private static int state = 0;
    private static int slideOffset = 1;
    private static int scrollY = 0;
    private static int delay = 100;
    private static String[] creditLines;
    
    /**
     * Reads an int count, then count cumulative end offsets, then the text bytes, one char per
     * byte, and cuts string k from the previous end up to lengths[k]. Example: count 2 with ends
     * {3, 5} yields a 3-char string and then a 2-char string. An end at or below the previous one
     * yields an empty string.
     */
    private static String[] readCredits(final int id) {
        Graphics2.openStream(id);
        int count; final int[] lengths = new int[count = Graphics2.readInt()];
        final String[] strings = new String[count];
        for (int j = 0; j < count; ++j) {
            lengths[j] = Graphics2.readInt();
        }
        int start = 0;
        int out = 0;
        for (int k = 0; k < count; ++k) {
            String s = "";
            final int end = lengths[k];
            for (int pos = start; pos < end; ++pos) {
                s = new StringBuffer().append(s).append((char)(Graphics2.readByte() & 0xFF)).toString();
            }
            strings[out++] = s;
            start = end;
        }
        return strings;
    }
    
    static void startCredits() {
        ResultScreen.drawBackground();
        TextPager.initText(Graphics2.getString(98), TextRenderer.getSmallFont(), 1, 120, 160, 180, 160, 3, 2, true, false);
        TextPager.update(false);
        HudOverlay.showMessage(1, -1);
        HudOverlay.drawMessages();
    }
    
    static void updateCredits() throws Exception {
        switch (CreditsScreen.state) {
            case 0: {
                HudOverlay.showMessage(-1, 2);
                Graphics2.fillRect(0, 160 - CreditsScreen.slideOffset, 240, 2 * CreditsScreen.slideOffset);
                if (CreditsScreen.slideOffset >= 158) {
                    drawCreditsHeader();
                    if (CreditsScreen.delay <= 100) {
                        CreditsScreen.state = 1;
                        GameCanvas.redrawNeeded = false;
                        if (CreditsScreen.creditLines == null) {
                            Graphics2.openArchive(GameCanvas.languagePath);
                            CreditsScreen.creditLines = readCredits(2);
                            // the fixed names replace the lines starting at index 149
                            int index = 0;
                            // The loop only moves index toward 149. With 149 or fewer lines it
                            // ends without copying. Otherwise the array must hold at least 149
                            // plus credits.length lines, 155 here, or the copy runs past its end.
                            while (index < CreditsScreen.creditLines.length) {
                                if (index != 149) {
                                    ++index;
                                }
                                else {
                                    for (int k = 0; k < GameConstants.credits.length; ++k) {
                                        CreditsScreen.creditLines[index + k] = GameConstants.credits[k];
                                    }
                                    break;
                                }
                            }
                            Graphics2.closeArchive();
                        }
                        break;
                    }
                    // This branch runs only once the band is full. delay starts this phase at 250
                    // and loses 7 per frame, reaching 96 after 22 frames, so state 1 begins on the
                    // next frame.
                    CreditsScreen.delay -= 7;
                    break;
                }
                else {
                    // slideOffset goes 1, 11, ..., 151, 161, so after 16 frames the band is 322
                    // pixels tall from y -1. Each growing frame sets delay back to 250, so the
                    // initial 100 never shapes the wait.
                    CreditsScreen.slideOffset += 10;
                    CreditsScreen.delay = 250;
                    break;
                }
            }
            case 1: {
                Graphics2.fillRect(0, 160 - CreditsScreen.slideOffset, 240, 2 * CreditsScreen.slideOffset);
                drawCreditsHeader();
                final int key;
                int scroll;
                if ((key = Graphics2.getLastKey()) == 2 || key == 14) {
                    scroll = 4;
                }
                else if (key == 1 || key == 8) {
                    scroll = 1;
                }
                else {
                    scroll = 2;
                }
                if (CreditsScreen.creditLines != null) {
                    // The clip starts 21 pixels below the band top, so lines pass under the
                    // 20-pixel header. At slideOffset 161 it starts at y 20 and is 322 tall.
                    Graphics2.setClip(0, 160 - CreditsScreen.slideOffset + 20 + 1, 240, 2 * CreditsScreen.slideOffset);
                    for (int row = 0; row < CreditsScreen.creditLines.length; ++row) {
                        int frame;
                        if (CreditsScreen.creditLines[row].startsWith("^")) {
                            frame = 3;
                        }
                        else {
                            frame = 0;
                        }
                        TextRenderer.getMenuFont().setPalette(frame);
                        if (row == 132) {
                            TextRenderer.getMenuFont().drawText(Graphics2.graphics, "Max Holloway", 120, 160 + CreditsScreen.slideOffset - CreditsScreen.scrollY + 15 * row, 17);
                        }
                        else if (row == 16) {
                            TextRenderer.getMenuFont().drawText(Graphics2.graphics, new StringBuffer().append(CreditsScreen.creditLines[row]).append(": ").append(GameCanvas.appVersion).toString(), 120, 160 + CreditsScreen.slideOffset - CreditsScreen.scrollY + 15 * row, 17);
                        }
                        else {
                            // Row y is 160 + slideOffset - scrollY + 15 * row, drawn top-centred
                            // at x 120 (anchor 17). Example: slideOffset 161 and scrollY 0 put row
                            // 0 at y 321, just below the screen, and each frame lifts every row by
                            // scroll.
                            TextRenderer.getMenuFont().drawText(Graphics2.graphics, CreditsScreen.creditLines[row], 120, 160 + CreditsScreen.slideOffset - CreditsScreen.scrollY + 15 * row, 17);
                        }
                    }
                    CreditsScreen.scrollY += scroll;
                    // The wrap point is 445 + 16 per line. At that moment the last row sits at y
                    // -139 minus the line count, so it has already left the top before the list
                    // restarts.
                    if (CreditsScreen.scrollY > 445 + 16 * CreditsScreen.creditLines.length) {
                        CreditsScreen.scrollY = 0;
                    }
                    Graphics2.setClip(0, 0, 240, 320);
                    break;
                }
                break;
            }
            case 2: {
                MenuScreen.goBack();
                // The credits after a won career are at depth 0, where goBack has no menu to return to.
                if (Graphics2.gameState == 24) {
                    MenuScreen.enterScreen();
                }
                CreditsScreen.state = 0;
                CreditsScreen.slideOffset = 1;
                CreditsScreen.scrollY = 0;
                break;
            }
        }
        // Key 19 plays sound (0, 12, 1) in both cases. With a hint shown it only dismisses the
        // hint, restarts at state 0 and sets frameDelay to 100 on wide screens or 10 otherwise.
        // Without a hint it sets state 2, so the exit runs on the next call.
        if (Graphics2.isKeyPressed(19)) {
            if (GameCanvas.hintShown) {
                GameCanvas.hintShown = false;
                CreditsScreen.state = 0;
                CreditsScreen.slideOffset = 1;
                CreditsScreen.scrollY = 0;
                if (GameSurface.isWideScreen()) {
                    Graphics2.frameDelay = 100;
                }
                else {
                    Graphics2.frameDelay = 10;
                }
                GameCanvas.redrawNeeded = true;
            }
            else {
                CreditsScreen.state = 2;
            }
            GameState.playSound(0, 12, 1);
        }
        HudOverlay.drawMessages();
    }
    
    /**
     * Draws frame 3 of the menu background layer, then a black 20-pixel bar across the top with
     * string 53 centred in it at (120, 10) using anchor 3.
     */
    private static void drawCreditsHeader()
    {
        MenuScreen.getBackgroundLayer().draw(Graphics2.graphics, 3, 0, 0, 0);
        Graphics2.graphics.setColor(0);
        Graphics2.graphics.fillRect(0, 0, 240, 20);
        TextRenderer.getMenuFont().setPalette(0);
        TextRenderer.getMenuFont().drawText(Graphics2.graphics, Graphics2.getString(53), 120, 10, 3);
    }
}
