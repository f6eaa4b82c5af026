/*
 * A serializable description of one recommended app, read from one JSON card object with each text
 * field chosen for the device language. fromJson fills the fields, resolves the image and download
 * URLs through PlayerFeatures.resolveUrl, and keeps only nested actions that parse and validate.
 * isValid decides whether the card is usable, installIfNeeded hands its download URL to
 * InstallManager, and equality compares title, package, banner and download URL.
 */
package team.anterra.player.applications.catalog;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import team.anterra.player.PlayerFeatures;
import team.anterra.player.applications.sync.InstallManager;
import team.anterra.player.json.JsonFields;
import team.anterra.player.util.DeviceInfo;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class AppCard implements Serializable {
    public String title;
    public String description;
    public String packageName;
    public String version;
    public String date;
    public String bannerUrl;
    public String faviconUrl;
    public String iconUrl;
    public String downloadUrl;
    public String link;
    public String badge;
    /**
     * Null when the JSON has no "app-card_items" or the array is empty. Otherwise it holds only
     * actions that parsed and passed isValid.
     */
    public ArrayList<AppAction> items;

    /**
     * Set from "app-card_inappstore": true gives recomendedGooglePlay, and false or missing gives
     * recomendedDownload.
     */
    public InstallSource installSource;

    public boolean visible;
    // Set by AppSource from its operator flag
    public boolean fromOperator;

    public static enum InstallSource {
        recomendedGooglePlay,
        recomendedDownload
    }

    /**
     * Never returns null. On any parsing exception the trace is printed and the partly filled card
     * is returned, so callers must rely on isValid to reject bad cards.
     */
    public static AppCard fromJson(Context context, JSONObject jsonObject) {
        AppCard result = new AppCard();

        // The device language code picks the localized variant of each text field read below.
        String language = DeviceInfo.getLanguageCode(context);

        try {
            result.title = JsonFields.getLocalizedString(jsonObject, "app-card_title", language, null);

            result.description = JsonFields.getLocalizedString(jsonObject, "app-card_content_description", language, null);
            result.packageName = JsonFields.getLocalizedString(jsonObject, "app-card_package_name", language, null);
            result.version = JsonFields.getLocalizedString(jsonObject, "app-card_version", language, null);
            result.date = JsonFields.getLocalizedString(jsonObject, "app-card_date", language, null);
            result.bannerUrl = JsonFields.getLocalizedString(jsonObject, "app-card_banner_url", language, null);
            result.faviconUrl = JsonFields.getLocalizedString(jsonObject, "app-card_favicon_url", language, null);
            result.iconUrl = JsonFields.getLocalizedString(jsonObject, "app-card_icon_url", language, null);
            result.downloadUrl = JsonFields.getLocalizedString(jsonObject, "app-card_download_url", language, null);
            result.link = JsonFields.getLocalizedString(jsonObject, "", language, null);
            result.badge = JsonFields.getLocalizedString(jsonObject, "app-card_badge", language, null);

            boolean inAppStore = JsonFields.getBoolean(jsonObject, "app-card_inappstore", false);
            result.installSource = (inAppStore) ? InstallSource.recomendedGooglePlay :
                    InstallSource.recomendedDownload;

            result.bannerUrl = PlayerFeatures.resolveUrl(result.bannerUrl);
            result.faviconUrl = PlayerFeatures.resolveUrl(result.faviconUrl);
            result.iconUrl = PlayerFeatures.resolveUrl(result.iconUrl);
            result.downloadUrl = PlayerFeatures.resolveUrl(result.downloadUrl);

            //item's
            if (jsonObject.has("app-card_items")) {
                JSONArray itemsJson = jsonObject.getJSONArray("app-card_items");
                if (itemsJson != null && itemsJson.length() > 0) {
                    result.items = new ArrayList<AppAction>();

                    for (int index = 0; index < itemsJson.length(); index++) {
                        JSONObject itemJson = itemsJson.getJSONObject(index);
                        AppAction action = AppAction.fromJson(context, itemJson);

                        // Actions that fail to parse or validate are skipped, and the rest of the
                        // list is still read.
                        if (action != null && action.isValid())
                            result.items.add(action);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Returns an empty string when version is empty, even if a date is set. Example: version "1.2"
     * and date "d" give "<version label>:  1.2 <from label> d", with two spaces after the colon
     * because ": " and " " are both appended.
     */
    public String describe(Context context) {
        StringBuilder sb = new StringBuilder();

        if (!TextUtils.isEmpty(version)) {
            sb.append(context.getString(R.string.version));
            sb.append(": ").append(" ").append(version);

            if (!TextUtils.isEmpty(date)) {
                sb.append(" ").append(context.getString(R.string.from)).append(" ").append(date);
            }
        }

        return sb.toString();
    }

    /**
     * Does nothing without a download URL or while InstallManager already reports this URL as
     * pending. Otherwise it calls InstallManager.reset() and then starts the install with the
     * package name.
     */
    public void installIfNeeded() {
        if (!TextUtils.isEmpty(downloadUrl) && !InstallManager.isPending(downloadUrl)) {
            InstallManager.reset();
            InstallManager.install(downloadUrl, packageName);
        }
    }

    /**
     * Two nulls compare equal, and null never equals a non-null string.
     */
    public boolean equalsNullable(String str1, String str2) {
        if (str1 == null) {
            return str2 == null;
        } else {
            return str1.equals(str2);
        }
    }

    /**
     * Title and package are always required. Play Store cards need nothing else, but
     * direct-download cards also need a download URL, because && binds tighter than || in the
     * return expression.
     */
    public boolean isValid() {
        //эти обязательные
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(packageName)) return false;

        //либо рекомендовано установить из гугл плей, либо с определенного url
        return installSource == InstallSource.recomendedGooglePlay ||
                installSource == InstallSource.recomendedDownload && !TextUtils.isEmpty(downloadUrl);
    }

    /**
     * Cards count as equal when title, package, banner URL and download URL all match under
     * equalsNullable. Objects that are not AppCards fall back to Object.equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AppCard) {
            AppCard oAC = (AppCard) obj;

            return equalsNullable(title, oAC.title) &&
                    equalsNullable(packageName, oAC.packageName) &&
                    equalsNullable(bannerUrl, oAC.bannerUrl) &&
                    equalsNullable(downloadUrl, oAC.downloadUrl)
                    ;
        }
        return super.equals(obj);
    }
}
