/**
 * Wraps a sound backend with an on/off switch, a fixed volume and a record of the last requested
 * sound. playSound folds sound ids 30 to 37 into 29, drops muted ids, and refuses to start
 * anything while channel 0 is busy. It plays only on channel 0 and records the sound and loop
 * count. resume later replays that record when it is sound 0 and input or certain game states
 * allow it. refresh and the play path act only while enabled, and preload does its work once per
 * run because of the preloaded flag. Backend exceptions in refresh, preload, playSound and
 * isPlaying are caught there.
 */
public final class GameState implements GameConstants
{
    /**
     * Volume passed to every play call; nothing in this class changes it from 100.
     */
    private static int soundLevel = 100;
    /**
     * -1 means nothing has been recorded yet; resume acts only when this holds 0.
     */
    private static int lastSound = -1;
    private static int lastLoops;
    private static boolean enabled;
    private static boolean loaded;
    private static boolean preloaded = false;

    /**
     * Exceptions are printed and swallowed, so a failed flush never interrupts the caller.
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

    static void preload()
    {
        if(preloaded)
        {
            return;
        }
        preloaded = true;
        // Preloads indices 0 to 47, the same count that refresh passes to flush; a failure on one
        // index is printed and the loop continues with the next.
        for(int i = 0; i < 48; i++)
        {
            try
            {
                SoundBackend.preload("/23", i);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }

    }

    /**
     * Sound ids 30 to 37 fold into 29 before the ignore-list check. While channel 0 is playing,
     * nothing starts and nothing is recorded. Only channel 0 plays, but lastSound and lastLoops
     * update for any channel while enabled.
     */
    static void playSound(int channel, int sound, int loops)
    {
        if(sound > 29 && sound <= 37)
        {
            sound = 29;
        }
        for(int i = 0; i < mutedSoundIds.length; i++)
        {
            if(sound == mutedSoundIds[i])
            {
                return;
            }
        }

        // Either busy check returns on its own, so any sound still running on channel 0 blocks the
        // request and leaves lastSound and lastLoops unchanged.
        if(isPlaying() && lastSound == 0)
        {
            return;
        }
        if(isPlaying())
        {
            return;
        }
        if(enabled && channel == 0)
        {
            try
            {
                SoundBackend.prepare(channel, sound, 1);
                SoundBackend.play(channel, sound, loops, soundLevel, 1);
            }
            catch(Exception exception)
            {
            }
        }
        if(enabled)
        {
            lastSound = sound;
            lastLoops = loops;
        }
    }

    static boolean isPlaying()
    {
        boolean playing = false;
        try
        {
            playing = SoundBackend.isPlaying(0);
        }
        catch(Exception ex) { }
        return playing;
    }

    static void stopAll()
    {
        SoundBackend.close();
    }

    static void resume()
    {
        if(enabled && lastSound == 0)
        {
            System.out.println((new StringBuffer()).append("").append(ButtonInput.currentState).append(ButtonInput.currentState != 0).toString());
            // Replays the last sound only after input while no level is active.
            if((ButtonInput.currentState != 0 || Graphics2.gameState == 10 || Graphics2.gameState == 17) && !LevelController.active)
            {
                playSound(0, lastSound, lastLoops);
            }
        }
    }

    static boolean isActive()
    {
        return isPlaying();
    }

    static boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Reports the same flag as isEnabled.
     */
    static boolean isReady()
    {
        return enabled;
    }

    static boolean isLoaded()
    {
        return loaded;
    }

    static int getLastSound()
    {
        return lastSound;
    }

    public static void setLastSound(int lastSound) {
        GameState.lastSound = lastSound;
    }

}
