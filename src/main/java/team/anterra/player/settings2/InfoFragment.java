/*
 * Shows a leanback guided-step screen of device, network, version and time information, with
 * nested screens for system features and storage use. buildActions creates the rows, many with no
 * description yet. onResume then fills them through refreshDescriptions and
 * refreshConnectionCheck, whose background tasks write results back into rows looked up by id.
 * Clicks are dispatched by the same ids, either to dialogs or to the nested fragments declared
 * below. Tapping the version row quickly enough sets developerMode, which rebuilds the list with
 * the extra developer rows. MemoryFragment leads to FreeMemoryFragment and UsedMemoryFragment, and
 * UsedMemoryFragment measures files and directories on disk.
 */
package team.anterra.player.settings2;

import android.app.Activity;
import androidx.lifecycle.Observer;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.content.res.AppCompatResources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import team.anterra.player.ApplicationBase;
import team.anterra.player.ContentLoader;
import team.anterra.player.OptionLabels;
import team.anterra.player.PlayerFeatures;
import team.anterra.player.StorageFiles;
import team.anterra.player.network.SourceCheckResult;
import team.anterra.player.network.SourceCheckTask;
import team.anterra.player.ntp.NtpFetchTask;
import team.anterra.player.overlay.ChevronActionsStylist;
import team.anterra.player.settings.SleepState;
import team.anterra.player.updatecheck.UpdateCheckTask;
import team.anterra.player.updatework.ActivityUpdate;
import team.anterra.player.util.CaseUtils;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.DeviceInfo;
import team.anterra.player.util.DialogHelper;
import team.anterra.player.util.ImageLoader;
import team.anterra.player.util.StringUtils;
import team.anterra.player.util.TimeFormatter;
import team.anterra.player.util.ToastUtils;
import team.anterra.player.works.sleep.SleepModeData;
import team.halva.android.stb.home.tvplayerplus.release.R;

/**
 * Rows are addressed by numeric id throughout: buildActions assigns them, the refresh methods and
 * task callbacks find them with findActionById, and onGuidedActionClicked switches on the same
 * ids. Changing a row's id therefore means changing it in all three places.
 */
public class InfoFragment extends BaseGuidedFragment {

    /**
     * Counts recent clicks on the version row (id 5). It is incremented by registerClick and set
     * back to 0 by clickResetHandler when no click arrives for 1.5 seconds.
     */
    int devClickCount = 0;

