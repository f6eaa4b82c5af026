/*
 * Represents one playlist source as stored in the sources table, and turns its playlist into rows
 * in the channel database. loadById builds an instance from a content-provider row. loadPlaylist
 * and importPlaylist fetch the playlist text, from the network or from a local path depending on
 * the URL, and hand it to saveChannels. saveChannels parses the text with the parser from
 * createParser, then inserts channels, streams and multidata and rewrites the source row inside
 * one transaction. Whether the source counts as new, which depends on lastModified being zero,
 * decides which source columns are overwritten.
 */
package team.anterra.player.channel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;

import team.anterra.player.BaseContentProvider;
import team.anterra.player.ChannelDatabase;
import team.anterra.player.PlayerFeatures;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.m3u.M3uParser;
import team.anterra.player.m3u.PlaylistParser;
import team.anterra.player.epg.CatchupMode;
import team.anterra.player.model.base.BaseSource;
import team.anterra.player.overlay.LoadResult;
import team.anterra.player.settings.Channel;
import team.anterra.player.settings.TvgidMode;
import team.anterra.player.settings2.RefreshSettingsFragment;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.SourceLoader;
import team.anterra.player.util.StringUtils;
import team.anterra.player.util.ToastUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

/**
 * A source record that adds catchup, user-agent, icon and playlist-type settings to the BaseSource
 * fields. It is Serializable, so these public fields travel with it.
 */
public class DbSource extends BaseSource implements Serializable {
    public Boolean catchupEnable;
    public String catchupHost;
    public String catchupType;
    public String catchupTemplate;
    public Integer catchupIconRes;
    public Integer audioTrackIconRes;
    public Integer parentControlIconRes;
    public Integer subtitleIconRes;
    public Integer actionIconRes;
    public Integer teletextIconRes;
    public Integer adsIconRes;
    public String userAgentItems;
    public String userAgentItemsFromSource;
    public Boolean sourceCatchupEnable;
    /**
     * Nullable: null means no catchup time was set. getCatchupTime turns null into 0, and
     * hasCatchupTime treats it as false.
     */
    private Integer catchupTime;
    /**
     * Set from the type string by setPlaylistType. It decides whether createParser can build a
     * parser at all.
     */
    PlaylistType playlistType;
    /**
     * Zero marks a source that has never been imported, which is what isNew tests. The first
     * successful saveChannels writes the current time into last_modifed.
     */
    public long lastModified;

    /**
     * dbType is used both as the BaseSource type and as the PlaylistType name. For example, "m3u"
     * selects m3u and any other string becomes unknow.
     */
    public DbSource(String dbType) {
        super(dbType);
        setPlaylistType(dbType);
        // Both catchup flags start enabled, and the catchup text fields start empty, until a
        // stored row or a parser changes them.
        sourceCatchupEnable = catchupEnable = true;
        catchupHost = "";
        catchupType = "";
        catchupTime = null;
        catchupTemplate = "";

        // Each icon resource field starts at 0.
        Integer def = 0;

        catchupIconRes = def;
        audioTrackIconRes = def;
        parentControlIconRes = def;
        subtitleIconRes = def;
        actionIconRes = def;
        teletextIconRes = def;
        adsIconRes = def;

        userAgentItemsFromSource = "";
        userAgentItems = "";

        TvgidMode.getDefault();
    }

