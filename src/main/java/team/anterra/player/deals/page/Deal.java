/*
 * Reads one deal card from JSON: text fields in the device language, and the image, icon, favicon
 * and banner urls passed through PlayerFeatures.resolveUrl. Actions come from the optional
 * page-card_items array, where each element is parsed as an AppAction and kept only if valid. Any
 * exception while reading makes parse return null instead of a partly filled deal.
 */
package team.anterra.player.deals.page;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import team.anterra.player.PlayerFeatures;
import team.anterra.player.applications.catalog.AppAction;
import team.anterra.player.json.JsonFields;
import team.anterra.player.util.DeviceInfo;

/**
 * One card of a deal page; items stays null when the card has no actions.
 */
public class Deal implements Serializable {
    public String title;
    public String description;
    public String category;
    public String imageUrl;
    public String fallbackImageUrl;
    public String faviconUrl;
    public String bannerUrl;
    public String badge;
    public ArrayList<AppAction> items;

    /**
     * Returns null when the card cannot be read.
     */
    public static Deal parse(Context context, JSONObject json) {
        Deal deal = new Deal();
        try {
            String language = DeviceInfo.getLanguageCode(context);
            deal.title = JsonFields.getLocalizedString(json, "page-card_title", language, null);
            deal.description = JsonFields.getLocalizedString(json, "page-card_content_description", language, null);
            deal.category = JsonFields.getLocalizedString(json, "page-card_category", language, null);
            deal.badge = JsonFields.getLocalizedString(json, "page-card_badge", language, null);
            deal.imageUrl = PlayerFeatures.resolveUrl(JsonFields.getLocalizedString(json, "page-card_image_url", language, null));
            deal.fallbackImageUrl = PlayerFeatures.resolveUrl(JsonFields.getLocalizedString(json, "page-card_icon_url", language, null));
            deal.faviconUrl = PlayerFeatures.resolveUrl(JsonFields.getLocalizedString(json, "page-card_favicon_url", language, null));
            deal.bannerUrl = PlayerFeatures.resolveUrl(JsonFields.getLocalizedString(json, "page-card_banner_url", language, null));

            if (json.has("page-card_items")) {
                JSONArray itemsJson = json.getJSONArray("page-card_items");
                // An empty array leaves items null, the same as a missing key. A non-empty array
                // where no action is valid gives an empty list instead.
                if (itemsJson.length() > 0) {
                    deal.items = new ArrayList<>();
                    for (int i = 0; i < itemsJson.length(); i++) {
                        AppAction item = AppAction.fromJson(context, itemsJson.getJSONObject(i));
                        // Drops actions that have no title, or that have none of a package name,
                        // an activity name or extra text.
                        if (item != null && item.isValid()) {
                            deal.items.add(item);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An element that is not an object, or any other failure, discards the whole card and
            // not just the bad action.
            e.printStackTrace();
            return null;
        }
        return deal;
    }

    public boolean isValid() {
        // Only the title is required, so a card with no image or no actions still counts as valid.
        return !TextUtils.isEmpty(title);
    }
}
