/*
 * Represents one guide row built from a Channel. It copies the channel's fields and keeps lists of
 * ChannelInfo sources, labels and badges. Most state questions are answered through the currently
 * selected source. mergeFrom folds further channels into the same item by joining subtitles and
 * adding their sources and labels. resolveSource picks a player, preferring one saved for the
 * item. isAvailableAt turns a timestamp into an age in seconds and checks it against the selected
 * source's archive duration.
 */
package team.anterra.player.settings;

import android.content.Context;
import android.text.TextUtils;

import media.player.engine.DecoderType;

import java.io.Serializable;
import java.util.ArrayList;

import team.anterra.player.ApplicationBase;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.overlay.Badge;

public class ProgramItem extends ChannelBase implements Serializable {

    /**
     * Set from the origin's sourceId in the constructor and reset to 0 by mergeFrom; in this class
     * only buildKey reads it.
     */
    private Long startTime;


    /**
     * copyFrom runs first, so fields and lists are filled before startTime is taken from the same
     * channel.
     */
    public ProgramItem(Channel value) {
        copyFrom(value);
        startTime = value.getSourceId();

    }

    /**
     * Order of preference: a player saved in SettingsPrefs for this item, then the decoder from
     * the selected source's mediaUrl if PlayerFeatures allows it, then the default player.
     */
    public DecoderType resolveSource(Context context) {
        DecoderType dt = null;

        if (SettingsPrefs.hasPlayerKey(context, this))
            return SettingsPrefs.getPlayer(context, this);
        ChannelInfo ci = getSelected();
        if (ci != null) {
            dt = ci.getStream();
            if (dt != null)
                return dt;
        }
        return SettingsPrefs.getDefaultPlayer(context);
    }

    public String formatTimeRange(Long startTime, Long endTime) {
        // A selected source is required: if getSelected returns null this throws. The selected
        // source's catchup mode builds the URL from the start and end times.
        ChannelInfo selected = getSelected();
        return selected.getEpgMode().resolveUrl(selected, startTime, endTime);
    }

    public void addItems(ArrayList<Badge> items) {
        // Null or empty input is ignored, so badges stays null until there is something to add;
        // duplicates are not filtered.
        if (items != null && items.size() > 0) {
            if (badges == null) {
                this.badges = new ArrayList<>();
            }
            this.badges.addAll(items);
        }
    }

    /**
     * Scalar fields are copied by value. Each existing list is cleared and then refilled, so
     * calling this again replaces earlier contents instead of adding to them. Sources and badges
     * receive the origin's element references, so the same ChannelInfo objects are shared between
     * origin and copy while the list objects stay separate.
     */
    public void copyFrom(ChannelBase origin) {
        this.id = origin.id;
        this.subtitle = origin.subtitle;
        this.locked = origin.locked;
        this.active = origin.active;
        this.playing = origin.playing;
        this.favorite = origin.favorite;
        this.selected = origin.selected;
        this.name = origin.name;
        this.logo = origin.logo;
        this.number = origin.number;
        this.prefix = origin.prefix;
        this.identifier = origin.identifier;
        this.sourceId = origin.sourceId;
        if (sources != null) {
            sources.clear();
        }
        addSources(origin.sources);
        if (labels != null) {
            labels.clear();
        }
        addLabels(origin.labels);
        if (badges != null) {
            badges.clear();
        }
        addItems(origin.badges);
    }

    public void mergeFrom(Channel origin) {
        // Requires a non-null subtitle. Subtitles are joined with a bullet: "News" merged with
        // "Sport" gives "News • Sport". Only sources and labels are merged; badges are not.
        this.subtitle = this.subtitle.concat(" \u2022 ").concat(origin.subtitle);
        addSources(origin.sources);
        addLabels(origin.labels);
        // Zeroing startTime makes buildKey for a merged item start with "0" instead of the first
        // channel's sourceId.
        this.startTime = 0L;
    }

    public boolean isSameAs(ProgramItem pi) {
        // Returns false when pi or its id is null; otherwise this item's id must be non-null, or
        // equals throws.
        return (pi != null && pi.id != null) ? id.equals(pi.id) : false;
    }

    public void addLabels(ArrayList<String> labels) {
        if (labels != null && labels.size() > 0) {
            if (this.labels == null) {
                this.labels = new ArrayList<>();
            }
            // Labels go through addLabel one at a time, unlike sources and badges, which use
            // addAll.
            for (String label : labels) {
                addLabel(label);
            }

        }
    }

    public void addSources(ArrayList<ChannelInfo> sources) {
        if (sources != null && sources.size() > 0) {
            if (this.sources == null) {
                this.sources = new ArrayList<>();
            }
            this.sources.addAll(sources);
        }
    }

    /**
     * utc is in milliseconds, and future times are never available. Example: now 10,000,000 ms and
     * utc 6,400,000 ms give an age of 3,600 s, which must then fit the archive duration; integer
     * division drops leftover milliseconds.
     */
    public boolean isAvailableAt(long utc) {
        if (isTimeShift()) {
            long now = ApplicationBase.getCurrentTimeMillis();
            if (utc <= now) {
                return isWithinArchive((now - utc) / 1000);
            }
        }
        return false;
    }

    // value is the age in seconds
    public boolean isWithinArchive(long value) {
        // True only when time shift is on, a source is selected and its catchup mode is enabled.
        // With an archive of 7200 s, an age of 7200 passes and 7201 fails.
        if (isTimeShift()) {
            ChannelInfo channelInfo = getSelected();
            if (channelInfo != null) {
                int archiveDuration = channelInfo.getArchiveDuration();
                if (channelInfo.getEpgMode().isEnabled()) {
                    return archiveDuration >= value;
                }
            }
        }
        return false;
    }

    public String buildKey() {
        // No separator is added: startTime 1700 and subtitle "News" give "1700News", and with
        // neither set the key is empty.
        StringBuilder sb = new StringBuilder();
        if (this.startTime != null) {
            sb.append(this.startTime.toString());
        }
        if (!TextUtils.isEmpty(this.subtitle)) {
            sb.append(this.subtitle);
        }
        return sb.toString();
    }

    public ArrayList<String> getLabels() {
        return labels;
    }

    public Badge getSingleItem() {
        // A badge is returned only when there are zero or one sources; items with several sources
        // return null.
        return !hasMultipleSources() ? getBadge() : null;
    }

    public boolean isFavorite() {
        // These state getters read the selected source, not the flags copied in copyFrom, and
        // report false when no source is selected.
        ChannelInfo selected = getSelected();
        return selected != null ? selected.isFavorite() : false;
    }

    public boolean isPlaying() {
        ChannelInfo selected = getSelected();
        return selected != null ? selected.isPlaying() : false;
    }

    public boolean hasArchive() {
        ChannelInfo selected = getSelected();
        return selected != null ? selected.hasArchive() : false;
    }

    public boolean isHidden() {
        ChannelInfo selected = getSelected();
        return selected != null ? selected.isHidden() : false;
    }

    public boolean isLocked() {
        ChannelInfo selected = getSelected();
        return selected != null ? selected.isLocked() : false;
    }

    public boolean isActive() {
        ChannelInfo selected = getSelected();
        return selected != null ? selected.isActive() : false;
    }

    public boolean hasEpg() {
        ChannelInfo selected = getSelected();
        return selected != null ? selected.hasEpg() : false;
    }

    public boolean hasMultipleSources() {
        // Needs at least two sources; a null or one-element list counts as single.
        return sources != null && sources.size() > 1;
    }

    public boolean isTimeShift() {
        ChannelInfo selected = getSelected();
        return selected != null && selected.isTimeShift();
    }

}
