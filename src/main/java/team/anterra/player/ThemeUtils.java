/*
 * Stores the chosen theme as an index under "app_theme" in default SharedPreferences and uses it
 * to pick from parallel arrays of style ids and name strings. setTheme writes the index and flags
 * settings for refresh; getTheme reads it back, defaulting to 1. Attribute helpers resolve colours
 * and resource ids from the current theme or the context's theme.
 */
package team.anterra.player;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.List;

import team.halva.android.stb.home.tvplayerplus.release.R;

public class ThemeUtils {
    /**
     * Both arrays share indexes, so a stored index outside 0–1 makes getCurrentThemeStyle throw
     * ArrayIndexOutOfBoundsException.
     */
    private static int[] themeStyles = {R.style.Theme_Base, R.style.Theme_BaseTransparent};
    private static int[] themeNames = {R.string.theme_base, R.string.theme_base_transparent};

    public static int getCurrentThemeStyle() {
        return themeStyles[getTheme()];
    }

    public static int resolveColor(Context context, int attr, int defaultColor) {
        TypedValue color = new TypedValue();
        boolean found = context.getTheme().resolveAttribute(attr, color, true);
        Resources res = context.getResources();
        // With resolveRefs true, the resolved resourceId is the colour resource; if the attribute
        // is missing, defaultColor is used instead.
        return found ? res.getColor(color.resourceId) : res.getColor(defaultColor);
    }

    public static void setTheme(int theme) {
        PreferenceManager.getDefaultSharedPreferences(ApplicationBase.getInstance().getApplicationContext()).edit().putInt("app_theme", theme).apply();
        SettingsPrefs.flagRefreshNeeded();
    }

    public static int resolveThemeResourceId(Context context, int attr, int defaultResId) {
        // Reads from the saved theme style rather than the context's own theme.
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(getCurrentThemeStyle(), new int[]{attr});
        defaultResId = obtainStyledAttributes.getResourceId(0, defaultResId);
        obtainStyledAttributes.recycle();
        return defaultResId;
    }

    public static String[] getThemeNames() {
        Context context = ApplicationBase.getInstance().getApplicationContext();
        List<String> themeStrings = new ArrayList<>();

        for (int i : themeNames) {
            themeStrings.add(context.getResources().getString(i));
        }

        return themeStrings.toArray(new String[0]);
    }

    public static int getTheme(){
        // With no saved value, index 1 selects Theme_BaseTransparent.
        return PreferenceManager.getDefaultSharedPreferences(ApplicationBase.getInstance().getApplicationContext()).getInt("app_theme", 1);
    }
}
