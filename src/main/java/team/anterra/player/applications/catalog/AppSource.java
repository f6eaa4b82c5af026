/*
 * Parses one app-source JSON document, with its "block_technical" and "block_main" objects, into a
 * titled, prioritised list of AppCards, and turns those cards into AppItems for display. Any
 * parsing failure prints the trace, posts an error toast formatted with the two given URLs, and
 * returns the source with whatever fields were already filled.
 */
package team.anterra.player.applications.catalog;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import team.anterra.player.PlayerFeatures;
import team.anterra.player.json.JsonFields;
import team.anterra.player.cards.AppItem;
import team.anterra.player.util.DeviceInfo;
import team.anterra.player.util.ToastUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class AppSource {
    public String title;
    public Long sourceId;
    public String faviconUrl;
    public String iconUrl;
    public int priority;
    /**
     * Null when "app-source_cards" is absent or parsing failed before reaching it. It is an empty
     * list when the key is present but no card is valid.
     */
    public ArrayList<AppCard> cards;
    public boolean enabled;

    public AppSource(Long sourceId, int priority, boolean enabled) {
        this.sourceId = sourceId;
        this.enabled = enabled;
        this.priority = priority;
    }

    /**
     * prty and enabled pass straight into the constructor. A missing "block_technical" or
     * "block_main" throws and ends in the error toast, leaving title, icons and cards unset.
     */
    public static AppSource parse(
            Context context, long sourceId, int prty, boolean enabled, String content,
            String genuineUrl, String authUrl) {
        AppSource result = new AppSource(sourceId, prty, enabled);

        try {
            String language = DeviceInfo.getLanguageCode(context);

            JSONObject rootJson = new JSONObject(content);

            JSONObject blockTechnicalJson = rootJson.getJSONObject("block_technical");
            JSONObject blockMainJson = rootJson.getJSONObject("block_main");

            Long periodUpdate = JsonFields.getLong(blockTechnicalJson, "app-source_period_update", 0L);

            //block_main
            result.title = JsonFields.getLocalizedString(blockMainJson, "app-source_title", language, null);
            result.faviconUrl = JsonFields.getLocalizedString(blockMainJson, "app-source_favicon_url", language, null);
            result.iconUrl = JsonFields.getLocalizedString(blockMainJson, "app-source_icon_url", language, null);
            result.iconUrl = PlayerFeatures.resolveUrl(result.iconUrl);

            if (blockMainJson.has("app-source_cards")) {
                result.cards = new ArrayList<>();
                JSONArray cardsJson = blockMainJson.getJSONArray("app-source_cards");
                if (cardsJson != null && cardsJson.length() > 0) {
                    for (int index = 0; index < cardsJson.length(); index++) {
                        JSONObject cardJson = cardsJson.getJSONObject(index);

                        AppCard appCard = AppCard.fromJson(context, cardJson);
                        // The worker passes its operator flag as enabled
                        appCard.fromOperator = enabled;
                        // Cards failing AppCard.isValid (no title or package, or a download card
                        // without a URL) are dropped silently.
                        if (appCard != null && appCard.isValid()) {
                            result.cards.add(appCard);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            String text = context.getString(R.string.toast_deal_apps_processing);
            text = ToastUtils.formatMessage(text, genuineUrl, authUrl);
            ToastUtils.postError(context, text);
        }

        return result;
    }

    /**
     * Wraps each card in an AppItem and keeps those whose isValid passes. Returns an empty list
     * when cards is null.
     */
    public ArrayList<AppItem> toItems() {
        ArrayList<AppItem> result = new ArrayList<>();

        if (cards != null) {
            for (int index = 0; index < cards.size(); index++) {
                AppCard appCard = cards.get(index);
                AppItem appItem = new AppItem(appCard);

                if (appItem.isValid())
                    result.add(appItem);
            }
        }

        return result;
    }

    /**
     * True even for an empty list. It only shows whether the cards key was parsed.
     */
    public boolean hasCards() {
        return cards != null;
    }
}
