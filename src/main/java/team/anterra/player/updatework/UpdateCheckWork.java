/*
 * Runs the app update check as a chain of one-time WorkManager jobs. doWork asks each configured
 * update URL in turn through fetchUpdate and keeps the reply with the highest version code above
 * the installed one. It posts a growing per-server report to UpdateStatus and stores the winner
 * there when it finds one. Every run, even one skipped because UpdateStatus is busy, ends by
 * queuing the next check twelve hours later. schedule starts a check at once. lastStatusCode is
 * instance state: fetchUpdate writes it on failure and doWork reads it for its error text.
 */
package team.anterra.player.updatework;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import androidx.annotation.NonNull;
import android.util.Log;
import android.util.Pair;

import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.JsonSyntaxException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.Response;

import team.anterra.player.ApplicationBase;
import team.anterra.player.PlayerFeatures;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.update.model.Update;
import team.anterra.player.util.DeviceInfo;
import team.anterra.player.util.SourceLoader;
import team.anterra.player.util.ToastUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class UpdateCheckWork extends Worker {
    public static String workTag = "UpdateCheckWork";
    public static String logTag = "ANT:" + workTag;
    /**
     * Reset to 0 before each server; fetchUpdate sets -1 and -2 in its exception branches, and any
     * other value is an HTTP status code.
     */
    Integer lastStatusCode;

    public UpdateCheckWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static String getServerRoot(String url) {
        StringBuilder sb = new StringBuilder();
        try {
            URL aURL = new URL(url);

            sb.append(aURL.getProtocol());
            if (sb.length() > 0)
                sb.append("://");
            sb.append(aURL.getAuthority());

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public static void cancelWork() {
        WorkManager.getInstance().cancelAllWorkByTag(workTag);
    }

    /**
     * Does nothing when update checking is disabled; otherwise it cancels any download work, then
     * queues a check to run at once.
     */
    public static void schedule(boolean isStartApplication) {
        if (PlayerFeatures.isUpdateCheckEnabled()) {
            // отменяем все предыдущие задания по скачиванию обновлений
            UpdateDownloadWork.cancelDownload();
            enqueueCheck(true);
        }
    }

    /**
     * commit writes synchronously, which is acceptable because doWork runs on a background worker
     * thread.
     */
    private void saveLastCheckTime() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();
        ApplicationBase.getInstance();
        editor.putLong("update_app_time", ApplicationBase.getCurrentTimeMillis());
        editor.commit();
    }

    /**
     * Cancels every job tagged workTag before enqueuing, so at most one check stays queued; a
     * start-up check runs as soon as WorkManager allows it, any other waits twelve hours.
     */
    public static void enqueueCheck(boolean isStartApplication) {
        Log.w(logTag, "Run onStart: " + isStartApplication);

        cancelWork();

        final OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(UpdateCheckWork.class);
        // тэг, при котором рабата удалиться при завершении программы
        requestBuilder.addTag("work_deleteonexit");
        requestBuilder.addTag(workTag);
        if (isStartApplication == false) {
            // расчет следующей проверки
            requestBuilder.setInitialDelay(12, TimeUnit.HOURS);
        }
        OneTimeWorkRequest workRequest = requestBuilder.build();
        WorkManager.getInstance().enqueue(workRequest);
    }
    /**
     * Returns the parsed Update when the server answers 2xx with a body whose version code parses.
     * Otherwise it returns null and sets lastStatusCode: the HTTP code for a non-2xx reply or an
     * invalid body, -1 for a JsonSyntaxException, -2 for any other exception such as a network
     * failure.
     */
    public Update fetchUpdate(Integer idServer, String url)
    {
        Response response = null;
        try {


            Request.Builder requestBuilder = new Request.Builder();
            // FORCE_NETWORK skips the HTTP cache so each check reads the server's current file;
            // the device info pairs go out as request headers.
            requestBuilder.cacheControl(CacheControl.FORCE_NETWORK);
            requestBuilder.url(url);
            for (Pair<String, String> pares : DeviceInfo.getDeviceInfoList(getApplicationContext())) {
                requestBuilder.addHeader(pares.first, pares.second);
            }
            Request request = requestBuilder.build();
            response = SourceLoader.getHttpClient().newCall(request).execute();
            switch (response.code()) {
                default: {
                    Log.w(logTag, "url: " + url + " HTTP response status code: " + response.code());
                }
                break;
            }

            if (response.isSuccessful() == false) {
                lastStatusCode = response.code();
            } else {
                String jsonData = response.body().string();

                // распаковка содержимого
                Update updates = Update.newInstance(ApplicationBase.getAppContext(), jsonData);
                // The source URL and the 1-based server index are stamped after parsing;
                // getUpdateTitle reads mIdServer.
                updates.mUrlSourceJson = url;
                updates.mIdServer= idServer;
                if (updates.isValid()) {
                    return updates;
                } else {
                    lastStatusCode = response.code();
                }
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            lastStatusCode = -1;
        } catch (Exception e) {
            e.printStackTrace();
            lastStatusCode = -2;
        }
        return null;
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Log.w(logTag, "Work start ...");
        Context context = getApplicationContext();
        // While UpdateStatus reports busy the check is skipped, but the next one is still queued
        // at the end.
        if (UpdateStatus.isBusy() == false) {
            // начинаем проверять
            UpdateStatus.getLiveData().postValue(UpdateMessage.info(context.getString(R.string.update_app_check)));

            String[] updateUrls = PlayerFeatures.getUpdateUrls();
            // The baseline carries the installed version code, so a server must offer a strictly
            // higher code to win; when codes are equal, the earlier server keeps its place.
            Update  update = new Update();
            update.update_version_code=DeviceInfo.getVersionCode();
            StringBuilder message = new StringBuilder();
            boolean isDebugMessages = SettingsPrefs.isDebugMessages(context);
            for (Integer i = 0; i < updateUrls.length; i++) {
                lastStatusCode = 0;
               if(isDebugMessages) {
                    ToastUtils.postDebug(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_start_loading_source_update), null, updateUrls[i]));
                }
                message.append(String.format(context.getString(R.string.update_app_server), String.valueOf(i+1)));
                Update updateNew = fetchUpdate(i+1, updateUrls[i]);
                if(updateNew!=null)
                {
                    message.append(String.format(context.getString(R.string.update_app_server_version), updateNew.update_version,updateNew.update_date));
                    if (DeviceInfo.isDeveloperMode()) {
                        message.append("\n"+updateUrls[i]);
                    }
                    // Example: installed 40, server 1 offers 42, server 2 offers 41; update
                    // becomes server 1's reply, and server 2 only adds its version line to the
                    // report.
                    if(update.update_version_code<updateNew.update_version_code)
                    {
                        update=updateNew;
                        // относительный адрес файлов
                        if(update.update_download_url.contains("://")==false)
                            update.update_download_url = getServerRoot(updateUrls[i]) + update.update_download_url;

                        if (isDebugMessages) {
                            ToastUtils.postDebug(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_found_loading_source_update),null, updateUrls[i]));
                        }
                    }
                    else if(isDebugMessages){
                        ToastUtils.postDebug(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_notfound_loading_source_update),null, updateUrls[i]));
                    }
                }
                else
                {
                    if(isDebugMessages)
                    {
                        ToastUtils.postError(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_error_loading_source_update),"Error: "+lastStatusCode, updateUrls[i]));
                    }
                    // -1 gets its own fixed message; every other code, -2 included, is shown
                    // through the numbered template.
                    if (lastStatusCode == -1) {
                            message.append(context.getString(R.string.update_app_error_301));
                    }
                    else {
                        message.append(String.format(context.getString(R.string.update_app_error_300), lastStatusCode.toString()));
                    }
                }
                if(isDebugMessages) {
                    ToastUtils.postDebug(context, ToastUtils.formatMessage(context.getString(R.string.toast_debug_end_loading_source_update),null, updateUrls[i]));
                }
                // If WorkManager stops the job between servers, the partial result is dropped, the
                // status is reset and the next check is queued twelve hours out.
                if(isStopped()) {
                    enqueueCheck(false);
                    UpdateStatus.getLiveData().reset();
                    return Result.success();
                }
                // Each pass republishes the whole report so far with the checked state.
                UpdateStatus.setState(UpdateMessage.UpdateState.checked, message.toString());
                message.append("\n");
                Log.w(logTag, message.toString());
            }

            // проверка сужествования обновлений
            UpdateMessage.UpdateState state=UpdateMessage.UpdateState.noupdate;
            // Compared with the installed code again, so if no server beat the baseline the state
            // stays noupdate and no Update is stored.
            if(update.update_version_code>DeviceInfo.getVersionCode()) {
                state=UpdateMessage.UpdateState.finded;
                Log.w(logTag, "finded");
                UpdateStatus.setUpdate(update);
            }
            else{
                Log.w(logTag, "No updates");
                message.append("\n");
                message.append(context.getString(R.string.update_app_notavailable).toUpperCase());
            }
            UpdateStatus.setState(state, message.toString());
            saveLastCheckTime();
        }

        enqueueCheck(false);
        return Result.success();
    }
}
