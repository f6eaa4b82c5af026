package team.anterra.player;

import android.app.ActivityManager;
import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * Global state of the content loading: whether a load (channels or EPG) is running and whether
 * the channel list has been built. Every change is posted to getState().
 */
public class LoadingState {

    /**
     * Carries no data. Each posted instance tells observers to read the getters again.
     */
    public static class Event {
    }

    private static final MutableLiveData<Event> state = new MutableLiveData<>();
    /**
     * Volatile, so the getters on any thread see a new value before the posted event arrives.
     */
    private static volatile boolean loading;
    private static volatile boolean playlistReady;

    public static LiveData<Event> getState() {
        return state;
    }

    // the channel list has been built at least once
    public static boolean isActive() {
        return playlistReady;
    }

    public static boolean isIdle() {
        return !loading;
    }

    public static boolean isFullyLoaded() {
        return playlistReady && !loading;
    }

    public static boolean isSlowDevice() {
        ActivityManager am = (ActivityManager) ApplicationBase.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isLowRamDevice();
    }

    public static void setLoading(boolean loading) {
        LoadingState.loading = loading;
        // postValue may be called off the main thread. Several posts made before delivery reach
        // observers as a single event.
        state.postValue(new Event());
    }

    public static void setVirtualPlaylistReady(boolean ready) {
        playlistReady = ready;
        state.postValue(new Event());
    }
}
