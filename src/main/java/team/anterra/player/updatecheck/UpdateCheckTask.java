/*
 * Formats the time of the last app update check for display.
 */
package team.anterra.player.updatecheck;

import android.content.Context;
import android.preference.PreferenceManager;

import team.anterra.player.util.TimeFormatter;
import team.halva.android.stb.home.tvplayerplus.release.R;

/**
 * Last app update check, as saved by UpdateCheckWork.
 */
public class UpdateCheckTask {

    public static String getLastCheckText(Context context) {
        long time = PreferenceManager.getDefaultSharedPreferences(context).getLong("update_app_time", 0);
        // A stored 0, also the default when the key is absent, means no check was ever saved and
        // shows the never string.
        return time == 0 ? context.getString(R.string.never) : TimeFormatter.formatTimestamp(time);
    }
}
