package team.anterra.player.overlay;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * Map from a key (e.g. a channel group) to the ids under it, both kept in the order they were put.
 * Empty keys are not stored.
 */
public class StringLongMultiMap {
    private LinkedHashMap<String, LinkedHashSet<Long>> map = new LinkedHashMap<>();

    public void put(String key, Long id) {
        if (TextUtils.isEmpty(key))
            return;
        LinkedHashSet<Long> ids = map.get(key);
        if (ids == null) {
            ids = new LinkedHashSet<>();
            map.put(key, ids);
        }
        // A repeated id keeps its first position.
        ids.add(id);
    }

    public void clear() {
        map.clear();
    }

    public LinkedHashSet<Long> get(String key) {
        // Returns the stored set itself, or null for an unknown key.
        return map.get(key);
    }

    public ArrayList<String> getKeys(boolean sorted) {
        ArrayList<String> keys = new ArrayList<>(map.keySet());
        if (sorted)
            Collections.sort(keys);
        return keys;
    }

    // the next id under the key, wrapping from the last to the first; null if id is not there
    public Long nextAfter(String key, Long id) {
        ArrayList<Long> ids = list(key);
        int i = ids.indexOf(id);
        // With ids 5, 7 and 9, the id after 9 is 5. An unknown key gives an empty list and -1, so
        // the modulo never sees a zero size.
        return i < 0 ? null : ids.get((i + 1) % ids.size());
    }

    public Long previousBefore(String key, Long id) {
        ArrayList<Long> ids = list(key);
        int i = ids.indexOf(id);
        // Adding size keeps the index non-negative, so the id before 5 is 9.
        return i < 0 ? null : ids.get((i + ids.size() - 1) % ids.size());
    }

    public int indexOf(String key, Long id) {
        return list(key).indexOf(id);
    }

    private ArrayList<Long> list(String key) {
        LinkedHashSet<Long> ids = map.get(key);
        // A copy, so index lookups do not touch the stored set.
        return ids != null ? new ArrayList<>(ids) : new ArrayList<Long>();
    }
}
