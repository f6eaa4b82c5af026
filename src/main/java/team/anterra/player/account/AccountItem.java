/*
 * Builds an account item from JSON, reading the title and description in the device language, with
 * null when a key is absent. isValid needs only a non-empty title, so the description may be
 * missing.
 */
package team.anterra.player.account;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

import team.anterra.player.json.JsonFields;
import team.anterra.player.util.DeviceInfo;

/**
 * One entry of the account source's items (a titled value shown on the account screen).
 */
public class AccountItem implements Serializable {
    public String title;
    public String description;

    public static AccountItem parse(Context context, JSONObject json) {
        AccountItem item = new AccountItem();
        String language = DeviceInfo.getLanguageCode(context);
        item.title = JsonFields.getLocalizedString(json, "account-item_title", language, null);
        item.description = JsonFields.getLocalizedString(json, "account-item_content_description", language, null);
        return item;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(title);
    }
}
