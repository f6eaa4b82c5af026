/*
 * Settings page that starts manual refreshes of the playlist, EPG, recommended apps and deals,
 * starts connection checks, and edits the automatic playlist and EPG refresh intervals.
 * buildActions adds each row only when its PlayerFeatures flags allow it. Most refresh rows are
 * built without text, and refreshDescriptions fills in their last-update time from default
 * SharedPreferences on resume and after every click. The public static save*Time helpers record
 * those timestamps under the same keys refreshDescriptions reads. Intervals are stored in seconds
 * through SettingsPrefs but shown and edited in whole hours.
 */
package team.anterra.player.settings2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.appcompat.content.res.AppCompatResources;
import android.text.InputType;

import java.util.ArrayList;
import java.util.List;

import team.anterra.player.ApplicationBase;
import team.anterra.player.ContentLoader;
import team.anterra.player.LoadingState;
import team.anterra.player.PlayerFeatures;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.applications.sync.AppGroups;
import team.anterra.player.deals.DealsRefresher;
import team.anterra.player.epg.EpgDatabase;
import team.anterra.player.overlay.ChevronActionsStylist;
import team.anterra.player.util.DialogHelper;
import team.anterra.player.util.ToastUtils;
import team.anterra.player.util.TimeFormatter;
import team.anterra.player.works.ConnectionLinkCheckerWork;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class RefreshSettingsFragment extends BaseGuidedFragment {
    /**
     * Row ids; each one is used in buildActions and in a case of onGuidedActionClicked. All of
     * them except ACTION_REFRESH_ALL also get a last-update description in refreshDescriptions.
     */
    private static final int ACTION_REFRESH_ALL = 1;
    private static final int ACTION_REFRESH_EPG = 2;
    private static final int ACTION_REFRESH_PLAYLIST = 3;
    private static final int ACTION_REFRESH_APPLICATIONS = 4;
    private static final int ACTION_REFRESH_DEALS = 5;
    private static final int ACTION_CHECK_CONNECTION = 6;

    /**
     * Interval row ids, which buildActions gives a different chevron from the other rows.
     */
    private static final int ACTION_PLAYLIST_INTERVAL = 12;
    private static final int ACTION_EPG_INTERVAL = 11;

    /**
     * The stored value is in seconds, and integer division drops any part of an hour, so 5400
     * seconds reads as 1.
     */
    public static int getEpgIntervalHours(Context context) {
        return SettingsPrefs.getEpgsRefresh(context) / (60 * 60);
    }

    /**
     * Looks up the row and does nothing if it is absent, for example when its feature flag hid it.
     * A stored time of 0, which is also the default for a missing key, shows the fallback string.
     * Any other value shows the event prefix followed by the formatted time.
     */
    private void updateActionDescription(int actionId, String key, int stringId) {
        Context context = getActivity();
        GuidedAction playlistUpdateTimeAction = findActionById(actionId);
        if (playlistUpdateTimeAction != null) {
            Long playlistUpdateTime = PreferenceManager.getDefaultSharedPreferences(context).getLong(key, 0);
            String description;
            if (playlistUpdateTime == 0) {
                description = context.getResources().getString(stringId);
            } else {
                description = context.getResources().getString(R.string.setting_refreshing_time_event)
                        + TimeFormatter.formatTime(playlistUpdateTime);
            }
            playlistUpdateTimeAction.setDescription(description);
        }
    }

    /* Save last update time */
    public static void saveUpdateTime(Context context, String key) {
        // Stores the current time from ApplicationBase under the given key. commit() writes
        // synchronously, so a refreshDescriptions call right afterwards already sees the new
        // value.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ApplicationBase.getInstance();
        editor.putLong(key, ApplicationBase.getCurrentTimeMillis())
                .commit();
    }

    /**
     * Same seconds-to-hours conversion as getEpgIntervalHours; for example, 43200 seconds gives
     * 12.
     */
    public static int getPlaylistIntervalHours(Context context) {
        return SettingsPrefs.getPlaylistsRefresh(context) / (60 * 60);
    }

    /* Last update times in Refresh options */
    public static void saveAppUpdateTime(Context context) {
        // Each helper's key must match the key refreshDescriptions passes for the same row, or the
        // row keeps showing its fallback text.
        saveUpdateTime(context, "last_update_app");
    }

    public static void saveConnectionCheckTime(Context context) {
        saveUpdateTime(context, "last_update_checkconnection");
    }

    public static void saveDealsUpdateTime(Context context) {
        saveUpdateTime(context, "last_update_deals");
    }

    public static void saveEpgUpdateTime(Context context) {
        saveUpdateTime(context, "last_update_epg");
    }

    public static void savePlaylistUpdateTime(Context context) {
        saveUpdateTime(context, "last_update_playlist");
    }

    private List<GuidedAction> buildActions() {
        // Assumes the stylist supplied by the base class is a ChevronActionsStylist; any other
        // type throws ClassCastException here.
        ChevronActionsStylist actionsStylist = (ChevronActionsStylist) getGuidedActionsStylist();
        actionsStylist.setDefaultChevron(3);
        // The two interval rows use chevron 1, and every other row uses the default 3.
        actionsStylist.setChevronForIds(1, new int[]{ACTION_PLAYLIST_INTERVAL, ACTION_EPG_INTERVAL});
        final Activity activity = getActivity();
        List<GuidedAction> result = new ArrayList<GuidedAction>();

        // The version row always comes first.
        result.add(ApplicationBase.createVersionAction(activity));
        Drawable iconRefresh = AppCompatResources.getDrawable(activity,R.drawable.ic_guideaction_refresh_source);
        // Each single-source refresh row needs its feature both enabled and supported. The
        // refresh-all row below checks only the enabled flag.
        if(PlayerFeatures.isPlaylistRefreshEnabled() && PlayerFeatures.isPlaylistRefreshSupported()){
            result.add(new GuidedAction.Builder(activity)
                    .id(ACTION_REFRESH_PLAYLIST)
                    .icon(iconRefresh)
                    .title(activity.getResources().getString(R.string.setting_refreshingplaylist_title))
                    .build());
        }
        if(PlayerFeatures.isEpgRefreshEnabled() && PlayerFeatures.isEpgRefreshSupported()){
            result.add(new GuidedAction.Builder(activity)
                    .id(ACTION_REFRESH_EPG)
                    .icon(iconRefresh)
                    .title(activity.getResources().getString(R.string.setting_refreshingepg_title))
                    .build());
        }
        if(PlayerFeatures.isAppsRefreshEnabled() && PlayerFeatures.isAppsRefreshSupported()){
            result.add(new GuidedAction.Builder(activity)
                    .id(ACTION_REFRESH_APPLICATIONS)
                    .icon(iconRefresh)
                    .title(activity.getResources().getString(R.string.seting_refreshingrecomendedapps_title))
                    .build());
        }
        if(PlayerFeatures.isDealsRefreshEnabled() && PlayerFeatures.isDealsRefreshSupported()){
            result.add(new GuidedAction.Builder(activity)
                    .id(ACTION_REFRESH_DEALS)
                    .icon(iconRefresh)
                    .title(activity.getResources().getString(R.string.seting_refreshingdeals_title))
                    .build());
        }
        if(PlayerFeatures.isConnectionRefreshEnabled() && PlayerFeatures.isConnectionRefreshSupported()){
            // This is the only single-source refresh row built with a description.
            // refreshDescriptions replaces it with the last check time once one has been stored.
            result.add(new GuidedAction.Builder(activity)
                    .id(ACTION_CHECK_CONNECTION)
                    .icon(iconRefresh)
                    .title(R.string.seting_refreshconnection_title)
                    .description(R.string.seting_refreshconnection_title_description)
                    .build());
        }
        if(PlayerFeatures.isAllSourcesRefreshEnabled()){
            result.add(new GuidedAction.Builder(activity)
                    .id(ACTION_REFRESH_ALL)
                    .icon(AppCompatResources.getDrawable(activity,R.drawable.ic_guideaction_refresh_source_all))
                    .title(R.string.seting_refreshallsources_title)
                    .description(R.string.seting_refreshallsources_title_description)
                    .build());
        }


        // The visibility flag decides whether the row exists at all. The enabled flag decides
        // whether the row can be selected and whether it shows hasNext, so a visible but disabled
        // row still shows the current hours.
        if(PlayerFeatures.isPlaylistIntervalVisible()){
            final boolean isFeatureEnabled = PlayerFeatures.isPlaylistIntervalEnabled();
            result.add(new GuidedAction.Builder(activity)
                    .id(ACTION_PLAYLIST_INTERVAL)
                    .title(getResources().getString(R.string.setting_base_refreshplaylist_title))
                    .icon(AppCompatResources.getDrawable(activity,R.drawable.ic_guideaction_refresh_channels_time))
                    .description(String.valueOf(getPlaylistIntervalHours(activity)))
                    .hasNext(isFeatureEnabled)
                    .enabled(isFeatureEnabled)
                    .build());
        }
        if(PlayerFeatures.isEpgIntervalVisible()){
            final boolean isFeatureEnabled = PlayerFeatures.isEpgIntervalEnabled();
            result.add(new GuidedAction.Builder(activity)
                    .id(ACTION_EPG_INTERVAL)
                    .icon(AppCompatResources.getDrawable(activity,R.drawable.ic_guideaction_refresh_epg_time))
                    .title(getResources().getString(R.string.setting_base_refreshepg_title))
                    .description(String.valueOf(getEpgIntervalHours(activity)))
                    .hasNext(isFeatureEnabled)
                    .enabled(isFeatureEnabled)
                    .build());
        }
        return result;
    }

    public static RefreshSettingsFragment newInstance() {
        RefreshSettingsFragment fragment = new RefreshSettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public RefreshSettingsFragment() {

    }

    /**
     * Updates only the description on each row object. Rows missing from the list are skipped
     * inside updateActionDescription.
     */
    public void refreshDescriptions() {
        updateActionDescription(ACTION_REFRESH_EPG, "last_update_epg", R.string.setting_refreshingepg_title_description);
        updateActionDescription(ACTION_REFRESH_PLAYLIST, "last_update_playlist", R.string.setting_refreshingplaylist_title_description);
        updateActionDescription(ACTION_REFRESH_APPLICATIONS, "last_update_app", R.string.seting_refreshingrecomendedapps_title_description);
        updateActionDescription(ACTION_REFRESH_DEALS, "last_update_deals", R.string.seting_refreshingdeals_title_description);
        updateActionDescription(ACTION_CHECK_CONNECTION, "last_update_checkconnection", R.string.seting_refreshconnection_title_description);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.addAll(buildActions());
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = getResources().getString(R.string.setting_data_refreshing_title);
        String description = getResources().getString(R.string.setting_data_refreshing_title_description);
        String breadcrumb = getResources().getString(R.string.setting_data_title);
        Drawable icon = AppCompatResources.getDrawable(getActivity(),R.drawable.ic_settings_refresh);
        GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
        return guidance;
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        final Activity activity = getActivity();
        // The dialog values are declared once and assigned in whichever interval case runs.
        final int actionId = (int) action.getId();
        final String dialogHeader;
        String dialogContent;
        final String dialogYes;
        final String dialogNo;
        final String input;
        DialogHelper.InputCallback callback;

        switch (actionId) {
            case ACTION_REFRESH_ALL:
                // Every refresh action first requires ContentLoader.isConnected(). When that check
                // is false, the click changes nothing except the description refresh after the
                // switch.
                if (ContentLoader.isConnected()) {
                    // A full refresh is refused with a toast while data is not fully loaded.
                    // Otherwise the EPG database is cleared, a refresh is flagged, and all guided
                    // steps are closed before the toast is posted.
                    if (LoadingState.isFullyLoaded()) {
                        EpgDatabase.resetEpg(activity);
                        SettingsPrefs.flagRefreshNeeded();
                        finishGuidedStepSupportFragments();
                        ToastUtils.postErrorRes(activity, R.string.toast_start_refresh_allsources);
                        SettingsPrefs.flagRefreshNeeded();
                    } else {
                        ToastUtils.postErrorRes(activity, R.string.toast_refreshdata_run);
                    }
                }
                break;

            case ACTION_PLAYLIST_INTERVAL:

                dialogHeader = activity.getString(R.string.setting_base_refreshplaylist_title);
                dialogContent = activity.getString(R.string.setting_base_refreshplaylist_title_description);
                dialogYes = activity.getString(R.string.save);
                dialogNo = activity.getString(R.string.cancel);
                // The dialog opens prefilled with the current interval in hours.
                input = String.valueOf(getPlaylistIntervalHours(getActivity()));
                callback = new DialogHelper.InputCallback() {
                    @Override
                    public boolean validate(String input) {
                        try {
                            // Rejects non-numbers, zero and negative values with a toast. The
                            // parse exception is caught, so a bad entry just returns false.
                            if (Integer.parseInt(input) > 0) {
                                return true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ToastUtils.showErrorRes(activity, R.string.update_period_not_zero);
                        return false;
                    }

                    @Override
                    public void accept(String input) {
                        try {
                            // Example: entering 6 stores 21600 seconds. Reading that back through
                            // getPlaylistIntervalHours puts 6 into the row description, and the
                            // row is then redrawn.
                            int newRefreshPeriod = Integer.parseInt(input);
                            SettingsPrefs.setPlaylistsRefresh(getActivity(), newRefreshPeriod * 60 * 60);
                            findActionById(ACTION_PLAYLIST_INTERVAL).setDescription(String.valueOf(getPlaylistIntervalHours(activity)));
                            notifyActionChanged(findActionPositionById(ACTION_PLAYLIST_INTERVAL));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                };

                DialogHelper.showSingleInputDialog(activity, dialogHeader, dialogContent, "", dialogYes, dialogNo, input, InputType.TYPE_CLASS_NUMBER, callback);

                break;
            case ACTION_EPG_INTERVAL:

                // Same flow as the playlist interval, but it reads and writes the EPG refresh
                // period.
                dialogHeader = activity.getString(R.string.setting_base_refreshepg_title);
                dialogContent = activity.getString(R.string.setting_base_refreshepg_title_description);
                dialogYes = activity.getString(R.string.save);
                dialogNo = activity.getString(R.string.cancel);
                input = String.valueOf(getEpgIntervalHours(getActivity()));
                callback = new DialogHelper.InputCallback() {
                    @Override
                    public boolean validate(String input) {
                        try {
                            if (Integer.parseInt(input) > 0) {
                                return true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ToastUtils.showErrorRes(activity, R.string.update_period_not_zero);
                        return false;
                    }

                    @Override
                    public void accept(String input) {
                        try {
                            int newRefreshPeriod = Integer.parseInt(input);
                            // Hours times 3600 gives the stored seconds; for example, 24 becomes
                            // 86400.
                            SettingsPrefs.setEpgsRefresh(getActivity(), newRefreshPeriod * 60 * 60);
                            findActionById(ACTION_EPG_INTERVAL).setDescription(String.valueOf(getEpgIntervalHours(activity)));
                            notifyActionChanged(findActionPositionById(ACTION_EPG_INTERVAL));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                };

                DialogHelper.showSingleInputDialog(activity, dialogHeader, dialogContent, "", dialogYes, dialogNo, input, InputType.TYPE_CLASS_NUMBER, callback);
                break;
            case ACTION_REFRESH_PLAYLIST:
                if (ContentLoader.isConnected()) {
                    // Flags a refresh and closes the guided steps. Unlike refresh-all, this leaves
                    // the EPG database untouched.
                    SettingsPrefs.flagRefreshNeeded();
                    finishGuidedStepSupportFragments();
                    ToastUtils.postErrorRes(activity, R.string.toast_start_refresh_playlist);
                    SettingsPrefs.flagRefreshNeeded();
                }
                break;
            case ACTION_REFRESH_APPLICATIONS:
                if (ContentLoader.isConnected()) {
                    // Apps and deals start their refresh through ContentLoader directly and then
                    // close the guided steps.
                    ContentLoader.refreshAppRecommended();
                    finishGuidedStepSupportFragments();
                    ToastUtils.postErrorRes(activity, R.string.toast_start_refresh_app);
                }
                break;
            case ACTION_REFRESH_DEALS:
                if (ContentLoader.isConnected()) {
                    ContentLoader.refreshDeals();
                    finishGuidedStepSupportFragments();
                    ToastUtils.postErrorRes(activity, R.string.toast_start_refresh_deals);
                }
                break;
            case ACTION_CHECK_CONNECTION:
                if (ContentLoader.isConnected()){
                    // The connection check starts without closing the guided steps, so this page
                    // stays on screen.
                    ConnectionLinkCheckerWork.startChecking();
                    ToastUtils.postErrorRes(activity, R.string.toast_start_refresh_connectionchecker);
                }
                break;
            case ACTION_REFRESH_EPG:
                if (ContentLoader.isConnected()) {
                    // An EPG refresh runs only when loading is idle. Otherwise only a toast is
                    // shown and nothing else changes.
                    if (!LoadingState.isIdle()) {
                        ToastUtils.postErrorRes(activity, R.string.toast_epgparcer_run);
                    } else {
                        EpgDatabase.resetEpg(activity);
                        finishGuidedStepSupportFragments();
                        ToastUtils.postErrorRes(activity, R.string.toast_start_refresh_epg);
                    }
                }
                break;
        }
        // Runs after every click, including clicks that did nothing, so any timestamps saved in
        // the meantime show on the page.
        refreshDescriptions();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the last-update texts whenever the page comes back, since most refresh rows
        // were built without them.
        refreshDescriptions();
    }


    @Override
    public void onStart() {
        super.onStart();
        setContentDescription(R.string.setting_data_refreshing_content_description);
    }
}
