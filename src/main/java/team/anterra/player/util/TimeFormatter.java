package team.anterra.player.util;

import android.content.Context;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import team.anterra.player.ApplicationBase;
import team.anterra.player.SettingsPrefs;

/**
 * Time formatting in the time zone chosen in the settings (the device zone when none is set).
 * Times are epoch milliseconds.
 */
public class TimeFormatter {

    private static TimeZone getZone() {
        Context context = ApplicationBase.getAppContext();
        // Before the app context exists, the device zone is used.
        String id = context != null ? SettingsPrefs.getTimeZone(context) : null;
        // An id that TimeZone does not know gives GMT, not the device zone.
        return TextUtils.isEmpty(id) ? TimeZone.getDefault() : TimeZone.getTimeZone(id);
    }

    private static Calendar getCalendar(long time) {
        Calendar calendar = Calendar.getInstance(getZone());
        calendar.setTimeInMillis(time);
        return calendar;
    }

    public static String format(long time, String pattern) {
        // A new formatter for each call, because SimpleDateFormat instances are not safe to share
        // between threads.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        sdf.setTimeZone(getZone());
        return sdf.format(time);
    }

    // Midnight of the day holding time
    public static long getDayStart(long time) {
        Calendar calendar = getCalendar(time);
        // Midnight in the settings zone, which can be a different instant from midnight in the
        // device zone.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    // Start of the hour holding time
    public static long alignToSlot(long time) {
        // Slots are whole hours: 10:47:12.345 gives 10:00:00.000.
        Calendar calendar = getCalendar(time);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    // "10:00 - 11:30"
    public static String formatTimeRange(long start, long end) {
        return formatTime(start) + " - " + formatTime(end);
    }

    // "12:34"
    public static String formatTime(long time) {
        return format(time, "HH:mm");
    }

    // "31.12.2019"
    public static String formatDate(long time) {
        return format(time, "dd.MM.yyyy");
    }

    // "Tue, 31 Dec"
    public static String formatDay(long time) {
        return format(time, "EEE, d MMM");
    }

    // "31.12.2019 12:34:56"
    public static String formatTimestamp(long time) {
        return format(time, "dd.MM.yyyy HH:mm:ss");
    }

    // Seconds as "1:02:03" or "02:03"; below zero shows as zero
    public static String formatDuration(Long seconds) {
        // 3723 gives "1:02:03" and 123 gives "02:03". Hours are not padded and have no upper
        // limit.
        long s = Math.max(0, seconds);
        if (s >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
        }
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    // Milliseconds, shown like formatDuration(Long)
    public static String formatDuration(long millis) {
        // Long.valueOf selects the seconds overload rather than recursing. Truncates: 1999 ms
        // shows as one second.
        return formatDuration(Long.valueOf(millis / 1000));
    }

    // Milliseconds as whole seconds, for url templates
    public static String formatSeconds(long time) {
        // Integer division truncates toward zero.
        return String.valueOf(time / 1000);
    }

    // Milliseconds as whole minutes, for url templates
    public static String formatMinutes(long time) {
        return String.valueOf(time / 60000);
    }

    // formatOffset(10800000): "GMT+03:00"
    public static String formatOffset(long offsetMillis) {
        // The sign comes from the input and the digits from its magnitude: -19800000 gives 330
        // minutes, "GMT-05:30".
        long minutes = Math.abs(offsetMillis) / 60000;
        return String.format(Locale.US, "GMT%s%02d:%02d", offsetMillis < 0 ? "-" : "+", minutes / 60, minutes % 60);
    }

    // A time difference in milliseconds as seconds, the unit of the archive depth
    public static long elapsed(long delta) {
        return delta / 1000;
    }
}