    /**
     * Runs on the thread that created the fragment, which is the main thread for a fragment. Any
     * message it receives clears the click counters, so the delayed message 1 posted by
     * registerClick acts as an inactivity timeout.
     */
    Handler clickResetHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            devClickCount = 0;
            clickFlag = 0;
            return true;
        }
    });

    /**
     * When true, buildActions adds the developer-only rows and fetchNtpTime is allowed to run.
     * onCreate resets it to false, so it never survives a new fragment instance.
     */
    boolean developerMode;

    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    /**
     * Drops any pending reset before posting a new one, so the counter clears 1.5 seconds after
     * the last click rather than the first. With clicks at 0 s, 1.0 s and 2.0 s the count reaches
     * 3; a pause longer than 1.5 s then resets it to 0.
     */
    private void registerClick() {
        devClickCount++;
        clickResetHandler.removeMessages(1);
        clickResetHandler.sendEmptyMessageDelayed(1, 1500);
    }

    /**
     * Turns off every row that neither opens a sub-screen nor has a description, so clicking it
     * cannot open an empty dialog. Rows are only ever disabled here; row 3 is the only one
     * re-enabled later, by the source check result.
     */
    private void disableEmptyActions() {
        for (GuidedAction action : getActions()) {
            if (!action.hasNext() && TextUtils.isEmpty(action.getLabel2())) {
                action.setEnabled(false);
            }
        }
    }

    /**
     * Fills the rows whose values can change between visits (auth id, local IPv4, version name,
     * AC3 support) and redraws each one by position. Rows 1, 2, 5 and 8 are always created by
     * buildActions, so their lookups are not null-checked.
     */
    public void refreshDescriptions() {
        FragmentActivity activity = getActivity();
        findActionById(1).setDescription(DeviceInfo.getAuthId(activity));
        findActionById(2).setDescription(DeviceInfo.getLocalIpv4());
        findActionById(5).setDescription(DeviceInfo.getVersionName());
        // Index 0 of the supported-labels array is used when AC3 is supported, index 1 otherwise.
        findActionById(8).setDescription(OptionLabels.getSupportedLabels()[DeviceInfo.isAc3Supported() ? 0 : 1]);
        notifyActionChanged(findActionPositionById(1));
        notifyActionChanged(findActionPositionById(2));
        notifyActionChanged(findActionPositionById(5));
        notifyActionChanged(findActionPositionById(8));

        // Row 10 exists only when the update-check feature is on, so its lookup may return null.
        GuidedAction updateAction = findActionById(10);
        if(updateAction != null) {
            updateAction.setDescription(UpdateCheckTask.getLastCheckText(activity));
            notifyActionChanged(findActionPositionById(10));
        }

        // Runs after the descriptions are set, so only rows still left empty, such as row 3 before
        // its check finishes, are disabled.
        disableEmptyActions();
        refreshNetworkInfo();
    }

    /**
     * Updates the network type row (19) and the sleep-state row (20). It is called from
     * refreshDescriptions and from the sleep-state observer set up in onCreate.
     */
    public void refreshNetworkInfo() {
        // The observer is bound to the activity's lifecycle rather than the fragment's, so it can
        // fire after this fragment has been detached, when getActivity and row lookups are no
        // longer usable.
        if(!isAdded()) {
            return;
        }

        Activity activity = getActivity();

        GuidedAction netAction = findActionById(19);
        if(netAction != null) {
            netAction.setDescription(DeviceInfo.getNetworkType(activity));
            notifyActionChanged(findActionPositionById(19));
        }

        GuidedAction sleepAction = findActionById(20);
        if(sleepAction != null) {
            sleepAction.setDescription(SleepModeData.getStateText(activity));
            notifyActionChanged(findActionPositionById(20));
        }
    }

    /**
     * Starts the NTP fetch and the source check when the connection check passes, and does nothing
     * otherwise. The source check fills the external IP row (3) asynchronously.
     */
    public void refreshConnectionCheck() {
        if(!ContentLoader.checkConnection(true)) {
            return;
        }

        // Passes false because the connection was just checked above with true. fetchNtpTime also
        // returns at once unless developer mode and the NTP feature are both on.
        fetchNtpTime(false);

        SourceCheckTask task = new SourceCheckTask(getActivity(), new SourceCheckTask.Callback() {
            @Override
            public void onResult(SourceCheckResult result) {
                // The task finishes on its own schedule, and by then the fragment may have been
                // removed. isAdded keeps the callback away from a detached fragment.
                if(isAdded()) {
                    findActionById(3).setDescription(result.getText());
                    // Row 3 starts with no description and is disabled by disableEmptyActions, so
                    // a successful result must enable it explicitly.
                    findActionById(3).setEnabled(true);
                    notifyActionChanged(findActionPositionById(3));
                }
            }

            @Override
            public void onError() {
                if(isAdded()) {
                    // On error the row gets the text "unknow" but stays disabled.
                    findActionById(3).setDescription("unknow");
                    notifyActionChanged(findActionPositionById(3));
                }
            }
        });
        // Runs on the shared thread pool so this check can run alongside the NTP task instead of
        // waiting behind it on the serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns the full row list in display order. The developer rows are included only when
     * developerMode is set, and some rows also depend on PlayerFeatures flags. It is called once
     * from onCreateActions and again when developer mode is turned on.
     */
    private List<GuidedAction> buildActions() {
        FragmentActivity activity = getActivity();

        // One drawable instance is reused as the icon for all plain information rows.
        Drawable actionIcon = AppCompatResources.getDrawable(activity, R.drawable.ic_guideaction_info);

        List<GuidedAction> list = new ArrayList<>();

        // The shared version row from ApplicationBase always comes first, as it does on every
        // screen in this group.
        list.add(ApplicationBase.createVersionAction(activity));

        // Rows 1, 2, 5 and 8 are created with no description; refreshDescriptions fills them on
        // every resume.
        list.add(new GuidedAction.Builder(activity)
                .id(1)
                .icon(actionIcon)
                .title(getResources().getString(R.string.setting_info_authid_title))
                .build());

        // Rows with id -1 have fixed values read once at build time. onGuidedActionClicked shows
        // them in a warning dialog.
        list.add(new GuidedAction.Builder(activity)
                .id(-1)
                .icon(actionIcon)
                .title(getResources().getString(R.string.setting_info_androidid_title))
                .description(DeviceInfo.getAndroidId(getActivity()))
                .build());

        list.add(new GuidedAction.Builder(activity)
                .id(-1)
                .icon(actionIcon)
                .title(getResources().getString(R.string.setting_info_serial_title))
                .description(Build.SERIAL)
                .build());

        list.add(new GuidedAction.Builder(activity)
                .id(2)
                .icon(actionIcon)
                .title(getResources().getString(R.string.setting_info_ip_title))
                .build());

        // External IP row, filled later by the SourceCheckTask result in refreshConnectionCheck.
        list.add(new GuidedAction.Builder(activity)
                .id(3)
                .icon(actionIcon)
                .title(getResources().getString(R.string.setting_info_ipexternal_title))
                .build());

        // The "..." placeholder stays until refreshNetworkInfo replaces it. Because the
        // description is not empty, this row is not disabled meanwhile.
        list.add(new GuidedAction.Builder(activity)
                .id(19)
                .icon(actionIcon)
                .title(getResources().getString(R.string.setting_info_networkadapter_title))
                .description("...")
                .build());

        list.add(new GuidedAction.Builder(activity)
                .id(20)
                .icon(actionIcon)
                .title(getResources().getString(R.string.setting_info_networkstatus_title))
                .description("...")
                .build());

        // The connection check sub-screen is offered only when the feature flag allows it.
        if(PlayerFeatures.isConnectionCheckEnabled()) {
            list.add(new GuidedAction.Builder(activity)
                    .id(16)
                    .icon(AppCompatResources.getDrawable(activity, R.drawable.ic_guideaction_sources_check))
                    .title(R.string.checkconnection_title)
                    .description(R.string.checkconnection_title_description)
                    .hasNext(true)
                    .build());
        }

        list.add(new GuidedAction.Builder(activity)
                .id(13)
                .icon(AppCompatResources.getDrawable(activity, R.drawable.ic_guideaction_devicememory))
                .title(getResources().getString(R.string.setting_info_devicememory_title))
                .description(getResources().getString(R.string.setting_info_devicememory_title_description))
                .hasNext(true)
                .build());

        list.add(new GuidedAction.Builder(activity)
                .id(8)
                .icon(AppCompatResources.getDrawable(activity, R.drawable.ic_guideaction_ac3_info))
                .title(getResources().getString(R.string.setting_info_enabledac3_title))
                .build());

        // Row 10 shows when the last update check ran. Clicking it starts ActivityUpdate, but only
        // while connected.
        if(PlayerFeatures.isUpdateCheckEnabled()) {
            list.add(new GuidedAction.Builder(activity)
                    .id(10)
                    .icon(AppCompatResources.getDrawable(activity, R.drawable.ic_guideaction_findnewversion))
                    .title(CaseUtils.localizedText(activity, R.string.refreshing_app_title))
                    .description(UpdateCheckTask.getLastCheckText(activity))
                    .hasNext(true)
                    .build());
        }

        list.add(new GuidedAction.Builder(activity)
                .id(5)
                .icon(AppCompatResources.getDrawable(activity, R.drawable.ic_guideaction_version))
                .title(getResources().getString(R.string.setting_info_version_title))
                .build());

        // Developer-only rows. They appear after the version row has been clicked enough times, as
        // handled in onGuidedActionClicked case 5.
        if(developerMode) {

            // Row 21 shows the nodata text until fetchNtpTime writes the host and either the time
            // or an error.
            if (PlayerFeatures.isNtpTimeEnabled()) {
                list.add(new GuidedAction.Builder(activity)
                        .id(21)
                        .icon(actionIcon)
                        .title(R.string.setting_info_ntptime_title)
                        .description(R.string.nodata)
                        .build());
            }

            // System time is captured once when the list is built and is not refreshed later.
            if (PlayerFeatures.isSystemTimeEnabled()) {
                list.add(new GuidedAction.Builder(activity)
                        .id(22)
                        .icon(actionIcon)
                        .title(R.string.setting_info_systemtime_title)
                        .description(TimeFormatter.formatTime(System.currentTimeMillis()))
                        .build());
            }

            list.add(new GuidedAction.Builder(activity)
                    .id(17)
                    .icon(actionIcon)
                    .title(getResources().getString(R.string.setting_info_deviceinfo_title))
                    .description(getResources().getString(R.string.setting_info_deviceinfo_title_description))
                    .build());

            if (PlayerFeatures.isBuildInfoEnabled()) {
                list.add(new GuidedAction.Builder(activity)
                        .id(18)
                        .icon(AppCompatResources.getDrawable(activity, R.drawable.ic_guideaction_build_info))
                        .title(getResources().getString(R.string.setting_info_buildinfo_title))
                        .description(getResources().getString(R.string.setting_info_buildinfo_title_description))
                        .hasNext(true)
                        .build());

            }

            list.add(new GuidedAction.Builder(activity)
                    .id(12)
                    .icon(actionIcon)
                    .title(getResources().getString(R.string.setting_info_buildfull_title))
                    .description(getResources().getString(R.string.setting_info_buildfull_title_description))
                    .build());

            list.add(new GuidedAction.Builder(activity)
                    .id(14)
                    .icon(AppCompatResources.getDrawable(activity, R.drawable.ic_guideaction_systemfeature))
                    .title(getResources().getString(R.string.setting_info_systemfeatures_title))
                    .description(getResources().getString(R.string.setting_info_systemfeatures_title_description))
                    .hasNext(true)
                    .build());

            if (PlayerFeatures.isHeadersEnabled()) {
                list.add(new GuidedAction.Builder(activity)
                        .id(15)
                        .icon(actionIcon)
                        .title(getResources().getString(R.string.setting_info_headers_title))
                        .description(getResources().getString(R.string.setting_info_headers_title_description))
                        .build());
            }
        }

        // The debug settings row depends only on its feature flag, not on developer mode.
        if(PlayerFeatures.isDebugSettingsEnabled()) {
            list.add(new GuidedAction.Builder(activity)
                    .id(11)
                    .icon(AppCompatResources.getDrawable(activity, R.drawable.ic_settings_debug))
                    .title(getResources().getString(R.string.setting_debug_title))
                    .description(getResources().getString(R.string.setting_debug_title_description))
                    .hasNext(true)
                    .build());
        }

        return list;
    }

    /**
     * One stylist is created per fragment and configured by id. onCreateActions later retrieves it
     * with getGuidedActionsStylist and casts it back to ChevronActionsStylist.
     */
    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        ChevronActionsStylist chevronActionsStylist = new ChevronActionsStylist();
        // id used by group header rows
        chevronActionsStylist.addWideIds(-9223372036854775806L);
        chevronActionsStylist.addPlainIds(10);
        return chevronActionsStylist;
    }

    @Override
    public void onStart() {
        super.onStart();
        setContentDescription(R.string.setting_info_content_description);
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(
                getResources().getString(R.string.setting_info_title),
                getResources().getString(R.string.setting_info_title_description),
                getResources().getString(R.string.setting_title),
                AppCompatResources.getDrawable(getActivity(), R.drawable.ic_settings_info));
    }

    /**
     * Sets up chevrons on the stylist created in onCreateActionsStylist before any rows are added,
     * so the rows are drawn with that configuration.
     */
    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        ChevronActionsStylist stylist = (ChevronActionsStylist) getGuidedActionsStylist();
        stylist.setChevronForIds(3, 21);
        stylist.setChevronForIds(7, 5);
        stylist.setDefaultChevron(2);
        actions.addAll(buildActions());
    }

    int clickFlag;

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        FragmentManager fragmentManager;
        Activity activity = getActivity();
        BaseGuidedFragment fragment;

        // All ids used here fit in an int, so narrowing the long id does not change them.
        int id = (int) action.getId();

        switch (id) {
            case 1000:
            case 8:
                // Shows the row's current description as the dialog body. The row must have a
                // description by the time it is clicked.
                DialogHelper.showOkDialog(getActivity(), action.getTitle().toString(), action.getDescription().toString());
                break;
            case -1:
            case 1:
            case 2:
            case 3:
            case 6:
            case 22:
                // Static info rows and the refreshed rows share this warning dialog, which shows
                // the title and current description.
                DialogHelper.showWarning(getActivity(), action.getTitle().toString(), action.getDescription().toString());
                break;
            case 14:
                fragmentManager = getFragmentManager();
                fragment = new SystemFeaturesFragment();
                GuidedStepSupportFragment.add(fragmentManager, fragment);
                break;
            case 17:
                DialogHelper.showWarning(getActivity(), action.getTitle().toString(), DeviceInfo.getSystemInfoText(activity));
                break;
            case 15:
                DialogHelper.showWarning(getActivity(), action.getTitle().toString(), StringUtils.formatPairs(DeviceInfo.getDeviceInfoList(activity),": ", "\n"));
                break;
            case 18:
                fragmentManager = getFragmentManager();
                fragment = BuildInfoFragment.newInstance();
                GuidedStepSupportFragment.add(fragmentManager, fragment);
                break;
            case 10:
                // The update flow is not launched while offline, and the click is silently
                // ignored.
                if(ContentLoader.isConnected()) {
                    ActivityUpdate.launch(getActivity(), true);
                }
                break;
            // Developer mode needs 5 quick clicks: the first four each call registerClick and
            // bring the count to 4, and the fifth finds 4 >= 4. Any pause over 1.5 s before then
            // restarts the count.
            case 5:
                Log.w("~~~", "mNumClickDevMode: " + devClickCount);
                int needDevModeClickCount = 4;
                if(devClickCount >= needDevModeClickCount) {
                    // While the count is still at 4 (within 1.5 s of the fourth click), further
                    // clicks after enabling only show the repeat message.
                    if(developerMode) {
                        ToastUtils.showErrorRes(activity, R.string.mode_developer_repeat);
                    } else {
                        ToastUtils.showWarningRes(activity, R.string.mode_developer_ok);
                        developerMode = true;
                        // Rebuilding replaces every row, including the filled ones, so
                        // refreshDescriptions and refreshConnectionCheck run again. The second
                        // call now also starts the NTP fetch, because developerMode is already
                        // true.
                        setActions(buildActions());
                        refreshDescriptions();
                        refreshConnectionCheck();
                    }
                } else {
                    registerClick();
                }
                break;
            case 11:
                fragmentManager = getFragmentManager();
                // The current guidance title text is passed on to the debug screen.
                fragment = DebugSettingsFragment.newInstance(getGuidanceStylist().getTitleView().getText().toString());
                GuidedStepSupportFragment.add(fragmentManager, fragment);
                break;
            case 12:
                DialogHelper.showWarning(getActivity(), action.getTitle().toString(), DeviceInfo.getBuildInfo(": ", "\n"));
                break;
            case 16:
                fragmentManager = getFragmentManager();
                fragment = new ConnectionCheckFragment();
                GuidedStepSupportFragment.add(fragmentManager, fragment);
                break;
            case 13:
                fragmentManager = getFragmentManager();
                fragment = new MemoryFragment();
                GuidedStepSupportFragment.add(fragmentManager, fragment);
                break;
            case 19:
            case 20:
                DialogHelper.showOkDialog(getActivity(), action.getTitle().toString(), action.getDescription().toString());
                break;
            case 21:
                // A manual refresh passes true so that a failed connection check is reported to
                // the user.
                fetchNtpTime(true);
                break;
        }
    }

    /**
     * Fetches network time in the background and writes progress and the result into row 21.
     * showError is forwarded to the connection check.
     */
    private void fetchNtpTime(boolean showError) {
        // Without developer mode or the NTP feature, row 21 is not in the list.
        // The callbacks would then find no action to update.
        if(!ContentLoader.checkConnection(showError) || !developerMode || !PlayerFeatures.isNtpTimeEnabled()) {
            return;
        }

        // Cancels any earlier fetch so that only the newest task updates row 21.
        CommonUtils.cancelTask(ntpTask);
        ntpTask = new NtpFetchTask(new NtpFetchTask.FetchCallback() {
            @Override
            public void onFetchStarted() {
                if(isAdded()) {
                    GuidedAction action = findActionById(21);
                    // While loading, the row shows the NTP host followed by a "Loading" line.
                    action.setDescription(PlayerFeatures.getNtpHost().concat("\nLoading"));
                    notifyActionChanged(findActionPositionById(21));
                }
            }

            @Override
            public void onFetchFinished(@Nullable Long result) {
                // With a result, the row shows the host, a newline and the time in UTC; without
                // one, it shows the host followed by ", Error".
                GuidedAction action = findActionById(21);
                if(result != null) {
                    // The result is used as epoch milliseconds. For example, 86400000 formats as
                    // "02.01.1970 00:00" and gets " UTC" appended.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    action.setDescription(PlayerFeatures.getNtpHost().concat("\n").concat(dateFormat.format(result)).concat(" UTC"));
                } else {
                    action.setDescription(PlayerFeatures.getNtpHost().concat(", Error"));
                }
                notifyActionChanged(findActionPositionById(21));
            }
        });
        ntpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Holds the latest NTP task so fetchNtpTime and onDestroyView can cancel it.
     */
    NtpFetchTask ntpTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Developer mode always starts off for a new instance.
        super.onCreate(savedInstanceState);
        developerMode = false;
        // Registers an observer on the sleep-mode data with the activity as lifecycle owner. Each
        // sleep-state change refreshes rows 19 and 20 through refreshNetworkInfo.
        SleepModeData.getInstance().observe(getActivity(), new Observer<SleepState>() {
            @Override
            public void onChanged(@Nullable SleepState sleepState) {
                refreshNetworkInfo();
            }
        });
    }

    /**
     * Refreshes values every time the screen becomes visible, for example after returning from a
     * sub-screen or from the update flow.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshDescriptions();
        refreshConnectionCheck();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Stops the NTP task when the view goes away, so it cannot write to rows of a view that no
     * longer exists.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CommonUtils.cancelTask(ntpTask);
    }

    /**
     * Lists the system features reported by PackageManager. The summary row (id 1) opens a full
     * features report, and every other row shows its own description.
     */
    public static class SystemFeaturesFragment extends BaseGuidedFragment {

        /**
         * Set in onCreateActionsStylist and used by onCreateActions to mark the feature rows wide,
         * so onCreateActionsStylist must run first.
         */
        ChevronActionsStylist stylist;

        @Override
        public GuidedActionsStylist onCreateActionsStylist() {
            stylist = new ChevronActionsStylist();
            stylist.setDefaultChevron(2);
            return stylist;
        }

        @Override
        public void onStart() {
            super.onStart();
            setContentDescription(R.string.setting_info_systemfeatures_content_description);
        }

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance(
                    getResources().getString(R.string.setting_info_systemfeatures_title),
                    getResources().getString(R.string.setting_info_systemfeatures_title_description),
                    getResources().getString(R.string.setting_info_title),
                    AppCompatResources.getDrawable(getActivity(), R.drawable.ic_settings_systemfeature));
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            Activity activity = getActivity();
            // The summary row gets id 1 and the touchscreen row gets id 2. After the two
            // increments actionId is 3, and every feature row shares that id.
            int actionId = 1;

            Drawable icon = AppCompatResources.getDrawable(activity, R.drawable.ic_guideaction_systemfeature);

            String yes = activity.getString(R.string.yes), no = activity.getString(R.string.no);

            actions.add(ApplicationBase.createVersionAction(activity));

            actions.add(new GuidedAction.Builder(activity)
                    .id(actionId++)
                    .icon(icon)
                    .title(activity.getString(R.string.summary))
                    .build());

            actions.add(new GuidedAction.Builder(activity)
                    .id(actionId++)
                    .icon(icon)
                    .title("Has touchscreen")
                    .description(DeviceInfo.hasTouchscreen(activity) ? yes : no)
                    .build());

            PackageManager manager = activity.getPackageManager();
            FeatureInfo[] features = manager.getSystemAvailableFeatures();
            // Registers id 3 as wide before the loop, so every feature row, which all share that
            // id, gets the wide style.
            stylist.addWideIds((long) actionId);

            for (FeatureInfo feature : features) {
                // Entries with no name are skipped; PackageManager uses such entries for the
                // OpenGL ES version.
                if(feature.name != null) {
                    actions.add(new GuidedAction.Builder(activity)
                            .id(actionId)
                            .icon(icon)
                            .title(feature.name)
                            .build());
                }
            }
        }

        /**
         * Id 1 opens the generated features report. Any other id shows the row's description, or
         * an empty body when there is none, as with the feature rows.
         */
        @Override
        public void onGuidedActionClicked(GuidedAction action) {

            int id = (int) action.getId();

            switch(id){
                case 1:
                    DialogHelper.showWarning(getActivity(), action.getTitle().toString(), DeviceInfo.getFeaturesReport(getActivity()));
                    break;
                default:
                    DialogHelper.showOkDialog(getActivity(), action.getTitle().toString(), TextUtils.isEmpty(action.getDescription()) ? "" : action.getDescription().toString());
            }
        }
    }

    /**
     * Shows three pairs of byte counts: internal storage, external storage and RAM. Each pair is
     * printed as "first / second", or as "unknow" when DeviceInfo returns null.
     */
    public static class FreeMemoryFragment extends BaseGuidedFragment {

        @Override
        public void onStart() {
            super.onStart();
            setContentDescription(R.string.setting_info_freememory_content_description);
        }

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance(
                    getResources().getString(R.string.setting_info_freememory_title),
                    getResources().getString(R.string.setting_info_freememory_title_description),
                    getResources().getString(R.string.setting_info_devicememory_title),
                    AppCompatResources.getDrawable(getActivity(), R.drawable.ic_settings_memory));
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            // The cast expects BaseGuidedFragment to create a ChevronActionsStylist, since this
            // class does not override onCreateActionsStylist.
            ChevronActionsStylist stylist = (ChevronActionsStylist) getGuidedActionsStylist();
            stylist.setDefaultChevron(2);
            FragmentActivity activity = getActivity();
            actions.add(ApplicationBase.createVersionAction(activity));
            Pair<Long, Long> internalData = DeviceInfo.getInternalStorageSpace(activity);
            actions.add(new GuidedAction.Builder(activity)
                    .id(-1)
                    .icon(AppCompatResources.getDrawable(activity, R.drawable.ic_guideaction_memory_internal))
                    .title(R.string.setting_info_freememory_internalspace_title)
                    .description(internalData == null ? "unknow" :
                            StringUtils.formatBytes(internalData.first) + " / " + StringUtils.formatBytes(internalData.second))
                    .build());

            Pair<Long, Long> pair = DeviceInfo.getExternalStorageSpace();
            actions.add(new GuidedAction.Builder(activity)
                    .id(-1)
                    .icon(AppCompatResources.getDrawable(activity, R.drawable.ic_guideaction_memory_external))
                    .title(R.string.setting_info_freememry_externalspace_title)
                    .description(pair == null ? "unknow" :
                            StringUtils.formatBytes(pair.first) + " / " + StringUtils.formatBytes(pair.second))
                    .build());

            Pair<Long, Long> memoryPair = DeviceInfo.getMemoryInfo(activity);
            actions.add(new GuidedAction.Builder(activity)
                    .id(-1)
                    .icon(AppCompatResources.getDrawable(activity, R.drawable.ic_guideaction_memory_ram))
                    .title(R.string.setting_info_freememory_memory_title)
                    .description(memoryPair == null ? "unknow" :
                            StringUtils.formatBytes(memoryPair.first) + " / " + StringUtils.formatBytes(memoryPair.second))
                    .build());
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            // Every row here has a description, so the dialog simply repeats it.
            DialogHelper.showOkDialog(getActivity(),
                    action.getTitle().toString(),
                    action.getDescription().toString());
        }
    }

    /**
     * Menu with two rows that open FreeMemoryFragment (id 1) and UsedMemoryFragment (id 2). Other
     * ids fall through the switch with no effect.
     */
    public static class MemoryFragment extends BaseGuidedFragment {

        @Override
        public void onStart() {
            super.onStart();
            setContentDescription(R.string.setting_info_devicememory_content_description);
        }

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance(
                    getString(R.string.setting_info_devicememory_title),
                    getString(R.string.setting_info_devicememory_title_description),
                    getString(R.string.setting_info_title),
                    AppCompatResources.getDrawable(getActivity(), R.drawable.ic_settings_interface));
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            Activity activity = getActivity();

            actions.add(ApplicationBase.createVersionAction(activity));

            actions.add(new GuidedAction.Builder(activity)
                    .id(1)
                    .icon(AppCompatResources.getDrawable(activity, R.drawable.ic_guideaction_memory))
                    .title(activity.getString(R.string.setting_info_freememory_title))
                    .description(activity.getString(R.string.setting_info_freememory_title_description))
                    .hasNext(true)
                    .build());

            actions.add(new GuidedAction.Builder(activity)
                    .id(2)
                    .icon(AppCompatResources.getDrawable(activity, R.drawable.ic_guideaction_memory_used))
                    .title(activity.getString(R.string.setting_info_usedmemory_title))
                    .description(activity.getString(R.string.setting_info_usedmemory_title_description))
                    .hasNext(true)
                    .build());
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            FragmentActivity activity = getActivity();
            FragmentManager fragmentManager;
            BaseGuidedFragment fragment;
            int id = (int) action.getId();
            switch (id) {
                case 1:
                    fragmentManager = getFragmentManager();
                    fragment = new FreeMemoryFragment();
                    GuidedStepSupportFragment.add(fragmentManager, fragment);
                    break;
                case 2:
                    fragmentManager = getFragmentManager();
                    fragment = new UsedMemoryFragment();
                    GuidedStepSupportFragment.add(fragmentManager, fragment);
                    break;
            }
        }
    }

    /**
     * Lists the sizes and paths of the app's databases, cache files and cache directories, grouped
     * under header rows. Sizes are measured on the main thread while the rows are built.
     */
    public static class UsedMemoryFragment extends BaseGuidedFragment {

        @Override
        public void onStart() {
            super.onStart();
            setContentDescription(R.string.setting_info_usedmemory_content_description);
        }

        @Override
        public GuidedActionsStylist onCreateActionsStylist() {
            ChevronActionsStylist stylist = new ChevronActionsStylist();
            // All header rows share this one id, so a single wide entry styles every header.
            stylist.addWideIds(-9223372036854775806L);
            return stylist;
        }

        @NonNull
        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance(
                    getResources().getString(R.string.setting_info_usedmemory_title),
                    getResources().getString(R.string.setting_info_usedmemory_title_description),
                    getResources().getString(R.string.setting_info_devicememory_title),
                    AppCompatResources.getDrawable(getActivity(), R.drawable.ic_settings_memory_used));
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            ChevronActionsStylist stylist = (ChevronActionsStylist) getGuidedActionsStylist();
            stylist.setDefaultChevron(2);
            Activity activity = getActivity();

            // id shared by all group header rows
            long actionId = -9223372036854775806L;
            Drawable actionIcon = AppCompatResources.getDrawable(activity, R.drawable.ic_guideaction_memory_used);

            actions.add(ApplicationBase.createVersionAction(activity));

            // Header rows have no icon or description and use an uppercased title. Clicking one
            // opens an OK dialog with an empty body.
            actions.add(new GuidedAction.Builder(activity)
                    .id(actionId)
                    .title(getString(R.string.setting_info_usedmemory_db_group).toUpperCase())
                    .build());

            // Each file row's description comes from describeFile: either the size and canonical
            // path on two lines, or the not-found text.
            actions.add(new GuidedAction.Builder(activity)
                    .id(-1)
                    .icon(actionIcon)
                    .title(R.string.setting_info_usedmemory_dbplaylist_title)
                    .description(describeFile(activity, activity.getDatabasePath("base.db")))
                    .build());

            actions.add(new GuidedAction.Builder(activity)
                    .id(-1)
                    .icon(actionIcon)
                    .title(R.string.setting_info_usedmemory_dbepg_title)
                    .description(describeFile(activity, activity.getDatabasePath("epg.db")))
                    .build());

            actions.add(new GuidedAction.Builder(activity)
                    .id(actionId)
                    .title(getString(R.string.setting_info_usedmemory_cachefiles_group).toUpperCase())
                    .build());

            actions.add(new GuidedAction.Builder(activity)
                    .id(-1)
                    .icon(actionIcon)
                    .title(R.string.setting_info_usedmemory_cachefiles_epgcompressed_title)
                    .description(describeFile(activity, StorageFiles.getEpgGzFile()))
                    .build());

            actions.add(new GuidedAction.Builder(activity)
                    .id(-1)
                    .icon(actionIcon)
                    .title(R.string.setting_info_usedmemory_cachefiles_epgsource_title)
                    .description(describeFile(activity, StorageFiles.getEpgXmlFile()))
                    .build());

            actions.add(new GuidedAction.Builder(activity)
                    .id(-1)
                    .icon(actionIcon)
                    .title(R.string.setting_info_usedmemory_cachefiles_enginelogs_title)
                    .description(describeFile(activity, StorageFiles.getEngineZipFile()))
                    .build());

            actions.add(new GuidedAction.Builder(activity)
                    .id(-1)
                    .icon(actionIcon)
                    .title(R.string.setting_info_usedmemory_cachefiles_dblogs_title)
                    .description(describeFile(activity, StorageFiles.getDbBackupFile()))
                    .build());

            actions.add(new GuidedAction.Builder(activity)
                    .id(-1)
                    .icon(actionIcon)
                    .title(R.string.setting_info_usedmemory_cachefiles_update_title)
                    .description(describeFile(activity, StorageFiles.getUpdateApkFile()))
                    .build());

            actions.add(new GuidedAction.Builder(activity)
                    .id(-1)
                    .icon(actionIcon)
                    .title(R.string.setting_info_usedmemory_messages_title)
                    .description(describeFile(activity, StorageFiles.getAccountMessagesFile()))
                    .build());

            actions.add(new GuidedAction.Builder(activity)
                    .id(actionId)
                    .title(getString(R.string.setting_info_usedmemory_cachedirs_group).toUpperCase())
                    .build());

            // Directory rows are sized recursively by directorySize, so large caches make building
            // this screen slower.
            actions.add(new GuidedAction.Builder(activity)
                    .id(-1)
                    .icon(actionIcon)
                    .title(R.string.setting_info_usedmemory_cachedirs_graphics_title)
                    .description(describeDirectory(activity, ImageLoader.getGraphicsCacheDir()))
                    .build());

            actions.add(new GuidedAction.Builder(activity)
                    .id(-1)
                    .icon(actionIcon)
                    .title(R.string.setting_info_usedmemory_cachedirs_logcat_title)
                    .description(describeDirectory(activity, StorageFiles.getLogcatDir()))
                    .build());

            actions.add(new GuidedAction.Builder(activity)
                    .id(-1)
                    .icon(actionIcon)
                    .title(R.string.setting_info_usedmemory_cachedirs_enginelogs_title)
                    .description(describeDirectory(activity, StorageFiles.getMediaEngineLogDir()))
                    .build());

            actions.add(new GuidedAction.Builder(activity)
                    .id(-1)
                    .icon(actionIcon)
                    .title(R.string.setting_info_usedmemory_cachedirs_recomendedapk_title)
                    .description(describeDirectory(activity, StorageFiles.getApkDir()))
                    .build());

            actions.add(new GuidedAction.Builder(activity)
                    .id(-1)
                    .icon(actionIcon)
                    .title(R.string.setting_info_usedmemory_downloaded_title)
                    .description(describeDirectory(activity, StorageFiles.getDownloadedDir()))
                    .build());
        }

        /**
         * Rows whose description has a second line put the path there, and that path is passed as
         * the copyable text. Other rows, such as not-found entries and headers, get a plain OK
         * dialog.
         */
        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            String desc = TextUtils.isEmpty(action.getDescription()) ? "" : action.getDescription().toString();
            // For a description "SIZE\nPATH", index is the position of the newline and
            // substring(index + 1) returns PATH.
            int index = desc.indexOf("\n");
            if(index > -1) {
                String path = desc.substring(index + 1);
                DialogHelper.showErrorWithCopy(getActivity(),
                        action.getTitle().toString(),
                        action.getDescription().toString(),
                        path);
            } else {
                DialogHelper.showOkDialog(getActivity(),
                        action.getTitle().toString(),
                        desc);
            }
        }

        /**
         * Returns the not-found text unless the file exists. If getCanonicalFile throws, the
         * exception is logged and the not-found text is kept, because desc is assigned only after
         * the whole expression succeeds.
         */
        private String describeFile(Context context, File file) {
            String desc = context.getString(R.string.setting_info_usedmemory_notfound);
            try {
                if(file != null && file.exists()) {
                    desc = StringUtils.formatBytes(file.length()) + "\n" + file.getCanonicalFile().toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return desc;
        }

        /**
         * Same format as describeFile, with the recursive total from directorySize as the size. A
         * failure while resolving the path also leaves the not-found text.
         */
        private String describeDirectory(Context context, File dir) {
            String desc = context.getString(R.string.setting_info_usedmemory_notfound);
            try {
                if(dir != null && dir.exists()) {
                    desc = StringUtils.formatBytes(directorySize(dir)) + "\n" + dir.getCanonicalFile().toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return desc;
        }

        /**
         * Sums the lengths of all regular files under dir, descending into subdirectories. Null,
         * missing and non-directory inputs return 0.
         */
        public static long directorySize(File dir) {
            long result = 0;
            try {
                // If listFiles returns null, for example on an unreadable directory, the loop
                // throws and the catch returns whatever was summed before. Each recursive call has
                // its own catch, so a failing subdirectory only loses its own remaining total.
                if (dir != null && dir.exists() && dir.isDirectory()) {
                    // Iterate Files
                    for (File file : dir.listFiles()) {
                        // Anything that is not a regular file is treated as a directory and
                        // recursed into. For a non-directory the recursive call returns 0.
                        if (file.isFile())
                            result += file.length();
                        else
                            result += directorySize(file); // Calls same method again.
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }
}
