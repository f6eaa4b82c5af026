/*
 * Runs the two-step remote limits load as a WorkManager job. The job loads a list URL, turns its
 * text into a second URL, loads the limits document from that URL and passes it to
 * LimitsParser.parseLimits. It then enqueues itself again, waiting for the period the parser
 * returned or for the default period. Every request carries the same "limits" tag, and
 * enqueueDelayed cancels that tag before adding a new request, so only the newest request in the
 * chain stays pending. The list URL travels between runs only as input data under INPUT_URL_KEY.
 */
package team.anterra.player.limits;

import android.content.Context;
import androidx.annotation.NonNull;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import team.anterra.player.PlayerFeatures;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.overlay.LoadResult;
import team.anterra.player.util.SourceLoader;
import team.anterra.player.util.StringUtils;
import team.anterra.player.util.ToastUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class LimitWork extends Worker {
    public static String WORK_TAG = "limits";
    private static String INPUT_URL_KEY = "file_url";
    /**
     * Ten minutes (600 s) is the shortest delay allowed for any delayed run.
     */
    public static int MIN_DELAY_SECONDS = 10 * 60;
    /**
     * 86400 s (one day) is used whenever no parsed period replaces it.
     */
    public static int DEFAULT_PERIOD_SECONDS = 24 * 60 * 60;

    /**
     * A delay of 0 or less runs the job at once, while positive delays below the minimum are
     * raised to it; for example 120 becomes 600 and 3600 stays 3600. Nothing is scheduled while
     * the feature flag is off.
     */
    public static void enqueueDelayed(long initialDelaySeconds, String url) {
        if(!PlayerFeatures.isLimitWorkEnabled())
            return;
        Data input = new Data.Builder()
                .putString(INPUT_URL_KEY, url)
                .build();
        // Cancelling by tag before enqueueing keeps a single pending request, even when this is
        // called again from inside doWork.
        WorkManager.getInstance().cancelAllWorkByTag(WORK_TAG);
        OneTimeWorkRequest.Builder workBuilder = new OneTimeWorkRequest.Builder(LimitWork.class);
        workBuilder.addTag(WORK_TAG);
        workBuilder.addTag("work_deleteonexit");
        workBuilder.setInputData(input);
        if(initialDelaySeconds > 0) {
            if (initialDelaySeconds < LimitWork.MIN_DELAY_SECONDS)
                initialDelaySeconds = LimitWork.MIN_DELAY_SECONDS;
            workBuilder.setInitialDelay(initialDelaySeconds, TimeUnit.SECONDS);
        }
        OneTimeWorkRequest work = workBuilder.build();
        WorkManager.getInstance().enqueue(work);
    }

    public static void enqueue(String url) {
        enqueueDelayed(0, url);
    }


    public LimitWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Context context = getApplicationContext();
        Data input = getInputData();
        String input_url = input.getString(INPUT_URL_KEY);
        // Only a successful parse of the second document replaces this value, so a failed or empty
        // load at either step retries after a day.
        long delaySeconds = DEFAULT_PERIOD_SECONDS;
        boolean debug = SettingsPrefs.isDebugMessages(context);
        if (debug)
            ToastUtils.postDebug(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_start_loading_list_limits), "", input_url));
        // Passing null makes the parser take the version from the document's own block_technical
        // section.
        Integer sourceVersion = null;
        LoadResult load = SourceLoader.load(input_url);
        if (!load.isSuccess()) {
            String error = ToastUtils.formatMessage(load.getErrorMessage() + context.getString(R.string.toast_debug_error_loading_list_limits), "", input_url);
            ToastUtils.postError(context, error);
        } else if (load.isEmpty()) {
            if (debug) {
                String text = ToastUtils.formatMessage(context.getString(R.string.toast_debug_empty_loading_list_limits), "", input_url);
                ToastUtils.postDebug(context, text);
            }
        } else {
            // The first document's content, after normalizing, is resolved into the URL of the
            // actual limits document.
            String url = PlayerFeatures.resolveUrl(StringUtils.normalize(load.content));
            if (!TextUtils.isEmpty(url)) {
                if (debug)
                    ToastUtils.postDebug(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_start_loading_limits), "", url));
                load = SourceLoader.load(url);
                if (debug)
                    ToastUtils.postDebug(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_end_loading_limits), "", url));
                // An empty result is checked before failure, so only a successful, non-empty load
                // reaches the parser.
                if (load.isEmpty()) {
                    if (debug) {
                        String text = ToastUtils.formatMessage(context.getString(R.string.toast_debug_empty_loading_limits), "", url);
                        ToastUtils.postDebug(context, text);
                    }
                } else if (!load.isSuccess()) {
                    String error = ToastUtils.formatMessage(context.getString(R.string.toast_debug_error_loading_list_limits), "", url);
                    ToastUtils.postError(context, error);
                }
                else
                    delaySeconds = LimitsParser.parseLimits(sourceVersion, load.content);
            }
            else if (debug) {
                String text = ToastUtils.formatMessage(context.getString(R.string.toast_debug_empty_loading_list_limits), "", input_url);
                ToastUtils.postDebug(context, text);
            }
        }
        if (debug)
            ToastUtils.postDebug(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_end_loading_list_limits), "", input_url));
        // restart same job with delay
        enqueueDelayed(delaySeconds, input_url);
        // The run reports success even when loading fails, because retrying is handled by the
        // rescheduled request rather than by WorkManager's retry policy.
        return ListenableWorker.Result.success();
    }
}
