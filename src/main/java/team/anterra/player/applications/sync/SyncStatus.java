package team.anterra.player.applications.sync;

/**
 * Download state of an app, keyed by its apk url.
 */
public class SyncStatus {

    public static boolean isDownloading(String downloadUrl) {
        // A null url reads as not downloading, without consulting the set.
        return downloadUrl != null && DownloadTracker.active.contains(downloadUrl);
    }
}
