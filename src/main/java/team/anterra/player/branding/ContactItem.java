/*
 * Parses one contact from JSON, taking its title and description in the device language, or null
 * when absent. isValid needs both a non-empty title and a non-empty description, so a contact
 * missing either is rejected.
 */
package team.anterra.player.branding;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

import team.anterra.player.json.JsonFields;
import team.anterra.player.util.DeviceInfo;

/**
 * One contact of the contact source (e.g. a phone, mail or site with its title).
 */
public class ContactItem implements Serializable {
    public String title;
    public String description;

    public static ContactItem fromJson(Context context, JSONObject json) {
        ContactItem item = new ContactItem();
        String language = DeviceInfo.getLanguageCode(context);
        item.title = JsonFields.getLocalizedString(json, "contact-item_title", language, null);
        item.description = JsonFields.getLocalizedString(json, "contact-item_content_description", language, null);
        return item;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(title) && !TextUtils.isEmpty(description);
    }
}
