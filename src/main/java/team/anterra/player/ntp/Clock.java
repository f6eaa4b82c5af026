package team.anterra.player.ntp;

import android.os.SystemClock;

/**
 * A running clock: it starts at the given time and advances with the device's elapsed time.
 */
public class Clock {
    // A network time older than this is fetched again
    private static final long EXPIRE_MS = 60 * 60 * 1000;

    private long time;
    private long setAt;

    public Clock(long time) {
        setTime(time);
    }

    public void setTime(long time) {
        this.time = time;
        // elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so the time
        // keeps advancing correctly.
        this.setAt = SystemClock.elapsedRealtime();
    }

    public Long getTime() {
        return time + (SystemClock.elapsedRealtime() - setAt);
    }

    public boolean isExpired() {
        return SystemClock.elapsedRealtime() - setAt > EXPIRE_MS;
    }
}
