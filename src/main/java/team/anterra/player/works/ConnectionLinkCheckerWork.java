/*
 * Runs a background job that keeps checking a connection-test URL and sets the sleep-mode state
 * from the result. `startChecking` clears the static `loaded` flag and enqueues the first run. On
 * the first successful run `doWork` fetches text from the status URL, pulls a stream URL out of it
 * and stores it in preferences. Every run then probes the stored URL, sets `SleepModeData` to
 * enable on success or disable otherwise, and enqueues the next run 5 seconds later. The static
 * `timeout` and `loaded` fields are shared by every worker instance in the process.
 */
package team.anterra.player.works;

import android.content.Context;
import androidx.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import team.anterra.player.PlayerFeatures;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.overlay.LoadResult;
import team.anterra.player.settings.SleepState;
import team.anterra.player.settings2.RefreshSettingsFragment;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.DeviceInfo;
import team.anterra.player.util.SourceLoader;
import team.anterra.player.util.StringUtils;
import team.anterra.player.util.ToastUtils;
import team.anterra.player.works.sleep.SleepModeData;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class ConnectionLinkCheckerWork extends Worker
{
    /**
     * Shared by all instances and used for both the fetch and the probe; it keeps this default
     * until a worker is constructed and reads the setting.
     */
    static int timeout=5;

    /**
     * While true, runs skip fetching the status URL and reuse the stored checker URL; only
     * `startChecking` resets it, and a failed fetch leaves it false so the next run retries.
     */
    static boolean loaded;
    public ConnectionLinkCheckerWork(@NonNull Context appContext, @NonNull WorkerParameters params)
    {
        super(appContext, params);
        // Read again on every construction, so a changed timeout setting applies from the next
        // run.
        timeout=SettingsPrefs.getHttpTimeout(appContext);
    }

    public static String getCheckerUrl(Context context)
    {
        return SettingsPrefs.getString(context, "checkerlink_url", "");
    }

    private static void scheduleWork(int seconds)
    {
        // Cancelling first keeps at most one pending request under this tag, so each reschedule
        // replaces the previous one instead of adding to it.
        WorkManager.getInstance().cancelAllWorkByTag("ConnectLinkWork");

        OneTimeWorkRequest.Builder builder=new OneTimeWorkRequest.Builder(ConnectionLinkCheckerWork.class);
        builder.addTag("work_deleteonexit");
        builder.addTag("ConnectLinkWork");
        builder.setInitialDelay(seconds, TimeUnit.SECONDS);

        OneTimeWorkRequest request= builder.build();
        WorkManager.getInstance().enqueue(request);
    }

    /**
     * When the checker feature is off, no work is queued and the sleep state is set to enable
     * directly.
     */
    public static void startChecking()
    {
        if(PlayerFeatures.isCheckerEnabled() && !TextUtils.isEmpty("http://paste.example/raw/checker"))
        {
            // Forces the next run to fetch the status URL again instead of reusing the stored
            // link.
            ConnectionLinkCheckerWork.loaded=false;
            scheduleWork(0);
        }
        else
            SleepModeData.getInstance().setState(SleepState.Mode.enable);
    }

    public static void setCheckerUrl(Context context, String url)
    {
        SettingsPrefs.putString(context, "checkerlink_url", url);
    }

    @NonNull
    @Override
    public Result doWork()
    {
        Context context=this.getApplicationContext();
        boolean success=false;
        boolean netAvailable=DeviceInfo.isNetworkConnected(context);
        Log.w("~~ANT:ConnectLink", "doWork: "+netAvailable);
        if(netAvailable)
        {
            if(!loaded)
            {
                boolean debugMode=SettingsPrefs.isDebugMessages(context);

                String urlString=PlayerFeatures.getStatusUrl();
                if(debugMode)
                    ToastUtils.postDebug(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_start_loading_connectionchecker), "", urlString));

                LoadResult resultLinks= SourceLoader.fetchText(urlString, null, null, timeout);
                if(resultLinks.isSuccess())
                {
                    if(!resultLinks.isEmpty())
                    {
                        // The extracted link is stored only if it passes `isStreamUrl`; otherwise
                        // the previously stored URL, if any, stays in use.
                        String urlLink=PlayerFeatures.resolveUrl(StringUtils.extractUrl(resultLinks.content));
                        if(CommonUtils.isStreamUrl(urlLink))
                        {
                            setCheckerUrl(context, urlLink);
                            if(debugMode)
                                ToastUtils.postDebug(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_connectionchecker_cached), "", urlString));
                        }
                    }
                    else
                    {
                        if(debugMode)
                            ToastUtils.postDebug(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_empty_loading_connectionchecker), "", urlString));
                    }

                    // Set after any successful fetch, even when the content was empty or held no
                    // stream URL, so no refetch happens until `startChecking` is called again.
                    loaded=true;
                }
                else
                    ToastUtils.postError(context, ToastUtils.formatMessage(resultLinks.getErrorMessage()+context.getString(R.string.toast_debug_error_loading_connectionchecker), "", urlString));

                if(debugMode)
                    ToastUtils.postDebug(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_end_loading_connectionchecker), "", urlString));
            }

            // If no URL was ever stored, `success` stays false and the state becomes disable, as
            // it does when the network is down.
            String t= getCheckerUrl(context);
            if(!TextUtils.isEmpty(t))
                success= SourceLoader.checkUrl(t, timeout).isSuccess();
        }

        SleepModeData.getInstance().setState(success ? SleepState.Mode.enable : SleepState.Mode.disable);
        // Rescheduled on every outcome, which turns the job into a 5-second polling loop.
        scheduleWork(5); //5 seconds

        RefreshSettingsFragment.saveConnectionCheckTime(context);
        // Always reports success, so WorkManager's own retry is never used and repetition comes
        // only from the reschedule above.
        return Result.success();
    }


}
