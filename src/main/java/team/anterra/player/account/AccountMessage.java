/*
 * Holds one server-defined account message and runs its lifecycle: parse fills the fields from
 * JSON, isValid filters them, isUnseen decides whether to offer the message, show builds the
 * dialog, and accept or cancel records it as seen. Seen state lives in the private
 * "account_messages" SharedPreferences file, with one entry per event key holding the last seen
 * messageId, so a new id under the same event counts as unseen again. clearAll wipes that file, so
 * every valid message becomes unseen.
 */
package team.anterra.player.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.Window;

import org.json.JSONObject;

import team.anterra.player.ActivityMain;
import team.anterra.player.ApplicationBase;
import team.anterra.player.json.JsonFields;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.DeviceInfo;
import team.anterra.player.util.DialogHelper;
import team.anterra.player.util.StringUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class AccountMessage {

    public String event;

    public String messageId;

    public Boolean refresh;

    public Boolean block;

    public String color;

    public String title;

    public String description;

    public String positiveButton;

    public String negativeButton;

    public String url;

    public String urlRef;

    public String qrUrl;

    /**
     * Every field is read on its own with a null or false default, and localized fields are read
     * with the device language code. If a read throws, the exception is printed and the partly
     * filled message is still returned, so callers must check isValid. The prefix is added only to
     * a non-empty event, e.g. prefix "base_" and event "promo" give "base_promo"; a missing event
     * stays null and makes the message invalid.
     */
    public static AccountMessage parse(Context context, JSONObject json, String prefix) {
        AccountMessage message = new AccountMessage();
        String language = DeviceInfo.getLanguageCode(context);

        try {
            message.event = JsonFields.getString(json, "account-message_event", null);
            if (!TextUtils.isEmpty(message.event)) {
                message.event = prefix.concat(message.event);
            }
            message.messageId = JsonFields.getString(json, "account-message_id", null);
            message.refresh = JsonFields.getBoolean(json, "account-message_refresh", false);
            message.block = JsonFields.getBoolean(json, "account-message_block", false);
            message.color = JsonFields.getLocalizedString(json, "account-message_color", language, null);
            message.title = JsonFields.getLocalizedString(json, "account-message_title", language, null);
            message.description = JsonFields.getLocalizedString(json, "account-message_content_description", language, null);
            message.positiveButton = JsonFields.getLocalizedString(json, "account-message_button_positive", language, null);
            message.negativeButton = JsonFields.getLocalizedString(json, "account-message_button_negative", language, null);
            message.url = JsonFields.getLocalizedString(json, "account-message_url_value", language, null);
            message.urlRef = JsonFields.getLocalizedString(json, "account-message_url_value_ref", language, null);
            message.qrUrl = JsonFields.getLocalizedString(json, "account-message_url_qr", language, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return message;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("account_messages", Context.MODE_PRIVATE);
    }

    public static void clearAll(Context context) {
        getPrefs(context).edit().clear().apply();
    }

    /**
     * Writes getValue under getPrefKey, replacing whatever id was recorded earlier for the same
     * event.
     */
    private void saveSeen(Context context) {
        SharedPreferences preferences = getPrefs(context);
        preferences.edit().putString(getPrefKey(), getValue()).apply();
    }

    /**
     * An invalid message yields an empty string, and that empty string is what saveSeen would
     * store for it.
     */
    public String getValue() {
        return isValid() ? messageId : "";
    }

    /**
     * An invalid message is never unseen. A valid one is unseen when nothing is stored under its
     * key or the stored id differs. For example, if key "message_base_promo" holds "6" and
     * messageId is "7", this returns true; after saveSeen stores "7", it returns false.
     */
    public boolean isUnseen(Context context) {
        boolean isUnseen = false;

        if (isValid()) {
            SharedPreferences preferences = getPrefs(context);

            String key = getPrefKey();
            String value = getValue();
            isUnseen = true;

            if (preferences.contains(key)) {
                String saved = preferences.getString(key, "");
                isUnseen = !saved.equals(value);
            }
        }

        return isUnseen;
    }

    /**
     * Messages without an event share the single key "message_empty". Because event already
     * carries the source prefix, base and middleware messages with the same event keep separate
     * entries.
     */
    public String getPrefKey() {
        return !TextUtils.isEmpty(event) ? ("message_" + event) : "message_empty";
    }

    /**
     * Records the message as seen before launching anything. The URL screen opens only when one of
     * the three links is set. The QR value prefers qrUrl and otherwise uses
     * StringUtils.firstNotEmpty over url and urlRef, so if only urlRef is set, urlRef becomes the
     * QR.
     */
    public void accept(Context context) {
        // Remember the message as seen
        saveSeen(context);

        if (!TextUtils.isEmpty(url) || !TextUtils.isEmpty(urlRef) || !TextUtils.isEmpty(qrUrl)) {
            String qr = !TextUtils.isEmpty(qrUrl) ? qrUrl : StringUtils.firstNotEmpty(new String[]{url, urlRef});
            ApplicationBase.launchUrl(context, title, description, url, urlRef, qr);
        }
        if (refresh) {
            ActivityMain.sendResetTvInterfaceBroadcast(context);
        }
    }

    /**
     * With a negative button a two-choice dialog is built, and otherwise a single-action one. The
     * positive label falls back to the ok string resource when none is given.
     */
    public void show(Context context) {
        int backgroundId = -1;

        String positive = !TextUtils.isEmpty(positiveButton) ? positiveButton : context.getString(R.string.ok);
        AlertDialog dialog;
        if (!TextUtils.isEmpty(negativeButton)) {
            dialog = DialogHelper.showConfirmDialog(context, title, description, positive, negativeButton, new DialogHelper.DialogCallback() {
                @Override
                public void onConfirm() {
                    accept(context);
                }

                @Override
                public void onCancel() {
                    // Exit if mandatory
                    if (block) {
                        // Declining a blocking message ends the process without recording it, so
                        // the message is offered again on the next check.
                        System.exit(0);
                    }
                    // Otherwise remember the message as seen
                    else {
                        saveSeen(context);
                    }
                }

                // The dismiss callback records nothing by itself.
                @Override
                public void onDismiss() {}
            });
        }
        else {
            dialog = DialogHelper.showActionDialog(context, title, description, positive, new DialogHelper.ConfirmListener() {
                @Override
                public void onConfirm() {
                    accept(context);
                }

                @Override
                public void onDismiss() {}
            });
        }

        Window window = dialog.getWindow();
        // Tinting needs the platform check, a window and a color. An unrecognized color leaves
        // backgroundId at -1, which the positive-id check below skips, so the default background
        // stays.
        if (CommonUtils.hasLollipop() && window != null && !TextUtils.isEmpty(color)) {
            switch (color) {
                case "red":
                    backgroundId = R.color.base_toast_error;
                    break;
                case "gray":
                    backgroundId = R.color.base_toast_notification;
                    break;
                case "blue":
                    backgroundId = R.color.base_toast_warning;
                    break;
                case "green":
                    backgroundId = R.color.base_toast_debug;
                    break;
            }

            if (backgroundId > 0) {
                window.setBackgroundDrawableResource(backgroundId);
            }
        }

        // A blocking message cannot be closed with the back key, so only its buttons can close it.
        if (block) {
            dialog.setCancelable(false);
        }
    }

    /**
     * Event, id and title are all required. Event is checked after prefixing, and prefixing never
     * turns an empty event into a non-empty one.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(event) && !TextUtils.isEmpty(messageId) && !TextUtils.isEmpty(title);
    }
}
