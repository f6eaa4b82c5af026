/*
 * Runs as a WorkManager one-time job that fetches the account source and then queues its own next
 * run, instead of using periodic work. A run downloads a list, extracts and resolves a source URL
 * from it, then downloads and parses that source. If any step fails, it falls back to the bundled
 * source when one is configured. The result, possibly null, is posted to AccountLiveData, and the
 * next run is delayed by the source's update period. Each scheduling call first cancels earlier
 * work under the same tag.
 */
package team.anterra.player.account;

import android.content.Context;
import androidx.annotation.NonNull;
import android.text.TextUtils;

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

public class AccountWork extends Worker {
    public static String workTag = "account";

    /**
     * Floor for any deferred run: three hours, or 10800 seconds.
     */
    public static int minDelaySeconds = 3 * 60 * 60;
    /**
     * Used when the source gives no positive period: one day, or 86400 seconds.
     */
    public static int defaultPeriodSeconds = 24 * 60 * 60;

    public AccountWork(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void enqueue() {
        // A zero delay skips setInitialDelay, so the run starts as soon as WorkManager allows.
        scheduleWithDelay(0);
    }

    public static void scheduleWithDelay(long delaySeconds) {
        // Does nothing while accounts are disabled. Positive delays below the floor are raised: a
        // period of 600 becomes 10800 seconds, while 90000 stays as it is.
        if (!PlayerFeatures.isAccountEnabled()) return;

        // Clear previous tasks
        WorkManager.getInstance().cancelAllWorkByTag(workTag);

        // Prepare new task
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(AccountWork.class);
        builder.addTag(workTag);
        // Mark task for removal on exit
        builder.addTag("work_deleteonexit");
        // Defer execution only if a delay is given, but never less than the minimum delay
        if (delaySeconds > 0) builder.setInitialDelay(delaySeconds < minDelaySeconds ? minDelaySeconds : delaySeconds, TimeUnit.SECONDS);
        OneTimeWorkRequest request = builder.build();

        // Start task
        WorkManager.getInstance().enqueue(request);
    }

    private void showDebugLocation(Context context, AccountSource source) {
        // Shows the location only when debug messages are on, using the nodata string when there
        // is no source or no location.
        if (SettingsPrefs.isDebugMessages(context)) {
            String location = context.getString(R.string.nodata);
            if (source != null && !TextUtils.isEmpty(source.location)) {
                location = source.location;
            }

            String message = ToastUtils.formatMessage(
                    context.getString(R.string.toast_debug_location_account),
                    location, null);
            ToastUtils.postDebug(context, message);
        }
    }

    /**
     * Always reports success, so repeats come from the rescheduling at the end and not from
     * WorkManager's retry policy. Only a parsed remote source returns early; every other path
     * falls through to the bundled fallback.
     */
    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        String listUrl = PlayerFeatures.getLogsProxyUrl();
        boolean debugMessages = SettingsPrefs.isDebugMessages(context);

        AccountSource source = null;
        // Load from remote source only if a source list is available
        if (PlayerFeatures.hasAccountList()) {
            // Start loading
            if (debugMessages) {
                ToastUtils.postDebug(context, ToastUtils.formatMessage(
                        context.getString(R.string.toast_debug_start_loading_list_account),
                        "", listUrl));
            }
            // The list download is the first of two network steps, and its content is used only to
            // pick out a URL.
            LoadResult loadListResult = SourceLoader.load(listUrl);
            // Finished loading
            if (debugMessages) {
                ToastUtils.postDebug(context, ToastUtils.formatMessage(
                        context.getString(R.string.toast_debug_end_loading_list_account),
                        "", listUrl));
            }

            // Source is loaded
            if (loadListResult.isSuccess()) {
                // List is empty
                if (loadListResult.isEmpty()) {
                    // Show debug toast when debug messages enabled
                    if (debugMessages) {
                        String message = ToastUtils.formatMessage(
                                context.getString(R.string.toast_debug_empty_loading_list_account),
                                "", listUrl);
                        ToastUtils.postDebug(context, message);
                    }
                } else { // List is loaded, then extract the source URL
                    // The URL is extracted from the list text and passed through
                    // PlayerFeatures.resolveUrl; an empty result means the list held nothing
                    // usable.
                    String sourceUrl = PlayerFeatures.resolveUrl(StringUtils.extractUrl(loadListResult.content));
                    // List contains valid URL
                    if (!TextUtils.isEmpty(sourceUrl)) {
                        // Load actual source from URL
                        if (debugMessages) {
                            ToastUtils.postDebug(context, ToastUtils.formatMessage(
                                    context.getString(R.string.toast_debug_start_loading_account),
                                    "", sourceUrl));
                        }
                        // Emptiness is checked before success here, so an empty response only
                        // gives a debug toast whatever its success flag. The list step above
                        // checks success first.
                        LoadResult loadResult = SourceLoader.load(sourceUrl);
                        if (debugMessages) {
                            ToastUtils.postDebug(context, ToastUtils.formatMessage(
                                    context.getString(R.string.toast_debug_end_loading_account),
                                    "", sourceUrl));
                        }

                        // Source is empty, show debug message
                        if (loadResult.isEmpty()) {
                            // Show debug toast when debug messages enabled
                            if (debugMessages) {
                                String message = ToastUtils.formatMessage(
                                        context.getString(R.string.toast_debug_empty_loading_account),
                                        "", sourceUrl);
                                ToastUtils.postDebug(context, message);
                            }
                        }
                        else if (!loadResult.isSuccess()) {
                            // Show error message
                            String message = ToastUtils.formatMessage(
                                    context.getString(R.string.toast_debug_error_loading_list_account),
                                    "", sourceUrl);
                            ToastUtils.postError(context, message);
                        }
                        else {
                            // Source is loaded, then parse it
                            source = AccountSource.parse(context, loadResult.content);
                            // A null here means parse has already posted its own error toast, and
                            // control falls through to the fallback below.
                            if (source != null) {
                                showDebugLocation(context, source);
                                // Publish loaded data
                                AccountLiveData.getInstance().postValue(source);
                                // Update next sync time
                                int delay = (source != null && source.periodUpdate > 0) ? source.periodUpdate : defaultPeriodSeconds;
                                // A periodUpdate of 3600, for example, schedules the next run in
                                // three hours because of the floor.
                                scheduleWithDelay(delay);

                                // Returning here keeps the fallback path from publishing and
                                // rescheduling a second time.
                                return Result.success();
                            }
                        }
                    }
                    else { // Show debug toast when debug messages enabled
                        if (debugMessages) {
                            String message = ToastUtils.formatMessage(
                                    context.getString(R.string.toast_debug_empty_loading_list_account),
                                    "", listUrl);
                            ToastUtils.postDebug(context, message);
                        }
                    }
                }
            }
            else {
                // Show error from source loader
                String error = loadListResult.getErrorMessage();
                // The loader's error text is prepended to the localized message.
                String message = ToastUtils.formatMessage(
                        error + context.getString(R.string.toast_debug_error_loading_list_account),
                        "", listUrl);
                ToastUtils.postError(context, message);
            }
        }

        // Load built-in source if not loaded
        if (source == null && PlayerFeatures.hasAccountSource()) {
            // The bundled source is tried only when nothing remote was parsed and
            // PlayerFeatures.hasAccountSource() is true; otherwise source stays null.
            source = AccountSource.loadDefault(context);
        }

        // Show selected source
        showDebugLocation(context, source);
        // Publish loaded data
        AccountLiveData.getInstance().postValue(source);
        // Update next sync time
        int delayRetry = (source != null && source.periodUpdate > 0) ? source.periodUpdate : defaultPeriodSeconds;
        // A null source is still published, and the next run then follows after the daily default.
        scheduleWithDelay(delayRetry);

        return Result.success();
    }
}
