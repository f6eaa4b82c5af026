package team.anterra.player.util;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import team.anterra.player.SettingsPrefs;

/**
 * Text case following the upper-case setting.
 */
public class CaseUtils {

    /**
     * The resource text in display case, upper-cased when the setting is on.
     */
    public static String localizedText(Context context, int resId) {
        return toDisplayCaseStrict(context, context.getString(resId));
    }

    // Upper-cased when the upper-case setting is on; null stays null
    public static String toDisplayCaseStrict(Context context, String text) {
        // The setting is read on each call, so a change applies to the next text.
        if (text != null && SettingsPrefs.isUpperCase(context)) {
            return text.toUpperCase();
        }
        return text;
    }

    // Only TextViews are changed; callers walk view groups themselves
    public static void applyAllCaps(View view) {
        if (view instanceof TextView) {
            ((TextView) view).setAllCaps(SettingsPrefs.isUpperCase(view.getContext()));
        }
    }

    /**
     * A null view is ignored.
     */
    public static void applyUpperCase(TextView view, boolean upper) {
        if (view != null) {
            view.setAllCaps(upper);
        }
    }
}
