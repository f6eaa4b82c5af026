/*
 * Background job that refreshes the list of deal sources. It resets DealsRefresher and loads the
 * source list from the configured URLs under type "DO". It then starts an immediate DealWork for
 * each stored deal source and records the update time. Enqueueing does nothing when deals are not
 * supported.
 */
package team.anterra.player.deals;

import android.content.Context;
import androidx.annotation.NonNull;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import team.anterra.player.PlayerFeatures;
import team.anterra.player.SourceListLoader;
import team.anterra.player.channel.DbSource;
import team.anterra.player.overlay.LoadResult;
import team.anterra.player.settings2.RefreshSettingsFragment;
import team.anterra.player.util.ToastUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class ListSourcesDealsWork extends Worker {
    public static String dealsTag = "sources_operator_deals";

    public ListSourcesDealsWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * A flush cancels pending tagged work and runs at once. A non-flush request waits
     * getRetrySeconds and cancels nothing, so it can coexist with an earlier pending request.
     */
    public static void enqueue(boolean flush) {
        if (!PlayerFeatures.isDealsSupported())
            return;

        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(ListSourcesDealsWork.class);
        builder.addTag("work_deleteonexit");
        builder.addTag(dealsTag);
        if (!flush) {
            builder.setInitialDelay(PlayerFeatures.getRetrySeconds(), TimeUnit.SECONDS);
        } else {
            WorkManager.getInstance().cancelAllWorkByTag(dealsTag);
        }

        OneTimeWorkRequest workRequest = builder.build();
        WorkManager.getInstance()
                .enqueue(workRequest);
    }


    @NonNull
    @Override
    public Result doWork() {
        Context appContext = getApplicationContext();

        // The reset happens before the list is reloaded and before any per-source DealWork is
        // started.
        DealsRefresher.reset(appContext);

        // The callbacks only post toasts when the debug flag they receive is set; they do not
        // change what happens next.
        SourceListLoader.loadFromUrl(getApplicationContext(), PlayerFeatures.getAnalyticsUrl(), PlayerFeatures.getSourcesUrl(),
                "DO",
                "json", appContext.getString(R.string.source_deals_cloud), new SourceListLoader.LoadCallback() {
                    @Override
                    public void onLoadStarted(boolean debug, String sourceUrl) {
                        if (debug) {
                            ToastUtils.postDebug(appContext, ToastUtils.formatMessage(appContext.getString(R.string.toast_debug_start_loading_sources_deals), "", sourceUrl));
                        }
                    }

                    @Override
                    public void onLoadFinished(boolean debug, String sourceUrl) {
                        if (debug) {
                            ToastUtils.postDebug(appContext, ToastUtils.formatMessage(appContext.getString(R.string.toast_debug_end_loading_sources_deals), "", sourceUrl));
                        }
                    }

                    @Override
                    public void onLoadError(boolean debug, LoadResult loadResult, String sourceUrl) {
                        if (debug) {
                            ToastUtils.postError(appContext, ToastUtils.formatMessage(loadResult.getErrorMessage() + appContext.getString(R.string.toast_debug_error_loading_sources_deals), "", sourceUrl));
                        }
                    }

                    @Override
                    public void onLoadEmpty(boolean debug, String sourceUrl) {
                        if (debug) {
                            ToastUtils.postError(appContext, ToastUtils.formatMessage(appContext.getString(R.string.toast_debug_empty_loading_sources_deals), "", sourceUrl));
                        }
                    }
                });

        // Each stored source gets a flushed DealWork, which replaces that source's pending delayed
        // request through its unique work name.
        SourceListLoader.loadChannels(appContext, "DO", "D", new SourceListLoader.ChannelCallback() {
            @Override
            public void onSource(DbSource source, int totalChannels, boolean newChannel) {
                DealWork.enqueue(true, source);
            }
        });

        // The update time is saved and success returned even when list loading reported an error
        // or an empty result through the callbacks.
        RefreshSettingsFragment.saveDealsUpdateTime(appContext);
        return Result.success();
    }
}
