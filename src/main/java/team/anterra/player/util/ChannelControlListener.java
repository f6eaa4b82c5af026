package team.anterra.player.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/**
 * The storage roots the file browser starts from.
 */
public class ChannelControlListener {
    /**
     * Read once when the class loads.
     */
    public static String primaryStoragePath = Environment.getExternalStorageDirectory().getPath();
    /**
     * Null when the variable is not set.
     */
    public static String secondaryStoragePath = System.getenv("SECONDARY_STORAGE");

    // The root of each mounted storage, taken from the app's external files dirs
    // ("/storage/XXXX/Android/data/<package>/files" gives "/storage/XXXX").
    public static ArrayList<String> getStorageDirs(Context context) {
        ArrayList<String> result = new ArrayList<>();
        // An entry is null for a storage that is not currently available, and it is skipped.
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir != null) {
                String path = dir.getPath();
                int idx = path.indexOf("/Android/");
                // A path without "/Android/" after the first character is kept whole.
                result.add(idx > 0 ? path.substring(0, idx) : path);
            }
        }
        return result;
    }
}