    /**
     * Queries SOURCES_URI with the selection id_source=<id> and reads only the first row. It
     * returns null when no row matches. The cursor is closed on both paths before returning.
     */
    public static DbSource loadById(Context context, Long workSourceId) {
        Cursor sourceCursor = context.getContentResolver().query(
                BaseContentProvider.SOURCES_URI,
                null,
                "id_source=" + workSourceId,
                null,
                null);

        DbSource workSource = null;
        if (sourceCursor.moveToFirst()) {
            // The typeapi column feeds the constructor, so playlistType comes from the stored row.
            workSource = new DbSource(sourceCursor.getString(sourceCursor.getColumnIndex("typeapi")));

            workSource.sourceId = sourceCursor.getLong(sourceCursor.getColumnIndex("id_source"));
            // Flags are stored as integers: only 1 gives true for enable and visible, while the
            // catchup flags below accept any value above 0.
            workSource.enable = sourceCursor.getInt(sourceCursor.getColumnIndex("enable")) == 1;
            workSource.visible = sourceCursor.getInt(sourceCursor.getColumnIndex("visible")) == 1;

            workSource.name = sourceCursor.getString(sourceCursor.getColumnIndex("name"));
            workSource.url = sourceCursor.getString(sourceCursor.getColumnIndex("url"));

            workSource.login = sourceCursor.getString(sourceCursor.getColumnIndex("login"));
            workSource.password = sourceCursor.getString(sourceCursor.getColumnIndex("password"));
            workSource.logo = sourceCursor.getString(sourceCursor.getColumnIndex("logo"));
            workSource.badge = sourceCursor.getString(sourceCursor.getColumnIndex("badge"));
            workSource.refreshDescription = sourceCursor.getInt(sourceCursor.getColumnIndex("refreshDescription"));
            workSource.type = sourceCursor.getString(sourceCursor.getColumnIndex("type"));
            workSource.priority = sourceCursor.getInt(sourceCursor.getColumnIndex("priority"));
            workSource.lastModified = sourceCursor.getLong(sourceCursor.getColumnIndex("last_modifed"));
            TvgidMode.fromCode(sourceCursor.getString(sourceCursor.getColumnIndex("mode_tvgid")));
            workSource.userAgentItems = StringUtils.normalize(sourceCursor.getString(sourceCursor.getColumnIndex("useragent_items")));
            workSource.userAgentItemsFromSource = StringUtils.normalize(sourceCursor.getString(sourceCursor.getColumnIndex("useragent_items_fromsource")));

            String catchupType = sourceCursor.getString(sourceCursor.getColumnIndex("catchup_type"));
            Integer catchupTime;
            // Stored catchup values are used only when the stored type is not excluded. Otherwise
            // the catchup fields are reset as below, with sourceCatchupEnable set to false, unlike
            // the constructor's true.
            if (!CatchupMode.isExcluded(catchupType)) {
                workSource.sourceCatchupEnable = sourceCursor.getInt(sourceCursor.getColumnIndex("source_catchup_enable")) > 0;
                workSource.catchupEnable = sourceCursor.getInt(sourceCursor.getColumnIndex("catchup_enable")) > 0;
                workSource.catchupHost = sourceCursor.getString(sourceCursor.getColumnIndex("catchup_host"));
                workSource.catchupType = catchupType;
                workSource.catchupTemplate = sourceCursor.getString(sourceCursor.getColumnIndex("catchup_template"));
                catchupTime = sourceCursor.getInt(sourceCursor.getColumnIndex("catchup_time"));
            } else { // excluded catchup types fall back to the defaults
                workSource.sourceCatchupEnable = false;
                workSource.catchupEnable = true;
                workSource.catchupHost = "";
                workSource.catchupType = "";
                workSource.catchupTemplate = "";
                catchupTime = 0;
            }
            // Both branches assign catchupTime, so after loadById it is never null.
            workSource.catchupTime = catchupTime;
        }
        sourceCursor.close();
        return workSource;
    }

    /**
     * Only m3u gets a parser. For xspf and unknow this returns null, and saveChannels then saves
     * nothing.
     */
    public PlaylistParser createParser(Context context) {
        PlaylistParser playlistParser = null;
        switch (playlistType) {
            case m3u:
                playlistParser = new M3uParser(this);
                break;
        }
        if (playlistParser != null) {
            // Special handling is switched on for type "P" when its feature flag is on, or for
            // type "PO" when its own flag is on. All other types get false.
            playlistParser.setSpecialHandling((type.equals("P") && PlayerFeatures.isTypePEnabled()) || (type.equals("PO") && PlayerFeatures.isTypePoEnabled()));
        }
        return playlistParser;
    }

    public void setCatchupTime(int ct) {
        catchupTime = ct;
    }

