package team.anterra.player.cards;

import android.content.pm.PackageInfo;

/**
 * Installed app shown in the apps rows (AppCard).
 */
public class AppInfo {
    private PackageInfo info;

    public AppInfo(PackageInfo info) {
        // Kept as given; getPackageInfo returns the same object.
        this.info = info;
    }

    public PackageInfo getPackageInfo() {
        return info;
    }
}
