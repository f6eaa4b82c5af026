/*
 * Periodically sends a broadcast that resets the TV interface, as a self-rescheduling chain.
 * `scheduleCheck` replaces any pending request with one delayed by `getRefreshPeriod` seconds.
 * `doWork` sends the broadcast and calls `scheduleCheck` again.
 */
package team.anterra.player.works;

import android.content.Context;
import android.database.Cursor;
import androidx.annotation.NonNull;
import android.util.Log;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import team.anterra.player.ActivityMain;
import team.anterra.player.ApplicationBase;
import team.anterra.player.ChannelDatabase;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.util.TimeFormatter;

public class PlaylistCheckerWork extends Worker
{
    public PlaylistCheckerWork(@NonNull Context appContext, @NonNull WorkerParameters params)
    {
        super(appContext, params);
    }

    public static void scheduleCheck()
    {
        // Cancelling by tag keeps only one pending request, so repeated calls restart the delay
        // rather than stacking runs.
        WorkManager.getInstance().cancelAllWorkByTag("PlaylistCheckerWork");
        OneTimeWorkRequest.Builder builder=new OneTimeWorkRequest.Builder(PlaylistCheckerWork.class);
        builder.addTag("work_deleteonexit");
        builder.addTag("PlaylistCheckerWork");

        long period=getRefreshPeriod();
        Log.w("ANT:PlaylistCheckerWork", "set refreshDescription seconds: "+period);
        if(period<=0)
            return;

        builder.setInitialDelay(period, TimeUnit.SECONDS);
        OneTimeWorkRequest request= builder.build();
        WorkManager.getInstance().enqueue(request);

    }

    /**
     * Seconds: the smallest positive interval among enabled playlist sources of type P or PO,
     * capped by the settings value. For example, 1800 and 3600 give 1800; a result of 0 or below
     * becomes 86400.
     */
    public static long getRefreshPeriod()
    {
        long sourcesPeriod=0;

        Cursor cursor= ChannelDatabase.getInstance(ApplicationBase.getAppContext()).getReadableDatabase().rawQuery("SELECT min(refreshDescription) FROM sources WHERE (type='P' OR type='PO') AND enable=1 AND refreshDescription>0", null);
        if(cursor.moveToFirst()) sourcesPeriod=cursor.getLong(0);
        cursor.close();

        int settingsPeriod= SettingsPrefs.getPlaylistsRefresh(ApplicationBase.getAppContext());

        long period;
        if(sourcesPeriod>0) period=Math.min(sourcesPeriod, settingsPeriod);
        else period=settingsPeriod;

        if(period<=0) period=86400; // 24h

        return period;
    }
    
    @NonNull
    @Override
    public Result doWork()
    {
        Log.w("ANT:PlaylistCheckerWork", "Run at "+TimeFormatter.formatTime(System.currentTimeMillis()));
        // The broadcast is the only effect of the run; the following call queues the next one, so
        // the cycle goes on until the tag is cancelled.
        ActivityMain.sendResetTvInterfaceBroadcast(getApplicationContext());
        PlaylistCheckerWork.scheduleCheck();
        return Result.success();
    }
}
