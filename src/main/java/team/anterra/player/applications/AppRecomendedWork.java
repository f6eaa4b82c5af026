/*
 * Background job that loads one app source, stores its title and logo in the sources table,
 * publishes its cards and schedules its own next run. The source is read over the network with
 * login and password when the URL is a stream URL, and from local storage otherwise, then parsed
 * into an AppSource. enqueueNow runs at once, and later runs wait refreshDescription seconds, or
 * six hours when that is zero. Requests are unique per source row with REPLACE, so each source
 * keeps one pending request. An exception ends the run with failure and schedules no successor.
 */
package team.anterra.player.applications;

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

import java.util.concurrent.TimeUnit;

import team.anterra.player.SettingsPrefs;
import team.anterra.player.ChannelDatabase;
import team.anterra.player.applications.catalog.AppSource;
import team.anterra.player.applications.sync.AppGroups;
import team.anterra.player.applications.sync.AppSourceLiveData;
import team.anterra.player.overlay.LoadResult;
import team.anterra.player.settings.status.EventType;
import team.anterra.player.settings.status.StatusEvent;
import team.anterra.player.settings.status.StatusLiveData;
import team.anterra.player.util.SourceLoader;
import team.anterra.player.util.StringUtils;
import team.anterra.player.util.ToastUtils;
import team.anterra.player.util.CommonUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class AppRecomendedWork extends Worker
{
    /**
     * Keys of the input Data, shared by enqueueWork and doWork; both sides must use the same
     * strings.
     */
    private static String KEY_NAME = "name";
    private static String KEY_ID_ROW = "id_row";
    private static String KEY_ORDER = "order";
    private static String KEY_URL = "url";
    private static String KEY_LOGIN = "login";
    private static String KEY_PASSWORD = "password";
    private static String KEY_IS_OPERATOR = "is_operator";
    private static String KEY_REFRESH_DESCRIPTION = "refreshDescription";

    /**
     * 86400 / 4 = 21600 seconds.
     */
    private static long DEFAULT_DELAY_SECONDS = 60 * 60 * 24 / 4; //6 hours


    /**
     * Tag of every job of this kind, and prefix of the per-source unique work name, e.g.
     * "app_recomended_5" for row 5.
     */
    public static String TAG_APP_RECOMENDED = "app_recomended";


    public AppRecomendedWork(@NonNull Context context, @NonNull WorkerParameters params)
    {
        super(context, params);
    }


    public static void enqueueNow(String name, long idRow, int order, String value, String login, String password, long refreshDescription, boolean isOperator)
    {
        enqueueWork(true, name, idRow, order, value, login, password, refreshDescription, isOperator);
    }


    public static void enqueueWork(boolean isFirstTime, String name, long idRow, int order, String value, String login, String password, long refreshDescription, boolean isOperator)
    {
        // The Data keeps refreshDescription as passed, so a stored 0 stays 0 and gets the default
        // again on every reschedule.
        Data data = new Data.Builder()
                .putString(KEY_NAME, name)
                .putLong(KEY_ID_ROW, idRow)
                .putInt(KEY_ORDER, order)
                .putString(KEY_URL, value)
                .putString(KEY_LOGIN, login)
                .putString(KEY_PASSWORD, password)
                .putBoolean(KEY_IS_OPERATOR, isOperator)
                .putLong(KEY_REFRESH_DESCRIPTION, refreshDescription)
                .build();

        // Affects only the delay: 0 becomes 21600 seconds, while 3600 stays one hour.
        if (refreshDescription == 0)
            refreshDescription = DEFAULT_DELAY_SECONDS;

        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(AppRecomendedWork.class)
                .addTag("work_deleteonexit")
                .addTag(TAG_APP_RECOMENDED)
                .setInputData(data);

        // A first run starts with no delay; only reschedules wait.
        if (!isFirstTime)
        {
            builder.setInitialDelay(refreshDescription, TimeUnit.SECONDS);
        }

        OneTimeWorkRequest request = builder
                .build();

        // Pending work for the same source is replaced, so each source keeps a single request.
        WorkManager.getInstance().enqueueUniqueWork(TAG_APP_RECOMENDED + "_" + idRow, ExistingWorkPolicy.REPLACE, request);
    }


    @NonNull
    @Override
    public Result doWork()
    {
        // Missing keys fall back to 0 or false; missing strings come back null.
        String name = getInputData().getString(KEY_NAME);
        Long idRow = getInputData().getLong(KEY_ID_ROW, 0);
        Integer order = getInputData().getInt(KEY_ORDER, 0);
        String url = getInputData().getString(KEY_URL);
        String inputName = getInputData().getString(KEY_LOGIN);
        String password = getInputData().getString(KEY_PASSWORD);
        Boolean isOperatorApp = getInputData().getBoolean(KEY_IS_OPERATOR, false);
        Long refreshDescription = getInputData().getLong(KEY_REFRESH_DESCRIPTION, 0);

        Context context = getApplicationContext();
        AppSource source = null;
        // Read once per run; it gates the start, end, empty and load-failed toasts, but not the
        // exception toast.
        final boolean isDebug = SettingsPrefs.isDebugMessages(context);

        if (isDebug)
            ToastUtils.postDebug(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_start_loading_app), name, url));

        try
        {
            String contents = null;
            // A failed network load leaves contents null, which the debug branch below reports as
            // a load error.
            if (CommonUtils.isStreamUrl(url))
            {
                LoadResult result = SourceLoader.load(url, Pair.create(inputName, password));
                if (result.isSuccess())
                {
                    contents = result.content;
                }
            }
            else
            {
                contents = StringUtils.readLocal(url);
            }

            // Null and empty contents both skip parsing; in debug, null gets the error toast and
            // an empty string gets the empty toast.
            if (!TextUtils.isEmpty(contents))
            {
                source = AppSource.parse(context, idRow, order, isOperatorApp, contents, name, url);

                // The name is overwritten only when the parsed title is non-empty and
                // isNeverModified returns true for this URL; otherwise only the logo and timestamp
                // change. last_modifed is stored as milliseconds since the epoch, as text.
                if (!TextUtils.isEmpty(source.title) && ChannelDatabase.isNeverModified(context, "AO", "AU", url))
                {
                    ChannelDatabase.getInstance(getApplicationContext()).getWritableDatabase().execSQL("UPDATE sources SET name=?, logo=?, last_modifed=? WHERE url=?",
                            new String[]{source.title, source.iconUrl, String.valueOf(System.currentTimeMillis()), url});
                }
                else
                {
                    ChannelDatabase.getInstance(getApplicationContext()).getWritableDatabase().execSQL("UPDATE sources SET logo=?, last_modifed=? WHERE url=?",
                            new String[]{source.iconUrl, String.valueOf(System.currentTimeMillis()), url});
                }


            }
            else if (isDebug)
            {
                if (contents != null)
                    ToastUtils.postError(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_empty_loading_app), name, url));
                else
                    ToastUtils.postError(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_error_loading_app), name, url));
            }
        }
        catch (Exception ex)
        {
            // This toast is posted even when debug messages are off. Returning here schedules no
            // next run for this source.
            ToastUtils.postError(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_error_loading_app), name, url));
            ex.printStackTrace();
            return Result.failure();
        }

        if (isDebug)
            ToastUtils.postDebug(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_end_loading_app), name, url));


        // A fresh AppSourceLiveData is added to AppGroups before its value is posted; postValue
        // delivers asynchronously. A status event of type app follows.
        if (source != null && source.hasCards())
        {
            AppSourceLiveData liveData = new AppSourceLiveData();
            AppGroups.getInstance(getApplicationContext()).add(liveData);
            liveData.postValue(source);

            StatusLiveData.getInstance().postValue(new StatusEvent(EventType.app));
        }


        // Reschedules even when contents were empty or had no cards, using the same inputs and the
        // delayed path.
        enqueueWork(false, name, idRow, order, url, inputName, password, refreshDescription, isOperatorApp);


        return Result.success();
    }
}
