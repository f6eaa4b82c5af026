package team.anterra.player.overlay;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Timer for throttling and debouncing keys. restart() begins a new delay; the listener fires with
 * the id once the delay passes without another restart. isReady() tells whether the delay has
 * passed, and getCount() how many times it fired since the last reset().
 */
public class DelayedAction {

    public interface DelayedActionListener {
        void onAction(int id);
    }

    private final int id;
    private final long initialDelay;
    private long delay;
    private final DelayedActionListener listener;
    /**
     * Bound to the main looper, so the listener always runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long startTime;
    private boolean running;
    private int count;

    private final Runnable fire = new Runnable() {
        @Override
        public void run() {
            // Cleared before the listener runs, so the listener may call restart() again.
            running = false;
            count++;
            if (listener != null) {
                listener.onAction(id);
            }
        }
    };

    public DelayedAction(int id, long delayMs) {
        this(id, delayMs, null);
    }

    public DelayedAction(long delayMs, DelayedActionListener listener) {
        this(0, delayMs, listener);
    }

    public DelayedAction(int id, long delayMs, DelayedActionListener listener) {
        this.id = id;
        this.initialDelay = delayMs;
        this.delay = delayMs;
        this.listener = listener;
    }

    public void restart() {
        // Drops a pending fire, so a run of restarts fires once, a full delay after the last one.
        handler.removeCallbacks(fire);
        startTime = SystemClock.uptimeMillis();
        running = true;
        handler.postDelayed(fire, delay);
    }

    /**
     * Stops a pending delay, clears the count and brings back the delay given at construction.
     */
    public void reset() {
        handler.removeCallbacks(fire);
        running = false;
        count = 0;
        delay = initialDelay;
    }

    public boolean isReady() {
        // With a delay of 500 and a restart at uptime 1000, this is false at 1400 and true from
        // 1500 on, even if the fire has not run yet.
        return !running || SystemClock.uptimeMillis() - startTime >= delay;
    }

    public int getCount() {
        return count;
    }

    /**
     * Takes effect on the next restart(). A fire already posted keeps its old delay, while
     * isReady() uses the new one at once.
     */
    public void setInterval(int delayMs) {
        delay = delayMs;
    }
}
