/*
 * Downloads any file from a URL into download storage, then reports the saved path and opens the
 * file. A stale file with the same derived name is deleted first. The job succeeds only when the
 * loader reports success and the file exists. A failed load posts an error toast, while an
 * exception only prints its trace; both return failure.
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

import team.anterra.player.StorageFiles;
import team.anterra.player.overlay.LoadResult;
import team.anterra.player.util.DeviceInfo;
import team.anterra.player.util.SourceLoader;
import team.anterra.player.util.StringUtils;
import team.anterra.player.util.ToastUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class DownloadFileWork extends Worker {

    public static String WORK_TAG = "download_file";

    private static String KEY_FILE_URL = "file_url";

    public DownloadFileWork(@NonNull Context context, @NonNull WorkerParameters params) {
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

        try {
            final File file = StorageFiles.getDownloadedFile(safeFileName(url));
            if (file.exists()) {
                file.delete();
            }

            LoadResult result = SourceLoader.download(file, url);
            // Both checks are needed: a successful result with no file on disk counts as failure.
            if (result.isSuccess() && file.exists()) {
                ToastUtils.postWarning(context, String.format(context.getString(R.string.toast_file_download_end), file.getAbsolutePath()));
                DeviceInfo.openFile(context, file);
                return Result.success();
            }
            else {
                // The message shows the path the file should have had.
                ToastUtils.postError(context, String.format(context.getString(R.string.toast_file_download_error), file.getAbsolutePath()));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return Result.failure();
    }

    /**
     * Not unique work, so repeated calls queue repeated downloads; returns the id, and the URL tag
     * lets callers find the job by URL.
     */
    public static UUID enqueue4(String url) {
        Data data = new Data.Builder()
                .putString(KEY_FILE_URL, url)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest
                .Builder(DownloadFileWork.class)
                .addTag(WORK_TAG)
                .addTag("work_deleteonexit")
                .addTag(url)
                .setInputData(data)
                .build();

        WorkManager.getInstance().enqueue(request);

        return request.getId();
    }
}
