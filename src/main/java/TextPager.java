/*
 * Lays out and draws text inside a rectangle, splitting the source on '|' into up to four segments
 * and each segment into fixed pages or a scrolling window. initText stores the area, font and
 * flags in static state and resets paging. update is then called once per frame; it draws through
 * renderPage and turns key codes into page moves. renderPage builds the segment's line table once
 * and update caches it in lineOffsets until the segment changes, while drawLines draws the chosen
 * lines inside the clip. Paging crosses from one segment's last page into the next segment, and
 * update reports a nonzero action only when a move runs past either end.
 */
import javax.microedition.lcdui.Graphics;

public final class TextPager implements GameConstants
{
    private static boolean autoScroll;
    private static String currentText;
    private static int pageCount;
    /**
     * One slot per '|' segment; null marks an unused slot, and the paging code treats it as the
     * end of the text.
     */
    private static String[] pageTexts = new String[4];
    /**
     * Slot in pageTexts that currentText was taken from.
     */
    private static int pageIndex;
    private static boolean multiPage;
    /**
     * Cached line table for currentText, set to null whenever the segment changes so that
     * renderPage lays it out again.
     */
    private static short[] lineOffsets;
    private static Sprite font;
    private static int[] layoutBounds = new int[4];
    private static int alignFlags;
    private static int areaX;
    private static int areaHeight;
    private static int areaY;
    private static int areaWidth;
    /**
     * Scroll pointer built up from frame time; renderPage divides it by 100 to get a pixel offset.
     */
    private static int currentOffset;
    /**
     * -1 means the auto-scroll frame uses the width stored in layoutBounds.
     */
    private static int frameWidth;
    private static String fullText;
    /**
     * Page within the current segment, not across the whole text.
     */
    private static int currentPage;
    private static int extraSpacing;
    private static int fontIndex;
    private static boolean centered;

    /**
     * Returns true when the current page is the last one in its segment and either no later
     * segment exists or the current segment is the last slot, so the next forward move would end
     * the text.
     */
    static boolean hasNextPage()
    {
        if(pageIndex < pageTexts.length - 1)
        {
            if(pageTexts[pageIndex + 1] == null && currentPage + 1 >= pageCount)
            {
                return true;
            }
        }else
        if(currentPage + 1 >= pageCount)
        {
            return true;
        }
        return false;
    }

    static int getPage()
    {
        return currentPage;
    }

    static int getPageCount()
    {
        return pageCount;
    }

