package unnamed;

import java.util.Date;

/// Game time tracker. Provides elapsed-time measurement and a reference time that is
/// kept in step with values passed to sync(). Can switch to Date-based time reading.
public final class Clock {
    /// Reference timestamp for elapsed-time measurement.
    private static long startTime = now();

    /// Timestamp taken at the last sync() call.
    private static long lastTime;

    /// Reference time passed to the last sync() call.
    private static int lastValue;

    /// Baseline for drift measurement, set on first sync call.
    private static long syncBase;

    /// Wall clock baseline paired with syncBase.
    private static long syncTime;

    /// When true, now() returns Date.getTime() instead of System.currentTimeMillis().

    private static boolean useDateClock = false;

    /// Returns milliseconds since the clock was initialized.
    /// If the underlying clock went back before the start, re-anchors to the current time.
    public static int getElapsed() {
        long now = now();
        // Moving startTime forward keeps the result non-negative after the clock steps back;
        // elapsed then restarts from zero.
        if (now < startTime) {
            startTime = now;
        }
        // The int cast wraps after about 24.8 days of elapsed time.
        return (int)(now - startTime);
    }

    /// Calibrates against a known reference time. Compares the wall-clock time passed
    /// since the first call with the reference time passed: if the wall clock ran more
    /// than 40 seconds ahead while the last sync was less than 40 seconds ago, switches
    /// to the Date-based clock; if it is less than 40 seconds ahead, switches back.

    public static void sync(int referenceTime) {
        // Zero marks the uncalibrated state, so a reference time of 0 is taken as a new baseline
        // again on the next call.
        if (syncBase == 0) {
            syncBase = referenceTime;
            syncTime = System.currentTimeMillis();
        } else {
            long timeDelta = System.currentTimeMillis() - syncTime;
            long intervalDelta = referenceTime - syncBase;
            // Example: 100 s of wall time against 50 s of reference time is 50 s of drift, over
            // 40000 ms, so Date time is used if the previous sync was under 40 s ago.
            if (timeDelta - intervalDelta > 40000L && System.currentTimeMillis() - lastTime < 40000L) {
                useDateClock = true;
            } else if (timeDelta - intervalDelta < 40000L) {
                useDateClock = false;
            }
        }
        // Taken after any mode switch, so getAdjustedTime measures with the same source it will
        // read.
        lastTime = now();
        lastValue = referenceTime;
    }

    /// Returns the last reference time plus the time that has passed since the last sync() call.

    public static int getAdjustedTime() {
        // Example: lastValue 5000 and 1200 ms since sync gives 6200.
        return lastValue + (int)(now() - lastTime);
    }

    /// Returns the current wall-clock time.
    /// Uses Date.getTime() when the Date-based clock is selected,
    /// System.currentTimeMillis() otherwise.
    public static long now() {
        if (useDateClock) {
            return new Date().getTime();
        }
        return System.currentTimeMillis();
    }
}
