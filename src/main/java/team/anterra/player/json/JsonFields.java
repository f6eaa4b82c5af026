/*
 * A null object also yields the default; explicit JSON null is caught before the opt call, and
 * getLocalizedString falls back through getString.
 */
package team.anterra.player.json;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Reads JSON fields with a default for missing or null values. A localized field is looked up as
 * "key_language" first, then as "key".
 */
public class JsonFields {

    public static String getString(JSONObject json, String key, String defValue) {
        // An empty key also yields defValue.
        if (json == null || TextUtils.isEmpty(key) || !json.has(key) || json.isNull(key))
            return defValue;
        return json.optString(key, defValue);
    }

    public static String getLocalizedString(JSONObject json, String key, String language, String defValue) {
        if (!TextUtils.isEmpty(language)) {
            // For key "title" and language "de", "title_de" is tried first; if it is absent or
            // null, "title" is read, with defValue as the last resort.
            String value = getString(json, key + "_" + language, null);
            if (value != null)
                return value;
        }
        return getString(json, key, defValue);
    }

    public static boolean getBoolean(JSONObject json, String key, boolean defValue) {
        if (json == null || !json.has(key) || json.isNull(key))
            return defValue;
        return json.optBoolean(key, defValue);
    }

    public static Long getLong(JSONObject json, String key, long defValue) {
        if (json == null || !json.has(key) || json.isNull(key))
            return defValue;
        // Returns a boxed Long, never null, since defValue is a primitive.
        return json.optLong(key, defValue);
    }

    public static int getInt(JSONObject json, String key, int defValue) {
        if (json == null || !json.has(key) || json.isNull(key))
            return defValue;
        return json.optInt(key, defValue);
    }
}
