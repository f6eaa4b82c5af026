/*
 * Downloads an APK from a URL and installs it only when the file's package name equals the
 * expected one. The file goes into the APK directory under a name derived from the URL, replacing
 * any earlier copy. DownloadTracker.finish(url) runs once on each path, whether success, failure
 * or exception. enqueue starts the job and returns its id so callers can follow it.
 */
package team.anterra.player.applications;

import android.content.Context;
import androidx.annotation.NonNull;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.util.UUID;

import team.anterra.player.ApplicationBase;
import team.anterra.player.StorageFiles;
import team.anterra.player.applications.sync.DownloadTracker;
import team.anterra.player.overlay.LoadResult;
import team.anterra.player.util.DeviceInfo;
import team.anterra.player.util.SourceLoader;
import team.anterra.player.util.StringUtils;
import team.anterra.player.util.ToastUtils;
import team.anterra.player.works.EpgCheckerWork;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class DownloadApkWork extends Worker {

    public static String WORK_TAG = "download_apk";

    private static String KEY_FILE_URL = "file_url";
    private static String KEY_PACKAGE_NAME = "packagename";

    public DownloadApkWork(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Derives the local file name from the URL through StringUtils.sanitize.
     */
    private String safeFileName(String url) {
        final String sanitized = StringUtils.sanitize(url);
        if (TextUtils.isEmpty(url)) {
            return Integer.toString(url.hashCode());
        }
        else {
            return sanitized;
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();

        String url = getInputData().getString(KEY_FILE_URL);
        final String packageName = getInputData().getString(KEY_PACKAGE_NAME);

        try {
            final File file = new File(StorageFiles.getApkDir(), safeFileName(url));
            // An earlier copy is removed so the download does not append to or reuse a stale file.
            if (file.exists()) {
                file.delete();
            }

            LoadResult result = SourceLoader.download(file, url);
            if (result.isSuccess()) {
                // Success returns before the final finish call, so the tracker is notified once
                // per run.
                DownloadTracker.finish(url);

                if (file.exists()) {
                    // A mismatch only posts an error toast and installs nothing; the job still
                    // reports success.
                    final String packageVersion = DeviceInfo.getApkPackageName(context, file.getAbsolutePath());
                    // install only if the downloaded apk has the expected package name
                    if (packageName.equals(packageVersion)) {
                        EpgCheckerWork.cancelWork();
                        DeviceInfo.installApk(ApplicationBase.getAppContext(), file);
                    }
                    else {
                        ToastUtils.postErrorRes(context, R.string.update_error_apk);
                    }
                }
                return Result.success();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        DownloadTracker.finish(url);
        return Result.failure();
    }

    /**
     * Plain enqueue, not unique work, so the same URL can be queued twice; the URL itself is a
     * tag, so work can be looked up by it.
     */
    public static UUID enqueue(String url, String packageName) {
        Data data = new Data.Builder()
                .putString(KEY_FILE_URL, url)
                .putString(KEY_PACKAGE_NAME, packageName)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest
                .Builder(DownloadApkWork.class)
                .addTag(WORK_TAG)
                .addTag("work_deleteonexit")
                .addTag(url)
                .setInputData(data)
                .build();

        WorkManager.getInstance().enqueue(request);

        return request.getId();
    }
}