    /**
     * page -1 selects scrolling by pointer; any other value selects that page number. The line
     * table is returned so that the caller can pass it back on the next frame.
     */
    static short[] renderPage(String s, Sprite font, int fontIndex, short[] lineTable, int pointer, int page, int x, int y, int width, int height, 
            int flags)
    {
        if(s != null)
        {
            font.setPalette(fontIndex);
            int lineH = font.lineGap + font.baseHeight + extraSpacing;
            if(page != -1)
            {
                // Trims the height to whole lines so page breaks fall between lines; for example,
                // height 100 with lineH 12 becomes 96.
                height -= height % lineH;
                pageCount = 1;
            }
            // The layout is built only when the caller passes no table; in native mode it stays
            // null and drawLines treats the whole text as one line.
            if(lineTable == null && !TextRenderer.nativeMode)
            {
                short[] layout = font.layoutText(s, width);
                lineTable = new short[layout.length];
                try
                {
                    Graphics2.copyArray(layout, 0, lineTable, 0, layout.length);
                }
                catch(Exception e1)
                {
                    e1.printStackTrace();
                }
            }
            short lines;
            if(lineTable != null)
            {
                // Element 0 of the table holds the line count.
                lines = lineTable[0];
            } else
            {
                lines = 1;
            }
            int totalH = lines * lineH;
            int offset = 0;
            // Auto-scroll with flag 32 draws a frame sized to all lines, anchored at the bottom of
            // layoutBounds, and returns before any paging. For example, bottom 300 and three lines
            // of 12 give a frame at y 250 with height 50. The down and up buttons are registered
            // only when a neighbouring segment exists.
            if(autoScroll && (flags & 32) != 0)
            {
                int boxWidth;
                if(frameWidth != -1)
                {
                    boxWidth = frameWidth;
                } else
                {
                    boxWidth = layoutBounds[2];
                }
                int lh = lines * lineH;
                int bottom = layoutBounds[1] + layoutBounds[3];
                pageCount = 1;
                Utils.drawFrame(layoutBounds[0] - 7, (bottom - lh) - 14, boxWidth, lh + 14);
                GameCanvas.resetButtons();
                if(pageIndex < pageTexts.length - 1 && pageTexts[pageIndex + 1] != null)
                {
                    ResultScreen.drawDownArrow(120, (((bottom - lh) - 14) + (lh + 14)) + 2);
                    GameCanvas.addButton(-2, 95, (((bottom - lh) - 14) + (lh + 14)) + 2 - 25, 50, 50);
                }
                if(pageIndex > 0 && pageTexts[pageIndex - 1] != null)
                {
                    ResultScreen.drawUpArrow(120, ((bottom - lh) - 14) - 3);
                    GameCanvas.addButton(-1, 95, (((bottom - lh) - 14 - 3) - 25), 50, 50);
                }
                Utils.pushState();
                Graphics2.setClip(layoutBounds[0], (bottom - lh) - 7, boxWidth, lh);
                // Flags 36 include bit 32, so the lines stack upward from a baseline 10 pixels
                // above the bottom.
                drawLines(font, Graphics2.graphics, s, lineTable, x, bottom - 10, 0, -1, 36);
                Utils.popState();
                return lineTable;
            }
            if(totalH > height)
            {
                if(page != -1)
                {
                    // Ceiling division; for example, totalH 100 and height 48 gives 2 plus 1, so 3
                    // pages.
                    pageCount = totalH / height + (totalH % height != 0 ? 1 : 0);
                    if(pageCount == 0)
                    {
                        pageCount++;
                    }
                    // This clamps only the local page; update clamps currentPage after the call.
                    if(page >= pageCount)
                    {
                        page = pageCount - 1;
                    }
                    offset = height * page;
                } else
                {
                    // Subtracting 20 keeps the offset clamped at 0 for the first 20 pixels, so the
                    // text holds at the top. For example, totalH 100 and height 48 give range 52
                    // and step 72; pointer 10000 gives 80, which wraps to -12 and is clamped to 0.
                    // Each cycle therefore holds, scrolls to range, holds at the bottom and
                    // restarts.
                    offset = (pointer / 100) - 20;
                    int range = totalH - height;
                    int step = range + 20;
                    for(; offset > step; offset -= step + 20);
                    if(offset > range)
                    {
                        offset = range;
                    }
                    if(offset < 0)
                    {
                        offset = 0;
                    }
                }
            }
            int drawX = x;
            // Bit 1 centres horizontally and bit 8 right-aligns; below, bit 2 centres vertically
            // and bit 32 anchors to the bottom.
            if((flags & 1) != 0)
            {
                drawX -= width / 2;
            } else
            if((flags & 8) != 0)
            {
                drawX -= width;
            }
            int drawY = y;
            if((flags & 2) != 0)
            {
                drawY -= height / 2;
            } else
            if((flags & 0x20) != 0)
            {
                drawY -= height - offset;
                y += height - offset;
            }
            // On the last page, the leftover lines are centred in the box. For example, height 96,
            // 3 pages and totalH 220 give tail 28, rem 68 and a 34 pixel shift. With a single page
            // the tail is all of totalH.
            if(centered && page >= pageCount - 1)
            {
                int tail = totalH - (pageCount - 1) * height;
                int rem = height - tail;
                y += rem / 2;
                drawY += rem / 2;
            }
            Utils.pushState();
            Graphics2.setClip(drawX, drawY, width, height);
            drawLines(font, Graphics2.graphics, s, lineTable, x, y - offset, 0, -1, flags);
            Utils.popState();
        }
        return lineTable;
    }

    static void setAutoScroll(boolean flag)
    {
        autoScroll = flag;
    }

    static void setFrameWidth(int width)
    {
        frameWidth = width;
    }

