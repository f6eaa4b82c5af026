package team.anterra.player.epg;

import android.text.TextUtils;
import android.util.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * An EPG field holding a list of values per key (cast by award, ratings by system, images...);
 * the default key selects the list shown.
 */
public class ListMultiKeyValue<K, V> extends LanguageValues implements Serializable {

    public static class ValueList<T> extends ArrayList<T> {
    }

    public HashMap<K, ValueList<V>> mValues = new HashMap<>();
    public boolean mNoKey;
    private String defaultKey;
    private boolean showSticker;

    public ListMultiKeyValue(int typeField) {
        super(typeField);
    }

    public ListMultiKeyValue(int typeField, boolean noKey) {
        super(typeField);
        this.mNoKey = noKey;
    }

    public void setShowSticker(boolean show) {
        this.showSticker = show;
    }

    public String getDefaultKey() {
        return defaultKey;
    }

    // only the key is kept; the value itself is added with setValue
    public void setDefault(String key, V value) {
        this.defaultKey = key;
    }

    public void setValue(K key, V value) {
        ValueList<V> list = mValues.get(key);
        if (list == null) {
            list = new ValueList<>();
            mValues.put(key, list);
        }
        // Repeated values under one key are all kept, in call order. Each one is also added to
        // values as a string pair.
        list.add(value);
        // A null key or value stays null in the pair instead of becoming the text "null".
        values.add(Pair.create(key != null ? key.toString() : null, value != null ? value.toString() : null));
    }

    public String getDelimeterDefaultValue() {
        // For example, default values ["A", "B"] give "A, B", and no values give "".
        return TextUtils.join(", ", getDefaultValue());
    }

    public HashMap<K, ValueList<V>> getValues() {
        return mValues;
    }

    public boolean isEmpty() {
        return mValues.isEmpty();
    }

    // the values under the default key, else under the first key
    public ArrayList<V> getDefaultValue() {
        ValueList<V> list = mValues.get(defaultKey);
        // The fallback is the first key in HashMap order, which is not fixed.
        if (list == null && !mValues.isEmpty())
            list = mValues.values().iterator().next();
        // When a list is found, it is returned as stored, so changes made through it alter this
        // field.
        return list != null ? list : new ArrayList<V>();
    }
}
