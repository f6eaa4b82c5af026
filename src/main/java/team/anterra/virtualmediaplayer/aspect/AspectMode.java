/*
 * Lists the video aspect modes and maps each one by its ordinal to a parse name, a label string, a
 * description string and an icon, using parallel arrays. Lookups by name or ordinal fall back to
 * MODE_NONE when nothing matches. The list helpers return values in enum order, so index i matches
 * ordinal i. Adding or reordering a constant needs the same change at the same position in all
 * four arrays.
 */
package team.anterra.virtualmediaplayer.aspect;

import android.content.Context;

import media.player.res.R;

public enum AspectMode {

    /**
     * Соотношение сторон столько, сколько есть
     */
    MODE_NONE,
    /**
     * Соотношение сторон под экран с обрезкой
     */
    MODE_ZOOM,
    /**
     * Соотношение сторон под экран без обрезки
     */
    MODE_BOX,
    /**
     * получаем видосик в оригинальном размере
     */
    MODE_ORIGINAL,
    /**
     * выставляем 4:3
     */
    MODE_4_3,
    /**
     * выставляем 16:9
     */
    MODE_16_9,
    /**
     * выставляем 16:10
     */
    MODE_16_10;

    /**
     * Text names are matched case-insensitively by fromName and isValidName: "full" is MODE_NONE,
     * "height" is MODE_ZOOM and "width" is MODE_BOX.
     */
    private static String[] names = new String[]{"full", "height", "width", "original", "4:3", "16:9", "16:10"};

    private static int[] labelIds = new int[]{
            R.string.aspect_full,
            R.string.aspect_zoom,
            R.string.aspect_box,
            R.string.aspect_original,
            R.string.aspect_4_3,
            R.string.aspect_16_9,
            R.string.aspect_16_10
    };

    private static int[] descriptionIds = new int[]{
            R.string.aspect_description_full,
            R.string.aspect_description_zoom,
            R.string.aspect_description_box,
            R.string.aspect_description_original,
            R.string.aspect_description_4_3,
            R.string.aspect_description_16_9,
            R.string.aspect_description_16_10
    };
    /**
     * getIconIds returns this public array itself, so writes to it change the icons for every
     * caller. MODE_ORIGINAL uses the none icon.
     */
    public static  int[] iconIds = new int[] {
            R.drawable.ic_player_aspect_full,
            R.drawable.ic_player_aspect_zoom,
            R.drawable.ic_player_aspect_box,
            R.drawable.ic_player_aspect_none,
            R.drawable.ic_player_aspect_4_3,
            R.drawable.ic_player_aspect_16_9,
            R.drawable.ic_player_aspect_16_10
    };

    public String getName() {

        return names[ordinal()];
    }

    public static Integer iconFor(AspectMode mode ){
        return iconAt(mode.ordinal());
    }

    public static boolean isValidName(String val) {

        for (String name : names) {

            if (val.equalsIgnoreCase(name)) {

                return true;
            }
        }

        return false;
    }

    public static Integer iconAt(int idx ){
        Integer out = null;
        // Indices outside the array give null instead of throwing; for example, iconAt(7) is null.
        if(idx >= 0 && idx < iconIds.length){
            out = iconIds[idx];
        }
        return out;
    }
    public static AspectMode fromName(String val) {

        int i = 0;

        // i tracks the position in names, which equals the ordinal, so fromName("16:9") stops at i
        // = 5 and returns MODE_16_9. An unmatched name gives MODE_NONE, and a null val throws
        // NullPointerException.
        for (String name : names) {

            if (val.equalsIgnoreCase(name)) {

                return AspectMode.values()[i];
            }

            i++;
        }

        return AspectMode.MODE_NONE;
    }

    public static AspectMode fromOrdinal(int val) {

        AspectMode result = AspectMode.MODE_NONE;

        try {

            AspectMode[] values = AspectMode.values();

            // An out-of-range val, such as -1 or 7, throws ArrayIndexOutOfBoundsException, which
            // is printed and leaves MODE_NONE.
            result = values[val];

        } catch (Exception e) {

            e.printStackTrace();
        }

        return result;
    }

    public static AspectMode getDefault() {

        return MODE_NONE;
    }

    public static AspectMode fromOrdinalOrDefault(int val) {

        // Works like fromOrdinal, but the fallback comes from getDefault.
        AspectMode result = AspectMode.getDefault();

        try {

            AspectMode[] values = AspectMode.values();

            result = values[val];

        } catch (Exception e) {

            e.printStackTrace();
        }

        return result;
    }

    public static String getDescription(Context context, AspectMode mode) {

        return context.getResources().getString(descriptionIds[mode.ordinal()]);
    }

    public static int[] getDescriptionIds(Context context) {

        return descriptionIds;
    }

    public static String[] getDescriptionStrings(Context context) {

        String[] values = new String[AspectMode.values().length];

        for (int i = 0; i < AspectMode.values().length; i++) {

            values[i] = getDescription(context, values()[i]);
        }

        return values;
    }

    public static String getLabel(Context context, AspectMode mode) {

        return context.getResources().getString(labelIds[mode.ordinal()]);
    }

    public static CharSequence[] getLabelSequences(Context context) {

        int length = AspectMode.values().length;

        CharSequence[] values = new CharSequence[length];

        // Filled in enum order, so a chosen index can be passed straight to fromOrdinal.
        for (int i = 0; i < AspectMode.values().length; i++) {

            values[i] = getLabel(context, values()[i]);
        }

        return values;
    }

    public static int[] getIconIds() {

        return iconIds;
    }

    public static String[] getLabelStrings(Context context) {

        String[] values = new String[AspectMode.values().length];

        for (int i = 0; i < AspectMode.values().length; i++) {

            values[i] = getLabel(context, values()[i]);
        }

        return values;
    }

}
