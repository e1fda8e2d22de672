package unnamed;

import java.util.Hashtable;

/**
 * Countdown timers for the game.
 */
public final class CountdownTimers {
    /**
     * Map of countdowns: timer_id => CountdownTimers
     */
    private static Hashtable timers = new Hashtable();

    private static IdGenerator idGenerator = new IdGenerator();

    /**
     * Countdown duration (milliseconds)
     */
    private int durationMillis;

    /**
     * Start time, measured by the clock selected by mode
     */
    private long startTime;

    /**
     * Clock mode: 0 = Clock.getAdjustedTime(), 1 = System.currentTimeMillis()
     */
    private byte mode = 0;

    /**
     * Construct a countdown timer with the specified duration
     * @param duration Countdown duration (milliseconds)
     */
    private CountdownTimers(int duration) {
        this.durationMillis = duration;
    }

    /**
     * Creates a countdown. A positive duration uses Clock.getAdjustedTime();
     * otherwise the absolute value is timed with System.currentTimeMillis().
     * @param milliseconds Duration in milliseconds
     * @return The timer id
     */
    public static int create(int milliseconds) {
        // A positive duration uses the adjusted clock. Zero or negative uses the system clock with
        // the absolute value.
        CountdownTimers timer = new CountdownTimers(Math.abs(milliseconds));
        if (milliseconds > 0) {
            timer.mode = 0;
            timer.startTime = Clock.getAdjustedTime();
        } else {
            timer.mode = 1;
            timer.startTime = System.currentTimeMillis();
        }
        int id = idGenerator.next();
        timers.put(new Integer(id), timer);
        return id;
    }

    /**
     * Remove the countdown identified by timer id
     * @param timer_id Timer ID
     */
    public static void cancel(int timer_id) {
        // An unknown id is ignored.
        timers.remove(new Integer(timer_id));
    }

    /**
     * Remove all countdown timers
     */
    public static void clearAll() {
        timers.clear();
    }

    /**
     * Check the remaining time of a specific timer in seconds
     * @param timer_id Timer ID
     * @return Remaining time in seconds, -1 if timer doesn't exist
     */
    public static int getRemainingSeconds(int timer_id) {
        CountdownTimers timer = (CountdownTimers) timers.get(new Integer(timer_id));
        if (timer != null) {
            if (timer.mode == 0) {
                // No clamping, and division truncates toward zero. Example: 1999 ms left gives 1.
                // An expired timer goes negative, so 1 to 2 seconds past expiry also returns -1.
                return (timer.durationMillis - (int)(Clock.getAdjustedTime() - timer.startTime)) / 1000;
            } else {
                return (timer.durationMillis - (int)(System.currentTimeMillis() - timer.startTime)) / 1000;
            }
        }
        return -1;
    }

    /**
     * Check the remaining time of a specific timer in milliseconds
     * @param timer_id Timer ID
     * @return Remaining time in milliseconds, -1 if timer doesn't exist
     */
    public static int getRemainingMillis(int timer_id) {
        CountdownTimers timer = (CountdownTimers) timers.get(new Integer(timer_id));
        if (timer != null) {
            if (timer.mode == 0) {
                // Goes negative once expired, and -1 can then also mean 1 ms overdue.
                return timer.durationMillis - (int)(Clock.getAdjustedTime() - timer.startTime);
            } else {
                return timer.durationMillis - (int)(System.currentTimeMillis() - timer.startTime);
            }
        }
        return -1;
    }

    /**
     * Restart a timer from the clock selected by its mode
     * @param timer_id Timer ID
     */
    public static void reset(int timer_id) {
        CountdownTimers timer = (CountdownTimers) timers.get(new Integer(timer_id));
        if (timer != null) {
            timer.startTime = timer.mode == 0 ? Clock.getAdjustedTime() : System.currentTimeMillis();
        }
    }
}
