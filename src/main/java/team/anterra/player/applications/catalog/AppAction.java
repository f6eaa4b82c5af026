/*
 * Parses one action of a card from JSON, reading each text field in the device language and
 * treating visible as true when that key is absent. isValid keeps only actions that have a title
 * and at least one of a package name, an activity name or extra text.
 */
package team.anterra.player.applications.catalog;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

import team.anterra.player.json.JsonFields;
import team.anterra.player.util.DeviceInfo;

/**
 * One action of an app card or a deal: opens a package/activity or shows the extra text.
 */
public class AppAction implements Serializable {
    public boolean visible;
    public String title;
    public String packageName;
    public String activityName;
    public String extra;
    private String description;

    public static AppAction fromJson(Context context, JSONObject json) {
        AppAction action = new AppAction();
        String language = DeviceInfo.getLanguageCode(context);
        action.visible = JsonFields.getBoolean(json, "card-item_visible", true);
        action.title = JsonFields.getLocalizedString(json, "card-item_title", language, null);
        // Unlike the other fields, description is private and is read through getDescription.
        action.description = JsonFields.getLocalizedString(json, "card-item_content_description", language, null);
        action.packageName = JsonFields.getLocalizedString(json, "card-item_package_name", language, null);
        action.activityName = JsonFields.getLocalizedString(json, "card-item_activity_name", language, null);
        action.extra = JsonFields.getLocalizedString(json, "card-item_extra", language, null);
        return action;
    }

    public String getDescription() {
        return description;
    }

    // A title and something to open or show
    public boolean isValid() {
        // For example, a title with only extra set is valid, and a title with none of the three is
        // not. An empty title fails no matter what else is set.
        return !TextUtils.isEmpty(title) && !(TextUtils.isEmpty(packageName)
                && TextUtils.isEmpty(activityName) && TextUtils.isEmpty(extra));
    }
}
