/**
 * Holds the time the current play session was (re)started; the pause menu sets it.
 */
final class PlayTimer
{
    /**
     * Stays 0 until the pause menu sets it.
     */
    static long startTime;
}
