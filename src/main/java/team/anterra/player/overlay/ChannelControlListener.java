package team.anterra.player.overlay;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * Normalizes the language codes that come with DVB events: ISO 639-2 codes ("rus", "eng") become
 * the two-letter codes the EPG is queried with ("ru", "en").
 */
public class ChannelControlListener {
    /**
     * Keys are three-letter ISO 639-2 codes; values are the two-letter codes from
     * Locale.getISOLanguages().
     */
    private HashMap<String, String> codes = new HashMap<>();

    public ChannelControlListener() {
        for (String language : Locale.getISOLanguages()) {
            // getISO3Language throws MissingResourceException for a language without a
            // three-letter code, and that language is left out.
            try {
                codes.put(new Locale(language).getISO3Language(), language);
            } catch (Exception ignore) {
            }
        }
    }

    public String normalize(String code) {
        if (TextUtils.isEmpty(code))
            return "";
        // Unknown codes come back trimmed and lowercased, so "EN" gives "en" and a two-letter code
        // passes through.
        String lower = code.trim().toLowerCase();
        String two = codes.get(lower);
        return two != null ? two : lower;
    }
}
