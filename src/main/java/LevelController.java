/**
 * Drives a paged text sequence with an animated cursor actor, all through static state shared by
 * every method. init must run first: it creates the actor and sets active, and startHUDSession
 * then loads the string archive, cuts out the section's pages and shows the first. Each update
 * frame reads keys, steps scrollPos in half pages through nextPage, and ends the sequence through
 * exitLevel or markSeenAndExit, both of which clear the state through reset. Per-game-type seen
 * bits, kept apart for career (gamePhase 1) and free play, make update and render skip a type
 * already finished.
 */
public final class LevelController implements GameConstants
{
    /**
     * Cursor actor created by init and set to null by reset; every method that animates or draws
     * it needs init to have run since the last reset.
     */
    private static Actor actor;
    private static Sprite textStyle;
    private static Sprite cursorSprite;
    private static int tabIndex;
    /**
     * Holds the whole string archive during startHUDSession, then only the chosen section's pages;
     * page n sits at index n, read as scrollPos >> 8.
     */
    private static String[] textTable;
    // Page position in 1/256 steps; each advance moves half a page (128).
    private static int scrollPos;
    /**
     * Highest scrollPos, which is the last page's index shifted left by 8.
     */
    private static int scrollLimit;
    private static int confirmKey;
    /**
     * True when scrollPos lies on a whole page, a multiple of 256; update takes page input and
     * render draws the actor only while it is set.
     */
    public static boolean aligned;
    private static boolean repeatPending = false;
    /**
     * Set by jumpAndHold; while true, update waits for keys 18, 5 or 11 instead of stepping pages.
     */
    static boolean holding = false;
    static boolean active;
    /**
     * One bit per game type, at bit number currentGameType; this set is used when gamePhase is 1,
     * and freePlaySeenFlags otherwise.
     */
    private static int careerSeenFlags;
    private static int freePlaySeenFlags;

    public static int getCareerSeenFlags()
    {
        return careerSeenFlags;
    }

    public static void setCareerSeenFlags(int flags)
    {
        LevelController.careerSeenFlags = flags;
    }

    public static int getFreePlaySeenFlags()
    {
        return freePlaySeenFlags;
    }

    public static void setFreePlaySeenFlags(int flags)
    {
        LevelController.freePlaySeenFlags = flags;
    }

    public static void resetFlags()
    {
        freePlaySeenFlags = 0;
        careerSeenFlags = 0;
    }

    /**
     * Edits the string of the page now shown, so textTable must be loaded; only the first
     * occurrence of token is replaced.
     */
    public static void patchString(String value, String token)
    {
        textTable[scrollPos >> 8] = Utils.replaceFirst(textTable[scrollPos >> 8], token,
                value);
    }

    private static boolean isInPlay()
    {
        if (Settings.gamePhase == 1)
        {
            return true;
        }
        return false;
    }

    static boolean isPlayable()
    {
        if (active)
        {
            if (!aligned)
            {
                return false;
            }
            return true;
        }
        return false;
    }

    private static void showHeader(String text)
    {
        TextPager.setText(text, textStyle, tabIndex, 18, 171, 160, 120, 36,
                true);
        TextPager.setAutoScroll(true);
        TextPager.setFrameWidth(218);
    }

    static void startHUDSession(int section)
    {
        // Returns at once when init has not run or the sequence has ended, since actor would be
        // null.
        if (!active)
        {
            return;
        }
        holding = false;
        cursorSprite = Settings.getCursor().sprite;
        actor.setSprite(cursorSprite);
        actor.setAnimation(4, 1);
        actor.setPosition(GameConstants.cursorX, GameConstants.cursorY);
        Graphics2.openArchive("/29");
        // The full table must be loaded before selectLabels and loadLabels, which read fixed
        // indices from it.
        textTable = ResourceLoader.loadStrings(0);
        Graphics2.closeArchive();
        selectLabels(section);
        textTable = loadLabels(section);
        // Subtraction binds before the shift, so three pages give (3 - 1) << 8 = 512 as the last
        // position.
        scrollLimit = textTable.length - 1 << 8;
        scrollPos = 0;
        showHeader(textTable[scrollPos >> 8]);
        TextPager.setPage(0);
        if (!isInPlay())
        {
            return;
        }
    }

    /**
     * Builds a one-string array for section 5 at non-zero difficulty (index 8) or for section 16
     * (index 35), and returns null in every other case; the loop copies only first because first
     * equals last.
     */
    private static String[] selectLabels(int section)
    {
        int first = 0;
        int last = 0;
        switch (section)
        {
        case 5:
            if (Settings.difficulty != 0)
            {
                first = 8;
                last = 8;
            }
            break;
        case 16:
            first = 35;
            last = 35;
            break;
        default:
            break;
        }
        if (first == 0)
        {
            return null;
        }
        String[] labels = new String[1];
        for (int index = first; index < textTable.length; index++)
        {
            if (index <= last)
            {
                labels[0] = textTable[index];
            }
            if (index > last)
            {
                break;
            }
        }
        return labels;
    }

