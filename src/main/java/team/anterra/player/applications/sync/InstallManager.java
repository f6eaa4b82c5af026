package team.anterra.player.applications.sync;

import team.anterra.player.applications.DownloadApkWork;

/**
 * Starts apk downloads; DownloadApkWork installs the apk when it is done.
 */
public class InstallManager {

    /**
     * True from install until DownloadTracker.finish or reset removes the url.
     */
    public static boolean isPending(String downloadUrl) {
        return DownloadTracker.active.contains(downloadUrl);
    }

    // Forgets earlier downloads
    public static void reset() {
        // Only the tracking is cleared here; nothing already queued is cancelled.
        DownloadTracker.active.clear();
    }

    public static void install(String downloadUrl, String packageName) {
        // The url is marked before the work is queued, so isPending is already true when enqueue
        // returns.
        DownloadTracker.active.add(downloadUrl);
        DownloadApkWork.enqueue(downloadUrl, packageName);
    }
}
