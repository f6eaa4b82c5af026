/*
 * Three guide-ID modes, each tied by ordinal to a short code, a label string and a drawable held
 * in parallel arrays. Those arrays must list entries in the same order as the constants. fromCode
 * reads a code back ignoring case and falls back to no, while fromIndex maps a position without
 * any check.
 */
package team.anterra.player.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import androidx.appcompat.content.res.AppCompatResources;

import team.halva.android.stb.home.tvplayerplus.release.R;

public enum TvgidMode {
    no, internal, all;

    // Short codes, indexed by ordinal
    private static String[] codes = {"n", "i", "a"};

    private static Integer[] labelIds = {

            R.string.modetvgid_no,
            R.string.modetvgid_internal,
            R.string.modetvgid_all
    };
    /**
     * This array is public and its elements can be changed, so any write alters every later icon
     * lookup.
     */
    public static int[] iconIds = {

            R.drawable.ic_guideaction_source_tvgid_off,
            R.drawable.ic_guideaction_source_tvgid_in,
            R.drawable.ic_guideaction_source_tvgid_all
    };

    /**
     * Returns null for an index outside 0..2 instead of throwing.
     */
    public static Integer getIconId(int index) {
        if (index >= 0 && index < iconIds.length)
            return iconIds[index];
        return null;
    }

    public static int[] getIconIds() {
        return iconIds;
    }

    public Drawable getDrawable(Context context) {
        // ordinal() is always inside the array, so the Integer here is never null when unboxed.
        return AppCompatResources.getDrawable(context, getIconId(ordinal()));
    }

    /**
     * Matching ignores case, so "A" gives all; null or an unknown code gives no.
     */
    public static TvgidMode fromCode(String code) {
        if (code != null) {
            String lower = code.toLowerCase();
            for (TvgidMode vr : values()) {
                if (lower.equalsIgnoreCase(codes[vr.ordinal()]))
                    return vr;
            }
        }
        return getDefault();
    }

    public String getCode() {
        return codes[ordinal()];
    }

    public static TvgidMode getDefault() {
        return no;
    }

    /**
     * Returns the internal array itself, so writing into it changes what fromCode and getCode see.
     */
    public static String[] getCodes() {
        return codes;
    }

    /**
     * No bounds check: an index outside 0..2 throws ArrayIndexOutOfBoundsException.
     */
    public static TvgidMode fromIndex(int index) {
        return values()[index];
    }

    public String[] getLabels(Context context) {

        // Sized from the last constant, giving three labels in declaration order; the result is
        // the same whichever constant it is called on.
        String[] rv = new String[all.ordinal() + 1];
        for (int i = 0; i < rv.length; i++) {
            rv[i] = context.getString(labelIds[i]);
        }
        return rv;
    }

    public String getLabel(Context context) {

        return context.getString(labelIds[ordinal()]);
    }
}
