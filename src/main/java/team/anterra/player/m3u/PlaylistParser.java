package team.anterra.player.m3u;

import android.content.Context;

import java.util.ArrayList;

import team.anterra.player.channel.DbSource;
import team.anterra.player.settings.Channel;

/**
 * Base of the playlist parsers: holds the source being parsed and what the playlist header
 * declares about itself (name, refresh time, logo, own EPG).
 */
public abstract class PlaylistParser {

    public interface Callback {
    }

    protected DbSource source;
    protected Callback callback;
    protected String playlistName;
    protected Integer refreshTime;
    // the playlist names its own EPG (url-tvg)
    private boolean loadingEpg;
    // EPG urls from the header are taken only for source types with this enabled
    private boolean epgEnabled;

    public PlaylistParser(DbSource source, Callback callback) {
        this.source = source;
        this.callback = callback;
    }

    public abstract ArrayList<Channel> parse(Context context, String content, Integer startId, boolean isGlobalScope);

    public boolean isEpgEnabled() {
        return epgEnabled;
    }

    /**
     * Sets the flag that isEpgEnabled reports.
     */
    public void setSpecialHandling(boolean special) {
        this.epgEnabled = special;
    }

    /**
     * Set when the header names its own EPG. isInternal reports this flag.
     */
    public void setLoadingEpg(boolean loading) {
        this.loadingEpg = loading;
    }

    // A playlist with its own EPG is stored with the internal tvg-id mode.
    public boolean isInternal() {
        return loadingEpg;
    }

    public String getName() {
        return playlistName;
    }

    /**
     * The refresh time the header declares. It stays null until a subclass sets it.
     */
    public Integer getRefreshDescription() {
        return refreshTime;
    }

    /**
     * The logo comes from the source, not from the header.
     */
    public String getLogo() {
        return source.logo;
    }
}
