/*
 * Parses a JSON limits document into the shared LimitsHolder singleton and returns how many
 * seconds to wait before the next remote update. It serves two callers. LimitWork passes remote
 * content with a null version, so the version is read from the document. updateLimits passes the
 * bundled raw "limits" resource together with the app version code. scheduleLimitsUrl only starts
 * the remote chain through LimitWork.enqueue.
 */
package team.anterra.player.limits;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import team.anterra.player.PlayerFeatures;
import team.anterra.player.limits.model.DeviceFilter;
import team.anterra.player.limits.model.LimitRules;
import team.anterra.player.limits.model.LimitsState;
import team.anterra.player.limits.model.ListLimitRule;
import team.anterra.player.limits.model.TimeLimitRule;
import team.anterra.player.util.DeviceInfo;
import team.anterra.player.util.CommonUtils;

public class LimitsParser {
    /**
     * The document needs a "block_technical" object, which may hold the update period and the
     * version, and a "limit-source_devices" array. A device entry is skipped when it lacks its
     * filters or rules, when its filter does not match this device, or when the holder rejects it
     * for this version. A JSONException stops the loop, but entries already stored stay stored and
     * the period already read is still returned. For example, with a period of 3600 and no version
     * key, the method returns 3600 and stores nothing.
     */
    public static long parseLimits(Integer sourceVersion, String content) {
        LimitsHolder holder = LimitsHolder.getInstance();
        LimitsState section = holder.getValue();
        long delaySeconds = LimitWork.DEFAULT_PERIOD_SECONDS;
        try {
            JSONObject json = new JSONObject(content);
            JSONObject config = json.getJSONObject("block_technical");
            if (config.has("limit-source_period_update")) {
                delaySeconds = config.getLong("limit-source_period_update");
            }
            int version;
            if (sourceVersion == null) {
                version = config.getInt("limit-source_version");
            } else {
                version = sourceVersion;
            }
            JSONArray array = json.getJSONArray("limit-source_devices");
            for (int i = 0; i < array.length(); ++i) {
                JSONObject obj = (JSONObject) array.get(i);
                if (!obj.has("limit-device_filters") || !obj.has("limit-device_rules"))
                    continue;
                DeviceFilter device = DeviceFilter.fromJson(obj.getJSONObject("limit-device_filters"));
                if (device == null || !device.matchesDevice())
                    continue;
                if (!holder.isApplicable(version, device))
                    continue;

                obj = obj.getJSONObject("limit-device_rules");
                TimeLimitRule ltd = TimeLimitRule.fromJson(obj);
                ListLimitRule ltl = ListLimitRule.fromJson(obj);
                // Either rule may be null; a LimitRules is stored as long as at least one of the
                // two parsed.
                if (ltd != null || ltl != null) {
                    LimitRules limit = new LimitRules();
                    limit.setTimeRule(ltd);
                    limit.setListRule(ltl);
                    holder.putRules(version, device, limit);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return delaySeconds;
    }

    /**
     * The app version code is used as the version in place of any version inside the bundled
     * document.
     */
    public static void updateLimits(Context context) {
        if (!PlayerFeatures.isBundledLimitsDisabled()) {
            String content = readRawLimits(context);
            if (content != null)
                parseLimits(Integer.valueOf(DeviceInfo.getVersionCode()), content);
        }
    }

    private static String readRawLimits(Context context) {
        // getIdentifier returns 0 when no raw "limits" resource exists, giving null content, which
        // is not parsed and changes nothing.
        int raw = context.getResources().getIdentifier("limits", "raw", context.getPackageName());
        if (raw > 0)
            return CommonUtils.readRawResource(context, raw);
        else
            return null;
    }

    /**
     * The request is enqueued with no delay, so the first remote load runs immediately.
     */
    public static void scheduleLimitsUrl(String limitUrl) {
        if (!PlayerFeatures.isRemoteLimitsDisabled())
            LimitWork.enqueue(limitUrl);
    }

}
