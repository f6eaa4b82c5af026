/*
 * Keeps the EPG database current through a self-rescheduling background job. Every scheduling path
 * first gets a UTC time from `NtpTimeTask` and passes it as input data. `doWork` calls
 * `refreshEpg` with that time, stores it as the last-run time in default shared preferences, and
 * then requests the next run `getRefreshPeriod` seconds later. The stored value is also a state
 * marker: 0 (absent) means never run, and -1 is held while a run is in progress, which makes
 * `enqueueWork` and `scheduleIfOverdue` do nothing. `refreshEpg` finds sources that need data with
 * two queries and refreshes those whose own interval has passed. If any were refreshed it rebuilds
 * caches; it always deletes expired programmes.
 */
package team.anterra.player.works;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import androidx.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import io.requery.android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import team.anterra.player.ApplicationBase;
import team.anterra.player.ContentLoader;
import team.anterra.player.LoadingState;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.epg.EpgDatabase;
import team.anterra.player.epg.EpgSource;
import team.anterra.player.ntp.NtpTimeTask;
import team.anterra.player.settings2.RefreshSettingsFragment;
import team.anterra.player.util.DebugLog;
import team.anterra.player.util.TimeFormatter;

public class EpgCheckerWork extends Worker
{
    /**
     * Input-data key for the UTC time captured when the request was made.
     */
    private static String timeUtcKey= "timeutc";

    public EpgCheckerWork(@NonNull Context appContext, @NonNull WorkerParameters params)
    {
        super(appContext, params);
    }

    /**
     * `timeUTC` is in milliseconds, the same unit as the programme times and `lastModified`; the
     * global loading flag stays true for the whole refresh.
     */
    public static void refreshEpg(Context context, long timeUTC)
    {
        LoadingState.setLoading(true);
        EpgDatabase.enableWriteAheadLogging(context);
        SQLiteOpenHelper db=EpgDatabase.getInstance(context);

        // A set, so a source picked by both queries below is refreshed only once.
        HashSet<Long> sources=new HashSet<>();

        DebugLog debugLog=new DebugLog("CHECK REFRESH EPG");
        // The LEFT OUTER JOIN keeps sources with no channels, giving them a count of 0; only those
        // sources are collected in this step.
        Cursor cursorCount=db.getReadableDatabase().rawQuery("SELECT e.id_epgsource, count(c._id) FROM epgsources e LEFT OUTER JOIN channels c ON e.id_epgsource=c.id_epgsource GROUP BY e.id_epgsource", null);
        cursorCount.moveToFirst();
        while(!cursorCount.isAfterLast())
        {
            if(cursorCount.getLong(1)==0)
                sources.add(cursorCount.getLong(0));

            cursorCount.moveToNext();
        }
        cursorCount.close();

        debugLog.log("Step 1, sources: "+sources.size());

        // The first part gives, for each cross-mapped EPG channel, its latest programme start and
        // its earliest start plus `archive_time`. The UNION adds mapped channels with no
        // programmes at all, with both values set to 0.
        Cursor cursorPrograms=db.getReadableDatabase().rawQuery("SELECT p.id_epgsource, p.id_epgchannel, max(p.time_start), min(p.time_start)+cr.archive_time FROM crosschannels cr ,programs p WHERE cr.field_type='*' AND cr.id_epgsource=p.id_epgsource AND cr.value=p.id_epgchannel GROUP BY p.id_epgsource, p.id_epgchannel UNION SELECT cr.id_epgsource, cr.value, 0, 0 FROM crosschannels cr WHERE cr.field_type='*' AND cr.id_epgsource||'-'||cr.value NOT IN (SELECT id_epgsource||'-'||id_epgchannel FROM programs GROUP BY id_epgsource||'-'||id_epgchannel)", null);
        cursorPrograms.moveToFirst();
        while(!cursorPrograms.isAfterLast())
        {
            long timeStart=cursorPrograms.getLong(2);
            long timeStartArc=cursorPrograms.getLong(3);

            // A source is chosen when a channel has no programmes, when its latest programme
            // starts before now (nothing ahead is stored), or when its earliest start plus the
            // archive time is after now, meaning stored history does not reach back across the
            // archive window.
            if((timeStart==0) || (timeStart< timeUTC) || (timeStartArc>timeUTC))
                sources.add(cursorPrograms.getLong(0));
            cursorPrograms.moveToNext();
        }
        cursorPrograms.close();

        debugLog.log("Step 2, sources: "+ sources.size());

        ArrayList<EpgSource> pending=new ArrayList<>();
        for(Long id: sources)
        {
            // A source flagged by the queries is still skipped until its own refresh interval has
            // passed since `lastModified`, or if it is disabled or has no URL.
            EpgSource es=new EpgSource(id);
            // refreshDescription is in seconds and the times are in milliseconds, so 3600 becomes
            // 3,600,000 ms after lastModified.
            if((es.sourceId>0) && !TextUtils.isEmpty(es.url) && es.enable && timeUTC>es.lastModified+es.refreshDescription*1000L)
                pending.add(es);
        }


        debugLog.log("Request, sources for parsing: "+pending.size());

        if(pending.size()>0)
        {
            for(int i=0; i<pending.size(); i++)
                pending.get(i).refresh(context, timeUTC);

            pending.clear();

            // Caches are rebuilt and the update time saved only when at least one source was
            // refreshed.
            ContentLoader.rebuildCaches(context);

            RefreshSettingsFragment.saveEpgUpdateTime(context);
        }

        // Runs on every call, even when nothing was refreshed.
        EpgDatabase.deleteExpiredPrograms(context, timeUTC);

        LoadingState.setLoading(false);

        debugLog.log("end");
    }

