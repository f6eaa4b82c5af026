/*
 * Turns account source JSON, either downloaded or from the bundled raw resource, into an
 * AccountSource holding a location, an update period, account items and account messages. parse
 * expects top-level "block_technical" and "block_main" objects: technical settings come from the
 * first, and items and messages from the second. Messages are gathered from the base and
 * middleware blocks only when the matching PlayerFeatures switch is on, and each group gets its
 * own event prefix.
 */
package team.anterra.player.account;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import team.anterra.player.PlayerFeatures;
import team.anterra.player.json.JsonFields;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.ToastUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class AccountSource {

    public String location;

    /**
     * Update period in seconds, which AccountWork uses to delay its next run. It is 0 when absent,
     * and any value of 0 or less makes AccountWork use its daily default.
     */
    public int periodUpdate;

    /**
     * Stays null when the items array is missing or empty; otherwise it holds only the items that
     * pass isValid.
     */
    public ArrayList<AccountItem> items;

    public ArrayList<AccountMessage> messages;

    /**
     * A missing category yields an empty list, and invalid messages are skipped. Because the try
     * wraps the whole loop, a malformed element stops the loop but keeps the messages already
     * collected.
     */
    public static ArrayList<AccountMessage> parseMessages(Context context, JSONObject blockJson, String categoryField, String prefix) {
        ArrayList<AccountMessage> messages = new ArrayList<>();
        try {
            if (blockJson.has(categoryField)) {
                JSONArray jsonMessages = blockJson.getJSONArray(categoryField);
                if (jsonMessages != null && jsonMessages.length() > 0) {
                    for (int i = 0; i < jsonMessages.length(); i++) {
                        JSONObject jsonMessage = jsonMessages.getJSONObject(i);
                        AccountMessage message = AccountMessage.parse(context, jsonMessage, prefix);
                        if (message != null && message.isValid()) {
                            messages.add(message);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return messages;
    }

    /**
     * Returns null when the raw resource is empty or when parse fails.
     */
    public static AccountSource loadDefault(Context context) {
        AccountSource source = null;

        String content = CommonUtils.readRawResource(context, R.raw.build_account_source);
        if (!TextUtils.isEmpty(content)) {
            source = parse(context, content);
        }

        return source;
    }

    /**
     * Any failure, including a missing top-level block, discards the whole source, posts an error
     * toast and returns null, so callers only need a null check.
     */
    public static AccountSource parse(Context context, String content) {
        AccountSource source;

        try {
            JSONObject jsonSource = new JSONObject(content);
            JSONObject jsonBlockTechnical = jsonSource.getJSONObject("block_technical");
            JSONObject jsonBlockMain = jsonSource.getJSONObject("block_main");

            source = new AccountSource();
            source.location = JsonFields.getString(jsonBlockTechnical, "account-source_location", null);
            source.periodUpdate = JsonFields.getInt(jsonBlockTechnical, "account-source_period_update", 0);

            // Load items
            if (jsonBlockMain.has("account-source_items")) {
                JSONArray jsonItems = jsonBlockMain.getJSONArray("account-source_items");
                if (jsonItems != null && jsonItems.length() > 0) {
                    source.items = new ArrayList<>();

                    for (int i = 0; i < jsonItems.length(); i++) {
                        JSONObject jsonItem = jsonItems.getJSONObject(i);
                        AccountItem item = AccountItem.parse(context, jsonItem);
                        if (item != null && item.isValid()) {
                            source.items.add(item);
                        }
                    }
                }
            }

            // Load messages
            source.messages = new ArrayList<>();
            // The message list above is created even when both switches are off, so a parsed
            // source never has null messages. Base messages come before middleware ones.
            if (PlayerFeatures.isBaseMessagesEnabled()) {
                ArrayList<AccountMessage> base = parseMessages(context, jsonBlockMain, "account-messages_block-base", "base_");
                source.messages.addAll(base);
            }
            if (PlayerFeatures.isMiddlewareMessagesEnabled()) {
                ArrayList<AccountMessage> middleware = parseMessages(context, jsonBlockMain, "account-messages_block-middleware", "middleware_");
                source.messages.addAll(middleware);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            source = null;

            String errorMessage = context.getString(R.string.toast_account_error_processing);
            ToastUtils.postError(context, errorMessage);
        }

        return source;
    }
}
