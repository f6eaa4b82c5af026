/*
 * Turns one update-server JSON reply into a serializable record of an available app build and its
 * optional download items. newInstance reads the version code, force flag and date from the
 * technical block. It then reads the version, description and download URL from the main block,
 * localized for the device language, and keeps only the valid entries of the item array. The other
 * methods format the title and description for display and report validity and the force flag.
 */
package team.anterra.player.update.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import team.anterra.player.PlayerFeatures;
import team.anterra.player.json.JsonFields;
import team.anterra.player.util.DeviceInfo;
import team.anterra.player.util.StringUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class Update implements Serializable {
    static final String TAG_UPDATE_ITEMS = "update-source_items";
    static final String TAG_BLOCK_MAIN = "block_main";
    static final String TAG_BLOCK_TECHNICAL = "block_technical";

    public String update_date;
    public String update_version;
    public Integer update_version_code;
    public String update_description;
    public Boolean update_force_always;
    public String update_download_url;
    public String mUrlSourceJson;
    public Integer mIdServer;


    public ArrayList<UpdateItem> mUpdateItems;

    /**
     * Never returns null: the object exists before parsing starts, and any exception is printed
     * and swallowed, so a malformed reply or a missing block yields a partly filled Update. If
     * parsing stops before the version code is set, update_version_code stays null and isValid
     * returns false; this is how callers detect the failure.
     */
    public static Update newInstance(Context context, String jsonData) {
        Update update = null;
        try {
            update = new Update();

            JSONObject dataJson = new JSONObject(jsonData);
            String lang = DeviceInfo.getLanguageCode(context);

            // читаем блок с тех инфо проекта
            JSONObject blockTech = dataJson.getJSONObject(TAG_BLOCK_TECHNICAL);
            // читаем блок маин
            JSONObject blockMain = dataJson.getJSONObject(TAG_BLOCK_MAIN);
            //------------ блок верхних параметров обновления
            update.update_version_code= JsonFields.getInt(blockTech, "update-source_version_code", 0);
            update.update_force_always = JsonFields.getBoolean(blockTech, "update-source_force_always", false);
            update.update_date = JsonFields.getLocalizedString(blockTech, "update-source_date", lang, null);

            //------------ заголовок обновления
            update.update_version = JsonFields.getLocalizedString(blockMain, "update-source_version", lang, null);
            update.update_description = JsonFields.getLocalizedString(blockMain, "update-source_description", lang, null);
            update.update_download_url = JsonFields.getLocalizedString(blockMain, "update-source_download_url", lang, null);
            update.update_download_url=PlayerFeatures.resolveUrl(update.update_download_url);
            //------------ блок список скачиваний
            if (dataJson.has(TAG_UPDATE_ITEMS)) {
                JSONArray jsonarray = dataJson.getJSONArray(TAG_UPDATE_ITEMS);
                // mUpdateItems stays null when the array is absent or empty; null entries and
                // entries that fail isValid are dropped, so the list can also end up empty.
                if (jsonarray != null && jsonarray.length() > 0) {
                    update.mUpdateItems = new ArrayList<>();
                    for (int i = 0; i <jsonarray.length(); i++) {
                        UpdateItem item = UpdateItem.fromJson(context, jsonarray.getJSONObject(i));
                        if (item != null && item.isValid()) {
                            update.mUpdateItems.add(item);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return update;
    }

    public String getUpdateDescription(Context context) {
        return StringUtils.orEmpty(update_description);
    }

        /**
         * Fills the resource template with the version, the date or an empty string, and the
         * server index set by the fetcher; mIdServer must be set first because its toString is
         * called.
         */
        public String getUpdateTitle(Context context) {
        String template = context.getResources().getString(R.string.update_app_found_description);
       return String.format(template,update_version, StringUtils.orEmpty(update_date), StringUtils.orEmpty(mIdServer.toString()));
    }
    /**
     * An absent force flag counts as false.
     */
    public boolean isForceUpdate() {
        return update_force_always != null && update_force_always==true;
    }

    public boolean isValid() {
        return update_version_code != null;
    }
}
