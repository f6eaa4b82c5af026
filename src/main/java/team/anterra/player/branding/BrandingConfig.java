/*
 * Turns a JSON branding description into public fields for logos, contact text and legal text,
 * with text localized to the device language. parse reads the optional block_technical and
 * block_main objects and runs the logo fields through PlayerFeatures.resolveUrl. It then collects
 * the valid contact items. When branding is enabled, it stores the three main-screen logo URLs in
 * settings and evicts changed images from ImageLoader. loadDefault applies the same parse to a
 * bundled raw resource, and any exception during parsing makes parse return null.
 */
package team.anterra.player.branding;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import team.anterra.player.PlayerFeatures;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.json.JsonFields;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.DeviceInfo;
import team.anterra.player.util.ImageLoader;
import team.anterra.player.util.ToastUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class BrandingConfig {
    public String location;
    /**
     * Set only when block_technical exists, with 0 as the default for a missing key; ContactWork
     * uses a positive value as its reschedule delay in seconds.
     */
    public Long updatePeriod;
    public String mainLogo;
    public String mainLogoText;
    public String loadingLogo;
    public String contactLogo;
    public String contactTitle;
    public String contactTitleDescription;
    public String contactContentDescription;
    public String legalLogo;
    public String legalTitle;
    public String legalTitleDescription;
    /**
     * Stays null when the top-level array is absent or empty; otherwise it holds only items that
     * ContactItem.fromJson returned non-null and that report isValid.
     */
    public ArrayList<ContactItem> items;


    public BrandingConfig() {
    }

    /**
     * Clears all three cached logo keys, so the getters below fall back to their empty default
     * until a later parse caches new URLs.
     */
    public static void clearCache(Context context) {
        SettingsPrefs.removeKey(context, "cached_logobadge");
        SettingsPrefs.removeKey(context, "cached_logotext");
        SettingsPrefs.removeKey(context, "cached_loading");
    }

    /**
     * Replaces the cached value only when the new URL is non-empty and differs from the old one.
     * For example, cached "a" and new "b" stores "b" and evicts both "a" and "b", while new "" or
     * new "a" changes nothing.
     */
    private void updateCache(Context context, String cacheKey, String logoUrl, String previousValue) {
        if (!TextUtils.isEmpty(logoUrl) && !previousValue.equals(logoUrl)) {
            SettingsPrefs.putString(context, cacheKey, logoUrl);
            ImageLoader.getInstance().evict(previousValue);
            ImageLoader.getInstance().evict(logoUrl);
        }
    }

    public static String getCachedLoading(Context context) {
        return SettingsPrefs.getString(context, "cached_loading", "");
    }

    public static String getCachedLogoBadge(Context context) {
        return SettingsPrefs.getString(context, "cached_logobadge", "");
    }

    public static String getCachedLogoText(Context context) {
        return SettingsPrefs.getString(context, "cached_logotext", "");
    }

    /**
     * Returns null when the raw resource reads as empty or when parse fails on its content.
     */
    public static BrandingConfig loadDefault(Context context) {
        BrandingConfig defaultConfig = null;
        String brand = CommonUtils.readRawResource(context, R.raw.build_contacts_source);
        if (!TextUtils.isEmpty(brand)) {
            defaultConfig = BrandingConfig.parse(context, brand);
        }
        return defaultConfig;
    }

    public static BrandingConfig parse(Context context, String content) {
        BrandingConfig brandingConfig = new BrandingConfig();
        try {
            // The language code is applied to every localized field; contactLogo and legalLogo are
            // read with plain getString and are not localized.
            String languageCode = DeviceInfo.getLanguageCode(context);

            JSONObject json = new JSONObject(content);
            // Either block may be missing, and the fields belonging to a missing block stay null.
            JSONObject contact_source_technical = json.has("block_technical") ? json.getJSONObject("block_technical") : null;
            JSONObject contact_source_main = json.has("block_main") ? json.getJSONObject("block_main") : null;

            if (contact_source_technical != null) {
                brandingConfig.location = JsonFields.getLocalizedString(contact_source_technical, "contact-source_location", languageCode, null);
                brandingConfig.updatePeriod = JsonFields.getLong(contact_source_technical, "contact-source_period_update", 0L);
            }

            if (contact_source_main != null) {
                brandingConfig.mainLogo = JsonFields.getLocalizedString(contact_source_main, "contact-source_brand_mainscreen_logo", languageCode, null);
                brandingConfig.mainLogoText = JsonFields.getLocalizedString(contact_source_main, "contact-source_brand_mainscreen_logotext", languageCode, null);
                brandingConfig.loadingLogo = JsonFields.getLocalizedString(contact_source_main, "contact-source_brand_loadingscreen_logo", languageCode, null);
                brandingConfig.contactLogo = JsonFields.getString(contact_source_main, "contact-source_brandname_contactscreen_logo", null);
                brandingConfig.contactTitle = JsonFields.getLocalizedString(contact_source_main, "contact-source_brandname_contactscreen_title", languageCode, null);
                brandingConfig.contactTitleDescription = JsonFields.getLocalizedString(contact_source_main, "contact-source_brandname_contactscreen_title_description", languageCode, null);
                brandingConfig.contactContentDescription = JsonFields.getLocalizedString(contact_source_main, "contact-source_brandname_contactscreen_content_description", languageCode, null);
                brandingConfig.legalLogo = JsonFields.getString(contact_source_main, "contact-source_legalname_contactscreen_logo", null);
                brandingConfig.legalTitle = JsonFields.getLocalizedString(contact_source_main, "contact-source_legalname_contactscreen_title", languageCode, null);
                brandingConfig.legalTitleDescription = JsonFields.getLocalizedString(contact_source_main, "contact-source_legalname_contactscreen_title_description", languageCode, null);
                JsonFields.getLocalizedString(contact_source_main, "contact-source_legalname_contactscreen_content_description", languageCode, null);
            }

            // Only the five logo fields pass through resolveUrl, whichever blocks were present;
            // the title and description fields keep their values as read.
            brandingConfig.mainLogo = PlayerFeatures.resolveUrl(brandingConfig.mainLogo);
            brandingConfig.mainLogoText = PlayerFeatures.resolveUrl(brandingConfig.mainLogoText);
            brandingConfig.loadingLogo = PlayerFeatures.resolveUrl(brandingConfig.loadingLogo);
            brandingConfig.contactLogo = PlayerFeatures.resolveUrl(brandingConfig.contactLogo);
            brandingConfig.legalLogo = PlayerFeatures.resolveUrl(brandingConfig.legalLogo);

            // Contact items are read from the top level of the JSON, not from inside block_main.
            if (json.has("contact-source_items")) {
                JSONArray itemsJson = json.getJSONArray("contact-source_items");
                if (itemsJson != null && itemsJson.length() > 0) {
                    brandingConfig.items = new ArrayList<>();
                    for (int index = 0; index < itemsJson.length(); index++) {
                        ContactItem contactItem = ContactItem.fromJson(context, itemsJson.getJSONObject(index));
                        if (contactItem != null && contactItem.isValid())
                            brandingConfig.items.add(contactItem);
                    }
                }
            }

            // Caching needs both the branding feature and at least one non-empty main, text or
            // loading logo; the contact and legal logos are never cached.
            if (PlayerFeatures.isBrandingEnabled() && (!TextUtils.isEmpty(brandingConfig.mainLogo) || !TextUtils.isEmpty(brandingConfig.mainLogoText) || !TextUtils.isEmpty(brandingConfig.loadingLogo))) {
                brandingConfig.cacheLogos(context);
                if (SettingsPrefs.isDebugMessages(context))
                    ToastUtils.postDebug(context, context.getString(R.string.toast_subbrending_cached));
            }
        } catch (Exception ex) {
            // Any exception, such as malformed JSON or a field of the wrong type, discards the
            // partly filled object, so callers get null and can fall back to the default config.
            ex.printStackTrace();
            if (SettingsPrefs.isDebugMessages(context))
                ToastUtils.postError(context, context.getString(R.string.toast_subbrending_error_processing));

            brandingConfig = null;
        }

        return brandingConfig;
    }

    /**
     * Each of the three keys is compared with its own cached value and updated on its own, so one
     * unchanged logo does not block the update of the others.
     */
    private boolean cacheLogos(Context context) {
        boolean isImageChanged = false;

        updateCache(context, "cached_logobadge", mainLogo, getCachedLogoBadge(context));
        updateCache(context, "cached_logotext", mainLogoText, getCachedLogoText(context));
        updateCache(context, "cached_loading", loadingLogo, getCachedLoading(context));

        return isImageChanged;
    }

    /**
     * True only when the legal title was present and non-empty after localization.
     */
    public boolean hasLegalTitle() {
        return !TextUtils.isEmpty(legalTitle);
    }
}
