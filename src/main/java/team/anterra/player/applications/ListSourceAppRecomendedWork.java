/*
 * Periodic job that refreshes the app sources list and starts one AppRecomendedWork per stored
 * source. AppGroups is reset first, and the per-source jobs later add fresh live data to it. The
 * list is then loaded from the remote URLs and each stored source of type AO or AU is queued for
 * an immediate load. The job saves the update time and queues itself again after
 * PlayerFeatures.getCacheSeconds() seconds. enqueue(true) cancels all pending work with this tag
 * and runs at once.
 */
package team.anterra.player.applications;

import android.content.Context;
import androidx.annotation.NonNull;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import team.anterra.player.PlayerFeatures;
import team.anterra.player.SourceListLoader;
import team.anterra.player.applications.sync.AppGroups;
import team.anterra.player.channel.DbSource;
import team.anterra.player.overlay.LoadResult;
import team.anterra.player.settings2.RefreshSettingsFragment;
import team.anterra.player.util.ToastUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class ListSourceAppRecomendedWork extends Worker {

    public static String WORK_TAG = "sources_operator_app";


    public ListSourceAppRecomendedWork(@NonNull Context context, @NonNull WorkerParameters params)
    {
        super(context, params);

    }

    @NonNull
    @Override
    public Result doWork()
    {
        final Context appContext = getApplicationContext();

        // Runs before the source loads so the per-source jobs, which add fresh AppSourceLiveData
        // entries, start from the reset state.
        AppGroups.reset(appContext);

        // These callbacks only post toasts, and only in debug mode; the error toast puts the load
        // error's message before the resource text.
        SourceListLoader.loadFromUrl(getApplicationContext(), PlayerFeatures.getUpdateUrl(), PlayerFeatures.getSourcesListUrl(), "AO", "json",
                appContext.getString(R.string.source_app_cloud),
                new SourceListLoader.LoadCallback() {
                    @Override
                    public void onLoadStarted(boolean isDebug, String url) {
                        if (isDebug)
                            ToastUtils.postDebug(appContext, ToastUtils.formatMessage(appContext.getString(R.string.toast_debug_start_loading_sources_app), "", url));
                    }

                    @Override
                    public void onLoadFinished(boolean isDebug, String url) {
                        if (isDebug)
                            ToastUtils.postDebug(appContext, ToastUtils.formatMessage(appContext.getString(R.string.toast_debug_end_loading_sources_app), "", url));
                    }

                    @Override
                    public void onLoadError(boolean isDebug, LoadResult error, String url) {
                        if (isDebug)
                            ToastUtils.postError(appContext, ToastUtils.formatMessage(error.getErrorMessage() + appContext.getString(R.string.toast_debug_error_loading_sources_app), "", url));
                    }

                    @Override
                    public void onLoadEmpty(boolean isDebug, String url) {
                        if (isDebug)
                            ToastUtils.postError(appContext, ToastUtils.formatMessage(appContext.getString(R.string.toast_debug_empty_loading_sources_app), "", url));
                    }
                });

        // Each source goes to enqueueNow, whose per-source unique name with REPLACE swaps a
        // pending delayed refresh for an immediate run. The callback's operator flag is passed
        // negated as isOperator.
        SourceListLoader.loadChannels(appContext, "AO", "AU", new SourceListLoader.ChannelCallback() {
            @Override
            public void onSource(DbSource source, int categoryId, boolean operator) {
                AppRecomendedWork.enqueueNow(source.name, source.sourceId, source.priority, source.url,
                        source.login, source.password, source.refreshDescription, !operator);
            }
        });

        RefreshSettingsFragment.saveAppUpdateTime(appContext);

        // plan the next app sources loading
        enqueue(false);

        return Result.success();
    }

    /**
     * With deleteOld true it cancels every job with WORK_TAG and queues one with no delay; with
     * false it keeps existing work and delays by the cache seconds. Either way it is a plain
     * enqueue and returns the new request id.
     */
    public static UUID enqueue(boolean deleteOld) {
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest
                .Builder(ListSourceAppRecomendedWork.class)
                .addTag("work_deleteonexit")
                .addTag(WORK_TAG);
        if (!deleteOld) {
            builder.setInitialDelay(PlayerFeatures.getCacheSeconds(), TimeUnit.SECONDS);
        }
        else {
            WorkManager.getInstance().cancelAllWorkByTag(WORK_TAG);
        }

        OneTimeWorkRequest request = builder.build();

        WorkManager.getInstance().enqueue(request);

        return request.getId();
    }
}
