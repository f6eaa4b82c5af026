/*
 * Collects parsed deal pages keyed by source id and publishes a copy of the map through LiveData
 * after each change. saveDeals attaches the source to the page and stores it, reset empties the
 * map and publishes the empty copy, and getPageList turns a published map into a list ordered by
 * source priority. Changes to the map and the emptiness check hold the instance lock.
 */
package team.anterra.player.deals;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import team.anterra.player.channel.DbSource;
import team.anterra.player.deals.page.DealPage;

/**
 * Parsed deal pages by source id, published for the deals rows.
 */
public class DealsRefresher {
    private static DealsRefresher instance;

    private final HashMap<Long, DealPage> pages = new HashMap<>();
    private final MutableLiveData<HashMap<Long, DealPage>> pagesLiveData = new MutableLiveData<>();

    /**
     * Created on the first call. The context is not used, and every caller shares the one
     * instance.
     */
    public static synchronized DealsRefresher getInstance(Context context) {
        if (instance == null) {
            instance = new DealsRefresher();
        }
        return instance;
    }

    // Each post is a copy, so observers never see the map change under them
    private void publish() {
        // postValue can be called from a worker thread. The value reaches observers later on the
        // main thread.
        pagesLiveData.postValue(new HashMap<>(pages));
    }

    public synchronized void saveDeals(DbSource source, DealPage page) {
        // getPageList sorts by page.source.priority, so each stored page needs its source, and
        // this line sets it before the page is stored.
        page.source = source;
        // A second page for the same source id replaces the first.
        pages.put(source.sourceId, page);
        publish();
    }

    public static boolean hasDeals(Context context) {
        DealsRefresher refresher = getInstance(context);
        synchronized (refresher) {
            return !refresher.pages.isEmpty();
        }
    }

    public static void reset(Context context) {
        DealsRefresher refresher = getInstance(context);
        synchronized (refresher) {
            refresher.pages.clear();
            refresher.publish();
        }
    }

    // Pages by source priority; null for no pages
    public static ArrayList<DealPage> getPageList(Context context, HashMap<Long, DealPage> pages) {
        if (pages == null) {
            return null;
        }
        ArrayList<DealPage> list = new ArrayList<>(pages.values());
        Collections.sort(list, new Comparator<DealPage>() {
            @Override
            public int compare(DealPage a, DealPage b) {
                // Sorts by ascending priority. Collections.sort is stable, so equal priorities
                // keep the order the map's values() gave them; for example, priorities 3, 1, 2
                // come out as 1, 2, 3.
                return a.source.priority < b.source.priority ? -1 : (a.source.priority == b.source.priority ? 0 : 1);
            }
        });
        return list;
    }

    public static LiveData<HashMap<Long, DealPage>> getPagesLiveData(Context context) {
        return getInstance(context).pagesLiveData;
    }
}
