package team.anterra.player.updatework;

import java.io.File;

import team.anterra.player.update.model.Update;

/**
 * A state of the app update, posted through UpdateStatus.
 */
public class UpdateMessage {

    /**
     * The states info and checked count as running in UpdateStatus.isBusy, and downloaded counts
     * as running until a file is set.
     */
    public enum UpdateState {idle, info, error, checked, finded, noupdate, downloaded}

    public UpdateState status;
    public String message;
    // Download progress in percent
    public int progress;
    // The update found by the last check
    public Update update;
    // The downloaded apk, once complete
    public File file;

    /**
     * Progress stays 0, and update and file stay null until UpdateStatus sets them.
     */
    public UpdateMessage(UpdateState status, String message) {
        this.status = status;
        this.message = message;
    }

    public static UpdateMessage idle() {
        return new UpdateMessage(UpdateState.idle, null);
    }

    public static UpdateMessage error(String message) {
        return new UpdateMessage(UpdateState.error, message);
    }

    public static UpdateMessage info(String message) {
        return new UpdateMessage(UpdateState.info, message);
    }
}
