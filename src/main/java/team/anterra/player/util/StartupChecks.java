package team.anterra.player.util;

import android.content.Context;

import team.anterra.player.account.AccountMessage;
import team.anterra.player.account.AccountSource;

/**
 * Checks made when the main screen gets new data.
 */
public class StartupChecks {

    // Shows the account messages not seen yet
    public static void onAccountChanged(Context context, AccountSource source) {
        // No source or no message list: nothing is shown.
        if (source == null || source.messages == null) {
            return;
        }
        // Unseen messages are shown one after another, in list order.
        for (AccountMessage message : source.messages) {
            if (message.isUnseen(context)) {
                message.show(context);
            }
        }
    }
}
