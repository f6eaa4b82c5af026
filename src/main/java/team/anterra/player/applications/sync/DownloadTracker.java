/*
 * Keeps one shared set of the apk urls in progress; the synchronized set lets threads add, check
 * and remove urls.
 */
package team.anterra.player.applications.sync;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Urls of the apks being downloaded.
 */
public class DownloadTracker {
    static final Set<String> active = Collections.synchronizedSet(new HashSet<String>());

    public static void finish(String url) {
        active.remove(url);
    }
}
