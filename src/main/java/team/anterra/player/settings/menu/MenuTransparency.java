/*
 * Three menu transparency levels, each matched by ordinal to both a label id and an icon id.
 * labelIds and iconIds must therefore follow the constant order. fromOrdinal and fromName catch
 * any failure and return full.
 */
package team.anterra.player.settings.menu;

import android.content.Context;

import team.halva.android.stb.home.tvplayerplus.release.R;

public enum MenuTransparency {
    full, half, off;

    static final int[] labelIds = {

            R.string.setting_action_menu_transparent_full,
            R.string.setting_action_menu_transparent_half,
            R.string.setting_action_menu_transparent_off,
    };

    /**
     * getIconIds hands out this array directly, so writes to it change the icons seen by every
     * caller.
     */
    static final int[] iconIds = {
            R.drawable.ic_guideaction_transparentmenu_full,
            R.drawable.ic_guideaction_transparentmenu_half,
            R.drawable.ic_guideaction_transparentmenu_off,
    };

    public static MenuTransparency fromOrdinal(int index) {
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
     * "half" gives half while "Half" gives full, because valueOf matches case exactly and the
     * failure is caught.
     */
    public static MenuTransparency fromName(String name) {
        try {
            return valueOf(name);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return getDefault();
    }

    public static MenuTransparency getDefault() {
        return full;
    }

    public static int[] getLabelIds() {
        return labelIds;
    }

    public String getLabel(Context context) {
        return context.getString(labelIds[ordinal()]);
    }

    public static int[] getIconIds() {
        return iconIds;
    }
}
