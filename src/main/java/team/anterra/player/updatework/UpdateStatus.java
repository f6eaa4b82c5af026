package team.anterra.player.updatework;

import java.io.File;

import androidx.lifecycle.MutableLiveData;

import team.anterra.player.update.model.Update;

/**
 * State of the app update check and download. Values are posted, as the works run off the main
 * thread; the last one is also kept here for the static checks.
 */
public class UpdateStatus extends MutableLiveData<UpdateMessage> {
    /**
     * Created lazily and shared; synchronized because the works call it off the main thread.
     */
    private static UpdateStatus instance;
    /**
     * Starts as idle, so the static checks have a state before anything is posted.
     */
    private static UpdateMessage current = UpdateMessage.idle();
    private static Update update;

    public static synchronized UpdateStatus getLiveData() {
        if (instance == null) {
            instance = new UpdateStatus();
        }
        return instance;
    }

    @Override
    public void postValue(UpdateMessage value) {
        // Set before posting, because a posted value reaches getValue only later on the main
        // thread; isBusy sees the new state at once.
        current = value;
        super.postValue(value);
    }

    public void reset() {
        // Cleared first, so later messages stop carrying the old update.
        update = null;
        postValue(UpdateMessage.idle());
    }

    // A check or a download is running
    public static boolean isBusy() {
        UpdateMessage.UpdateState state = current.status;
        return state == UpdateMessage.UpdateState.info || state == UpdateMessage.UpdateState.checked || isDownloading();
    }

    public static boolean isDownloading() {
        return current.status == UpdateMessage.UpdateState.downloaded && current.file == null;
    }

    public static void setUpdate(Update found) {
        update = found;
    }

    private static void post(UpdateMessage.UpdateState state, String message, int progress, File file) {
        UpdateMessage value = new UpdateMessage(state, message);
        value.progress = progress;
        // Every message carries the update from the last setUpdate, so progress messages keep the
        // found update.
        value.update = update;
        value.file = file;
        getLiveData().postValue(value);
    }

    public static void setState(UpdateMessage.UpdateState state, String message) {
        post(state, message, 0, null);
    }

    // Keeps the message of the current state
    public static void changeState(UpdateMessage.UpdateState state) {
        post(state, current.message, 0, null);
    }

    public static void setProgress(UpdateMessage.UpdateState state, int percent) {
        post(state, current.message, percent, null);
    }

    public static void setDownloadedFile(File file) {
        // A non-null file marks the download complete, so isDownloading turns false and the
        // progress is 100.
        post(UpdateMessage.UpdateState.downloaded, current.message, 100, file);
    }
}
