/*
 * Keeps the player's sleep mode as one shared observable SleepState obtained from getInstance.
 * setState and applyPreference change the mode and hand it to observers, using setValue on the
 * main thread or postValue elsewhere, while a static counter tallies disable requests. When
 * observers go inactive, reset restores unknow/unknow and zeroes the counter.
 */
package team.anterra.player.works.sleep;

import androidx.lifecycle.MutableLiveData;
import android.content.Context;

import team.anterra.player.PlayerFeatures;
import team.anterra.player.settings.SleepState;
import team.anterra.player.settings.SleepState.Mode;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.DeviceInfo;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class SleepModeData extends MutableLiveData<SleepState> {

    private static int disableCount = 0;
    private static SleepModeData instance = null;

    public static void applyPreference(Context context) {

        // With no network the mode is forced to disable, which also increments disableCount.
        Mode mode = DeviceInfo.isNetworkConnected(context) ? defaultState() : Mode.disable;

        SleepModeData.getInstance().setState(mode);
    }

    private void dispatch(SleepState state) {

        // postValue delivers later, so getValue may still return the old state right after an
        // off-thread call.
        if (CommonUtils.isMainThread()) {

            instance.setValue(state);

        } else {

            instance.postValue(state);
        }
    }

    public static int getDisableCount() {

        return disableCount;
    }

    public static String getStateText(Context context) {

        SleepState state = SleepModeData.getInstance().getValue();

        int resId = R.string.nodata;

        // unknow and any other mode keep the nodata text.
        switch (state.mode) {

            case enable:

                resId = R.string.on;

                break;

            case disable:

                resId = R.string.off;

                break;
        }

        return context.getString(resId);
    }

    public static SleepModeData getInstance() {

        if (instance == null) {

            // Assigned before reset, since reset and dispatch go through the static instance field
            // rather than this.
            instance = new SleepModeData();
            instance.reset();
        }

        return instance;
    }

    public static SleepState.Mode defaultState() {

        return PlayerFeatures.isSleepModeUnknownAtStart() ? Mode.unknow : Mode.enable;
    }

    public static boolean isEnabled() {

        return SleepModeData.getInstance().getValue().mode == Mode.enable;
    }

    public static void resetDisableCount() {

        disableCount = 0;
    }

    public void reset() {

        instance.dispatch(new SleepState(Mode.unknow, Mode.unknow));

        disableCount = 0;
    }

    public void setState(Mode lastMode) {

        SleepState state = instance.getValue();

        if (state == null) {

            state = new SleepState(Mode.unknow, Mode.unknow);
        }

        // A missing state starts from unknow/unknow; a null mode is treated as changed.
        if (state.mode == null || !state.mode.equals(lastMode)) {

            state.setMode(lastMode);

            dispatch(state);
        }

        // Counting happens even when the mode is unchanged. Three disable calls in a row dispatch
        // once but add 3, and at Integer.MAX_VALUE the count wraps to 0.
        if (lastMode.equals(Mode.disable)) {

            disableCount = disableCount < Integer.MAX_VALUE ? disableCount + 1 : 0;
        }
    }

    @Override
    protected void onInactive() {
        super.onInactive();

        reset();
    }

}
