package team.anterra.player.overlay;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Map from a long key to the list of values added under it.
 */
public class LongListMap<V> extends HashMap<Long, ArrayList<V>> {

    /**
     * The first value under a key creates its list. Later values are appended in order, and
     * duplicates are kept.
     */
    public void add(long key, V value) {
        ArrayList<V> list = get(key);
        if (list == null) {
            list = new ArrayList<>();
            put(key, list);
        }
        list.add(value);
    }
}
