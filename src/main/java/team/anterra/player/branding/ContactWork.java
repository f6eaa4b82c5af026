/*
 * Background WorkManager job that refreshes branding in two steps: it loads a list URL whose
 * content names the branding source, then loads and parses that source. If branding is disabled, a
 * load fails or parsing returns null, it falls back to the bundled default config. The result,
 * which may be null, is posted to BrandingLiveData. The job then reschedules itself with the
 * config's update period or the 24-hour default. enqueue cancels earlier tagged requests first, so
 * reschedules replace each other instead of piling up.
 */
package team.anterra.player.branding;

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

public class ContactWork extends Worker {
    /**
     * Any positive delay below this floor is raised to it; for example, a requested delay of 600
     * seconds becomes 10800.
     */
    public static int minDelaySeconds = 360 * 30; // 3 hours
    public static int defaultPeriodSeconds = 60 * 60 * 24; // 24hours

    public static String contactTag = "contact";

    public ContactWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * A delay of 0 skips setInitialDelay, so the minimum does not apply and the work runs as soon
     * as WorkManager allows.
     */
    public static void enqueueNow() {
        enqueue(0);
    }

    public static void enqueue(long delaySeconds) {
        // Cancelling by tag before enqueueing keeps a single pending contact request no matter how
        // often enqueue is called.
        WorkManager.getInstance().cancelAllWorkByTag(contactTag);

        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(ContactWork.class);
        builder.addTag(contactTag);
        builder.addTag("work_deleteonexit");
        // Delay 0 gives no initial delay, 60 becomes 10800, and 86400 is kept as is.
        if (delaySeconds > 0)
            builder.setInitialDelay(delaySeconds < minDelaySeconds ? minDelaySeconds : delaySeconds, TimeUnit.SECONDS);

        OneTimeWorkRequest workRequest = builder.build();
        WorkManager.getInstance()
                .enqueue(workRequest);
    }

    /**
     * The toast shows the location parsed from the config, or the nodata string when the config is
     * null or has no location.
     */
    private void showDebugBranding(Context context, BrandingConfig brandingConfig) {
        if (SettingsPrefs.isDebugMessages(context)) {
            String location = brandingConfig != null && !TextUtils.isEmpty(brandingConfig.location) ? brandingConfig.location : context.getString(R.string.nodata);
            ToastUtils.postDebug(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_location_subbranding), location, null));
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        String listUrl = PlayerFeatures.getAdsUrl();

        long updatePeriod = defaultPeriodSeconds;
        boolean debug = SettingsPrefs.isDebugMessages(context);

        BrandingConfig brandingConfig = null;
        if (PlayerFeatures.isBrandingEnabled()) {
            LoadResult loadResult = new LoadResult();
            if (debug) {
                ToastUtils.postDebug(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_start_loading_list_subbranding), "", listUrl));
            }
            loadResult = SourceLoader.load(listUrl);
            if (debug) {
                ToastUtils.postDebug(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_end_loading_list_subbranding), "", listUrl));
            }

            // Load errors are toasted whether or not debug messages are on, while the start, end
            // and empty messages appear only in debug mode.
            if (!loadResult.isSuccess()) {
                ToastUtils.postError(context, ToastUtils.formatMessage(loadResult.getErrorMessage() + context.getString(R.string.toast_debug_error_loading_list_subbranding), "", listUrl));
            } else {
                if (loadResult.isEmpty()) {
                    if (debug) {
                        ToastUtils.postDebug(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_empty_loading_list_subbranding), "", listUrl));
                    }
                } else {
                    // The list response points to the actual branding source
                    String url2 = PlayerFeatures.resolveUrl(StringUtils.normalize(loadResult.content));
                    // A response that resolves to an empty URL is reported the same way as an
                    // empty list.
                    if (!TextUtils.isEmpty(url2)) {
                        if (debug) {
                            ToastUtils.postDebug(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_start_loading_subbranding), "", url2));
                        }
                        loadResult = SourceLoader.load(url2);
                        if (debug) {
                            ToastUtils.postDebug(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_end_loading_subbranding), "", url2));
                        }

                        // Emptiness is checked before success, so an empty failed load gets only
                        // the debug message and not the error toast.
                        if (loadResult.isEmpty()) {
                            if (debug) {
                                ToastUtils.postDebug(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_empty_loading_subbranding), "", url2));
                            }
                        } else if (!loadResult.isSuccess()) {
                            ToastUtils.postError(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_error_loading_subbranding), "", url2));
                        }

                        // Parsing is attempted whenever content is present, even if isSuccess
                        // reported failure.
                        if (!TextUtils.isEmpty(loadResult.content)) {
                            brandingConfig = BrandingConfig.parse(context, loadResult.content);
                        }
                    } else {
                        if (debug) {
                            ToastUtils.postDebug(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_empty_loading_list_subbranding), "", listUrl));
                        }
                    }
                }
            }
        }

        // Reached with null when branding is disabled, when either load produced nothing usable,
        // or when parse failed.
        if (brandingConfig == null) {
            brandingConfig = BrandingConfig.loadDefault(context);
        }

        // Only a positive period overrides the default, and enqueue still raises it to the floor;
        // for example, 3600 becomes a delay of 10800 seconds.
        if ((brandingConfig != null && brandingConfig.updatePeriod != null && brandingConfig.updatePeriod > 0)) {
            updatePeriod = brandingConfig.updatePeriod;
        }

        showDebugBranding(context, brandingConfig);
        // postValue is used because doWork runs off the main thread, and observers may receive
        // null if the default config also failed.
        BrandingLiveData.getInstance().postValue(brandingConfig);
        // The job reschedules itself on every run and reports success whatever the outcome of
        // loading.
        enqueue(updatePeriod);

        return Result.success();
    }
}
