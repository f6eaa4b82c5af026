package team.anterra.player.settings.status;

import androidx.lifecycle.MutableLiveData;

public class StatusLiveData extends MutableLiveData<StatusEvent> {
    private static StatusLiveData instance;

    public static synchronized StatusLiveData getInstance() {
        if (instance == null) {
            instance = new StatusLiveData();
        }
        return instance;
    }
}
