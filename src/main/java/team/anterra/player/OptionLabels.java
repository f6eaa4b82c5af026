/*
 * Supplies string-array labels read through the application context, a dim ColorDrawable made from
 * a fixed colour value, and a default language code.
 */
package team.anterra.player;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import team.halva.android.stb.home.tvplayerplus.release.R;

public class OptionLabels {
    public static String defaultLanguage;

    public static String[] getSupportedLabels() {
        Context context = ApplicationBase.getAppContext();
        // Index 0 is the supported label and index 1 the unsupported one; getOnOffLabels keeps the
        // same on-then-off order.
        return new String[] {context.getResources().getString(R.string.supported), context.getResources().getString(R.string.notsupported)};
    }

    public static String[] getOnOffLabels() {

        Context context = ApplicationBase.getAppContext();
        return new String[] {context.getResources().getString(R.string.on), context.getResources().getString(R.string.off)};
    }

    public static ColorDrawable createDimDrawable() {
        return new ColorDrawable(-872415232);
    }

    static {
        // Set once when the class loads and left public for other code to read or replace.
        defaultLanguage = "ru";
    }

}
