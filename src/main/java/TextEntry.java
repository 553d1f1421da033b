/**
 * Name entry. Keys '2' to '9' type letters by multi-tap (pressing the same key again within
 * TAP_TIME changes the last letter), '0' types a space, '#' deletes the last letter, and the left
 * soft key or fire confirms a non-empty name. The keys come from the keypad or from the
 * on-screen keys that KeypadMenu registers.
 */
final class TextEntry
{
    static final int MAX_LENGTH = 8;
    /**
     * In milliseconds, compared against Graphics2.currentTime.
     */
    static final int TAP_TIME = 1000;
    //Letters of the keys '2' to '9' (key indices 8 to 15)
    static final String[] LETTERS = { "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };

    static Sprite nameFont;
    private static StringBuffer text = new StringBuffer();
    private static boolean complete;
    //Key index of the letter still being tapped, -1 when none
    private static int tapKey = -1;
    private static int tapCount;
    private static long tapTime;

    //Starts input, prefilled with the earlier name
    static void begin()
    {
        text = new StringBuffer();
        if (GameScreen.playerName != null)
        {
            text.append(GameScreen.playerName);
        }
        complete = false;
        tapKey = -1;
    }

    static String getText()
    {
        return text.toString();
    }

    static boolean isComplete()
    {
        return complete;
    }

    //Reads this frame's keys, then draws the text centred on y
    static void update(int y)
    {
        long now = Graphics2.currentTime();
        // After the time runs out, pressing the same key again starts a new letter.
        if (tapKey != -1 && now - tapTime > TAP_TIME)
        {
            tapKey = -1;
        }
        for (int k = 8; k <= 15; k++)
        {
            if (Graphics2.isKeyPressed(k))
            {
                String letters = LETTERS[k - 8];
                // Repeating a key cycles the last letter. For example, pressing '2' three times
                // gives "C", a fourth press gives "2", a fifth gives "A". This works even when the
                // name is full, since no letter is added.
                if (k == tapKey)
                {
                    tapCount = (tapCount + 1) % letters.length();
                    text.setCharAt(text.length() - 1, letters.charAt(tapCount));
                }
                else if (text.length() < MAX_LENGTH)
                {
                    tapCount = 0;
                    text.append(letters.charAt(0));
                }
                else
                {
                    // With the name full, a different key is ignored and the current tap stays
                    // open.
                    continue;
                }
                tapKey = k;
                tapTime = now;
            }
        }
        // A space closes the tap, so the next press of any key starts a new letter.
        if (Graphics2.isKeyPressed(6) && text.length() < MAX_LENGTH)
        {
            text.append(' ');
            tapKey = -1;
        }
        if (Graphics2.isKeyPressed(17) && text.length() > 0)
        {
            text.setLength(text.length() - 1);
            // Deleting closes the tap, so the next press cannot overwrite a letter already
            // finished.
            tapKey = -1;
        }
        // An empty name never confirms. complete stays true until begin.
        if ((Graphics2.isKeyPressed(18) || Graphics2.isKeyPressed(5)) && text.length() > 0)
        {
            complete = true;
        }
        //The cursor shows where the next letter goes; it is hidden while a letter is being tapped
        int h = nameFont.baseHeight;
        Graphics2.setColor(0);
        // Clears a band 4 pixels taller than a line to erase the previous frame's text.
        Graphics2.fillRect(0, y - h / 2 - 2, Graphics2.SCREEN_WIDTH, h + 4);
        // Anchor 3 is HCENTER | VCENTER.
        nameFont.drawText(Graphics2.graphics, tapKey == -1 ? text + "_" : text.toString(), 120, y, 3);
    }
}
