/*
 * Holds one playable source of a channel: its addresses, guide identifiers, archive settings and
 * display flags. The constructor sets only the url, and setters fill in the rest afterwards. The
 * getters derive what the player needs: getStreamUrl picks the address to open, getStream turns
 * mediaUrl into an allowed decoder, and the EPG methods map the stored epgMode name to a
 * CatchupMode. The class is Serializable and has no transient fields, so every field below is part
 * of its serialized form.
 */
package team.anterra.player.settings;

import android.text.TextUtils;

import media.player.engine.DecoderType;

import java.io.Serializable;

import team.anterra.player.PlayerFeatures;
import team.anterra.player.epg.CatchupMode;

public class ChannelInfo implements Serializable {

    /**
     * Fields are package-private, so classes in this package can read or write them directly
     * without going through the setters.
     */
    String url;
    String logo;
    String epgId;
    String group;
    String title;
    boolean hasEpg;
    boolean hasArchive;
    boolean timeShift;
    int channelNumber;
    String epgMode;
    String mediaUrl;
    boolean favorite;
    boolean playing;
    boolean selected;
    boolean hidden;
    boolean active;
    boolean locked;
    int seekPosition;
    int position;
    String customUrl;
    int archiveDuration;
    int duration;
    int sortOrder;
    String description;


    /**
     * Only url is set here; every other field keeps its default of null, false or 0 until a setter
     * runs.
     */
    public ChannelInfo(String url) {

        this.url = url;
    }

    public void setChannelNumber(int channelNumber) {
        this.channelNumber = channelNumber;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setArchiveDuration(int archiveDuration) {
        this.archiveDuration = archiveDuration;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Returns the value stored by setGroup; no separate field backs this getter.
     */
    public String getAspect() {
        return group;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setEpgId(String epgId) {
        this.epgId = epgId;
    }

    public void setHasArchive(boolean hasArchive) {
        this.hasArchive = hasArchive;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setEpgMode(String epgMode) {
        this.epgMode = epgMode;
    }

    public void setTimeShift(boolean timeShift) {
        this.timeShift = timeShift;
    }

    public boolean hasArchive() {
        return hasArchive;
    }

    /**
     * A null description becomes an empty string, so callers need no null check; getTitle does the
     * same for the title.
     */
    public String getDescription() {
        return description == null ? "" : description;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setCustomUrl(String customUrl) {
        this.customUrl = customUrl;
    }

    public void setHasEpg(boolean hasEpg) {
        this.hasEpg = hasEpg;
    }

    public void setSeekPosition(int seekPosition) {
        this.seekPosition = seekPosition;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean hasEpg() {
        return hasEpg;
    }

    /**
     * The result depends on epgMode as well as epgId, so the same epgId can give different names
     * under different catchup modes.
     */
    public String getEpgName() {
        return getEpgMode().getTemplateOrDefault(epgId);
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public int getArchiveDuration() {
        return archiveDuration;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * The mode is stored as a plain name string and parsed on every call, so setEpgMode accepts
     * any text and the mapping happens only here.
     */
    public CatchupMode getEpgMode() {
        return CatchupMode.fromName(epgMode);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    // udp streams are only played through the custom url
    public String getStreamUrl() {
        return (TextUtils.isEmpty(customUrl) && !url.startsWith("udp"))
                ? url : customUrl;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isActive() {
        return active;
    }

    public String getUrl() {
        return url;
    }

    public String getLogo() {
        return logo;
    }

    public DecoderType getStream() {
        // Returns null when mediaUrl is empty or null, or when PlayerFeatures rejects the parsed
        // decoder, so callers must fall back to another player choice.
        if (!TextUtils.isEmpty(mediaUrl)) {
            DecoderType dt = DecoderType.parse(mediaUrl, null);
            if (PlayerFeatures.isEngineAllowed(dt))
                return dt;
        }

        return null;
    }

    public boolean hasEpgMode() {
        // True for any stored name that parses to a mode other than CatchupMode.NO.
        return CatchupMode.fromName(epgMode) != CatchupMode.NO;
    }

    public boolean isTimeShift() {
        return timeShift;
    }
}
