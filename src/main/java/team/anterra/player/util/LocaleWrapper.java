/*
 * Reads the language code saved in the settings and applies it in two ways: wrap builds a new
 * context for attachBaseContext, while apply rewrites an activity's resources in place.
 */
package team.anterra.player.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

import team.anterra.player.SettingsPrefs;

/**
 * Applies the app language chosen in the settings; an empty choice keeps the system language.
 */
public class LocaleWrapper {

    private static Locale getSelectedLocale(Context context) {
        String lang = SettingsPrefs.getLang(context);
        return TextUtils.isEmpty(lang) ? null : new Locale(lang);
    }

    // For attachBaseContext
    public static Context wrap(Context context) {
        Locale locale = getSelectedLocale(context);
        if (locale == null) {
            return context;
        }
        // Also sets the process-wide default locale, which covers formatting done outside this
        // context.
        Locale.setDefault(locale);
        // The configuration is copied, so the original context keeps its resources; only the
        // returned context uses the new locale.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }

    public static void apply(Activity activity) {
        Locale locale = getSelectedLocale(activity);
        if (locale != null) {
            Resources resources = activity.getResources();
            // Unlike wrap, this edits the live configuration object and pushes it back with
            // updateConfiguration.
            Configuration config = resources.getConfiguration();
            config.setLocale(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }

    public static String getLanguage(Context context) {
        Locale locale = getSelectedLocale(context);
        // With no language chosen, the default locale's language is reported.
        return (locale != null ? locale : Locale.getDefault()).getLanguage();
    }
}
