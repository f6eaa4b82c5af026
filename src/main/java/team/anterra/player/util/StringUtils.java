/*
 * Static string helpers for display and parsing: joining and labelling values, formatting byte
 * counts and key-value lines, pulling substrings, colours and extensions out of text, and reading
 * a local file as text. Several of them turn null or empty input into "" or null rather than
 * throwing.
 */
package team.anterra.player.util;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Locale;

/**
 * String helpers. Joins skip null and empty parts.
 */
public class StringUtils {

    /**
     * Reads a local file as text in its detected encoding; null on a read error.
     */
    public static String readLocal(String path) {
        try {
            File file = new File(path);
            // The charset comes from CommonUtils.detectEncoding; any failure, from a missing file
            // to an unsupported charset, ends in the catch and gives null.
            Reader reader = new InputStreamReader(new FileInputStream(file), CommonUtils.detectEncoding(file));
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[8192];
            int n;
            try {
                while ((n = reader.read(buffer)) != -1) {
                    sb.append(buffer, 0, n);
                }
            } finally {
                reader.close();
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // join(", ", "a", "", null, "b"): "a, b"
    public static String join(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        if (parts != null) {
            for (String part : parts) {
                if (!TextUtils.isEmpty(part)) {
                    // The separator is added only once something has been written, so skipped
                    // parts leave no leading or doubled separators.
                    if (sb.length() > 0) sb.append(separator);
                    sb.append(part);
                }
            }
        }
        return sb.toString();
    }

    // join(new long[]{1, 2}, ","): "1,2"
    public static String join(long[] values, String separator) {
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                // Unlike the String join, every value is kept, zeros included.
                if (i > 0) sb.append(separator);
                sb.append(values[i]);
            }
        }
        return sb.toString();
    }

    // joinLabel(": ", "LABEL", "value"): "LABEL: value"; an empty value gives ""
    public static String joinLabel(String separator, String label, String value) {
        return TextUtils.isEmpty(value) ? "" : label + separator + value;
    }

    public static String concat(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // concat("a", null, "b") gives "ab".
            if (part != null) sb.append(part);
        }
        return sb.toString();
    }

    // Country name of the worldwide mode code, e.g. "DE": "Germany"
    public static String getWorldwideModeLabel(String mode) {
        // An empty code gives "" rather than the name of an empty country.
        return TextUtils.isEmpty(mode) ? "" : new Locale("", mode).getDisplayCountry();
    }

    public static String firstNotEmpty(String[] values) {
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) return value;
        }
        // Every value empty or null gives null.
        return null;
    }

    public static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String repeat(String s, int count) {
        StringBuilder sb = new StringBuilder();
        // A count of zero or less gives "".
        for (int i = 0; i < count; i++) {
            sb.append(s);
        }
        return sb.toString();
    }

    // parseColor("#ff0000", 0): 0xffff0000; an unreadable colour gives defColor
    public static int parseColor(String color, int defColor) {
        try {
            // A null colour throws inside the try as well and also gives defColor; surrounding
            // spaces are trimmed first.
            return Color.parseColor(color.trim());
        } catch (Exception e) {
            return defColor;
        }
    }

    // between("udp://@239.1.1.1:1234", "://@", ":"): "239.1.1.1"; null when not found
    public static String between(String s, String start, String end) {
        if (s == null) return null;
        int from = s.indexOf(start);
        if (from < 0) return null;
        from += start.length();
        // The end is searched only after the start marker, so the ':' in "://@" is passed over:
        // from is 3 + 4 = 7, to is 16, giving substring(7, 16).
        int to = s.indexOf(end, from);
        return to < 0 ? null : s.substring(from, to);
    }

    // Trimmed text, "" for null
    public static String normalize(String s) {
        return s == null ? "" : s.trim();
    }

    // "a: b" lines joined by lineSeparator
    public static String formatPairs(ArrayList<Pair<String, String>> pairs, String separator, String lineSeparator) {
        StringBuilder sb = new StringBuilder();
        for (Pair<String, String> pair : pairs) {
            if (sb.length() > 0) sb.append(lineSeparator);
            // A null half is written as "null".
            sb.append(pair.first).append(separator).append(pair.second);
        }
        return sb.toString();
    }

    // formatBytes(1536): "1.5 KB"
    public static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        // Each round divides by 1024 and moves one unit up, stopping at TB: 1048576 becomes 1024.0
        // at KB, then 1.0 at MB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal point a '.' whatever the device language.
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    // First non-empty line of a list, trimmed; "" when there is none
    public static String extractUrl(String s) {
        if (s != null) {
            // Splits on both "\n" and "\r\n", so Windows line endings leave no trailing '\r'.
            for (String line : s.split("\\r?\\n")) {
                if (!TextUtils.isEmpty(line.trim())) return line.trim();
            }
        }
        return "";
    }

    // A file name made from a url: characters other than letters, digits, '.', '-', '_' become '_'
    public static String sanitize(String url) {
        return url == null ? null : url.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    // getExtension("list.m3u"): "m3u"; no dot gives ""
    public static String getExtension(String name) {
        // The last dot counts, so "a.tar.gz" gives "gz"; a trailing dot gives "".
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static String[] getStrings(Context context, int[] resIds) {
        String[] result = new String[resIds.length];
        for (int i = 0; i < resIds.length; i++) {
            // The strings keep the order of resIds.
            result[i] = context.getString(resIds[i]);
        }
        return result;
    }
}
