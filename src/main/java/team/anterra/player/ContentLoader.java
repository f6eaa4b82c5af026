/*
 * Loads channel and EPG data into the local databases, rebuilds the caches built from that data,
 * and reports progress through a LoadingListener. start() and refresh() first cancel both the base
 * task and the refresh task, then launch a new AsyncTask. Each task runs loadAll in the
 * background, sets loaded to false before it and to true after it, and calls the matching listener
 * methods on the UI thread. loadAll runs one fixed sequence: clear the channels, deactivate EPG
 * sources, load playlists and EPG sources, rebuild the caches, purge and cross-link the EPG data,
 * then queue background jobs. A broadcast with the rebuild action, sent by sendRebuildBroadcast
 * and received through the receiver registered in the constructor, rebuilds only the EPG channel
 * index and the caches.
 */
package team.anterra.player;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import io.requery.android.database.sqlite.SQLiteDatabase;

import team.anterra.player.account.AccountWork;
import team.anterra.player.applications.ListSourceAppRecomendedWork;
import team.anterra.player.branding.ContactWork;
import team.anterra.player.channel.ChannelMerger;
import team.anterra.player.channel.PlaylistManager;
import team.anterra.player.channel.DbSource;
import team.anterra.player.deals.ListSourcesDealsWork;
import team.anterra.player.epg.EPGContentProvider;
import team.anterra.player.epg.EpgDatabase;
import team.anterra.player.epg.EpgSource;
import team.anterra.player.limits.LimitsHolder;
import team.anterra.player.limits.LimitsParser;
import team.anterra.player.ntp.NtpTimeTask;
import team.anterra.player.overlay.LoadResult;
import team.anterra.player.settings.ProgramItem;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.SourceLoader;
import team.anterra.player.util.ToastUtils;
import team.anterra.player.works.EpgCheckerWork;
import team.anterra.player.works.PlaylistCheckerWork;
import team.anterra.player.works.sleep.SleepModeData;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class ContentLoader {

    private static final String TAG = "ANT:ContentLoader";

    /**
     * Set to false in each task's onPreExecute and in release(), and to true in onPostExecute;
     * isReady() reads it and setReady() overwrites it.
     */
    private boolean loaded;
    private Context context;
    private LoadingListener listener;

    /**
     * These fields are kept so that start, refresh and release can cancel a running load. Both
     * stay null until start or refresh first runs.
     */
    BaseLoadTask baseTask;
    RefreshTask refreshTask;

    /**
     * Only the constructor registers this receiver, and the receiver unregisters itself on its
     * first broadcast, so each loader handles at most one rebuild broadcast.
     */
    BroadcastReceiver rebuildReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering throws if the receiver is already gone, for example after release(). That
            // exception is swallowed so the rebuild still runs.
            try {
                ContentLoader.this.context.unregisterReceiver(this);
            } catch (Exception ignore) {
            }
            // The context that delivered the broadcast is used for the rebuild, not the loader's
            // own context, and it is captured in a final local for the anonymous task.
            final Context receiverContext = context;
            // onReceive runs on the main thread, so the database work is moved to the thread pool.
            // The EPG channel index is rebuilt before the caches.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    rebuildEpgChannels(receiverContext);
                    rebuildCaches(receiverContext);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // This path reports onRefreshDone without a matching onRefreshStarted, and it
                    // leaves loaded unchanged.
                    listener.onRefreshDone();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };


    /**
     * onPreExecute and onPostExecute invoke these callbacks, so they run on the UI thread.
     */
    public interface LoadingListener {
        void onBaseLoadStarted();

        void onBaseLoadDone();

        void onRefreshStarted();

        void onRefreshDone();
    }

    /**
     * The receiver is registered at once, so release() must be called to unregister it. loaded
     * stays false until a base load or a refresh finishes.
     */
    ContentLoader(Context context, LoadingListener listener) {
        this.context = context;

        this.context.registerReceiver(rebuildReceiver,
                new IntentFilter("team.halva.android.stb.home.tvplayerplus.release.rebuildvirtualplaylist"));

        this.listener = listener;
        this.loaded = false;
    }

    public void release() {
        Log.w(TAG, "close()");
        // The receiver may already have unregistered itself after handling a broadcast. The
        // try/catch keeps a second unregister from throwing out of release().
        if (rebuildReceiver != null) {
            try {
                this.context.unregisterReceiver(rebuildReceiver);
            } catch (Exception ignore) {
            }
        }
        // Both tasks are cancelled, and loaded is reset so isReady() reports false until a new
        // load completes.
        CommonUtils.cancelTask(baseTask);
        CommonUtils.cancelTask(refreshTask);
        this.loaded = false;
    }


    /**
     * Загружаем облачный список плейлистов каналов.
     */
    public static void loadCloudChannels(final Context context) {
        // The cloud playlist list is requested as type "PO" in "m3u" format. The callbacks below
        // only post toasts, and only when the loader reports that debug output is needed. Empty
        // and error results go through postError instead of postDebug.
        SourceListLoader.loadFromUrl(context, PlayerFeatures.getConfigUrl(), PlayerFeatures.getCloudChannelsParam(), "PO", "m3u", context.getString(R.string.source_channels_cloud), new SourceListLoader.LoadCallback() {
            @Override
            public void onLoadFinished(boolean isNeedDebug, String url) {
                if (isNeedDebug) {
                    ToastUtils.postDebug(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_end_loading_sources_playlists), "", url));
                }
            }

            @Override
            public void onLoadStarted(boolean isNeedDebug, String url) {
                if (isNeedDebug) {
                    ToastUtils.postDebug(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_start_loading_sources_playlists), "", url));
                }
            }

            @Override
            public void onLoadEmpty(boolean isNeedDebug, String url) {
                if (isNeedDebug) {
                    ToastUtils.postError(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_empty_loading_sources_playlists), "", url));
                }
            }

            @Override
            public void onLoadError(boolean isNeedDebug, LoadResult loadResult, String url) {
                if (isNeedDebug) {
                    ToastUtils.postError(context, ToastUtils.formatMessage(loadResult.getErrorMessage() + context.getString(R.string.toast_debug_error_loading_sources_playlists), "", url));
                }
            }
        });
    }


    /**
     * Nothing is queued when the recommended-apps feature is off.
     */
    public static void refreshAppRecommended() {
        if (PlayerFeatures.isAppRecommendedEnabled()) {
            ListSourceAppRecomendedWork.enqueue(true);
        }
    }


    public static void refreshRecommendations() {
        refreshAppRecommended();
    }

    public static void refreshDealsOnly() {
        refreshDeals();
    }



    public static void parseChannels(final Context context) {
        // Each DbSource reported by the loader loads its own playlist, using the order it was
        // given. The isat flag is not used here.
        SourceListLoader.loadChannels(context, "PO", "P", new SourceListLoader.ChannelCallback() {
            @Override
            public void onSource(DbSource source, int order, boolean isat) {
                source.loadPlaylist(context, order);
            }
        });
    }


    public static boolean checkConnection(boolean showToast) {
        boolean isNeedBeConnected = SleepModeData.isEnabled();

        if (!isNeedBeConnected && showToast) {
            ToastUtils.showErrorRes(ApplicationBase.getAppContext(), R.string.toast_noconnection_operation);
        }

        return isNeedBeConnected;
    }

    public static boolean isConnected() {
        return checkConnection(true);
    }


    public static void refreshContacts() {
        ContactWork.enqueueNow();
    }


    /**
     * Null is posted first so that observers of the holder see the old limits cleared. Then the
     * limits are parsed again and refreshes are scheduled against the support URL.
     */
    public static void resetLimits(final Context context) {
        LimitsHolder.getInstance().postValue(null);
        LimitsParser.updateLimits(context);
        LimitsParser.scheduleLimitsUrl(PlayerFeatures.getSupportUrl());
    }

    public static void refreshDeals() {
        if (PlayerFeatures.isDealsEnabled()) {
            ListSourcesDealsWork.enqueue(true);
        }
    }


    // имя из настроек, затем из параметров источника, иначе значение по умолчанию
    public static String getUrlParams(Context context, ProgramItem item) {
        // A null item, or one with no per-item setting and no source name, falls through to the
        // player-wide default.
        if (item != null) {
            if (SettingsPrefs.hasUserAgentSetting(context, item)) {
                return SettingsPrefs.getOverriddenSourceName(context, item);
            } else if (item.getSource() != null && !TextUtils.isEmpty(item.getSource().name)) {
                return item.getSource().name;
            }
        }
        return SettingsPrefs.getPlayerUserAgentOrDefault(context);
    }



    public static void refreshAccount() {
        AccountWork.enqueue();
    }

    public static void rebuildCaches(Context context) {
        // Channels are merged before PlaylistManager reloads, so the reload sees the merged set.
        // The virtual playlist is marked ready only after both steps.
        ChannelMerger chManager = new ChannelMerger(context);
        chManager.mergeChannels();

        PlaylistManager.reload(context);

        LoadingState.setVirtualPlaylistReady(true);
    }


    public static void sendRebuildBroadcast(Context context) {
        Intent intent = new Intent();
        // This action must match the IntentFilter in the constructor exactly, or the rebuild
        // receiver never fires.
        intent.setAction("team.halva.android.stb.home.tvplayerplus.release.rebuildvirtualplaylist");
        context.sendBroadcast(intent);
    }


    public static void rebuildEpgChannels(Context context) {
        // The old rows are cleared through the content provider, and the new rows are written
        // straight to the channel database.
        context.getContentResolver().delete(BaseContentProvider.EPG_CHANNELS_URI, null, null);

        SQLiteDatabase db = ChannelDatabase.getInstance(context).getWritableDatabase();

        EpgDatabase epgDb = EpgDatabase.getInstance(context);

        // This query joins each EPG channel to its multidata rows where field_type is 1. GROUP BY
        // removes duplicates, so two rows for source 3, channel "abc", value "News" yield one
        // triple.
        Cursor c = epgDb.getReadableDatabase().rawQuery("SELECT c.id_epgsource,c.id_epgchannel, m.value FROM channels c, multidata m WHERE c.id_multidata=m.id_multidata AND m.field_type=1" +
                " GROUP BY c.id_epgsource,c.id_epgchannel, m.value", null, null);

        // All inserts run in one transaction. They commit together at setTransactionSuccessful,
        // and if an insert throws, endTransaction rolls every one of them back.
        db.beginTransactionNonExclusive();
        try {
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("id_epgsource", c.getLong(0));
                values.put("id_epgchannel", c.getString(1));
                // Names are stored in lowercase, so "News" is saved as "news".
                values.put("name", c.getString(2).toLowerCase());

                db.insert("epg_channels", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        c.close();
    }


    public static synchronized void refreshEpgSources(final Context context) {
        // The pending EPG check work is cancelled before the sources are rewritten on a separate
        // thread, so this method returns without waiting for that work.
        EpgCheckerWork.cancelWork();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String querysource = "SELECT " +
                        "name, url, typeapi, refreshDescription, isuse_logo, " +
                        "login, password " +
                        "FROM sources " +
                        "WHERE enable=1 AND (type='E' OR type='EO') " +
                        "ORDER BY priority";

                ContentValues values = new ContentValues();
                // All type 'E' rows are first marked isuse=0. Each enabled 'E' or 'EO' source is
                // then saved again, and the enabled rows still flagged isuse=0 afterwards are
                // deleted.
                values.put("isuse", 0);

                context.getContentResolver().update(EPGContentProvider.sourcesUri, values, "type='E'", null);

                SQLiteDatabase db = ChannelDatabase.getInstance(context).getReadableDatabase();

                Cursor cr = db.rawQuery(querysource, null);

                cr.moveToLast();

                for (cr.moveToFirst(); !cr.isAfterLast(); cr.moveToNext()) {
                    // The cursor columns follow the SELECT order: 0 name, 1 url, 2 typeapi, 3
                    // refreshDescription, 4 isuse_logo, 5 login, 6 password. Column 2 is the API
                    // type passed to the constructor.
                    EpgSource epgSource = new EpgSource("E", cr.getString(2));
                    epgSource.name = cr.getString(0);
                    epgSource.url = cr.getString(1);
                    epgSource.refreshDescription = cr.getInt(3);
                    // Only the stored value 1 enables logos; any other integer means false.
                    epgSource.useLogo = (cr.getInt(4) == 1);
                    epgSource.login = cr.getString(5);
                    epgSource.password = cr.getString(6);
                    epgSource.save();
                }

                cr.close();


                context.getContentResolver().delete(EPGContentProvider.sourcesUri, "isuse=0 and enable=1", null);
            }
        }).start();
    }

    /**
     * Both channel tables are emptied so that rows from a previous load do not mix with the
     * playlists parsed next.
     */
    private void clearLoadedData() {
        context.getContentResolver().delete(BaseContentProvider.CHANNELS_URI, null, null);
        context.getContentResolver().delete(BaseContentProvider.CHANNELS_MULTIDATA_URI, null, null);
    }

    /**
     * Blocks until every step has run, so callers run it off the main thread, as both tasks do.
     * The loading flag is set to true first and back to false only at the end.
     */
    public void loadAll(boolean needLoadAccount) {
        LoadingState.setLoading(true);

        EpgDatabase.enableWriteAheadLogging(context);

        ChannelDatabase.enableWal(context);

        Log.w(TAG, "BaseLoadingProcess : prepare");
        // The channels must be cleared before parsing, and EPG sources deactivated before
        // loadEpgSources saves them again. Otherwise stale rows would survive the load.
        clearLoadedData();


        Log.w(TAG, "BaseLoadingProcess : prepageEpgSource");
        EpgDatabase.deactivateSources(context);

        Log.w(TAG, "BaseLoadingProcess : loadChannelsCloud");
        loadCloudChannels(context);

        Log.w(TAG, "BaseLoadingProcess : parseChannels");
        parseChannels(context);

        // загружаем эпг
        Log.w(TAG, "BaseLoadingProcess : loadEpgSources");
        loadEpgSources(context);

        Log.w(TAG, "BaseLoadingProcess : buildVirtualPlaylist");
        // The caches are rebuilt only after both the playlists and the EPG sources are saved, and
        // the purge and the cross-channel rebuild run after that.
        rebuildCaches(context);

        Log.w(TAG, "BaseLoadingProcess : deleteNotUseEpgSource");
        EpgDatabase.purgeDisabledSources(context);

        Log.w(TAG, "BaseLoadingProcess : rebuildCrosschannel");
        EpgDatabase.rebuildCrossChannels(context);

        ChannelDatabase.completeLoad(context);

        // The time callback runs whenever the time arrives, and loadAll does not wait for it. The
        // scheduled checks and the app start time depend on that time.
        NtpTimeTask.start(new NtpTimeTask.TimeCallback() {
            @Override
            public void onTimeReceived(Long time) {
                EpgCheckerWork.scheduleIfOverdue(context);
                PlaylistCheckerWork.scheduleCheck();
                SettingsPrefs.setAppStartTime(context, time);
            }
        });

        // Each of these calls only queues or schedules its work. The account is refreshed only
        // when needLoadAccount is true: the base task passes true, the refresh task false.
        refreshAppRecommended();
        refreshContacts();
        resetLimits(context);
        refreshDeals();
        if (needLoadAccount) {
            refreshAccount();
        }

        LoadingState.setLoading(false);
    }

    /**
     * Two independent parts, each switched by its own feature flag, add EPG sources: one from a
     * text URL, one from the sources table.
     */
    public static void loadEpgSources(Context context) {
        //грузим эпгсорсы из конкретного url
        if (PlayerFeatures.isEpgSourcesUrlEnabled()) {
            // An error toast is posted whenever the load fails. The start, empty and end toasts
            // appear only with debug messages on.
            boolean isNeedAlarm = SettingsPrefs.isDebugMessages(context);
            String epgHtml = null;
            String epgUrl = PlayerFeatures.getEpgSourcesUrl();

            if (isNeedAlarm)
                ToastUtils.postDebug(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_start_loading_sources_epg), "", epgUrl));

            LoadResult result = SourceLoader.load(epgUrl);
            epgHtml = result.content;
            if (!result.isSuccess()) {
                ToastUtils.postError(context, ToastUtils.formatMessage(result.getErrorMessage() + context.getString(R.string.toast_debug_error_loading_sources_epg), "", epgUrl));
            } else if (isNeedAlarm) {
                if (result.isEmpty()) {
                    ToastUtils.postDebug(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_empty_loading_sources_epg), "", epgUrl));
                }
                ToastUtils.postDebug(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_end_loading_sources_epg), "", epgUrl));
            }

            // The body is read as one entry per line, so "a\nb" gives two candidates. Each line is
            // resolved, and it is kept only if the result is non-empty and isStreamUrl accepts it.
            // Each kept line is saved as an "EO" xmltv source with a one-day refresh and a trimmed
            // URL.
            if (!result.isEmpty()) { //всё ок, грузим результаты
                String[] lines = epgHtml.split("\n");
                if (lines != null) {
                    for (String cur_line : lines) {
                        String realUrl = PlayerFeatures.resolveUrl(cur_line);
                        if (!TextUtils.isEmpty(realUrl) && CommonUtils.isStreamUrl(realUrl)) { //вернулся адрес
                            EpgSource epgSource = new EpgSource("EO", "xmltv");
                            epgSource.refreshDescription = EpgSource.oneDaySeconds;
                            epgSource.url = realUrl.trim();
                            epgSource.save();
                        }
                    }
                }
            }
        }

        //грузим эпгсорсы из списка
        if (PlayerFeatures.isEpgSourcesListEnabled()) {
            SQLiteDatabase database = ChannelDatabase.getInstance(context).getReadableDatabase();
            // Every enabled 'E' row is copied in priority order, looked up by column name,
            // including last_modifed into lastModified.
            Cursor cr = database.rawQuery("SELECT * FROM sources WHERE enable=1 AND type=? ORDER BY priority", new String[]{"E"});
            cr.moveToLast();
            for (cr.moveToFirst(); !cr.isAfterLast(); cr.moveToNext()) {
                EpgSource epgSource = new EpgSource("E", cr.getString(cr.getColumnIndex("typeapi")));
                epgSource.name = cr.getString(cr.getColumnIndex("name"));
                epgSource.url = cr.getString(cr.getColumnIndex("url"));
                epgSource.login = cr.getString(cr.getColumnIndex("login"));
                epgSource.password = cr.getString(cr.getColumnIndex("password"));
                epgSource.useLogo = (cr.getInt(cr.getColumnIndex("isuse_logo")) == 1);
                epgSource.refreshDescription = cr.getInt(cr.getColumnIndex("refreshDescription"));
                epgSource.lastModified = cr.getInt(cr.getColumnIndex("last_modifed"));
                epgSource.save();
            }
            cr.close();
        }
    }

    /**
     * Lets callers override the flag; the next task's onPreExecute and onPostExecute write it
     * again.
     */
    public void setReady(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isReady() {
        return loaded;
    }

    public void start() {
        // Both tasks are cancelled, whichever ran last. THREAD_POOL_EXECUTOR lets the new load run
        // alongside other AsyncTasks, such as the receiver's rebuild.
        CommonUtils.cancelTask(baseTask);
        CommonUtils.cancelTask(refreshTask);

        Log.w(TAG, "Start BASE LOAD TASK...");

        baseTask = new BaseLoadTask();
        baseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void refresh() {
        Log.w(TAG, "Start REFRESH TASK...");

        CommonUtils.cancelTask(baseTask);
        CommonUtils.cancelTask(refreshTask);

        refreshTask = new RefreshTask();
        refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The base load also refreshes the account. loaded is cleared on the UI thread before the
     * background work starts.
     */
    private class BaseLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            loadAll(true);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            loaded = true;
            listener.onBaseLoadDone();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loaded = false;
            listener.onBaseLoadStarted();
        }
    }

    private class RefreshTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The playlist manager is released before the full reload, and the account refresh is
            // skipped.
            PlaylistManager.release();

            loadAll(false);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            loaded = true;
            listener.onRefreshDone();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loaded = false;
            listener.onRefreshStarted();
        }
    }

}
