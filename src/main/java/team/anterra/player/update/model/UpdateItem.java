/*
 * Builds one titled item of an update from JSON, with its text in the device's language.
 */
package team.anterra.player.update.model;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

import team.anterra.player.json.JsonFields;
import team.anterra.player.util.DeviceInfo;

/**
 * One entry of an update's item list (a titled note about the update).
 */
public class UpdateItem implements Serializable {
    public String title;
    public String description;

    public static UpdateItem fromJson(Context context, JSONObject json) {
        UpdateItem item = new UpdateItem();
        String language = DeviceInfo.getLanguageCode(context);
        // Both strings are looked up for the device language with null as the fallback, so missing
        // keys leave the fields null.
        item.title = JsonFields.getLocalizedString(json, "update-item_title", language, null);
        item.description = JsonFields.getLocalizedString(json, "update-item_description", language, null);
        return item;
    }

    public boolean isValid() {
        // False for a null or empty title; a missing description does not matter.
        return !TextUtils.isEmpty(title);
    }
}