    /**
     * Line entry i ends at lineTable[i*2+1], and its width is at lineTable[(i+1)*2]. The text drawing is limited
     * through the static Sprite.charStart/charEnd window, which is reset to -1 afterwards. With no
     * table (native mode) the whole text is one line.
     */
    private static void drawLines(Sprite font, Graphics graphics, String s, short[] lineTable, int x, int y, int startLine, int lineCount, 
            int flags)
    {
        if(lineTable == null)
        {
            lineTable = new short[] {1, (short)s.length(), (short)font.stringWidth(s, 0, s.length())};
        }
        short lineTotal = lineTable[0];
        int gap = font.lineGap;
        // -1 means all lines; the next check limits the count to the lines that remain after
        // startLine.
        if(lineCount == -1)
        {
            lineCount = lineTotal;
        }
        if(startLine + lineCount > lineTotal)
        {
            lineCount = lineTotal - startLine;
        }
        int lineH = font.baseHeight + gap + extraSpacing;
        // Bit 32 raises the first line so that the last one sits at y, and bit 2 raises it by half
        // of that; four lines of 12 move up by 36 or 18.
        if((flags & 32) != 0)
        {
            y -= lineH * (lineCount - 1);
        } else
        if((flags & 2) != 0)
        {
            y -= (lineH * (lineCount - 1)) >> 1;
        }
        // The palette restored after the loop is the font's default, not the index that renderPage
        // set.
        font.savedPalette = font.defaultPalette;
        int n = 0;
        for(int i = startLine; i < lineTotal && n <= lineCount - 1; i++)
        {
            Sprite.charStart = i <= 0 ? 0 : lineTable[(i - 1) * 2 + 1];
            Sprite.charEnd = lineTable[i * 2 + 1];
            // A newline that ended the previous line is skipped so that it is not drawn at the
            // start of this one.
            if(Sprite.charStart < s.length() && s.charAt(Sprite.charStart) == '\n')
            {
                Sprite.charStart++;
            }
            int lx = x;
            int ly = y + n++ * lineH;
            // 43 is bits 32, 8, 2 and 1, so the per-line shifts apply only when some alignment bit
            // is set.
            if((flags & 43) != 0)
            {
                if((flags & 8) != 0)
                {
                    lx -= lineTable[(1 + i) * 2];
                } else
                if((flags & 1) != 0)
                {
                    lx -= lineTable[(1 + i) * 2] >> 1;
                }
                if((flags & 32) != 0)
                {
                    ly -= font.getLineHeight(1) + extraSpacing;
                } else
                if((flags & 2) != 0)
                {
                    ly -= font.getLineHeight(1) >> 1;
                }
            }
            font.drawText(graphics, s, lx, ly, 0, false);
        }
        Sprite.charEnd = -1;
        Sprite.charStart = -1;
        font.setPalette(font.savedPalette);
    }

    static void reset()
    {
        // Clearing fullText lets the next initText call set up again even when it is given the
        // same String object.
        fullText = null;
        currentText = null;
        font = null;
        lineOffsets = null;
    }

    static void setText(String text, Sprite font, int fontIndex, int areaX, int areaY, int areaWidth, int areaHeight, 
            int alignFlags, boolean multi)
    {
        setTextOptions(text, font, fontIndex, areaX, areaY, areaWidth, areaHeight, alignFlags, multi, false);
    }

    static void setTextOptions(String text, Sprite font, int fontIndex, int areaX, int areaY, int areaWidth, int areaHeight, 
            int alignFlags, boolean multi, boolean centered)
    {
        initText(text, font, fontIndex, areaX, areaY, areaWidth, areaHeight, alignFlags, 0, multi, centered);
    }

    static void initText(String newText, Sprite newFont, int newFontIndex, int newAreaX, int newAreaY, int newAreaWidth, int newAreaHeight, 
            int newAlign, int newExtraSpacing, boolean newMulti, boolean newCentered)
    {
        // This is a reference comparison, so passing the same String object every frame keeps the
        // current page and scroll position; an equal but distinct String starts over.
        if(fullText == newText)
        {
            return;
        }
        autoScroll = false;
        frameWidth = -1;
        fullText = newText;
        fontIndex = newFontIndex;
        areaX = newAreaX;
        areaY = newAreaY;
        areaWidth = newAreaWidth;
        areaHeight = newAreaHeight;
        alignFlags = newAlign;
        lineOffsets = null;
        currentOffset = 0;
        currentPage = 0;
        font = newFont;
        multiPage = newMulti;
        extraSpacing = newExtraSpacing;
        centered = newCentered;
        // All four slots are cleared so that segments left from earlier text cannot be reached by
        // paging.
        pageTexts[0] = pageTexts[1] = pageTexts[2] = pageTexts[3] = null;
        pageIndex = 0;
        // layoutBounds holds the x, y, width and height used by the auto-scroll frame.
        layoutBounds[0] = newAreaX;
        layoutBounds[1] = newAreaY;
        layoutBounds[2] = newAreaWidth;
        layoutBounds[3] = newAreaHeight;
        int count = 0;
        // pages are separated by '|'
        String rest = fullText.substring(0);
        // The text is split on '|' into at most four page slots. A fifth segment would overflow
        // pageTexts. The substring ends at each '|'.
        for(; rest.indexOf("|") != -1;)
        {
            pageTexts[count++] = Utils.replaceCaretAlternating(rest.substring(0, rest.indexOf("|")), newFontIndex, 2);
            rest = rest.substring(rest.indexOf("|") + 1);
        }

        // Text after the last '|' becomes the final segment, while a trailing '|' adds none. Empty
        // text leaves currentText null, and renderPage then draws nothing.
        if(rest.length() > 0)
        {
            pageTexts[count++] = Utils.replaceCaretAlternating(rest.substring(0), newFontIndex, 2);
        }
        // More than one segment forces paged mode even when the caller passed false.
        if(count > 1)
        {
            multiPage = true;
        }
        currentText = pageTexts[pageIndex];
    }

