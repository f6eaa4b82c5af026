/*
 * Holds fixed string arrays: two default list addresses, one default group name, and a shared
 * empty array.
 */
package team.anterra.player;

public final class AppConstants {
    public static final String[] defaultUrls = new String[]{"http://lists.example/raw/first", "http://lists.example/raw/second"};
    public static final String[] defaultGroups = new String[]{"demouser"};
    public static final String[] emptyUrls = new String[0];
}
