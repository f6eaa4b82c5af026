package team.anterra.player.util;

import android.os.SystemClock;
import android.util.Log;

/**
 * Timing log: each line carries the milliseconds since the log was created, logStep also the time
 * since the previous step.
 */
public class DebugLog {
    private String tag;
    private long start;
    private long last;

    public DebugLog(String tag) {
        this.tag = tag;
        // elapsedRealtime is not changed by wall-clock changes, so the intervals stay valid.
        this.start = this.last = SystemClock.elapsedRealtime();
    }

    public void log(String message) {
        Log.d(tag, message + " (" + (SystemClock.elapsedRealtime() - start) + " ms)");
    }

    // returns the milliseconds since the previous step
    public long logStep(String step) {
        long now = SystemClock.elapsedRealtime();
        // The first step is measured from creation.
        long took = now - last;
        last = now;
        Log.d(tag, step + ": " + took + " ms (" + (now - start) + " ms)");
        return took;
    }
}
