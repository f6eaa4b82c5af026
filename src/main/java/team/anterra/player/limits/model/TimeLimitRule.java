/*
 * Builds the daily time rule from a limits JSON entry; null when the key is absent.
 */
package team.anterra.player.limits.model;

import org.json.JSONObject;

/**
 * Allowed viewing time per day, in minutes.
 */
public class TimeLimitRule {
    public int minutesPerDay;

    public static TimeLimitRule fromJson(JSONObject json) {
        if (!json.has("limit-rule_time_minutes")) {
            return null;
        }
        TimeLimitRule rule = new TimeLimitRule();
        // A value that is not a number gives 0 minutes.
        rule.minutesPerDay = json.optInt("limit-rule_time_minutes", 0);
        return rule;
    }
}