    static int update(boolean input)
    {
        if(multiPage)
        {
            // In paged mode currentPage is passed as the page number. It is clamped after drawing
            // because pageCount is only known then, which is how scrollToEnd's 9999 settles on the
            // last page.
            lineOffsets = renderPage(currentText, font, fontIndex, lineOffsets, 0, currentPage, areaX, areaY, areaWidth, areaHeight, 
                    alignFlags);
            if(currentPage >= pageCount)
            {
                currentPage = pageCount - 1;
            }
            int action = 0;
            if(input)
            {
                // In game state 26, key 18 returns 0 without paging and without clearing the key.
                if(Graphics2.gameState == 26 && Graphics2.getLastKey() == 18)
                {
                    return 0;
                }
                switch(Graphics2.getLastKey())
                {
                // Keys 1 and 8 go back and keys 2, 14 and 18 go forward. The action becomes -1 or
                // 1 only when the move runs past the first or last page; an ordinary move returns
                // 0.
                case 1:
                case 8:
                    if(previousPage())
                    {
                        action = -1;
                    }
                    Graphics2.resetKeys();
                    break;

                case 2:
                case 14:
                case 18:
                    if(nextPage())
                    {
                        action = 1;
                    }
                    Graphics2.resetKeys();
                    break;
                }
            }
            return action;
        }
        lineOffsets = renderPage(currentText, font, fontIndex, lineOffsets, currentOffset, -1, areaX, areaY, areaWidth, areaHeight, 
                alignFlags);
        // Scrolling mode advances the pointer by the frame time every frame. renderPage wraps it.
        currentOffset += Graphics2.frameTime;
        if(input)
        {
            switch(Graphics2.getLastKey())
            {
            // In scrolling mode there is no paging; keys 5 and 11 just report 1.
            case 5:
            case 11:
                return 1;
            }
        }
        return 0;
    }

    /**
     * At the last page of a segment this moves to page 0 of the next slot. When no slot follows,
     * pageIndex is restored and true reports the end.
     */
    private static boolean nextPage()
    {
        if(currentPage < pageCount - 1)
        {
            currentPage++;
            return false;
        }
        pageIndex++;
        if(pageIndex < pageTexts.length && pageTexts[pageIndex] != null)
        {
            lineOffsets = null;
            currentText = pageTexts[pageIndex];
            currentOffset = 0;
            currentPage = 0;
            return false;
        } else
        {
            pageIndex--;
            return true;
        }
    }

    /**
     * Stepping back into the previous segment lands on its page 0, not its last page, because
     * currentPage is reset to 0.
     */
    private static boolean previousPage()
    {
        if(currentPage > 0)
        {
            currentPage--;
            return false;
        }
        pageIndex--;
        if(pageIndex >= 0 && pageTexts[pageIndex] != null)
        {
            lineOffsets = null;
            currentText = pageTexts[pageIndex];
            currentOffset = 0;
            currentPage = 0;
            return false;
        } else
        {
            pageIndex++;
            return true;
        }
    }

    static void scrollToEnd()
    {
        currentPage = 9999;
    }

    /**
     * Accepts only pages before the last one; with pageCount 3, pages 0 and 1 are taken and 2 is
     * ignored.
     */
    static void setPage(int line)
    {
        if(line >= 0 && line < pageCount - 1)
        {
            currentPage = line;
        }
    }

}
