/*
 * Holds process-wide static state for the app: the single application instance, foreground and
 * restart flags, a debug flag, a cached time zone and locale, and an optional clock that overrides
 * system time. onCreate must run first, because getAppContext, getAppName and the helpers built on
 * them all read the instance it stores. onCreate also starts crash reporting and an ANR watchdog
 * when PlayerFeatures enables them. The static helpers use this state to open URLs or packages,
 * dump logcat and build a version row for settings screens.
 */
package team.anterra.player;

import android.content.Context;
import androidx.multidex.MultiDexApplication;
import androidx.leanback.widget.GuidedAction;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.TimeZone;

import io.fabric.sdk.android.Fabric;
import team.anterra.player.ntp.Clock;
import team.anterra.player.util.BugReport;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.DeviceInfo;
import team.anterra.player.util.DialogHelper;
import team.anterra.player.util.LocaleWrapper;
import team.anterra.player.util.PackageUtils;
import team.anterra.player.util.StringUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class ApplicationBase extends MultiDexApplication {

    /**
     * When set, getCurrentTimeMillis reads time from this clock; while it is null, system time is
     * used.
     */
    private static Clock clock;
    private static ApplicationBase instance;
    /**
     * Set true by onCreate and onMainCreated, then overwritten by setCurrentActivity with
     * DeviceInfo.isRunning; wasInBackground returns its negation.
     */
    private static boolean started;
    private static boolean restarted;
    private static boolean debugEnabled;
    /**
     * Filled lazily by getTimeZone and cleared by resetTimeZone, so a changed setting takes effect
     * only after a reset.
     */
    private static TimeZone timeZone;

    private static Locale locale;

    public static void setDebugEnabled(boolean debug){
        debugEnabled = debug;
    }

    public static boolean isDebugEnabled(){
        return debugEnabled;
    }

    /**
     * Uses the app_name string as the app title passed to launchUrl.
     */
    public static void launchWithDefaults(Context context, String url, String title, String word, String text) {
        launchUrl(context, url, getAppName(), title, word, text);
    }

    // Shows the text in a dialog if present, otherwise opens the combined target as a package or shows it
    public static void launchUrl(Context context, String url, String appTitle, String title, String word, String text) {
        String combined = StringUtils.concat(new String[] {word, title});
        // Non-empty text wins even when word and title are also set; if text and the combined
        // value are both empty, nothing is shown.
        if(!TextUtils.isEmpty(text)){
            DialogHelper.show(context, url, text, combined);
        }else if(!TextUtils.isEmpty(combined)){
            if(CommonUtils.isPackageName(combined)){
                PackageUtils.open(context, combined, url, appTitle);
            } else {
                DialogHelper.show(context, url, combined, "");
            }
        }
    }

    public static String readLogcat(Context context) {

        StringBuilder log=new StringBuilder();
        try {
            // The -d flag makes logcat dump its current buffer and exit, so readLine reaches end
            // of stream and the loop ends.
            Process process = Runtime.getRuntime().exec(new String[]{"logcat","-d"});
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()),4096);

            String line;
            String separator = System.getProperty("line.separator");

            while ((line = bufferedReader.readLine()) != null) {
                log.append(line);
                log.append(separator);
            }

        } catch (Exception e) {
            // On any failure the lines read so far are still returned, which may be an empty
            // string.
            e.printStackTrace();
        }

        return log.toString();
    }

    public static int getAccentColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorOrbSearch, R.color.base_brand_orb_search);
    }

    public static String getAppName() {
        return ApplicationBase.getAppContext().getString(R.string.app_name);
    }


    public static GuidedAction createVersionAction(Context context) {
        // The fixed negative id keeps this action apart from the small non-negative ids that other
        // actions use. Cast to int it is 2, so the row is info only and a click reaches no handler.
        return new GuidedAction.Builder(context).id(-9223372036854775806L).infoOnly(true).title(getAppName()).description(context.getString(R.string.setting_info_version_title)+": "+DeviceInfo.getVersionName()).icon(R.mipmap.ic_launcher).build();
    }

    public static Context getAppContext(){
        // Throws NullPointerException if called before onCreate has stored the instance.
        return getInstance().getApplicationContext();
    }

    public static long getCurrentTimeMillis(){
        return ApplicationBase.clock != null ? ApplicationBase.clock.getTime() : System.currentTimeMillis();
    }

    public static ApplicationBase getInstance(){
        return instance;
    }

    public TimeZone getTimeZone(Context context){
        if(timeZone == null){
            String timeZoneId = SettingsPrefs.getTimeZone(context);
            // An empty setting falls back to the device default; an id that Java does not
            // recognise yields GMT from TimeZone.getTimeZone.
            timeZone = TextUtils.isEmpty(timeZoneId) ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneId);
        }
        return timeZone;
    }

    public static boolean wasInBackground(){
        return !started;
    }

    // Set when the app is restarted, read while the main screen decides how to resume.
    public static boolean isWakingUp(){
        return restarted;
    }

    public static void setRestarted(boolean value){
        restarted = value;
    }

    public static void onMainCreated(){
        started = true;
    }

    public static void setCurrentActivity(Context context){
        started = DeviceInfo.isRunning(context);
    }

    public Clock getClock(){
        return ApplicationBase.clock;
    }

    public void setClock(Clock clock){
        ApplicationBase.clock = clock;
    }

    @Override
    protected void attachBaseContext(Context context) {
        // The context is wrapped before it reaches super, so the application's resources come from
        // the wrapped context.
        super.attachBaseContext(LocaleWrapper.wrap(context));
    }

    public Locale getLocale(){
        // Caches the default locale on first call, so later changes to the default are not seen.
        if(locale == null)
            locale = Locale.getDefault();
        return locale;
    }

    public void resetTimeZone(){
        timeZone = null;
    }

    public void startAnrWatchdog(){
        ANRWatchDog mAnrWatchDog = new ANRWatchDog();
        // With this set, ANRs are reported even while a debugger is attached.
        mAnrWatchDog.setIgnoreDebugger(true);
        mAnrWatchDog.setANRListener(new ANRWatchDog.ANRListener() {
            @Override
            public void onAppNotResponding(ANRError error) {
                // Each detected hang sends one error report tagged "ANR" through BugReport.
                BugReport.sendErrorReport(true, "ANR", null);
            }
        });
        mAnrWatchDog.start();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The instance is stored before anything else so the feature checks and watchdog can reach
        // the app context.
        instance = this;
        started = true;
        if(PlayerFeatures.isCrashlyticsEnabled()){
            Fabric.with(this, new Crashlytics());
        }

        if(PlayerFeatures.isAnrWatchdogEnabled()){
            startAnrWatchdog();
        }
    }
}
