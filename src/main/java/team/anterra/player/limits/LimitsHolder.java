package team.anterra.player.limits;

import androidx.lifecycle.MutableLiveData;

import team.anterra.player.limits.model.DeviceFilter;
import team.anterra.player.limits.model.LimitRules;
import team.anterra.player.limits.model.LimitsState;

/**
 * The limits in force. Rules of the same or a newer source version replace the held ones.
 */
public class LimitsHolder extends MutableLiveData<LimitsState> {
    private static LimitsHolder instance;

    /**
     * Created on first use. The method is synchronized so two threads never create two instances.
     */
    public static synchronized LimitsHolder getInstance() {
        if (instance == null) {
            instance = new LimitsHolder();
        }
        return instance;
    }

    // getValue() lags behind postValue(), so the current state is also kept here
    private LimitsState current;

    @Override
    public void postValue(LimitsState value) {
        current = value;
        super.postValue(value);
    }

    /**
     * True while nothing is held. Equal versions pass, so rules from the same source version can
     * be applied again.
     */
    public boolean isApplicable(int version, DeviceFilter device) {
        return current == null || version >= current.version;
    }

    /**
     * Goes through postValue, so it works off the main thread and updates current at once.
     */
    public void putRules(int version, DeviceFilter device, LimitRules rules) {
        postValue(new LimitsState(version, device, rules));
    }
}
