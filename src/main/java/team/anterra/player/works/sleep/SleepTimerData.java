/*
 * Shares one observable sleep timer setting, a delay paired with an on/off flag, through
 * getInstance. setTimer publishes new pairs, and describe turns a pair into display text.
 */
package team.anterra.player.works.sleep;

import androidx.lifecycle.MutableLiveData;
import android.content.Context;
import android.util.Pair;

import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.StringUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class SleepTimerData extends MutableLiveData<Pair<Integer, Boolean>> {

    private static SleepTimerData instance = null;

    public static String describe(Context context, Pair<Integer, Boolean> delay) {

        if (delay != null) {

            // For delay 30 with on true, the result is the on string followed by " (30 " and the
            // sec string, then ")".
            return StringUtils.concat(
                    context.getString(delay.second ? R.string.on : R.string.off),
                    " (",
                    String.valueOf(delay.first),
                    " ",
                    context.getString(R.string.sec),
                    ")"
            );

        } else {

            return context.getString(R.string.not_define);
        }
    }

    public static SleepTimerData getInstance() {

        if (instance == null) {

            instance = new SleepTimerData();
        }

        return instance;
    }

    public void setTimer(int delay, boolean on) {

        Pair<Integer, Boolean> pair = Pair.create(delay, on);

        if (CommonUtils.isMainThread()) {

            // Publishes through the static instance, so setTimer must be called on the object from
            // getInstance. Off the main thread, postValue delivers later.
            instance.setValue(pair);

        } else {

            instance.postValue(pair);
        }
    }
}
