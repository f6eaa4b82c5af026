/*
 * Maps age ratings to on-screen badges according to the age-limit system stored in settings. A
 * fixed default table plus one table per country code hold, for each rating, a text label or an
 * icon drawable. createBadgeView picks the table through findCountry, which falls back to the
 * default, and builds either a square icon or a styled text view whose sizes all derive from one
 * textSize. fromCode resolves a rating code against the default table first and then the country
 * tables in array order. getLabelOptions lists the selectable systems with the default first.
 */
package team.anterra.player.overlay;

import android.content.Context;
import androidx.appcompat.content.res.AppCompatResources;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import team.anterra.player.SettingsPrefs;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.ViewUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public enum AgeRating {
    from0, from6, from12, from14, from13, from16, from17, from18, from21;

    /**
     * Identity scale, used as the side length of the square icon in pixels.
     */
    public static int scaleBase(int base) {
        return 1 * base;
    }

    public static int scaleLarge(int base) {
        // The scale helpers multiply and then truncate toward zero. For base 40 this gives 24,
        // scaleSmall gives 12 and scaleTiny gives 4; for base 25 they give 15, 7 and 2.
        return (int) (0.6 * base);
    }

    public static int scaleSmall(int base) {
        return (int) (0.3 * base);
    }

    public static int scaleTiny(int base) {
        return (int) (0.1 * base);
    }

    public static String getLocalizedLabel(Context context, String code) {
        try {
            Pair<String[], String[]> opts = getLabelOptions(context);
            // The position of the saved system among the option codes selects the matching
            // localized name, since both arrays from getLabelOptions share indexes. Any exception
            // in the lookup falls through to the not_define string.
            int i = CommonUtils.indexOfIgnoreCase(opts.first, SettingsPrefs.getAgeLimitSystem(context), 0);
            return opts.second[i];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return context.getString(R.string.not_define);
    }

    private String resolveLabel(CountryAgeLimit limit, String code) {
        // A null or empty label from the selected table falls back to the default table's label
        // for the same rating.
        String s = limit.getLabel(this);
        if (TextUtils.isEmpty(s)) {
            s = defaultLimit.getLabel(this);
        }
        return s;
    }

    public static AgeRating fromCode(String code) {
        // The default table is consulted first, so a code it knows wins over every country table.
        // Otherwise the first country table in array order that returns non-null decides, and null
        // means no table knows the code.
        AgeRating ar = defaultLimit.fromCode(code);
        if (ar == null) {
            for (CountryAgeLimit cound_limt : countryLimits) {
                ar = cound_limt.fromCode(code);
                if (ar != null) {
                    break;
                }
            }
        }

        return ar;
    }


    public static AgeRating fromCodes(String... codes) {
        // The first code that resolves wins; if none do, or no codes are passed, null is returned.
        AgeRating ar = null;
        for (String code : codes) {
            ar = fromCode(code);
            if (ar != null) {
                break;
            }
        }
        return ar;
    }

    /**
     * These resource ids are read by getBackgroundColor and getTextColor. Being static and
     * non-final, a change affects every badge built afterwards.
     */
    static int backgroundColorRes = R.color.age_background;
    static int textColorRes = R.color.age_text;

    /**
     * This fallback table is chosen when the stored system is empty or unknown. Its code is the
     * empty string, which matches index 0 of getLabelOptions.
     */
    private static CountryAgeLimit defaultLimit = new CountryAgeLimit("", false, R.string.def,
            new AgeRating[]{from0, from12, from13, from14, from16, from17, from18, from21, from6},
            new String[]{"0+", "12+", "13+", "14+", "16+", "17+", "18+", "21+", "6+"}, null);

    /**
     * The order here fixes both the order of the options list and the search order in fromCode.
     */
    private static CountryAgeLimit[] countryLimits = new CountryAgeLimit[]{

            new CountryAgeLimit("ru", false, R.string.agelimit_ru,
                    new AgeRating[]{from0, from6, from12, from16, from18},
                    null, null),

            new CountryAgeLimit("ua", false, R.string.agelimit_ua,
                    new AgeRating[]{from12, from16, from18}, null,
                    new int[]{R.drawable.ic_agelimit_ua_12, R.drawable.ic_agelimit_ua_16, R.drawable.ic_agelimit_ua_18}
            ),

            new CountryAgeLimit("kz", true, R.string.agelimit_kz,
                    new AgeRating[]{from0, from12, from14, from16, from18, from21},
                    new String[]{"\u041a", "\u0411\u0410", "\u041114", "\u041516", "\u041518", "\u041d\u0410"}, null),
            new CountryAgeLimit("us", true, R.string.agelimit_us,
                    new AgeRating[]{from13, from17, from17}, new String[]{"PG13", "R", "NC17"}, null)

    };


    /**
     * Builds a square icon of textSize pixels per side; CENTER_INSIDE shrinks the drawable to fit
     * without cropping.
     */
    public synchronized View createIcon(Context context, int imgRes, int textSize) {
        int size = AgeRating.scaleBase(textSize);

        ImageView img = new ImageView(context);

        img.setImageDrawable(AppCompatResources.getDrawable(context, imgRes));
        img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        img.setPadding(0, 0, 0, 0);
        img.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        return img;
    }

    public View createBadgeView(Context context, ViewGroup parentView, int textSize) {


        String localeLabel = SettingsPrefs.getAgeLimitSystem(context);
        // Never null, because findCountry returns the default table when the stored system is
        // empty or has no matching table.
        CountryAgeLimit countryLimit = findCountry(localeLabel);

        // The container gets right padding of 0.3 of textSize, for example 12px when textSize is
        // 40.
        if (parentView != null)
            parentView.setPadding(0, 0, AgeRating.scaleSmall(textSize), 0);

        // A table icon takes precedence; a text label is used only when the table has no icon for
        // this rating.
        Integer img = countryLimit.getIconRes(this);
        if (img != null) {
            return createIcon(context, img, textSize);
        } else {
            String label = resolveLabel(countryLimit, localeLabel);
            return createTextView(context, label, textSize);
        }
    }

    public View createTextView(Context context, String label, int textSize) {

        TextView textView = new TextView(context);


        textView.setText(label);
        textView.setSingleLine(true);
        // For textSize 40 the text is 24px, the side padding below is 4px and the fixed width is
        // 56px, and the label is kept on one line within that width.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AgeRating.scaleLarge(textSize));
        int paddingX = AgeRating.scaleTiny(textSize);
        textView.setPadding(paddingX, 0, paddingX, 0);
        textView.setTextColor(AgeRating.getTextColor(context));
        textView.setBackgroundColor(AgeRating.getBackgroundColor(context));
        textView.setGravity(Gravity.CENTER);


        ViewUtils.applyFont(textView, ViewUtils.FontStyle.condenced_bold);

        textView.setLayoutParams(new LinearLayout.LayoutParams((int) (1.4f * textSize), ViewGroup.LayoutParams.WRAP_CONTENT));

        return textView;
    }


    /**
     * Colors are resolved from resources on each call, so the current resource ids apply.
     */
    public static int getBackgroundColor(Context context) {
        int res = backgroundColorRes;
        return context.getResources().getColor(res);
    }

    public static int getTextColor(Context context) {
        return context.getResources().getColor(textColorRes);
    }


    public static Pair<String[], String[]> getLabelOptions(Context context) {

        // Each array has one slot more than there are country tables. Index 0 holds the default
        // entry, so country i sits at index i+1; four tables give arrays of length five.
        String[] codeList = new String[countryLimits.length + 1];
        String[] localizedList = new String[countryLimits.length + 1];

        int index = 0;
        codeList[index] = "";
        localizedList[index] = context.getResources().getString(defaultLimit.labelRes);
        for (int i = 0; i < countryLimits.length; i++) {
            index++;
            codeList[index] = countryLimits[i].code;
            localizedList[index] = context.getResources().getString(countryLimits[i].labelRes);
        }
        return Pair.create(codeList, localizedList);
    }

    /**
     * Matches the country code case-insensitively; a null, empty or unmatched code yields the
     * default table.
     */
    private CountryAgeLimit findCountry(String code) {
        CountryAgeLimit limit = defaultLimit;
        if (!TextUtils.isEmpty(code)) {
            for (CountryAgeLimit cl : countryLimits) {
                if (cl.code.equalsIgnoreCase(code)) {
                    return cl;
                }
            }
        }
        return limit;
    }
}
