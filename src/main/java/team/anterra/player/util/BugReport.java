/*
 * Builds diagnostic reports and the files attached to them, then hands each report to ReportSender
 * for delivery to the support address. Every send method follows the same path: it takes a
 * millisecond timestamp as the report id, builds a subject from a tag and that id, and builds the
 * body with buildReportBody plus any extra section. It then sends the report, records the send
 * time and id through SettingsPrefs, and returns the id. The export helpers make the attachments:
 * exportLogcatZip bundles the engine log folder with a fresh logcat dump, and backupDatabases zips
 * the channel and EPG database files after closing them.
 */
package team.anterra.player.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import team.anterra.player.ApplicationBase;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.works.EpgCheckerWork;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class BugReport {

    /**
     * Tags that open report subjects; joinTags pairs one with the report id, e.g. "DeviceInfo *
     * 12345".
     */
    public static final String OPTION_DATABASES = "Databases";
    public static final String OPTION_AUTOLOGGING = "Auto-Logcat";
    public static final String OPTION_USERREPORT = "User report";
    public static final String OPTION_DEVICEINFO = "DeviceInfo";
    public static final String OPTION_ENGINE_LOGS = "EngineLogs";

    /**
     * Wall-clock milliseconds as decimal text, used as the id that each sender records and
     * returns.
     */
    public static String currentTimestamp() {
        return Long.toString(System.currentTimeMillis());
    }

    /**
     * Sends the zip made by backupDatabases as the attachment, with no callback; the comment
     * reaches the body only when it is non-empty.
     */
    public static String sendDatabasesReport(String comment, File databasesBackup) {
        Context context = ApplicationBase.getAppContext();
        String videoUniqStr = currentTimestamp();

        String subject = joinTags(OPTION_DATABASES, videoUniqStr);
        StringBuilder sb = buildReportBody(comment, subject);

        ReportSender.send("Halva", new String[]{team.anterra.player.PlayerFeatures.getSupportEmail()}, subject, sb.toString(), databasesBackup, null);
        // Runs after send returns and stores the send time together with the report id.
        SettingsPrefs.setCrashReport(context, ApplicationBase.getCurrentTimeMillis(), videoUniqStr);
        return videoUniqStr;
    }

    /**
     * Same flow as sendDatabasesReport, tagged EngineLogs and carrying the zip from
     * exportLogcatZip.
     */
    public static String sendEngineLogsReport(String comment, File logsZip) {
        Context context = ApplicationBase.getAppContext();
        String videoUniqStr = currentTimestamp();

        String subject = joinTags(OPTION_ENGINE_LOGS, videoUniqStr);
        StringBuilder sb = buildReportBody(comment, subject);

        ReportSender.send("Halva", new String[]{team.anterra.player.PlayerFeatures.getSupportEmail()}, subject, sb.toString(), logsZip, null);
        SettingsPrefs.setCrashReport(context, ApplicationBase.getCurrentTimeMillis(), videoUniqStr);
        return videoUniqStr;
    }


    /**
     * Unlike the other senders, this one has no attachment: the body ends with the current logcat
     * text, and the callback is passed through to ReportSender.
     */
    public static String sendErrorReport(boolean autoReport, String comment, MailSender.ReportCallback callback) {
        Context context = ApplicationBase.getAppContext();
        String videoUniqStr = Long.toString(System.currentTimeMillis());

        // Subject example: autoReport true with comment "NPE" and id 12345 gives "Auto-Logcat *
        // 12345: CRASHING "; with comment "ANR" it stays "Auto-Logcat * 12345"; a user report
        // gives "User report * 12345".
        String subject = autoReport ? OPTION_AUTOLOGGING : OPTION_USERREPORT;
        subject += " * " + videoUniqStr;
        // When autoReport is true, equals is called on comment, so comment must not be null; an
        // ANR gets no crashing marker.
        if (autoReport && !comment.equals("ANR"))
            subject += ": CRASHING ";
        // Logcat is read at send time, so the body holds what the log buffer contains at this
        // moment, after two blank lines.
        StringBuilder sb = buildReportBody(comment, subject).append("\n").append("\n")
                .append("Logcat: ").append("\n").append(ApplicationBase.readLogcat(context));

        ReportSender.send("Halva", new String[]{team.anterra.player.PlayerFeatures.getSupportEmail()}, subject, sb.toString(), null, callback);
        SettingsPrefs.setCrashReport(context, ApplicationBase.getCurrentTimeMillis(), videoUniqStr);
        return videoUniqStr;
    }

    /**
     * Passes the tag itself as the comment, so the body opens with "DeviceInfo * id: DeviceInfo";
     * the device feature report is appended after it.
     */
    public static String sendDeviceInfoReport() {
        Context context = ApplicationBase.getAppContext();
        String videoUniqStr = currentTimestamp();

        String subject = joinTags(OPTION_DEVICEINFO, videoUniqStr);
        StringBuilder sb = buildReportBody(OPTION_DEVICEINFO, subject).append("\n").append("\n")
                .append(DeviceInfo.getFeaturesReport(context));

        ReportSender.send("Halva", new String[]{team.anterra.player.PlayerFeatures.getSupportEmail()}, subject, sb.toString(), null, null);
        SettingsPrefs.setCrashReport(context, ApplicationBase.getCurrentTimeMillis(), videoUniqStr);
        return videoUniqStr;
    }

    /**
     * Builds the shared plain-text body in this order: an optional tag-and-comment line, the
     * stored e-mail, matching device accounts, the default player, device facts, audio and debug
     * settings, limits and full build info. The builder is returned open so callers can append
     * their own sections.
     */
    public static StringBuilder buildReportBody(String comment, String tag) {
        Context context = ApplicationBase.getAppContext();
        StringBuilder sb = new StringBuilder();

        // A null or empty comment drops this header line, so the tag then appears only in the
        // subject.
        if (!TextUtils.isEmpty(comment)) {
            sb.append(tag).append(": ").append(comment).append("\n");
        }

        // A blank stored e-mail leaves its line out.
        String email = SettingsPrefs.getString(context, "email", "");
        if (!TextUtils.isEmpty(email))
            sb.append("Указанный E-mail: ").append(email).append("\n");

        // Any exception from the account lookup is printed and ignored, so the rest of the body is
        // still built.
        try {
            AccountManager accMgn = AccountManager.get(context);
            Account[] accArray = accMgn.getAccounts();
            if (accArray != null && accArray.length > 0) {
                sb.append("\n").append("Account :").append("\n");
                // Counts accounts per type so each line carries a running index: two accounts of
                // one type print as "name (type)_1" and "name (type)_2".
                HashMap<String, Integer> cache = new HashMap<>();
                for (Account acc : accArray) {
                    // Only these three account types are listed; any other type is skipped and
                    // advances no counter.
                    if (acc.type.equalsIgnoreCase("com.google")
                            || acc.type.equalsIgnoreCase("com.amazon.account")
                            || acc.type.equalsIgnoreCase("com.xiaomi")) {
                        Integer is = cache.get(acc.type);
                        is = is != null ? ++is : 1;
                        cache.put(acc.type, is);

                        sb.append(acc.name).append(" (").append(acc.type).append(")").append("_")
                                .append(is.toString()).append("\n");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // An empty display name for the default player leaves the Player line out.
        String player = team.anterra.player.SettingsPrefs.getDefaultPlayer(context).getDisplayName(context);
        if (!TextUtils.isEmpty(player)) {
            sb.append("Player: ").append(player).append("\n");
        }

        // Each pair becomes its own "key: value" line.
        for (Pair<String, String> info : DeviceInfo.getDeviceInfoList(context)) {
            sb.append("\n").append(info.first).append(": ").append(info.second);
        }

        // Yes/no answers are written as localized words; the internal-memory line inverts
        // isSystemApp, so a system app reports no.
        sb.append("\n").append("AndroidTV: ").append((DeviceInfo.isAndroidTv(context) ? "Да" : "Нет"))
                .append("\n").append("Android version: ").append(DeviceInfo.getAndroidVersion()).append("\n").append("Launcher")
                .append(DeviceInfo.isDefaultLauncher(context)).append("\n").append("Density: ").append(DeviceInfo.getDensityName(context)).append("\n")
                .append("X-Factor: ").append(Float.toString(context.getResources().getDisplayMetrics().density)).append("\n")
                .append("Screen size: ").append(DeviceInfo.getScreenSize()).append("\n")
                .append("SoftSound Enabled: ").append(team.anterra.player.SettingsPrefs.isEnableAc3(context) ? "Да" : "Нет").append("\n")
                .append("AC3 support on device: ").append(DeviceInfo.isAc3Supported() ? "Да" : "Нет").append("\n")
                .append("Debug message enabled: ").append(team.anterra.player.SettingsPrefs.isDebugMessages(context) ? "Да" : "Нет").append("\n")
                .append("Logging player enabled: ").append(team.anterra.player.SettingsPrefs.isLogging(context) ? "Да" : "Нет").append("\n")
                .append("Installed in internal memory: ").append(DeviceInfo.isSystemApp(context) ? "Нет" : "Да").append("\n")
                .append("\n").append("Limits: ").append("\n")
                .append("VoiceSearch disable: " + team.anterra.player.PlayerFeatures.isLimitedPlaybackEnabled()).append("\n")
                .append("Players disable: " + team.anterra.player.PlayerFeatures.getLimitedCountry()).append("\n")
                .append("\n").append("Full build info:").append("\n")
                .append(DeviceInfo.getBuildInfoText());

        return sb;
    }

    /**
     * Zips the media engine log folder together with a fresh logcat dump. Returns null after an
     * error toast when logging is off or the folder is missing or empty, and returns null without
     * a toast when zipping fails.
     */
    public static File exportLogcatZip(Context context) {
        if (!SettingsPrefs.isLogging(context)) {
            ToastUtils.showErrorRes(context, R.string.toast_logcat_zip_notenable);
            return null;
        }

        File mlLogDir = team.anterra.player.StorageFiles.getMediaEngineLogDir();
        if (!mlLogDir.exists()) {
            ToastUtils.showErrorRes(context, R.string.toast_logcat_zip_empty);
            return null;
        }

        // listFiles returns null for a path that is not a readable directory; that case and an
        // empty folder both get the empty toast.
        File[] logs = mlLogDir.listFiles();
        if (logs == null || logs.length == 0) {
            ToastUtils.showErrorRes(context, R.string.toast_logcat_zip_empty);
            return null;
        }

        // An older zip is deleted first so the archive holds only the files from this run.
        File zipFile = team.anterra.player.StorageFiles.getEngineZipFile();
        if (zipFile.exists()) {
            zipFile.delete();
        }

        Context appContext = ApplicationBase.getAppContext();
        // Passing false suppresses the toasts; the dump may be null, and it is handed to
        // zipDirectory as it is.
        File logcat = createLogcatFile(appContext, false);
        // exec starts logcat as a separate process and does not wait for it, so this short pause
        // gives the dump time to be written before zipping starts.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The folder path gets a trailing slash, and the logcat dump is passed as the third
        // argument.
        if (!ArchiveExtractor.zipDirectory(mlLogDir.getAbsolutePath() + "/",
                zipFile.getAbsolutePath(), logcat)) {
            zipFile = null;
        }
        return zipFile;
    }


    /**
     * Dumps the log buffer to a timestamped file through a "logcat -d -f" process. The name joins
     * fixed app labels, the API level, the device model with spaces turned into hyphens, and the
     * time to the minute; model "Box X" at API 28 gives "..._API28_Box-X_<time>.logcat". Returns
     * null when no file path is available or exec fails; message controls the toasts.
     */
    public static File createLogcatFile(Context context, boolean message) {
        String dateStr = TimeFormatter.format(System.currentTimeMillis(), "dd-MM-yyyy-HH-mm");

        String logFileName = "Halva" + "_" + "Home.TVPlayerPlus" + "_" + "2.7.164" +
                "_API" + Build.VERSION.SDK_INT + "_" + Build.MODEL.replace(" ", "-") + "_" + dateStr + ".logcat";
        File logFile = team.anterra.player.StorageFiles.getLogcatFile(logFileName);
        if (logFile != null) {
            String cmd = "logcat -d -f " + logFile.getAbsolutePath();
            try {
                Runtime.getRuntime().exec(cmd);
                if (message) {
                    ToastUtils.showWarning(context, context.getString(R.string.logcat_build).concat(logFile.getAbsolutePath()));
                }
                // Returned as soon as the process starts, so the file may still be empty or
                // growing.
                return logFile;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (message)
            ToastUtils.showErrorRes(context, R.string.logcat_error);
        return null;
    }

    /**
     * Zips the channel and EPG database files into the backup file and returns it, or returns null
     * when zipping fails.
     */
    public static File backupDatabases(Context context) {
        File databasesFile = team.anterra.player.StorageFiles.getDbBackupFile();
        if (databasesFile.exists())
            databasesFile.delete();

        File baseDB = new File("/data/data/team.halva.android.stb.home.tvplayerplus.release/databases/base.db");
        File epgDB = new File("/data/data/team.halva.android.stb.home.tvplayerplus.release/databases/epg.db");

        // The EPG checker is cancelled and both databases are closed before zipping so the copy is
        // taken from closed files; write-ahead logging is switched back on afterwards whatever the
        // zip result.
        EpgCheckerWork.cancelWork();
        team.anterra.player.ChannelDatabase.closeDatabases(context);
        team.anterra.player.epg.EpgDatabase.closeDatabase(context);

        boolean result = ArchiveExtractor.zipFiles(databasesFile.getAbsolutePath(), baseDB, epgDB);

        team.anterra.player.ChannelDatabase.enableWal(context);
        team.anterra.player.epg.EpgDatabase.enableWriteAheadLogging(context);

        return result ? databasesFile : null;
    }

    /**
     * Joins the two parts with " * ", e.g. ("EngineLogs", "12345") gives "EngineLogs * 12345".
     */
    public static String joinTags(String first, String second) {
        return first + " * " + second;
    }
}
