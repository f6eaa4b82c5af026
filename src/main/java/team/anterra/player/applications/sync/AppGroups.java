package team.anterra.player.applications.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import team.anterra.player.applications.catalog.AppSource;

/**
 * Loaded recommended-app sources by source id, published for the apps rows.
 */
public class AppGroups {
    private static AppGroups instance;

    private final HashMap<Long, AppSource> sources = new HashMap<>();
    private final MutableLiveData<HashMap<Long, AppSource>> liveData = new MutableLiveData<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * context is not read; there is one instance for the process.
     */
    public static synchronized AppGroups getInstance(Context context) {
        if (instance == null) {
            instance = new AppGroups();
        }
        return instance;
    }

    // Each post is a copy, so observers never see the map change under them
    private synchronized void publish() {
        liveData.postValue(new HashMap<>(sources));
    }

    /**
     * The first source posted to the given LiveData joins the groups. Observing must start on the
     * main thread, workers call this from their own.
     */
    public void add(final AppSourceLiveData sourceData) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                sourceData.observeForever(new Observer<AppSource>() {
                    @Override
                    public void onChanged(AppSource source) {
                        if (source != null) {
                            // The observer stays until the first non-null value and then removes
                            // itself, so later posts to the same LiveData are ignored.
                            sourceData.removeObserver(this);
                            synchronized (AppGroups.this) {
                                // A source with the same id replaces the earlier one.
                                sources.put(source.sourceId, source);
                            }
                            // publish is called outside the block and takes the same lock itself.
                            publish();
                        }
                    }
                });
            }
        });
    }

    public static boolean hasApps(Context context) {
        AppGroups groups = getInstance(context);
        synchronized (groups) {
            return !groups.sources.isEmpty();
        }
    }

    public static LiveData<HashMap<Long, AppSource>> getLiveData(Context context) {
        return getInstance(context).liveData;
    }

    // Sources by priority; null for no map
    public static ArrayList<AppSource> sortSources(Context context, HashMap<Long, AppSource> apps) {
        if (apps == null) {
            return null;
        }
        ArrayList<AppSource> list = new ArrayList<>(apps.values());
        Collections.sort(list, new Comparator<AppSource>() {
            @Override
            public int compare(AppSource a, AppSource b) {
                // Collections.sort keeps equal priorities in map order, which a HashMap does not
                // fix.
                return a.priority < b.priority ? -1 : (a.priority == b.priority ? 0 : 1);
            }
        });
        return list;
    }

    // Drops all groups before the sources are loaded again
    public static void reset(Context context) {
        AppGroups groups = getInstance(context);
        synchronized (groups) {
            // Observers registered by add that have not fired yet stay, so a source can still join
            // after the reset.
            groups.sources.clear();
        }
        // An empty map is posted, so observers clear their rows as well.
        groups.publish();
    }
}
