/*
 * Builds the channel-list rule from a limits JSON entry.
 */
package team.anterra.player.limits.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Names of the channels that stay available.
 */
public class ListLimitRule {
    public ArrayList<String> channels = new ArrayList<>();

    public static ListLimitRule fromJson(JSONObject json) {
        JSONArray array = json.optJSONArray("limit-rule_list_channels");
        // Returning null, not an empty rule, lets a missing list be told from an empty one.
        if (array == null) {
            return null;
        }
        ListLimitRule rule = new ListLimitRule();
        for (int i = 0; i < array.length(); i++) {
            // Items are kept in array order, duplicates included.
            rule.channels.add(array.optString(i));
        }
        return rule;
    }
}
