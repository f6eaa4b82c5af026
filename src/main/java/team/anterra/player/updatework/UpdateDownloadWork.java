/*
 * Downloads the update APK in a WorkManager job and reports its progress and result to
 * UpdateStatus. startDownload passes the URL as input data and replaces any earlier download job.
 * doWork streams the response body into the file from StorageFiles.getUpdateApkFile and posts
 * progress as it goes. It then compares the APK's package name with the running app's before
 * handing the file to UpdateStatus. Any failure ends in an error message that carries the last
 * HTTP status.
 */
package team.anterra.player.updatework;

import android.content.Context;
import androidx.annotation.NonNull;
import android.util.Log;
import android.util.Pair;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import team.anterra.player.StorageFiles;
import team.anterra.player.util.DeviceInfo;
import team.anterra.player.util.SourceLoader;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class UpdateDownloadWork extends Worker {
    public static String workTag = "UpdateDownloadkWork";
    public static String logTag = "ANT:UpdateDownloadWork";

    private static String apkUrlKey = "apk_url";
    public UpdateDownloadWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void cancelDownload() {
        WorkManager.getInstance().cancelAllWorkByTag(UpdateDownloadWork.workTag);
    }

    /**
     * Cancels earlier download jobs first, so only the newest URL is fetched.
     */
    public static void startDownload(String url) {
        Data apkUrlData = new Data.Builder().putString(apkUrlKey, url).build();
        cancelDownload();
        final OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(UpdateDownloadWork.class).addTag("work_deleteonexit").addTag(UpdateDownloadWork.workTag).setInputData(apkUrlData).build();
        WorkManager.getInstance().enqueue(workRequest);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Context context = getApplicationContext();

        String apkUrl = getInputData().getString(apkUrlKey);
        Log.w(logTag, "Work start "+apkUrl);
        // The downloaded state is set before the request starts and is also the state attached to
        // every progress update.
        UpdateStatus.changeState(UpdateMessage.UpdateState.downloaded);
        Integer statusCode = 0;
        try{
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.cacheControl(CacheControl.FORCE_NETWORK);
            requestBuilder.url(apkUrl);
            for (Pair<String, String> pares : DeviceInfo.getDeviceInfoList(context)) {
                requestBuilder.addHeader(pares.first,pares.second);
            }
            Request request = requestBuilder.build();
            Call call = SourceLoader.getHttpClient().newCall(request);
            Response response = call.execute();
            statusCode=response.code();
            if (response.isSuccessful() == true) {

                File fileMain = StorageFiles.getUpdateApkFile();;
                if(fileMain.exists())
                    fileMain.delete();

                ResponseBody bodyResponse = response.body();
                long total = response.body().contentLength();
                Source source = bodyResponse.source();
                BufferedSink sink = null;
                sink = Okio.buffer(Okio.sink(fileMain));
                Buffer sinkBuffer = sink.buffer();

                long totalBytesRead = 0;
                int bufferSize = 8 * 1024;
                // Each pass reads up to 8 KiB into the sink's buffer and emits it to the file.
                // Percent is bytes so far times 100 divided by Content-Length: 3 MiB of 12 MiB
                // gives 25.
                for (long bytesRead; (bytesRead = source.read(sinkBuffer, bufferSize)) != -1; ) {
                    sink.emit();
                    totalBytesRead += bytesRead;

                    int percent = (int) ((totalBytesRead * 100) / total);
                    // A stopped job returns at once, posting neither an error nor a downloaded
                    // file.
                    if (isStopped()) {
                        return Result.success();
                    }
                    UpdateStatus.setProgress(UpdateMessage.UpdateState.downloaded, percent);
                }

                sink.flush();
                sink.close();
                source.close();
                // An empty file, a non-2xx reply or any exception falls through to the error
                // message below, with statusCode 0 when no response arrived.
                if (fileMain.length() > 0) {
                    // проверяем пакет, сравнивая
                    String fileManifestPkg = DeviceInfo.getApkPackageName(context, fileMain.getAbsolutePath());
                    String currentPkg = context.getPackageName();


                    // Only an APK whose manifest package equals this app's package goes to
                    // UpdateStatus; any other posts the wrong-APK error.
                    if (currentPkg.equals(fileManifestPkg) == true) {
                        UpdateStatus.setDownloadedFile(fileMain);
                    }
                    else{
                        // ошибочный файл апк
                        UpdateStatus.getLiveData().postValue(UpdateMessage.error(context.getString(R.string.update_app_error_apk)));
                    }
                   return Result.success();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        UpdateStatus.getLiveData().postValue(UpdateMessage.error(String.format(context.getString(R.string.update_app_error_303),statusCode.toString())));
        // Every path returns success, so WorkManager never retries a failed download.
        return Result.success();
    }
}
