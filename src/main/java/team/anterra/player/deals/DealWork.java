/*
 * Per-source background job that loads deal content for one stored source and parses it into a
 * DealPage. It writes the page's icon, and sometimes its title, into that source's database row,
 * and passes valid pages to DealsRefresher. The source id travels in the work input data. Each
 * source has its own unique work name, so a newer request replaces a pending one. A run that does
 * not throw reschedules itself with the source's refresh delay.
 */
package team.anterra.player.deals;

import android.content.Context;
import androidx.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.TimeUnit;

import team.anterra.player.ChannelDatabase;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.channel.DbSource;
import team.anterra.player.deals.page.DealPage;
import team.anterra.player.overlay.LoadResult;
import team.anterra.player.settings.status.EventType;
import team.anterra.player.settings.status.StatusEvent;
import team.anterra.player.settings.status.StatusLiveData;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.SourceLoader;
import team.anterra.player.util.StringUtils;
import team.anterra.player.util.ToastUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class DealWork extends Worker {
    private static long defaultDelaySeconds = 60 * 60 * 6; // 6 hours
    /**
     * Input-data key shared by enqueue, which writes the source id, and doWork, which reads it
     * back.
     */
    private static String sourceIdKey = "id_source";

    public static String workTag = "deal";

    public DealWork(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    /**
     * A refreshDescription of 0 means 6 hours (21600 seconds); flush runs at once with no delay.
     */
    public static void enqueue(boolean flush, DbSource source) {
        // refreshDescription is used as a delay in seconds.
        long delaySeconds = source.refreshDescription;
        Data inputData = new Data.Builder()
                .putLong(sourceIdKey, source.sourceId)
                .build();

        if (delaySeconds == 0)
            delaySeconds = defaultDelaySeconds;

        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(DealWork.class);
        builder.addTag("work_deleteonexit");
        builder.addTag(workTag);
        builder.setInputData(inputData);
        // Pending work for the same source is replaced, so each source keeps a single request.
        if (!flush) {
            builder.setInitialDelay(delaySeconds, TimeUnit.SECONDS);
        }

        OneTimeWorkRequest workRequest = builder.build();
        // The unique name combines the tag with the source id, so source 7 maps to "deal_7" and
        // never replaces another source's request.
        WorkManager.getInstance().enqueueUniqueWork(workTag + "_" + source.sourceId, ExistingWorkPolicy.REPLACE, workRequest);
    }


    @NonNull
    @Override
    public Result doWork() {
        Data inputData = getInputData();
        // A missing key yields source id 0.
        Long sourceId = inputData.getLong(sourceIdKey, 0);
        DbSource source = DbSource.loadById(getApplicationContext(), sourceId);
        String title = source.name;
        String url = source.url;
        Context context = getApplicationContext();
        boolean debug = SettingsPrefs.isDebugMessages(context);

        DealPage dealPage = null;

        if (debug) {
            ToastUtils.postDebug(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_start_loading_deal), title, url));
        }

        try {
            String cloudDealUrl = null;
            // Stream URLs are fetched with the source's login and password, and a failed load
            // leaves null. Other URLs are read locally, and the later branch distinguishes null
            // (error) from an empty string (empty).
            if (CommonUtils.isStreamUrl(url)) {
                LoadResult result = SourceLoader.load(url, Pair.create(source.login, source.password));
                cloudDealUrl = result.isSuccess() ? result.content : null;
            } else {
                cloudDealUrl = StringUtils.readLocal(url);
            }

            if (!TextUtils.isEmpty(cloudDealUrl)) {
                // The variable holds the loaded content, not a URL, and is what DealPage.parse
                // receives.
                dealPage = DealPage.parse(context, cloudDealUrl, title, url);

                if (dealPage != null) {
                    SQLiteDatabase db = ChannelDatabase.getInstance(context).getWritableDatabase();

                    // The row update is committed only if setTransactionSuccessful is reached; if
                    // the update throws, endTransaction rolls it back and the outer catch returns
                    // failure.
                    db.beginTransactionNonExclusive();
                    try {
                        // The name is overwritten only when the page has a title and
                        // isNeverModified holds for this URL; otherwise only the logo and the
                        // timestamp, stored as milliseconds text, are updated.
                        if (!TextUtils.isEmpty(dealPage.title) && ChannelDatabase.isNeverModified(context, "DO", "D", url)) {
                            ChannelDatabase.getInstance(getApplicationContext()).getWritableDatabase().execSQL("UPDATE sources SET name=?, logo=?, last_modifed=? WHERE url=?",
                                    new String[]{dealPage.title, dealPage.iconUrl, String.valueOf(System.currentTimeMillis()), url});
                        } else {
                            ChannelDatabase.getInstance(getApplicationContext()).getWritableDatabase().execSQL("UPDATE sources SET logo=?, last_modifed=? WHERE url=?",
                                    new String[]{dealPage.iconUrl, String.valueOf(System.currentTimeMillis()), url});
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
            } else if (debug) {
                // Both messages are shown only in debug mode; null means the load failed and an
                // empty string means nothing came back.
                if (cloudDealUrl == null) {
                    ToastUtils.postError(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_error_loading_deal), title, url));
                } else {
                    ToastUtils.postError(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_empty_loading_deal), title, url));
                }
            }
        } catch (Exception ex) {
            // An exception returns failure before the enqueue at the end, so this source is not
            // rescheduled by this run.
            ToastUtils.postError(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_error_loading_deal), title, url));
            ex.printStackTrace();
            return Result.failure();
        }


        if (debug) {
            ToastUtils.postDebug(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_end_loading_deal), title, url));
        }

        // The database update above happens for any parsed page, but only a page that passes
        // isValid triggers the deals status event and is saved.
        if (dealPage != null && dealPage.isValid()) {
            StatusLiveData.getInstance().postValue(new StatusEvent(EventType.deals));
            DealsRefresher.getInstance(getApplicationContext()).saveDeals(source, dealPage);
        }

        // Rescheduling also follows failed or empty loads that did not throw, with the normal
        // delay.
        enqueue(false, source);

        return Result.success();
    }
}
