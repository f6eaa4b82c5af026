package team.anterra.player.limits.model;

import android.os.Build;

import org.json.JSONObject;

/**
 * Device filter of a limits entry. An absent or empty field matches any device; values compare
 * without case.
 */
public class DeviceFilter {
    String manufacturer;
    String model;
    String device;

    /**
     * Missing fields become "", which matches any device.
     */
    public static DeviceFilter fromJson(JSONObject json) {
        DeviceFilter filter = new DeviceFilter();
        filter.manufacturer = json.optString("limit-filter_manufacturer", "");
        filter.model = json.optString("limit-filter_model", "");
        filter.device = json.optString("limit-filter_device", "");
        return filter;
    }

    /**
     * An empty filter matches anything, including a null build value, because isEmpty is checked
     * first.
     */
    private static boolean matches(String filter, String value) {
        return filter.isEmpty() || filter.equalsIgnoreCase(value);
    }

    /**
     * All three fields must match.
     */
    public boolean matchesDevice() {
        return matches(manufacturer, Build.MANUFACTURER) && matches(model, Build.MODEL) && matches(device, Build.DEVICE);
    }
}
