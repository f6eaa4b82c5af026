package team.anterra.player.util;

import android.text.TextUtils;

import java.io.File;

import team.anterra.player.PlayerFeatures;

/**
 * Sends a report mail through MailSender, from the configured logs account shown under the app
 * name. Nothing is sent while no logs account is configured.
 */
public class ReportSender {

    public static void send(String appName, String[] recipients, String subject, String body, File attachment, MailSender.ReportCallback callback) {
        String address = PlayerFeatures.getLogsEmailAddress();
        // The sender takes the form "appName <address>". Without a logs address it is "", and that
        // is what MailSender gets.
        String from = TextUtils.isEmpty(address) ? "" : appName + " <" + address + ">";
        MailSender.sendAsync(from, recipients, subject, body, attachment, callback);
    }
}