    public static long getLastRunTime(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("EpgCheckerWork", 0);
    }

    /**
     * Returns seconds: the smallest positive interval among enabled sources, capped by the
     * settings value, with a 24h fallback. With a source minimum of 3600 and a setting of 7200 the
     * result is 3600. With a setting of 0 the result is min(3600, 0) = 0, which falls back to
     * 86400.
     */
    public static long getRefreshPeriod()
    {
        long sourcesPeriod=0;

        Cursor cursor= EpgDatabase.getInstance(ApplicationBase.getAppContext()).getReadableDatabase().rawQuery("SELECT min(refreshDescription) FROM epgsources WHERE enable=1 AND refreshDescription>0", null);
        // A value of 0 read here is treated the same as having no source interval.
        if(cursor.moveToFirst()) sourcesPeriod=cursor.getLong(0);
        cursor.close();

        int settingsPeriod= SettingsPrefs.getEpgsRefresh(ApplicationBase.getAppContext());

        long period;
        if(sourcesPeriod>0) period=Math.min(sourcesPeriod, settingsPeriod);
        else period=settingsPeriod;

        if(period<=0) period=86400; // 24h
        return period;
    }

    public static void requestDelayedWork()
    {
        requestWorkOnTime(true);
    }

    public static void requestImmediateWork()
    {
        requestWorkOnTime(false);
    }

    /**
     * Asynchronous: it returns at once and enqueues only when the NTP callback delivers the time.
     */
    public static void requestWorkOnTime(boolean withDelay)
    {
        NtpTimeTask.start(new NtpTimeTask.TimeCallback()
        {
            @Override
            public void onTimeReceived(Long timeUTC)
            {
                enqueueWork(withDelay, timeUTC);
            }
        });
    }

    public static void clearLastRun(Context context)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("EpgCheckerWork").apply();
    }

    public static void saveLastRunTime(Context context, long time)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("EpgCheckerWork", time).apply();
    }

    private static void enqueueWork(boolean withDelay, long time)
    {
        // A stored -1 means a run is in progress, so requests arriving meanwhile are dropped.
        if(getLastRunTime(ApplicationBase.getAppContext()) == -1)
        {
            return;
        }

        Log.w("ANT:EpgCheckerWork", "requestWork withDelay: "+withDelay+ " timeUTC: "+time);

        Data data= new Data.Builder().putLong(timeUtcKey, time).build();

        // Only the latest request stays pending, so an immediate request replaces a pending
        // delayed one and the reverse.
        WorkManager.getInstance().cancelAllWorkByTag("EpgCheckerWork");
        OneTimeWorkRequest.Builder builder=new OneTimeWorkRequest.Builder(EpgCheckerWork.class);
        builder.addTag("EpgCheckerWork");
        builder.setInputData(data);

        if(withDelay)
        {
            long seconds= getRefreshPeriod();
            Log.w("ANT:EpgCheckerWork", "set refreshDescription seconds: "+seconds);
            if(seconds > 0)
                builder.setInitialDelay(seconds, TimeUnit.SECONDS);
            else
                return;
        }

        OneTimeWorkRequest request= builder.build();
        WorkManager.getInstance().enqueue(request);
    }

    /**
     * Example: with `lastRun` 1,000,000 ms and a 3600 s period, the limit is 1,000,000 + 3,600,000
     * = 4,600,000 ms. An immediate run is requested only when the NTP time is later than that;
     * otherwise nothing is enqueued here.
     */
    public static void scheduleIfOverdue(final Context context)
    {
        final long lastRun=getLastRunTime(context);
        if(lastRun==-1)
        {
            return;
        }

        if(lastRun == 0)
        {
            EpgCheckerWork.requestImmediateWork();
        }
        else
        {
            NtpTimeTask.TimeCallback cb= new NtpTimeTask.TimeCallback()
            {
                @Override
                public void onTimeReceived(Long localTime)
                {
                    long refreshMillis=getRefreshPeriod()*1000;
                    if(localTime>lastRun+refreshMillis)
                       EpgCheckerWork.requestImmediateWork();
                }
            };
            NtpTimeTask.start(cb);
        }
    }

    /**
     * Removing the stored value makes the next `scheduleIfOverdue` treat the job as never run and
     * start it immediately.
     */
    public static void cancelWork()
    {
        Context context=ApplicationBase.getAppContext();
        WorkManager.getInstance().cancelAllWorkByTag("EpgCheckerWork");
        EpgCheckerWork.clearLastRun(context);
    }

    @NonNull
    @Override
    public Result doWork()
    {
        Context context=this.getApplicationContext();
        // 0 when the request carried no time.
        long timeUTC=this.getInputData().getLong(timeUtcKey, 0);

        // Marks the run as in progress before any database work starts.
        EpgCheckerWork.saveLastRunTime(context, -1);
        Log.w("ANT:EpgCheckerWork", "Run work at "+ TimeFormatter.formatTime(System.currentTimeMillis()));

        try
        {
            this.refreshEpg(this.getApplicationContext(), timeUTC);
        }
        finally
        {
            // Runs even if `refreshEpg` throws, so the loading flag is cleared and the marker does
            // not stay at -1. The stored time is the requested time, not the completion time.
            LoadingState.setLoading(false);
            EpgCheckerWork.saveLastRunTime(context, timeUTC);
        }

        // Reached only when the refresh returned normally; the marker is already restored, so
        // `enqueueWork` is not blocked by it.
        EpgCheckerWork.requestWorkOnTime(true);
        Log.w("ANT:EpgCheckerWork", "End work");

        return Result.success();
    }
}
