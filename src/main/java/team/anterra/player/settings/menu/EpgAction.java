/*
 * Four choices for a guide action setting, with labelIds holding one string per constant in
 * declaration order. It adds programslist to the channel action choices, and programslist is also
 * what an unresolvable ordinal or name returns.
 */
package team.anterra.player.settings.menu;

import android.content.Context;

import team.halva.android.stb.home.tvplayerplus.release.R;

public enum EpgAction {
    channelslist, playercontrols, programslist, off;

    static final int[] labelIds = {
            R.string.setting_action_show_playlist,
            R.string.setting_action_show_controls,
            R.string.setting_action_show_epg,
            R.string.off,
    };

    public static EpgAction fromOrdinal(int index) {
        try {
            return values()[index];
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return getDefault();
    }

    public String getName() {
        return name();
    }

    /**
     * Only an exact constant name matches; anything else, including null, returns programslist.
     */
    public static EpgAction fromName(String name) {
        try {
            return valueOf(name);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return getDefault();
    }

    public static EpgAction getDefault() {
        return programslist;
    }

    public static int[] getLabelIds() {
        return labelIds;
    }

    public String getLabel(Context context) {
        return context.getString(labelIds[ordinal()]);
    }

}
