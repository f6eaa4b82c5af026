/*
 * Defines the catch-up URL schemes and turns a channel plus a start time into a playback URL.
 * resolveUrl picks the template for each mode: DEFAULT and CUSTOM take it from the channel's EPG
 * name, most others use the built-in getTemplate strings, TOLKUN builds its URL in code and NO
 * returns the live URL. applyTemplate then fills placeholders such as {stream-url}, {utc} and the
 * date parts, and uses splitUrl for the base/extension placeholders. Labels are indexed by
 * ordinal, and modes named by PlayerFeatures.getCatchupExclusions are hidden from name lookup and
 * from the settings list.
 */
package team.anterra.player.epg;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import team.anterra.player.ApplicationBase;
import team.anterra.player.PlayerFeatures;
import team.anterra.player.settings.ChannelInfo;
import team.anterra.player.util.StringUtils;
import team.anterra.player.util.TimeFormatter;
import team.halva.android.stb.home.tvplayerplus.release.R;

public enum CatchupMode {

    DEFAULT, CUSTOM, SHIFT_1, SHIFT_2, SHIFT_3,
    OFFSET_SEC, OFFSET_MIN, X_STREAM, NIMBLE, NIMBLE_DURATION, TELEBREEZE, WOWZA,

    STALKER, FLUSSONIC, FLUSSONIC_TS, FLUSSONIC_HLS, TOLKUN, NO;

    /**
     * Lower-cased exclusion names, filled on the first isExcluded call and never refreshed
     * afterwards.
     */
    private static HashSet<String> excludedNames;

    /**
     * The first (DEFAULT) and last (NO) indexes use localized resources, so the array's "Default"
     * and "No" strings are never shown.
     */
    public static String getLabel(int index) {
        if (index == 0) return ApplicationBase.getAppContext().getResources().getString(R.string.from_channels);
        if (index == labels.length - 1) return ApplicationBase.getAppContext().getResources().getString(R.string.missing);
        return labels[index];
    }

    /**
     * Indexed by ordinal, so its order and length must match the enum constants; the last entry is
     * the one getLabel replaces for NO.
     */
    private static String[] labels = {
            "Default",
            "Custom",
            "Shift 1",
            "Shift 2",
            "Shift 3",
            "Offset Sec",
            "Offset Min",
            "X-Stream",
            "Nimble",
            "Nimble Duration",
            "Telebreeze",
            "Wowza",
            "Stalker",
            "(TEMP) Flussonic",
            "Flussonic TS",
            "Flussonic HLS",
            "Tolkun",
            "No",
    };

    /**
     * Builds a settings summary: the label, then optionally the duration divided by 3600 (7200
     * gives 2), and on a new line the mode's template or, for modes without one, the channel URL.
     * If that is empty but the mode is configurable, the localized "not defined" text is shown
     * instead; NO gets only its label.
     */
    public static String describe(Context context, String catchupMode, Long duration, String channelUrl) {
        StringBuilder result = new StringBuilder(labelFor(catchupMode));
        CatchupMode mode = fromName(catchupMode);

        if (mode != CatchupMode.NO) {

            if (duration != null) {
                result.append(", ").append(duration / 3600);
            }

            String template = mode.getTemplateOrDefault(channelUrl);
            if (!TextUtils.isEmpty(template)) {
                result.append("\n");
                result.append(template);
            } else if (mode.isConfigurable()) {
                result.append("\n");
                result.append(context.getString(R.string.not_define));
            }

        }

        return result.toString();
    }

    /**
     * An empty template falls back to the channel's EPG name; if that is empty too, the value is
     * returned without substitution.
     */
    private String applyTemplate(ChannelInfo channelInfo, Long utc, Long current, String template) {
        String streamUrl = channelInfo.getUrl();
        String catchupUrl = channelInfo.getStreamUrl();

        if (TextUtils.isEmpty(template)) {
            template = channelInfo.getEpgName();
        }

        if (!TextUtils.isEmpty(template)) {
            // Clamped so that a start time after current gives a zero shift rather than a negative
            // one.
            long offsetSec = current - utc;
            if (offsetSec < 0) offsetSec = 0;

            // Base/extension pairs are resolved only when the template uses them, so splitUrl runs
            // at most once per URL.
            if (template.contains("{stream-url-part-base}") || template.contains("{stream-url-part-ext}")) {
                Pair<String, String> parts = splitUrl(streamUrl);
                template = template
                        .replace("{stream-url-part-base}", parts.first)
                        .replace("{stream-url-part-ext}", parts.second);
            }

            if (template.contains("{catchup-url-part-base}") || template.contains("{catchup-url-part-ext}")) {
                Pair<String, String> parts = splitUrl(catchupUrl);
                template = template
                        .replace("{catchup-url-part-base}", parts.first)
                        .replace("{catchup-url-part-ext}", parts.second);
            }

            // Each replace is literal, so a placeholder not listed here stays in the URL as
            // written; the date parts come from utc formatted in UTC.
            template = template
                    .replace("{stream-url}", streamUrl)
                    .replace("{catchup-url}", catchupUrl)
                    .replace("{catchup-host}", channelInfo.getDescription())
                    .replace("{ch-id}", channelInfo.getTitle())
                    .replace("{current-utc}", TimeFormatter.formatSeconds(current).toString())
                    .replace("{utc}", TimeFormatter.formatSeconds(utc).toString())
                    .replace("{offset-sec}", TimeFormatter.formatSeconds(offsetSec).toString())
                    .replace("{offset-min}", TimeFormatter.formatMinutes(offsetSec).toString())
                    .replace("{program-duration-sec}", String.valueOf(getDefaultDurationSec()))
                    .replace("{program-duration-min}", String.valueOf(getDurationMin()))
                    .replace("{YYYY}", formatUtc(utc, "yyyy"))
                    .replace("{YY}", formatUtc(utc, "yy"))
                    .replace("{MM}", formatUtc(utc, "MM"))
                    .replace("{DD}", formatUtc(utc, "dd"))
                    .replace("{hh}", formatUtc(utc, "HH"))
                    .replace("{mm}", formatUtc(utc, "mm"))
                    .replace("{ss}", formatUtc(utc, "ss"));
        }

        return template;
    }

