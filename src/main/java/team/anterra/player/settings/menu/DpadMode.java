/*
 * Choices for a d-pad setting, with labels matched by ordinal, so labelIds must follow the
 * constant order. Invalid ordinals or names print the exception and fall back to volumecontrols.
 */
package team.anterra.player.settings.menu;

import android.content.Context;

import team.halva.android.stb.home.tvplayerplus.release.R;

public enum DpadMode {
    volumecontrols, catchupstep, off;

    static final int[] labelIds = {

            R.string.setting_dpadleftright_volume,
            R.string.setting_dpadleftright_seek,
            R.string.off,
    };

    /**
     * A negative index or one above 2 throws inside the array lookup; the exception is caught and
     * the default is returned.
     */
    public static DpadMode fromOrdinal(int index) {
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

    public static DpadMode fromName(String name) {
        try {
            return valueOf(name);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return getDefault();
    }

    public static DpadMode getDefault() {
        return volumecontrols;
    }

    public static int[] getLabelIds() {
        return labelIds;
    }

    public String getLabel(Context context) {
        return context.getString(labelIds[ordinal()]);
    }

}