    /**
     * Picks an inclusive index range per section and copies it; section 2 takes 36 to 41, six
     * pages. Sections 14 and 15 pick one string by difficulty, and an unlisted section keeps 0 to
     * 0, one page holding string 0.
     */
    private static String[] loadLabels(int section)
    {
        int first = 0;
        int last = 0;
        switch (section)
        {
        case 0:
            first = 23;
            last = 25;
            break;
        case 1:
            first = 44;
            last = 46;
            break;
        case 2:
            first = 36;
            last = 41;
            break;
        case 3:
            first = 42;
            last = 43;
            break;
        case 4:
            first = 12;
            last = 13;
            break;
        case 5:
            first = 2;
            last = 5;
            break;
        case 6:
            first = 9;
            last = 11;
            break;
        case 7:
            first = 47;
            last = 48;
            break;
        case 8:
            first = 14;
            last = 15;
            break;
        case 9:
            first = 50;
            last = 50;
            break;
        case 10:
            first = 30;
            last = 31;
            break;
        case 11:
            first = 28;
            last = 29;
            break;
        case 12:
            first = 19;
            last = 19;
            break;
        case 13:
            first = 49;
            last = 49;
            break;
        case 14:
            if (Settings.difficulty == 0)
            {
                first = 16;
            }
            else
            {
                first = 17;
            }
            last = first;
            break;
        case 15:
            if (Settings.difficulty == 0)
            {
                first = 21;
            }
            else
            {
                first = 22;
            }
            last = first;
            break;
        case 16:
            first = 32;
            last = 34;
            break;
        case 17:
            first = 26;
            last = 27;
            break;
        }
        String[] labels = new String[last - first + 1];
        // The loop also stops at the table's end, so a range running past it leaves null slots.
        for (int index = first; index < textTable.length; index++)
        {
            if (index <= last)
            {
                // At difficulty 0, section 5's first page shows string 1 in place of string 2.
                if (section == 5 && Settings.difficulty == 0 && index == 2)
                {
                    labels[index - first] = textTable[1];
                    continue;
                }
                labels[index - first] = textTable[index];
                // Fills the placeholder in section 3's first page with "3" at difficulty 2 and "2"
                // at any other difficulty.
                if (section == 3 && index == 42 && labels[index - first].indexOf("%s") != -1)
                {
                    if (Settings.difficulty == 2)
                    {
                        labels[index - first] = Utils.formatString(labels[index - first], "3");
                    }
                    else
                    {
                        labels[index - first] = Utils.formatString(labels[index - first], "2");
                    }
                }
            }
            if (index > last)
            {
                break;
            }
        }
        return labels;
    }

    static Actor getActor()
    {
        return actor;
    }

    private static void reset()
    {
        // Afterwards actor and textTable are null, so init must run again before another session.
        actor = null;
        cursorSprite = null;
        active = false;
        aligned = false;
        textTable = null;
        TextPager.reset();
    }

    static void init()
    {
        actor = new Actor();
        // Placeholder table, replaced when startHUDSession loads the archive.
        textTable = new String[51];
        aligned = false;
        repeatPending = false;
        holding = false;
        textStyle = TextRenderer.getSmallFont();
        tabIndex = 1;
        active = true;
        // Alignment is true from init, so update disables the pause menu until the first half-page
        // step.
        aligned = true;
    }

    /**
     * Only text containing %s is changed; the fill string comes from the archive at StageInfo's
     * name index for game type 5, else at index 0, and the archive is opened and closed around
     * each lookup.
     */
    private static String formatText(String text)
    {
        if (text.indexOf("%s") != -1)
        {
            int nameIndex = 0;
            String copy = text.substring(0);
            switch (ButtonInput.currentGameType)
            {
            case 5:
                nameIndex = StageInfo.getNameIndex();
                break;
            default:
                break;
            }
            Graphics2.openArchive("/29");
            text = Utils.formatString(copy, ResourceLoader.loadStrings(0)[nameIndex]);
            Graphics2.closeArchive();
        }
        return text;
    }

    public static void nextPage()
    {
        // A half-page step: from 0, one call gives 128, still page 0 (128 >> 8) but unaligned; a
        // second call gives 256, page 1, aligned.
        scrollPos += 128;
        Graphics2.resetKeys();
        // Stepping past the last page ends the level through markSeenAndExit, which records the
        // current stage's bit.
        if (scrollPos > scrollLimit)
        {
            scrollPos = scrollLimit;
            markSeenAndExit();
            return;
        }
        showHeader(formatText(textTable[scrollPos >> 8]));
        if (scrollPos % 256 != 0)
        {
            aligned = false;
        }
        else
        {
            aligned = true;
        }
        // On whole-page positions the cursor's animation 4 is restarted if it has switched to
        // another animation.
        if (scrollPos % 256 != 128 && actor.animation != 4)
        {
            actor.setAnimation(4, 1);
        }
    }

    /**
     * Ends the sequence without setting a seen bit, so the same game type can show it again; reset
     * runs last, after pause is enabled and the message is shown.
     */
    private static void exitLevel()
    {
        ButtonInput.dispatchScreen(9);
        active = false;
        aligned = false;
        ButtonInput.queueState(2);
        scrollPos = scrollLimit;
        ButtonInput.setPauseEnabled(true);
        HudOverlay.showMessage(-2, HudOverlay.getLeftMessage());
        reset();
    }