    private String buildTolkunUrl(ChannelInfo channelInfo, Long utc, Long current) {
        String url = channelInfo.getUrl();
        String sub;
        Long offset;

        try {
            StringBuilder sb = new StringBuilder("http://edge.tolkun.tv/timeshift/");
            sub = StringUtils.between(url, "://@", ":");
            if (!TextUtils.isEmpty(sub)) {
                String[] parts = sub.split("\\.");
                if (parts != null && parts.length <= 4) {
                    sub = parts[3];
                    offset = ((current - utc) / 1000) / 10;
                    return sb.append(sub).append("_").append(String.valueOf(offset)).append(".m3u8").toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Case-insensitive match on constant names; null, unknown and excluded names all give NO, so
     * the result is never null.
     */
    public static CatchupMode fromName(String name) {
        if (name != null) {
            name = name.toLowerCase();
            for (CatchupMode mode : CatchupMode.values()) {
                if (name.equalsIgnoreCase(mode.name()) && !isExcluded(mode.name())) return mode;
            }
        }
        return CatchupMode.NO;
    }

    /**
     * Goes through fromName, so an unknown or excluded name gets NO's localized label.
     */
    public static String labelFor(String name) {
        return getLabel(fromName(name).ordinal());
    }

    /**
     * Splits the url into base and extension: at the dot after the last "/"
     * of the path, otherwise at the start of the query
     */
    private Pair<String, String> splitUrl(String full) {
        try {
            int paramsPos = full.indexOf("?");
            int len = paramsPos > -1 ? full.substring(0, paramsPos).length() : full.length();
            int startPos = full.substring(0, len).lastIndexOf("/");
            if (startPos > -1) {
                int dot = full.indexOf(".", startPos);
                if (dot > -1) {
                    if (paramsPos == -1 || (paramsPos > -1 && dot < paramsPos)) {
                        return Pair.create(full.substring(0, dot), full.substring(dot));
                    }
                }
            }

            if (paramsPos > -1) {
                return Pair.create(full.substring(0, paramsPos), full.substring(paramsPos));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return Pair.create(full, "");
    }

    /**
     * Check if catchup mode is excluded from settings list
     * @param name catchup mode name
     */
    public static boolean isExcluded(String name) {
        boolean result = false;
        if (excludedNames == null) {
            excludedNames = new HashSet<>();
            List<String> lst = Arrays.asList(PlayerFeatures.getCatchupExclusions());
            for (String str : lst) {
                excludedNames.add(str.toLowerCase());
            }
        }
        if (excludedNames.contains(name.toLowerCase())) result = true;
        return result;
    }

    /**
     * Builds aligned label and mode arrays for a settings picker; pos follows the ordinal so each
     * kept mode keeps its own label. Exclusion entries are compared as given, so they must be
     * lower case to hide a mode here.
     */
    public static Pair<String[], CatchupMode[]> getAvailableModes() {
        int pos = 0;
        ArrayList<String> labels= new ArrayList();
        ArrayList<CatchupMode> modes = new ArrayList();
        List<String> lst = Arrays.asList(PlayerFeatures.getCatchupExclusions());

        for (CatchupMode mode: CatchupMode.values()) {
            if (lst.indexOf(mode.name().toLowerCase()) == -1) {
                labels.add(CatchupMode.getLabel(pos));
                modes.add(mode);
            }
            pos++;
        }

        String[] strings = new String[labels.size()];
        CatchupMode[] catchupModes = new CatchupMode[strings.length];
        labels.toArray(strings);

        int x = 0;
        for (CatchupMode mode: modes) {
            catchupModes[x] = mode;
            x++;
        }

        return Pair.create(strings, catchupModes);
    }

    /**
     * Placeholders are filled by applyTemplate; an empty string marks modes whose URL comes from
     * the channel (DEFAULT, CUSTOM), from code (TOLKUN) or is the live URL (NO).
     */
    public String getTemplate() {
        switch (this) {
            case SHIFT_1:
                return "{stream-url}?utc={utc}&lutc={current-utc}";
            case SHIFT_2:
                return "{stream-url}?timeshift={utc}&timenow={current-utc}";
            case SHIFT_3:
                return "{stream-url}?utcstart={utc}&utcend={current-utc}";
            case OFFSET_SEC:
                // _full: http://host:port/...?token=xxx
                // _base: http://host:port/...
                // _ext: ?token=xxx
                return "{stream-url-part-base}_{offset-sec}{stream-url-part-ext}";
            case OFFSET_MIN:
                return "{stream-url-part-base}_{offset-min}{stream-url-part-ext}";
            // Appends with "&", so the stream URL is expected to already have a query; the same
            // holds for TELEBREEZE.
            case X_STREAM:
                return "{stream-url}&start={YYYY}-{MM}-{DD}:{hh}-{mm}&duration={program-duration-min}";
            case NIMBLE:
                return "{stream-url-part-base}_dvr_timeshift-{utc}{stream-url-part-ext}";
            case NIMBLE_DURATION:
                return "{stream-url-part-base}_dvr_timeshift-{utc}-{program-duration-sec}{stream-url-part-ext}";
            case TELEBREEZE:
                return "{stream-url}&shift={offset-sec}";
            case WOWZA:
                return "{stream-url}?DVR&wowzadvrplayliststart={YYYY}{MM}{DD}{hh}{mm}&wowzadvrplaylistduration={program-duration-sec}";
            case STALKER:
                return "{catchup-url}/archive/{ch-id}/{YYYY}{MM}{DD}-{hh}.mpg";
            case FLUSSONIC:
            case FLUSSONIC_HLS:
                return "{stream-url-part-base}-{utc}-{program-duration-sec}{stream-url-part-ext}";
            case FLUSSONIC_TS:
                return "{stream-url-part-base}-timeshift_abs-{utc}{stream-url-part-ext}";
            case CUSTOM:
            case DEFAULT:
            case NO:
            case TOLKUN:
            default:
                return "";
        }
    }

    /**
     * SimpleDateFormat treats the long as milliseconds since the epoch.
     */
    public String formatUtc(long utc, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(utc);
    }

    public String getTemplateOrDefault(String streamUrl) {
        String tpl = getTemplate();
        if (!TextUtils.isEmpty(tpl)) {
            return tpl;
        } else {
            return streamUrl;
        }
    }

    /**
     * Returns the URL for a program starting at utc; current is the reference time that the offset
     * placeholders measure from (current - utc).
     */
    public String resolveUrl(ChannelInfo channelInfo, Long utc, Long current) {
        String template = "";

        switch (this) {

            //region Use channel.epg_name as url-template

            case DEFAULT:
            case CUSTOM:
                template = channelInfo.getEpgName();
                break;

            //endregion

            //region Use matched template

            case SHIFT_1:
            case SHIFT_2:
            case SHIFT_3:

            case NIMBLE:
            case NIMBLE_DURATION:
            case TELEBREEZE:
            case OFFSET_SEC:
            case OFFSET_MIN:
            case X_STREAM:
            case WOWZA:

            case STALKER:
            case FLUSSONIC_TS:
            case FLUSSONIC:
            case FLUSSONIC_HLS:
                template = getTemplate();
                break;

            //endregion

            //region Other

            case TOLKUN:
                return buildTolkunUrl(channelInfo, utc, current);

            //endregion

            case NO:
            default:
                return channelInfo.getUrl();
        }

        return applyTemplate(channelInfo, utc, current, template);
    }

    /**
     * Get catchup archive retention period in seconds
     */
    public int getRetentionSec() {
        return 259200; // 3 days
    }

    /**
     * Get default program duration in minutes
     */
    public int getDurationMin() {
        // 7200 / 60 = 120, the value of {program-duration-min}; every program gets this fixed
        // duration, whatever its real length.
        return getDefaultDurationSec() / 60;
    }

    /**
     * Get default program duration in sec
     */
    public int getDefaultDurationSec() {
        return 7200; // 2 hours
    }

    /**
     * Check if catchup enabled
     * @return false for CatchupMode.NO
     */
    public boolean isEnabled() {
        return this != CatchupMode.NO;
    }

    /**
     * Check if catchup mode has parameters and must be configured
     */
    public boolean isConfigurable() {
        // True for DEFAULT, CUSTOM and every mode with a built-in template, so only TOLKUN and NO
        // are false.
        return usesSourceUrl() || !TextUtils.isEmpty(getTemplate());
    }

    public boolean usesSourceUrl() {
        return this == CUSTOM || this == DEFAULT;
    }

}
