/*
 * Builds a settings step that lists up to four delete actions below a version row, and shows each
 * one only when its PlayerFeatures flag allows it. Clicking one of them opens a confirmation
 * dialog titled with that action's title. Only the dialog's confirm callback deletes anything, and
 * it picks what to delete by the clicked action's id. Cancelling or dismissing the dialog changes
 * nothing.
 */
package team.anterra.player.settings2;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import team.anterra.player.ApplicationBase;
import team.anterra.player.PlayerFeatures;
import team.anterra.player.StorageFiles;
import team.anterra.player.epg.EPGContentProvider;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.DialogHelper;
import team.anterra.player.works.EpgCheckerWork;
import team.halva.android.stb.home.tvplayerplus.release.R;

/**
 * Deletes stored data after a confirmation: caches, the EPG programs, downloaded files or all
 * app data.
 */
public class ClearCacheFragment extends BaseGuidedFragment {
    /**
     * The action ids form the contiguous range 1 to 4. The bounds check in onGuidedActionClicked
     * relies on ACTION_CACHE being the lowest and ACTION_APPDATA the highest, so a new action has
     * to keep the range contiguous or that check has to change.
     */
    private static final int ACTION_CACHE = 1;
    private static final int ACTION_EPG = 2;
    private static final int ACTION_DOWNLOADED = 3;
    private static final int ACTION_APPDATA = 4;

    public static ClearCacheFragment newInstance() {
        return new ClearCacheFragment();
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(getString(R.string.setting_data_delete_title),
                getString(R.string.setting_data_delete_title_description), getString(R.string.setting_data_title),
                AppCompatResources.getDrawable(getActivity(), R.drawable.ic_guideaction_clear_cache));
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        // The version row always comes first, ahead of every delete action, and no feature flag
        // filters it out.
        actions.add(ApplicationBase.createVersionAction(getActivity()));
        if (PlayerFeatures.isClearCacheSettingVisible()) {
            addAction(actions, ACTION_CACHE, R.string.setting_clear_cache_title, R.drawable.ic_guideaction_clear_cache);
        }
        if (PlayerFeatures.isClearEpgSettingVisible()) {
            addAction(actions, ACTION_EPG, R.string.setting_clear_epg_title, R.drawable.ic_guideaction_depth_epg);
        }
        if (PlayerFeatures.isClearDownloadedSettingVisible()) {
            addAction(actions, ACTION_DOWNLOADED, R.string.setting_clear_downloaded_title, R.drawable.ic_guideaction_download);
        }
        if (PlayerFeatures.isClearAppDataSettingVisible()) {
            addAction(actions, ACTION_APPDATA, R.string.setting_clear_appdata_title, R.drawable.ic_settings_data);
        }
    }

    @Override
    public void onGuidedActionClicked(final GuidedAction action) {
        // GuidedAction ids are long. The cast keeps the low 32 bits, which leaves the ids 1 to 4
        // unchanged.
        final int id = (int) action.getId();
        // Any id outside 1 to 4 returns before a dialog is built, so only the four delete actions
        // ask for confirmation.
        if (id < ACTION_CACHE || id > ACTION_APPDATA) {
            return;
        }
        // The activity is captured here because onConfirm runs later, from the dialog, and uses it
        // for the content resolver, the cache clearing and the system service lookup.
        final Context context = getActivity();
        DialogHelper.showConfirmDialog(context, action.getTitle().toString(), getString(R.string.setting_data_delete_title_description),
                getString(R.string.ok), getString(R.string.cancel), new DialogHelper.DialogCallback() {
                    @Override
                    public void onConfirm() {
                        switch (id) {
                            case ACTION_CACHE:
                                StorageFiles.clearCaches(context);
                                break;
                            case ACTION_EPG:
                                // the next EPG check loads the programs again
                                context.getContentResolver().delete(EPGContentProvider.programsUri, null, null);
                                EpgCheckerWork.clearLastRun(context);
                                break;
                            case ACTION_DOWNLOADED:
                                CommonUtils.deleteRecursively(StorageFiles.getDownloadedDir());
                                break;
                            // Only ACTION_APPDATA reaches this branch, because the bounds check
                            // lets through only ids 1 to 4 and the other three have their own
                            // cases.
                            default:
                                // the system wipes the data and stops the app
                                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
                                break;
                        }
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onDismiss() {
                    }
                });
    }
}
