/*
 * Builds File paths for downloads, saved items, logs and backups on external storage through
 * getStorageFile, and for temporary files in the directory getCacheDir picks. getStorageFile
 * creates missing directories as a side effect, so even the getters touch the file system.
 * clearCaches ties these together, deleting cache files and log or apk directories through
 * CommonUtils.
 */
package team.anterra.player;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;

import java.io.File;

import team.anterra.player.branding.BrandingConfig;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.ImageLoader;

/**
 * Paths for app files. Shared files live under Nordwave/Home.TVPlayerPlus/ on external storage,
 * while temporary files go in the cache directory chosen by getCacheDir.
 */
public class StorageFiles {
    /**
     * Subdirectory names joined under the base path by getStorageFile.
     */
    private static String savedEpgsDir = "SavedEPGs";
    private static String savedAppsDir = "SavedApps";
    private static String savedPlaylistsDir = "SavedPlaylists";
    private static String updateApkName = "update.apk";
    private static String apkDirName = "apk/";
    private static String downloadedDir = "Downloaded";
    private static String logcatDir = "Logcat";

    /**
     * mkdir creates only the last level, so the cache directory must already exist; its result is
     * not checked.
     */
    public static File getApkDir() {
        File base = getCacheDir();
        File file = new File(base, StorageFiles.apkDirName);
        if (!file.exists()){
            file.mkdir();
        }
        return file;
    }
    public static File getDownloadedFile(String filePath) {
        return getStorageFile(downloadedDir, filePath);
    }

    /**
     * Example: ("Logcat", "a.txt") builds "Nordwave/Home.TVPlayerPlus//Logcat", which File
     * normalises to <external>/Nordwave/Home.TVPlayerPlus/Logcat/a.txt. An empty filePath returns
     * the directory itself, and any exception yields null.
     */
    public static File getStorageFile(String storageDir, String filePath) {
        try {
            String baseDirPath = StorageFiles.getBaseDirPath();
            if (!TextUtils.isEmpty(storageDir)) {
                baseDirPath = baseDirPath.concat("/").concat(storageDir);
            }
            File baseFile = new File(Environment.getExternalStorageDirectory(), baseDirPath);
            if (!baseFile.exists()){
                baseFile.mkdirs();
            }
            return new File(baseFile.getAbsolutePath(), filePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void requestStoragePermission(Activity activity, int requestCode) {
        // Runtime permissions exist only from API 23.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
        }
    }



    /**
     * Deletes caches, downloads and logs. Each delete runs in order, and the first exception stops
     * the rest.
     */
    public static void clearCaches(Context context) {

        try {
            ImageLoader.clear();
            CommonUtils.deleteFile(getEpgGzFile());
            CommonUtils.deleteFile(getEpgXmlFile());
            CommonUtils.deleteFile(getUpdateApkFile());
            CommonUtils.deleteFile(getEngineZipFile());
            // These getters create each directory before it is deleted, and getApkDir likewise
            // recreates the apk directory just before its removal.
            CommonUtils.deleteRecursively(getLogcatDir());
            CommonUtils.deleteRecursively(getMediaEngineLogDir());
            CommonUtils.deleteRecursively(getApkDir());
            BrandingConfig.clearCache(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty storageDir puts the file directly in the base directory.
     */
    public static File getDbBackupFile() {
        return getStorageFile("", "db_backup.zip");
    }

    public static File getLogcatFile(String logFile) {
        return getStorageFile(logcatDir, logFile);
    }

    public static File getDownloadedDir() {
        return getStorageFile(downloadedDir, "");
    }

    public static File getSavedAppFile(String str) {
        return getStorageFile(savedAppsDir, str);
    }

    public static File getEngineZipFile() {
        return getStorageFile("", "engine.zip");
    }

    public static File getSavedEpgFile(String str) {
        return getStorageFile(savedEpgsDir, str);
    }

    public static File getMediaEngineLogDir() {
        return getStorageFile("MediaEngineLogs", "");
    }

    public static File getSavedPlaylistFile(String str) {
        return getStorageFile(savedPlaylistsDir, str);
    }

    public static File getLogcatDir() {
        return getStorageFile(logcatDir, "");
    }

    public static File getAccountMessagesFile() {
        try {
            // Points at the account_messages SharedPreferences XML, found in shared_prefs beside
            // the app's files directory.
            String concat = ApplicationBase.getAppContext().getFilesDir().getParentFile().getAbsolutePath().concat("/shared_prefs/").concat("account_messages").concat(".xml");
            return new File(concat);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getBaseDirPath() {
        return "Nordwave/Home.TVPlayerPlus/";
    }

    public static File getEpgGzFile() {
        // Cache-based files follow getCacheDir, so they can sit in external or internal cache
        // depending on API level.
        return new File(getCacheDir(), "epg.gz");
    }

    public static File getEpgXmlFile() {
        return new File(getCacheDir(), "epg.xml");
    }

    public static File getUpdateApkFile() {
        return new File(getCacheDir(), updateApkName);
    }

    public static File getCacheDir() {
        // On API 23 and below with mounted external storage the external cache is used; otherwise
        // the internal cache.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return ApplicationBase.getAppContext().getExternalCacheDir();
        }
        return ApplicationBase.getAppContext().getCacheDir();
    }
}
