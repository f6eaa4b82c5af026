package team.anterra.player.epg;

import android.text.TextUtils;
import android.util.Pair;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * One EPG text field (title, description...) with one value per language. noKey fields hold a
 * single value that is not tied to a language.
 */
public class MultiKeyValue extends LanguageValues implements Serializable {
    /**
     * A linked map, so "first value stored" means insertion order.
     */
    public HashMap<String, String> mValues = new LinkedHashMap<>();
    public boolean mNoKey;
    private String defaultKey;
    private String defaultValue;
    private boolean showSticker;
    private String sticker;

    public MultiKeyValue(int typeField) {
        super(typeField);
    }

    public MultiKeyValue(int typeField, boolean noKey) {
        super(typeField);
        this.mNoKey = noKey;
    }

    public MultiKeyValue(int typeField, String key, String value) {
        super(typeField);
        setValue(key, value);
    }

    public void setShowSticker(boolean show) {
        this.showSticker = show;
    }

    public void setSticker(String sticker) {
        this.sticker = sticker;
    }

    // a later value for the same key replaces the earlier one
    public void setValue(String key, String value) {
        // On replace, mValues keeps the key's first position, while its pair moves to the end of
        // values.
        mValues.put(key, value);
        for (int i = 0; i < values.size(); i++) {
            // TextUtils.equals also matches two null keys.
            if (TextUtils.equals(values.get(i).first, key)) {
                values.remove(i);
                break;
            }
        }
        values.add(Pair.create(key, value));
    }

    public void setDefault(String key, String value) {
        this.defaultKey = key;
        this.defaultValue = value;
    }

    // the default set by setDefault, else the first value stored
    public String getDefaultValue() {
        // An empty default counts as unset, so the first stored value is used instead. With no
        // values at all, the default itself comes back, whether null or empty.
        if (!TextUtils.isEmpty(defaultValue) || mValues.isEmpty())
            return defaultValue;
        return mValues.values().iterator().next();
    }

    public String getDefaultKey() {
        return defaultKey;
    }

    public boolean isEmpty() {
        // A field with only a default value set is not empty.
        return mValues.isEmpty() && TextUtils.isEmpty(defaultValue);
    }
}
