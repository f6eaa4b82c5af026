/*
 * Polls network connectivity through WorkManager: startCheck enqueues an immediate one-time check,
 * and doWork records the result together with the 30-second interval in SleepTimerData, then,
 * while the device stays disconnected, enqueues the next check 30 seconds later. Because schedule
 * first cancels every work carrying TAG, calling startCheck again replaces any pending check
 * rather than starting a second chain of checks.
 */
package team.anterra.player.works;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import team.anterra.player.util.DeviceInfo;
import team.anterra.player.works.sleep.SleepTimerData;

/**
 * Checks whether the network adapter is up and publishes the result with the check interval in
 * SleepTimerData; while it is down the check repeats.
 */
public class AdapterRestoreCheckerWork extends Worker {
    private static final String TAG = "AdapterRestoreCheckerWork";
    private static final int DELAY_SECONDS = 30;

    public AdapterRestoreCheckerWork(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void startCheck() {
        schedule(0);
    }

    /**
     * Takes the delay in seconds; startCheck passes 0 so the first check runs as soon as
     * WorkManager allows.
     */
    private static void schedule(int seconds) {
        // One pending check at a time
        WorkManager.getInstance().cancelAllWorkByTag(TAG);
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(AdapterRestoreCheckerWork.class);
        builder.addTag("work_deleteonexit");
        builder.addTag(TAG);
        builder.setInitialDelay(seconds, TimeUnit.SECONDS);
        WorkManager.getInstance().enqueue(builder.build());
    }

    @NonNull
    @Override
    public Result doWork() {
        boolean connected = DeviceInfo.isNetworkConnected(getApplicationContext());
        Log.w("ANT:AdapterRestoreCheckerWork", "connected: " + connected);
        // The interval is passed whether or not the adapter is up, so the stored interval is the
        // same in both cases.
        SleepTimerData.getInstance().setTimer(DELAY_SECONDS, connected);
        if (!connected) {
            schedule(DELAY_SECONDS);
        }
        // Success is returned in both cases; the repeat comes from the new request that schedule
        // enqueues, not from a retry result.
        return Result.success();
    }
}
