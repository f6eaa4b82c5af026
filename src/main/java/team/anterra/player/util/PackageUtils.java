/*
 * Wraps PackageManager queries and activity starts used to list, describe and open installed apps
 * and system settings screens. Lookups prefer TV (leanback) entry points and banners where the API
 * level allows, and fall back to the regular launcher intent, the logo or a drawable bundled with
 * this app. Most methods catch exceptions themselves and report failure as a false or null return
 * or an error toast instead of throwing. getLaunchablePackages sorts installed packages with
 * LabelComparator and keeps those isLaunchable accepts, leaving out this app itself.
 */
package team.anterra.player.util;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import team.anterra.player.ApplicationBase;
import team.anterra.player.webview.ActivityWebview;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class PackageUtils {

    /**
     * A package counts as launchable when it has a regular launcher intent or, from Lollipop on, a
     * leanback launcher intent; below Lollipop only the regular intent can qualify.
     */
    static boolean isLaunchable(Context context, PackageInfo pi) {
        boolean launchableTV;
        boolean launchableMobile;

        PackageManager pm = context.getPackageManager();
        launchableMobile = pm.getLaunchIntentForPackage(pi.packageName) != null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            launchableTV = pm.getLeanbackLaunchIntentForPackage(pi.packageName) != null;
        } else {
            launchableTV = false;
        }

        // Both lookups have already run, so the non-short-circuit OR gives the same result as ||.
        return launchableTV | launchableMobile;
    }

    public static boolean hasLeanbackLauncher(Context context, String packageName){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PackageManager pm = context.getPackageManager();
            return pm.getLeanbackLaunchIntentForPackage(packageName) != null;
        }
        return false;
    }

    /**
     * Treats a package as a game if any of these holds, checked in order: the game flag is set,
     * its manifest meta-data has a games-services app id or isGame set to true, or it lists a
     * gamepad among its required features. A package that is not installed returns false after the
     * exception is logged.
     */
    public static boolean isGame(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);

            // FLAG_IS_GAME comes from the manifest's isGame attribute.
            if((info.flags & ApplicationInfo.FLAG_IS_GAME) > 0){
                return true;
            }

            if (info.metaData != null) {
                Bundle metaData = info.metaData;
                if (metaData.containsKey("com.google.android.gms.games.APP_ID")) {
                    return true;
                }
                if (metaData.getBoolean("isGame"))
                    return true;
            }

            PackageInfo pi = context.getPackageManager().
                    getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);

            FeatureInfo[] fi = pi.reqFeatures;
            if (fi != null) {
                for (FeatureInfo feature : fi) {
                    if (feature.name == null)
                        continue;

                    // The first gamepad entry decides the result: nonzero flags (the required
                    // flag) mean a game, and zero means not a game, without checking later
                    // features.
                    if (feature.name.equals(PackageManager.FEATURE_GAMEPAD))
                        return feature.flags > 0;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean openOwnAppSettings(Context context) {
        return openAppDetailsSettings(context, context.getPackageName());
    }

    /**
     * Starts the TV settings main screen by its explicit component; if that start throws, it opens
     * the generic system settings instead.
     */
    public static void openTvSettings(Context context) {
        try {
            ComponentName componentName = new ComponentName(
                    "com.android.tv.settings",
                    "com.android.tv.settings.MainSettings");
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.setComponent(componentName);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            openSystemSettings(context);
        }
    }

    /**
     * Opens the TV settings network screen and returns true when the TV settings app is present.
     * Otherwise, or if the start throws, it falls back to the generic settings screen and returns
     * false even when that fallback opens.
     */
    public static boolean openNetworkSettings(Context context) {
        try {
            if (team.anterra.player.PlayerFeatures.hasTvSettingsApp(context)) {
                ComponentName componentName = new ComponentName(
                        "com.android.tv.settings",
                        "com.android.tv.settings.connectivity.NetworkActivity");
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setComponent(componentName);
                context.startActivity(intent);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        openSystemSettings(context);
        return false;
    }

    public static boolean openSystemSettings(Context context) {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            // NEW_TASK lets callers pass a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        return isPackageInstalled(packageManager, packageName);
    }

    /**
     * Any exception, including NameNotFoundException for an absent package, counts as not
     * installed.
     */
    public static boolean isPackageInstalled(PackageManager packageManager, String packageName) {
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * When isAmazonDevice is true, opens that device's store link directly. Otherwise it tries the
     * market: scheme first and, if no app handles it, falls back to the store's web page. The last
     * startActivity has no catch, so a missing handler there throws ActivityNotFoundException to
     * the caller.
     */
    public static void openStorePage(Context context, String packageId) {
        Intent intent;

        if (DeviceInfo.isAmazonDevice()) {
            Uri uri = Uri.parse("amzn://apps/android?p=" + packageId);
            intent = new Intent(Intent.ACTION_VIEW, uri);
        } else {
            try {
                Uri uri = Uri.parse("market://details?id=" + packageId);
                context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return;
            } catch (ActivityNotFoundException ex) {
                // no market app, fall back to the web page
            }

            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageId);
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        context.startActivity(intent);
    }

    /**
     * From Lollipop on, starts the leanback intent when one exists and otherwise delegates to
     * launchApp; below Lollipop only launchApp is used.
     */
    public static boolean launchAppPreferLeanback(Context context, String packageId) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Intent intent = context.getPackageManager().getLeanbackLaunchIntentForPackage(packageId);
                if (intent != null) {
                    context.startActivity(intent);
                } else {
                    launchApp(context, packageId);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return launchApp(context, packageId);
    }

    /**
     * Starts the package's regular launcher intent. A package without one gets an error toast but
     * still returns true; an exception gets the same toast and returns false.
     */
    public static boolean launchApp(Context context, String packageId) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageId);
            if (intent != null) {
                context.startActivity(intent);
            } else {
                ToastUtils.showErrorRes(context, R.string.toast_cant_run_app);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        ToastUtils.showErrorRes(context, R.string.toast_cant_run_app);
        return false;
    }

    /**
     * Starts the package when it is installed, otherwise shows its store page. The url and title
     * of the launch request are not needed for either.
     */
    public static void open(Context context, String packageName, String url, String title) {
        if (isAppInstalled(context, packageName)) {
            launchAppPreferLeanback(context, packageName);
        } else {
            openStorePage(context, packageName);
        }
    }

    /**
     * Opens the system app-details screen through a package: URI, e.g. "package:com.example.app";
     * returns false if the activity could not be started.
     */
    public static boolean openAppDetailsSettings(Context context, String packageId) {
        try {
            Intent details = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            details.setData(Uri.parse("package:" + packageId));

            context.startActivity(details);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns "unknown" when the package is not installed.
     */
    public static String getAppLabel(Context context, String packageId) {
        String str = "unknown";
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(packageId, 0);
            str = pm.getApplicationLabel(ai).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return str;
    }


    /**
     * Picks a tile image in this order: the application banner, then an activity banner or logo
     * from the launch intents, then the application logo, then a drawable bundled with this app
     * and named after the package. The first three steps run only from API 20; below that only the
     * bundled drawable is tried. Returns null when nothing is found.
     */
    public static Drawable getPackageIcon(Context context, PackageInfo pi) {
        Drawable icon = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                Drawable _icon = pi.applicationInfo.loadBanner(context.getPackageManager());
                if(_icon != null){
                    icon = _icon;
                } else {
                    icon = getPackageIconByName(context, pi.packageName);
                    if(icon == null) {
                        icon = pi.applicationInfo.loadLogo(context.getPackageManager());
                    }
                }
            }
            if(icon == null) {
                icon = getResourceIconByPackage(context, pi.packageName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return icon;
    }

    /**
     * Tries the leanback launch activity first, then the regular one;
     * getLeanbackLaunchIntentForPackage exists only from Lollipop, so callers must check the API
     * level before calling.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Drawable getPackageIconByName(Context context, String packageName) {
        try {
            // A null intent makes getActivityIcon return null, so the lookup moves on to the
            // regular launcher intent.
            Intent intent = context.getPackageManager().getLeanbackLaunchIntentForPackage(packageName);
            Drawable result = getActivityIcon(context, intent);
            if (result != null) {
                return result;
            }
            return getActivityIcon(context, context.getPackageManager().getLaunchIntentForPackage(packageName));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the banner or, failing that, the logo of the activity the intent points to
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT_WATCH)
    public static Drawable getActivityIcon(Context context, Intent intent) {
        try {
            if (intent != null) {
                ComponentName cmp = intent.getComponent();
                // Resources are taken from the target package because banner and logo are resource
                // ids in that package's own table.
                Resources res = context.getPackageManager().getResourcesForApplication(cmp.getPackageName());
                ActivityInfo actInfo = context.getPackageManager().getActivityInfo(cmp, PackageManager.GET_ACTIVITIES);
                // Zero means the attribute is unset; the plain icon attribute is never used here.
                if (actInfo.banner != 0) {
                    return res.getDrawable(actInfo.banner);
                } else if (actInfo.logo != 0) {
                    return res.getDrawable(actInfo.logo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Resolves the default handler for HOME and returns true only if its package is this app; no
     * default or any exception gives false.
     */
    public static boolean isDefaultLauncher(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo def = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            List<ResolveInfo> lst = def != null ? Collections.singletonList(def) : null;
            if (lst != null) {
                for (ResolveInfo info : lst) {
                    // This reports whether this app is the chosen default for HOME.
                    if (info.activityInfo.packageName.equals("team.halva.android.stb.home.tvplayerplus.release")) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sorting happens before filtering, so the result keeps label order.
     */
    public static ArrayList<PackageInfo> getLaunchablePackages(Context ctx) {
        ArrayList<PackageInfo> packs = new ArrayList<>();

        PackageManager pm = ctx.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);

        Collections.sort(packages, new LabelComparator(ctx));

        for (PackageInfo pi : packages) {

            if (!isLaunchable(ctx, pi))
                continue;

            try {
                // Leaves out this app by package name, compared without regard to case.
                if (!pi.applicationInfo.packageName
                        .equalsIgnoreCase("team.halva.android.stb.home.tvplayerplus.release"))
                    packs.add(pi);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return packs;
    }

    /**
     * Maps a package name to a bundled drawable name by turning dots into underscores, so
     * "com.example.app" looks up drawable com_example_app. getIdentifier returns 0 when no such
     * drawable exists, and the method then returns null.
     */
    public static Drawable getResourceIconByPackage(Context context, String packageName) {
        try {
            String packageDrawable = packageName.replace(".", "_");
            int drawableId = context.getResources().getIdentifier(packageDrawable, "drawable", context.getPackageName());
            if(drawableId > 0) {
                return context.getResources().getDrawable(drawableId);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the plain application icon, or null if loading throws.
     */
    public static Drawable loadPackageIcon(Context context, PackageInfo pi){
        try {
            return pi.applicationInfo.loadIcon(context.getPackageManager());
        } catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns an empty string when the label cannot be loaded, unlike getAppLabel, which returns
     * "unknown".
     */
    public static String getPackageLabel(Context context, PackageInfo pi) {
        String exname = "";
        try {
            PackageManager pm = context.getPackageManager();
            exname = pi.applicationInfo.loadLabel(pm).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exname;
    }

    /**
     * Orders packages by loaded label using case-sensitive String.compareTo; both labels are
     * loaded again from PackageManager on every comparison.
     */
    public static class LabelComparator implements Comparator<PackageInfo> {
        Context context;

        public LabelComparator(Context ctx) {
            context = ctx;
        }

        @Override
        public int compare(PackageInfo pi1, PackageInfo pi2) {
            // A null entry, or a label that fails to load, compares as equal to the other entry.
            if (pi1 == null || pi2 == null)
                return 0;

            try {
                return pi1.applicationInfo.loadLabel(context.getPackageManager()).toString().compareTo(
                        pi2.applicationInfo.loadLabel(context.getPackageManager()).toString()
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }
    }

    /**
     * Opens a URL in an external app through ACTION_VIEW when the external-browser setting is on,
     * and otherwise in the in-app web view with the given title and subtitle. Only the external
     * path can fail: a missing handler shows a toast and returns false, while the web view path
     * always returns true.
     */
    public static boolean openUrl(Context context, String url, String title, String subTitle) {
        team.anterra.player.ContentLoader.isConnected();
        if (team.anterra.player.SettingsPrefs.isExternalBrowser(context)) {
            try {
                ApplicationBase.setDebugEnabled(true);
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.showErrorRes(context, R.string.toast_app_open_url);
                return false;
            }
        } else {
            ActivityWebview.start2(context, title, subTitle, url);
        }
        return true;
    }
}