    /**
     * Returns true only when at least one parsed channel passed isValid and was inserted. It
     * returns false for empty data or when there is no parser. The isNew flag is passed to the
     * parser.
     */
    private boolean saveChannels(Context context, String data, Integer iid) {
        boolean modifieded = false;
        PlaylistParser playlistParser = createParser(context);
        if (playlistParser != null && !TextUtils.isEmpty(data)) {
            ArrayList<Channel> channels = playlistParser.parse(context, data, iid, isNew());
            SQLiteDatabase db = ChannelDatabase.getInstance(context).getWritableDatabase();
            // Every insert and the final source update share one transaction. If anything throws,
            // endTransaction runs without setTransactionSuccessful and all of it is rolled back.
            db.beginTransaction();
            try {
                for (Channel channel : channels) {
                    if (channel.isValid()) {
                        // The row id returned by the insert is stored on the channel before its
                        // stream and multidata values are requested.
                        channel.setId(db.insert("channels", null, channel.toContentValues()));
                        ArrayList<ContentValues> streams = channel.getStreamValues();
                        if (streams != null) {
                            for (ContentValues stream : streams) {
                                db.insert("streams", null, stream);
                            }
                        }
                        ArrayList<ContentValues> multiDatas = channel.getMultidataValues();
                        if (multiDatas != null) {
                            for (ContentValues multidata : multiDatas) {
                                db.insert("channels_multidata", null, multidata);
                            }
                        }
                        modifieded = true;
                    }
                }

                ContentValues updateSource = new ContentValues();
                // Re-reads the stored row to learn the catchup type saved there. This object's
                // catchup settings are written only on first import, or when that stored type maps
                // to DEFAULT, so a non-default stored choice survives refreshes.
                DbSource dbSource = DbSource.loadById(context, sourceId);
                if (isNew() || CatchupMode.fromName(dbSource.catchupType) == CatchupMode.DEFAULT) {
                    updateSource.put("catchup_enable", catchupEnable ? 1 : 0);
                    updateSource.put("catchup_host", catchupHost);
                    updateSource.put("catchup_type", catchupType);
                    updateSource.put("catchup_template", catchupTemplate);
                    updateSource.put("catchup_time", getCatchupTime());
                }
                // These columns are written only on first import. Stamping last_modifed makes
                // isNew false for this source from then on.
                if (isNew()) {
                    updateSource.put("last_modifed", System.currentTimeMillis());
                    if (playlistParser.isInternal())
                        updateSource.put("mode_tvgid", TvgidMode.internal.getCode());
                    if (!TextUtils.isEmpty(playlistParser.getName()))
                        updateSource.put("name", playlistParser.getName());
                    if (playlistParser.getRefreshDescription() != null)
                        updateSource.put("refreshDescription", playlistParser.getRefreshDescription());
                    if (!TextUtils.isEmpty(this.userAgentItems))
                        updateSource.put("useragent_items", this.userAgentItems);
                }
                // User agents taken from the source, the internal flag and the logo are rewritten
                // on every save.
                updateSource.put("useragent_items_fromsource", this.userAgentItemsFromSource);
                updateSource.put("internal_sources", playlistParser.isInternal() ? 1 : 0);
                updateSource.put("logo", playlistParser.getLogo());
                db.update("sources", updateSource, "id_source=" + sourceId, null);

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return modifieded;
    }

    /**
     * Chooses a network load through SourceLoader with login and password, or a local file read,
     * depending on isStreamUrl. It reports an empty or failed load as an error toast and posts
     * debug toasts only when debug messages are enabled. The playlist update time is saved only
     * when saveChannels reports inserted channels.
     */
    public void loadPlaylist(Context context, int iid) {
        boolean debug = SettingsPrefs.isDebugMessages(context);
        String stringData;
        if (debug)
            ToastUtils.postDebug(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_start_loading_playlist), name, url));
        // For a local path this fresh LoadResult gets only its content set, and that content alone
        // drives the checks below.
        LoadResult loadingResult = new LoadResult();
        if (CommonUtils.isStreamUrl(url)) {
            loadingResult = SourceLoader.load(url, Pair.create(login, password));
        } else {
            loadingResult.content = StringUtils.readLocal(url);
        }
        // isEmpty is checked before isSuccess, so an empty result is reported as empty even if an
        // error is also set.
        if (loadingResult.isEmpty()) {
            // The empty message is formatted with an empty string where the name would go.
            stringData = ToastUtils.formatMessage(context.getString(R.string.toast_debug_empty_loading_playlist), "", url);
        } else if (!loadingResult.isSuccess()) {
            CommonUtils.logDebug("ANT:DbSource", "Error loading playlist: " + url);
            stringData = ToastUtils.formatMessage(loadingResult.getErrorMessage() + context.getString(R.string.toast_debug_error_loading_playlist), name, url);
        } else {
            CommonUtils.logDebug("ANT:DbSource", "Playlist loaded: " + url);
            if (debug)
                ToastUtils.postDebug(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_end_loading_playlist), name, url));
            if (debug)
                ToastUtils.postDebug(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_start_parsing_playlist), name, url));

            if (saveChannels(context, loadingResult.content, iid)) {
                RefreshSettingsFragment.savePlaylistUpdateTime(context);
            }
            CommonUtils.logDebug("ANT:DbSource", "End parsing playlist: " + url);
            if (debug)
                ToastUtils.postDebug(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_end_parsing_playlist), name, url));
            // A successful load returns here so that it skips the error toast below.
            return;
        }
        // Reached only for empty or failed loads, with the message chosen above.
        ToastUtils.postError(context, stringData);
    }

    /**
     * Does the same fetch as loadPlaylist but posts no messages and does not save an update time,
     * and it ignores saveChannels' result. Null or empty data is skipped, because
     * TextUtils.isEmpty covers both.
     */
    public void importPlaylist(Context context, Integer iid) {
        String data = null;

        if (CommonUtils.isStreamUrl(url)) {
            LoadResult loadingResult = SourceLoader.load(url, Pair.create(login, password));
            data = loadingResult.content;
        } else {
            data = StringUtils.readLocal(url);
        }

        if (!TextUtils.isEmpty(data))
            saveChannels(context, data, iid);
    }


    /**
     * valueOf needs an exact, case-sensitive enum name. Null or any other string throws, and the
     * catch then sets unknow. For example, "M3U" becomes unknow.
     */
    public void setPlaylistType(String pt) {
        try {
            playlistType = PlaylistType.valueOf(pt);
        } catch (Exception e) {
            e.printStackTrace();
            playlistType = PlaylistType.unknow;
        }
    }

    public int getCatchupTime() {
        // Unset (null) is reported as 0.
        return catchupTime != null ? catchupTime : 0;
    }

    public boolean hasCatchupTime() {
        // Only a positive stored time counts. Both 0 and null give false.
        return catchupTime != null && catchupTime > 0;
    }

    public boolean isNew() {
        return lastModified == 0;
    }

    /**
     * Constant names must match the stored type strings exactly. Only m3u has a parser in
     * createParser.
     */
    public enum PlaylistType {
        unknow,
        m3u,
        xspf
    }
}