    /**
     * This shares the exit path with exitLevel, but it also records the stage bit.
     */
    private static void markSeenAndExit()
    {
        ButtonInput.dispatchScreen(9);
        if (Settings.gamePhase == 1)
        {
            // Java masks an int shift count to five bits, so game types 32 and above reuse lower
            // bits.
            careerSeenFlags |= 1 << ButtonInput.currentGameType;
        }
        else
        {
            freePlaySeenFlags |= 1 << ButtonInput.currentGameType;
        }
        active = false;
        aligned = false;
        ButtonInput.queueState(2);
        scrollPos = scrollLimit;
        ButtonInput.setPauseEnabled(true);
        HudOverlay.showMessage(-2, HudOverlay.getLeftMessage());
        reset();
    }

    public static int getScrollPos()
    {
        return scrollPos;
    }

    public static void jumpTo(int page)
    {
        // page must be a valid index into the current pages; it is not checked against
        // scrollLimit.
        scrollPos = page * 256;
        showHeader(formatText(textTable[scrollPos >> 8]));
        if (scrollPos % 256 != 0)
        {
            aligned = false;
            return;
        }
        aligned = true;
    }

    public static void jumpAndHold(int page)
    {
        jumpTo(page);
        // Holding with aligned set makes update take its waiting branch on the next frame.
        holding = true;
        aligned = true;
    }

    public static void prevPage()
    {
        scrollPos -= 128;
        Graphics2.resetKeys();
        TextPager.reset();
        // Clamped at 0, so stepping back from the first page reshows it; the pager is also reset
        // and moved to its first page, which nextPage does not do.
        if (scrollPos < 0)
        {
            scrollPos = 0;
        }
        showHeader(formatText(textTable[scrollPos >> 8]));
        TextPager.setPage(0);
        if (scrollPos % 256 != 0)
        {
            aligned = false;
            return;
        }
        aligned = true;
    }

    private static boolean isSeen()
    {
        int flags = 0;
        if (Settings.gamePhase == 1)
        {
            flags = careerSeenFlags;
        }
        else
        {
            flags = freePlaySeenFlags;
        }
        if ((flags & 1 << ButtonInput.currentGameType) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns whether the sequence is still running after this frame.
     */
    static boolean update()
    {
        // Checked first, so a sequence already finished for this game type exits before any input
        // or animation.
        if (active && isSeen())
        {
            markSeenAndExit();
            return false;
        }
        if (active)
        {
            actor.update(Graphics2.frameTime);
            if (aligned)
            {
                ButtonInput.setPauseEnabled(false);
                // Once animation 4 finishes, the actor switches to animation 3.
                if (actor.animation == 4 && actor.isFinished())
                {
                    actor.setAnimation(3, -1);
                }
                if (holding)
                {
                    // Keys 18, 5 and 11 end the hold only when the pager has another page;
                    // clearing aligned sends the next frame into the unaligned branch.
                    if ((Graphics2.isKeyPressed(18) || Graphics2.isKeyPressed(5) || Graphics2.isKeyPressed(11))
                            && TextPager.hasNextPage())
                    {
                        Graphics2.resetKeys();
                        repeatPending = false;
                        holding = false;
                        aligned = false;
                    }
                    HudOverlay.showMessage(4, 5);
                    if (Graphics2.isKeyPressed(19))
                    {
                        exitLevel();
                    }
                    // Returns before normal page stepping, so a held page never calls nextPage.
                    return active;
                }
                if (repeatPending)
                {
                    if (Graphics2.isKeyPressed(confirmKey) && TextPager.hasNextPage())
                    {
                        nextPage();
                        repeatPending = false;
                    }
                }
                else if (Graphics2.isKeyPressed(18) && TextPager.hasNextPage())
                {
                    nextPage();
                }
                // A last page stepped past has ended the level and shown its exit message.
                if (active)
                {
                    HudOverlay.showMessage(4, 5);
                }
            }
            else
            {
                // Between pages the pause menu is enabled and message -2 is shown.
                ButtonInput.setPauseEnabled(true);
                HudOverlay.showMessage(-2, 5);
            }
            // Key 19 exits in any state, aligned or not.
            if (Graphics2.isKeyPressed(19))
            {
                exitLevel();
            }
            return active;
        }
        return false;
    }

    static void render()
    {
        // Draws nothing for a finished game type, matching update's early exit.
        if (active && isSeen())
        {
            return;
        }
        if (active)
        {
            int textY = 15;
            // Game type 1 raises the title by 6 pixels, to y 9.
            if (ButtonInput.getGameType() == 1)
            {
                textY -= 6;
            }
            TextRenderer.drawText(2, Graphics2.getString(25), 120, textY, 3);
            if (aligned)
            {
                TextPager.update(!GameCanvas.sessionActive);
                actor.draw();
                if (HudOverlay.getLeftMessage() != -1)
                {
                    HudOverlay.drawMessages();
                }
                HudOverlay.drawMessages();
            }
        }
    }
}
