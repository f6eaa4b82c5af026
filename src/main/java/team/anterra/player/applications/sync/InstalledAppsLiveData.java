/*
 * A process-wide LiveData of installed launchable apps, grouped into TV apps, other apps and games
 * under fixed negative ids, each group paired with its display label. getInstance creates the
 * single instance on first use and starts a load. Each refresh runs loadApps on a new thread and
 * posts the result. While the LiveData has active observers, a broadcast receiver for package add,
 * install and remove events triggers a refresh, and it is unregistered when the last observer goes
 * inactive.
 */
package team.anterra.player.applications.sync;

import androidx.lifecycle.LiveData;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.util.LongSparseArray;
import android.util.Pair;

import java.util.ArrayList;

import team.anterra.player.cards.AppInfo;
import team.anterra.player.util.PackageUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class InstalledAppsLiveData extends LiveData<LongSparseArray<Pair<String, ArrayList<AppInfo>>>> {

    /**
     * Created lazily by getInstance and then reused for the rest of the process.
     */
    private static InstalledAppsLiveData instance;

    /**
     * Holds the application context so the static instance keeps no activity alive.
     */
    private Context appContext;
    /**
     * Tracks registration so unregisterReceiver is only called after onActive has registered the
     * receiver.
     */
    private boolean receiverRegistered;

    /**
     * Any matching package broadcast reloads the full app list. Exceptions are printed so a failed
     * reload cannot escape the callback.
     */
    BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                refresh();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    private InstalledAppsLiveData(Context appContext) {
        this.appContext = appContext.getApplicationContext();
        receiverRegistered = false;
    }

    private ArrayList<AppInfo> wrapPackages(ArrayList<PackageInfo> packages) {
        final ArrayList<AppInfo> items = new ArrayList<>();
        for (PackageInfo info : packages) {
            items.add(new AppInfo(info));
        }
        return items;
    }

    public static void init(Context appContext) {
    }

    Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on a background thread, so the result is delivered with postValue, and
            // observers receive it on the main thread.
            postValue(loadApps());
        }
    };

    /**
     * The game check comes first, so a game with a leanback launcher goes to games. Empty groups
     * are left out. The keys are -3 for TV, -2 for non-TV and -1 for games, and LongSparseArray
     * keeps keys in ascending order, so iteration yields TV, then non-TV, then games.
     */
    private LongSparseArray<Pair<String, ArrayList<AppInfo>>> loadApps() {
        final LongSparseArray<Pair<String, ArrayList<AppInfo>>> result = new LongSparseArray<Pair<String, ArrayList<AppInfo>>>();

        final ArrayList<PackageInfo> packages = PackageUtils.getLaunchablePackages(appContext);
        final ArrayList<PackageInfo> nonTvApps = new ArrayList<>();
        final ArrayList<PackageInfo> games = new ArrayList<>();
        final ArrayList<PackageInfo> tvApps = new ArrayList<>();

        for (PackageInfo info : packages) {
            if (PackageUtils.isGame(appContext, info.packageName)) {
                games.add(info);
            } else if (PackageUtils.hasLeanbackLauncher(appContext, info.packageName)) {
                tvApps.add(info);
            } else {
                nonTvApps.add(info);
            }
        }

        if (tvApps.size() > 0) {
            final Pair<String, ArrayList<AppInfo>> pair = new Pair<>(
                    appContext.getResources().getString(R.string.applications_tv),
                    wrapPackages(tvApps));
            result.put(-3L, pair);
        }
        if (nonTvApps.size() > 0) {
            final Pair<String, ArrayList<AppInfo>> pair = new Pair<>(
                    appContext.getResources().getString(R.string.applications_nontv),
                    wrapPackages(nonTvApps));
            result.put(-2L, pair);
        }
        if (games.size() > 0) {
            final Pair<String, ArrayList<AppInfo>> pair = new Pair<>(
                    appContext.getResources().getString(R.string.applications_games),
                    wrapPackages(games));
            result.put(-1L, pair);
        }
        return result;
    }

    /**
     * Only the first call creates the instance and starts a load. Later calls return the existing
     * instance without refreshing.
     */
    public static InstalledAppsLiveData getInstance(Context context) {
        if (instance == null) {
            instance = new InstalledAppsLiveData(context.getApplicationContext());
            instance.refresh();
        }

        return instance;
    }

    private void unregisterPackageReceiver() {
        if ((packageReceiver != null) && receiverRegistered) {
            try {
                appContext.unregisterReceiver(packageReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Starts a new thread on every call.
     */
    public void refresh() {
        new Thread(loadRunnable).start();
    }

    @Override
    protected void onActive() {
        // Registered only while observers are active. Package changes made while inactive are not
        // picked up until refresh() runs again.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_INSTALL);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        appContext.registerReceiver(packageReceiver, filter);
        receiverRegistered = true;
    }

    @Override
    protected void onInactive() {
        unregisterPackageReceiver();
        receiverRegistered = false;
    }

}
