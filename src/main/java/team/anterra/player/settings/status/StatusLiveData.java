package team.anterra.player.settings.status;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

/**
 * One process-wide stream of main menu row events.
 */
public class StatusLiveData extends MutableLiveData<StatusEvent> {
    private static StatusLiveData instance;

    /**
     * Created on first use. synchronized keeps the instance single across threads.
     */
    public static synchronized StatusLiveData getInstance() {
        if (instance == null) {
            instance = new StatusLiveData();
        }
        return instance;
    }

    // Every posted event reaches the observers: LiveData's own postValue keeps only the last of
    // the values posted before the main thread runs.
    @Override
    public void postValue(final StatusEvent value) {
        // Each value gets its own main-thread message, applied in the order posted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setValue(value);
            }
        });
    }
}
