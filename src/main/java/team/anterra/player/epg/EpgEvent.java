/*
 * Holds one programme-guide entry: its time span, code, channel and many localized metadata
 * fields. Each field is a MultiKeyValue or ListMultiKeyValue tagged with a numeric type. init
 * creates every field afresh with its number, and getValue maps the same numbers back to fields,
 * so applyDefault can route a parsed value by number and decide whether it becomes the field's
 * default. Parsed times go through parseTime. The remaining getters join the default values into
 * display lines and badges, and forTime builds placeholder events that fill gaps in the guide.
 */
package team.anterra.player.epg;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;
import java.text.SimpleDateFormat;

import team.anterra.player.ApplicationBase;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.overlay.AgeRating;
import team.anterra.player.overlay.Badge;
import team.anterra.player.util.StringUtils;
import team.anterra.player.util.TimeFormatter;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class EpgEvent implements Serializable {


    Long id;

    Long channelId;

    String code;

    Long startTime;

    Long endTime;

    MultiKeyValue title;

    MultiKeyValue description;

    MultiKeyValue subtitle;

    MultiKeyValue summary;

    public MultiKeyValue season;
    public MultiKeyValue episode;
    public MultiKeyValue seriesTitle;
    public MultiKeyValue category;
    public MultiKeyValue ageRating;
    public MultiKeyValue language;
    public MultiKeyValue quality;
    public MultiKeyValue releaseYear;
    public MultiKeyValue liveMarker;
    public MultiKeyValue ageLimit;
    public MultiKeyValue subGenre;
    public MultiKeyValue newMarker;
    public MultiKeyValue shortDescription;

    public MultiKeyValue posterUrl;
    public MultiKeyValue backdropUrl;
    public MultiKeyValue logoUrl;

    public ListMultiKeyValue cast;
    public MultiKeyValue directors;
    public MultiKeyValue writers;
    public MultiKeyValue producers;
    public MultiKeyValue genre;
    public MultiKeyValue country;
    public MultiKeyValue year;
    public MultiKeyValue duration;
    public MultiKeyValue originalTitle;

    public ListMultiKeyValue ratings;
    public ListMultiKeyValue reviews;
    public ListMultiKeyValue images;
    public ListMultiKeyValue trailers;

    public ListMultiKeyValue tags;

    /**
     * Subtracted from the probe time in isStartedAt. init resets it to 0.
     */
    Long timeShift;


    /**
     * Builds a placeholder with id 0 that covers one empty-slot interval, using the slot length
     * from settings.
     */
    public static EpgEvent forTime(long time) {
        long dayStart = TimeFormatter.getDayStart(time);
        long epgEmptyMillis = SettingsPrefs.getEpgEmptyMillis(ApplicationBase.getAppContext());
        long st = dayStart;
        // step through the day in empty-slot intervals until the slot end passes the given time
        for (; st <= time; st=st+epgEmptyMillis) {
        }
        // The placeholder's slot is the one that contains the given time: st is the first slot
        // boundary strictly after it. With a day start of 0, a slot of 1800 and a time of 4000,
        // the loop stops at 5400, so the slot runs 3600 to 5400. Units follow whatever getDayStart
        // and getEpgEmptyMillis return. A slot length of zero or less would never end the loop.
        EpgEvent event = new EpgEvent(0L);
        event.setStartTime(st-epgEmptyMillis);
        event.setEndTime(st);
        return event;
    }


    /**
     * The value passed as duration is stored as endTime unchanged, so callers supply an end time
     * here, not a length.
     */
    public EpgEvent(Long id, String code, Long addTime, Long duration) {
        init(code, addTime, duration);
        this.id = id;
    }

    /**
     * Starts with a null code and zero times, so isValid stays false until the code and the times
     * are set.
     */
    public EpgEvent(Long id) {
        reset();
        this.id = id;
    }


    /**
     * Replaces every metadata field with an empty one and zeroes startTime, endTime and timeShift.
     * id and channelId are left as they were.
     */
    public void reset() {
        init(null, 0L, 0L);
    }

    /**
     * Each number passed to a field constructor must match that field's case in getValue, or
     * applyDefault cannot reach the field.
     */
    public void init(String code, Long addTime, Long duration) {
        this.code = code;
        this.startTime = addTime;
        this.endTime = duration;

        this.title = new MultiKeyValue(10);
        this.title.setShowSticker(true);
        this.description = new MultiKeyValue(12);
        this.description.setShowSticker(true);
        this.subtitle = new MultiKeyValue(11);
        this.subtitle.setShowSticker(true);
        this.summary = new MultiKeyValue(13);

        season = new MultiKeyValue(20, true);
        episode = new MultiKeyValue(21, true);
        seriesTitle = new MultiKeyValue(22);
        category = new MultiKeyValue(23);
        category.setShowSticker(true);
        ageRating = new MultiKeyValue(24);
        category.setShowSticker(true);
        language = new MultiKeyValue(25);
        category.setShowSticker(true);
        quality = new MultiKeyValue(26);
        category.setShowSticker(true);
        releaseYear = new MultiKeyValue(27, true);
        liveMarker = new MultiKeyValue(28, true);
        ageLimit = new MultiKeyValue(45, true);
        subGenre = new MultiKeyValue(44, true);
        newMarker = new MultiKeyValue(29, true);
        shortDescription = new MultiKeyValue(30, true);

        posterUrl = new MultiKeyValue(31, true);
        backdropUrl = new MultiKeyValue(32, true);
        logoUrl = new MultiKeyValue(33, true);
        cast = new ListMultiKeyValue(34, true);
        directors = new MultiKeyValue(35, true);
        writers = new MultiKeyValue(36, true);
        producers = new MultiKeyValue(37, true);
        genre = new MultiKeyValue(38, true);
        country = new MultiKeyValue(39, true);
        this.duration = new MultiKeyValue(42, true);
        year = new MultiKeyValue(41, true);
        originalTitle = new MultiKeyValue(43, true);

        ratings = new ListMultiKeyValue(50);
        ratings.setShowSticker(true);
        reviews = new ListMultiKeyValue(51);
        ratings.setShowSticker(true);
        images = new ListMultiKeyValue(52);
        ratings.setShowSticker(true);
        trailers = new ListMultiKeyValue(53);
        ratings.setShowSticker(true);

        tags = new ListMultiKeyValue(40, true);

        timeShift = 0L;
    }


    public void setTimeShift(long value) {
        timeShift = value;
    }

    public void setDescription(String lang, String value) {
        description.setValue(lang, value);
    }


    public void setSummary(String lang, String value) {
        summary.setValue(lang, value);
    }


    public void setSubtitle(String lang, String v) {
        subtitle.setValue(lang, v);
    }


    public void setTitle(String lang, String v) {
        title.setValue(lang, v);
    }


    /**
     * True when the event starts after the shifted time. With startTime 5000, timeShift 1000 and
     * time 3500, the shifted time is 2500, so the result is true.
     */
    public boolean isStartedAt(long time) {
        return this.startTime > (time - timeShift);
    }

    /**
     * Compares only the time span and ignores id, code and channel. Events on different channels
     * with equal times therefore count as the same.
     */
    public boolean isSameEvent(EpgEvent event) {
        if (event == null) return false;
        return this.startTime.equals(event.startTime) && this.endTime.equals(event.endTime);
    }


    /**
     * Both bounds are exclusive, so at exactly startTime or endTime the event is not on air.
     */
    public boolean isOnAir(long time) {
        return this.startTime < time && time < this.endTime;
    }

    /**
     * Delegates to isStartedAt with the app's current time, so it is true when the start lies
     * after the current time minus timeShift.
     */
    public boolean isCurrent() {
        return isStartedAt(ApplicationBase.getCurrentTimeMillis());
    }

    /**
     * End minus start, in the same units as the stored times. After reset this is 0.
     */
    public Long getDuration() {
        return this.endTime - this.startTime;
    }

    public void setStartTime(Long a) {
        this.startTime = a;
    }

    public void setEndTime(Long a) {
        this.endTime = a;
    }

    public void setChannelId(Long a) {
        this.channelId = a;
    }

    public void setCode(String a) {
        this.code = a;
    }


    /**
     * Any number without a case returns null, which applyDefault reports as not found.
     */
    public Object getValue(int type) {
        switch (type) {
            case 10:
                return title;
            case 11:
                return subtitle;
            case 12:
                return description;
            case 13:
                return summary;
            case 20:
                return season;
            case 21:
                return episode;
            case 22:
                return seriesTitle;
            case 23:
                return category;
            case 24:
                return ageRating;
            case 25:
                return language;
            case 26:
                return quality;
            case 27:
                return releaseYear;
            case 28:
                return liveMarker;
            case 29:
                return newMarker;
            case 30:
                return shortDescription;
            case 31:
                return posterUrl;
            case 32:
                return backdropUrl;
            case 33:
                return logoUrl;
            case 34:
                return cast;
            case 35:
                return directors;
            case 36:
                return writers;
            case 37:
                return producers;
            case 38:
                return genre;
            case 39:
                return country;
            case 40:
                return tags;
            case 41:
                return year;
            case 42:
                return duration;
            case 43:
                return originalTitle;
            case 44:
                return subGenre;
            case 45:
                return ageLimit;
            case 50:
                return ratings;
            case 51:
                return reviews;
            case 52:
                return images;
            case 53:
                return trailers;
        }
        return null;
    }


    /**
     * Returns false only when the number maps to no field. Whether the value becomes the default
     * depends on the field kind and on whether this is the first language.
     */
    public boolean applyDefault(boolean isFirstLanguage, String lang, int countrySuffix, String type, String value, String sticker) {
        Object obj = getValue(countrySuffix);
        boolean isObjectFound = true;
        if (obj != null) {
            if (obj instanceof MultiKeyValue) {
                MultiKeyValue mvalue = ((MultiKeyValue) obj);
                // The ternary binds after &&, so its first branch applies only when the field uses
                // keys and this is the first language. In that branch, an empty type fills an
                // empty default value, and a type equal to lang fills an empty default key. In
                // every other case, a MultiKeyValue takes the value only while its default value
                // is empty.
                if (!mvalue.mNoKey && isFirstLanguage
                        ? (TextUtils.isEmpty(type) ? TextUtils.isEmpty(mvalue.getDefaultValue()) : (lang.equalsIgnoreCase(type) && TextUtils.isEmpty(mvalue.getDefaultKey())))
                        : TextUtils.isEmpty(mvalue.getDefaultValue())) {
                    mvalue.setDefault(type, value);
                    mvalue.setSticker(sticker);
                }
            } else if (obj instanceof ListMultiKeyValue) {
                ListMultiKeyValue mvalue = ((ListMultiKeyValue) obj);
                String primarySource = mvalue.getDefaultKey();
                // In the keyed first-language case, an empty type or one equal to lang sets the
                // default. Otherwise the default is set when there is no primary source yet or the
                // type matches it.
                if (!mvalue.mNoKey && isFirstLanguage
                        ? (TextUtils.isEmpty(type) || lang.equalsIgnoreCase(type))
                        : (TextUtils.isEmpty(primarySource) || primarySource.equalsIgnoreCase(type))) {
                    mvalue.setDefault(type, value);
                }
                // A list field always stores the value under its type, whether or not it also
                // became the default.
                mvalue.setValue(type, value);
            }
        } else {
            isObjectFound = false;
        }
        return isObjectFound;
    }


    public void setStartTimeParsed(SimpleDateFormat dayTimeSdf, SimpleDateFormat yearTimeSdf, String v) {
        startTime = parseTime(dayTimeSdf, yearTimeSdf, v);
    }


    public void setEndTimeParsed(SimpleDateFormat dayTimeSdf, SimpleDateFormat yearTimeSdf, String v) {
        endTime = parseTime(dayTimeSdf, yearTimeSdf, v);
    }

    /**
     * Strings longer than 14 characters use yearTimeSdf and shorter ones use dayTimeSdf. Any
     * failure, including a null string, is printed and yields 0, which later makes isValid false.
     */
    public Long parseTime(SimpleDateFormat dayTimeSdf, SimpleDateFormat yearTimeSdf, String v) {
        try {
            if (v.length() > 14) {
                return yearTimeSdf.parse(v).getTime();
            } else {
                return dayTimeSdf.parse(v).getTime();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0L;
    }

    /**
     * Passes the default genre, title and subtitle to AgeRating.fromCodes. createView returns null
     * when that gives no rating.
     */
    public AgeRating createOverlay() {
        return AgeRating.fromCodes(genre.getDefaultValue(), title.getDefaultValue(), subtitle.getDefaultValue());
    }

    public View createView(Context context, ViewGroup parent, int height) {
        AgeRating overlay = createOverlay();
        if (overlay != null)
            return overlay.createBadgeView(context, parent, height);
        return null;
    }

    public String getTitleText() {
        if (title != null && title.getDefaultValue() != null) {
            return title.getDefaultValue();
        }
        return "";
    }

    public MultiKeyValue getDescription() {
        return description;
    }

    /**
     * Joins the year, the release year and the duration text in that order.
     */
    public String getInfoLine() {
        String r = StringUtils.join(", ",
                year.getDefaultValue(),
                releaseYear.getDefaultValue(),
                getDurationText()
        );
        return r;
    }

    public String getDescriptionText() {
        if (description != null && description.getDefaultValue() != null) {
            return description.getDefaultValue();
        } else {
            return "";
        }

    }


    /**
     * Joins language, subtitle, age rating and category. getGenreInfo joins the same four values
     * in a different order.
     */
    public String getMetaLine() {
        return StringUtils.join(", ",
                language.getDefaultValue(),
                subtitle.getDefaultValue(),
                ageRating.getDefaultValue(),
                category.getDefaultValue());
    }


    /**
     * The season and episode parts get a localized label prefix only when their value is
     * non-empty. The series title always comes first.
     */
    public String getSeriesLabel(Context ctx) {
        String sas = "";
        if (!TextUtils.isEmpty(season.getDefaultValue()))
            sas = StringUtils.join(" ", ctx.getString(R.string.season), season.getDefaultValue());

        String ses = "";
        if (!TextUtils.isEmpty(episode.getDefaultValue()))
            ses = StringUtils.join(" ", ctx.getString(R.string.episode), episode.getDefaultValue());

        String r = StringUtils.join(", ", seriesTitle.getDefaultValue(), sas, ses);
        return r;
    }

    public String getGenreInfo() {
        return StringUtils.join(", ",
                ageRating.getDefaultValue(),
                category.getDefaultValue(),
                subtitle.getDefaultValue(),
                language.getDefaultValue()
        );
    }

    /**
     * Adds a bullet only when both parts are non-empty. A title "News" with an empty description
     * gives "News"; an empty title with description "Live" gives "Live".
     */
    public String getDisplayTitle() {
        String r = getTitleText();
        String d = getDescriptionText();
        if (!TextUtils.isEmpty(r) && !TextUtils.isEmpty(d)) {
            r += " • ";
        }
        r += d;

        return r;
    }


    /**
     * The stored duration text is followed by the localized minute label. For example, "90"
     * becomes "90 " plus that label.
     */
    public String getDurationText() {
        String min = duration.getDefaultValue();
        if (!TextUtils.isEmpty(min)) {
            return min + " " + ApplicationBase.getAppContext().getString(R.string.min);
        } else {
            return "";
        }
    }

    public String getFullInfo() {
        return StringUtils.join(" • ",
                getDescriptionText(),
                year.getDefaultValue(),
                releaseYear.getDefaultValue(),
                getDurationText());
    }

    /**
     * A missing title or original title becomes an empty string before the two are joined with " /
     * ".
     */
    public String getOriginalLine() {
        String titleStr = "";
        if (title != null && title.getDefaultValue() != null) {
            titleStr = title.getDefaultValue();
        }
        String originalStr = "";
        if (originalTitle != null && originalTitle.getDefaultValue() != null) {
            originalStr = originalTitle.getDefaultValue();
        }
        return StringUtils.join(" / ", titleStr, originalStr);
    }

    /**
     * True only when both the title and description defaults are null or empty.
     */
    public boolean isTitleEmpty() {
        return TextUtils.isEmpty(getDisplayTitle());
    }

    public String getTimeRange() {
        return TimeFormatter.formatTimeRange(getStartTime(), getEndTime());
    }

    public String getTimeInfo() {
        return TimeFormatter.formatDate(getStartTime()) + " • " + TimeFormatter.formatTimeRange(getStartTime(), getEndTime());
    }

    public Long getChannelId() {
        return channelId;
    }

    public Long getId() {
        return id;
    }

    /**
     * Requires a non-empty code, positive times and an end after the start. Placeholders from
     * forTime have a null code and so fail.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(code) && title != null && startTime > 0 && endTime > 0 && endTime > startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public Long getStartTime() {
        return startTime;
    }

    /**
     * A null code, as left by reset, makes this throw NullPointerException.
     */
    public String getCode() {
        return code.toString();
    }

    @Override
    public String toString() {
        return id + ":" + code + ":" + startTime.toString() + ":" + endTime.toString() + ":" + title + ":" + description+ ":" + subtitle;
    }


    /**
     * The live marker takes priority over the new marker, and with neither set the result is null.
     * Both labels are upper-cased and share the soft white text colour.
     */
    public Badge getBadge() {
        Resources res = ApplicationBase.getAppContext().getResources();
        String badgeLabel;
        int textColor = res.getColor(R.color.white_soft);
        int bgColor;

        if (!TextUtils.isEmpty(liveMarker.getDefaultValue())) {
            badgeLabel = res.getString(R.string.epg_badge_live).toUpperCase();
            bgColor = res.getColor(R.color.badge_live);
            return new Badge(badgeLabel, textColor, bgColor);
        } else if (!TextUtils.isEmpty(newMarker.getDefaultValue())) {
            badgeLabel = res.getString(R.string.epg_badge_new).toUpperCase();
            bgColor = res.getColor(R.color.badge_premiere);
            return new Badge(badgeLabel, textColor, bgColor);
        }

        return null;

    }


    public MultiKeyValue getTitle() {
        return title;
    }

    public MultiKeyValue getSubtitle() {
        return subtitle;
    }

}
