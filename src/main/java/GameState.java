public final class GameState implements GameConstants
{
    private static int highScore = 100;
    private static int selected = -1;
    private static int lastValue;
    private static boolean enabled;
    private static boolean loaded;
    private static boolean preloaded = false;

    /**
     * Exceptions are printed and swallowed, so a failed save never interrupts the caller.
     */
    static void refresh()
    {
        try
        {
            if(enabled)
            {
                SoundBackend.flush(48);
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    static void setEnabled(boolean enable)
    {
        enabled = enable;
        if(!enabled)
        {
            SoundBackend.close();
        }
    }

    /**
     * Runs only once per run. Each of the 48 entries is loaded independently, so one failure does
     * not stop the rest.
     */
    static void preload()
    {
        if(preloaded)
        {
            return;
        }
        preloaded = true;
        for(int i = 0; i < 48; i++)
        {
            try
            {
                SoundBackend.preload("/23", 0 + i);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }

    }

    /**
     * Values from 30 to 37 fold into 29 before the ignore-list check. An available slot 0 blocks
     * recording entirely. Only field 0 is written out, but selected and lastValue update for any
     * field while enabled.
     */
    static void playSound(int field, int value, int scaled)
    {
        if(value > 29 && value <= 37)
        {
            value = 29;
        }
        for(int i = 0; i < validIds.length; i++)
        {
            if(value == validIds[i])
            {
                return;
            }
        }

        if(isAvailable() && selected == 0)
        {
            return;
        }
        if(isAvailable())
        {
            return;
        }
        if(enabled && field == 0)
        {
            try
            {
                SoundBackend.store(field, value, 1);
                SoundBackend.save(field, value, scaled, highScore, 1);
            }
            catch(Exception exception)
            {
                (new StringBuffer()).append("").append(exception);
            }
        }
        if(enabled)
        {
            selected = value;
            lastValue = scaled;
        }
    }

    /**
     * Any exception from the check counts as unavailable.
     */
    static boolean isAvailable()
    {
        boolean value = false;
        try
        {
            value = SoundBackend.checkSlot(0);
        }
        catch(Exception ex) { }
        return value;
    }

    static void stopAll()
    {
        SoundBackend.close();
    }

    static void resume()
    {
        if(enabled && selected == 0)
        {
            System.out.println((new StringBuffer()).append("").append(ButtonInput.currentState).append(ButtonInput.currentState != 0).toString());
            // Replays the stored selection only after input while no level is active.
            if((ButtonInput.currentState != 0 || Graphics2.gameState == 10 || Graphics2.gameState == 17) && !LevelController.active)
            {
                playSound(0, selected, lastValue);
            }
        }
    }

    static boolean isActive()
    {
        return isAvailable();
    }

    static boolean isEnabled()
    {
        return enabled;
    }

    static boolean isReady()
    {
        return enabled;
    }

    static boolean isLoaded()
    {
        return loaded;
    }

    static int getSelected()
    {
        return selected;
    }

    public static void setSelected(int selected) {
        GameState.selected = selected;
    }

}
