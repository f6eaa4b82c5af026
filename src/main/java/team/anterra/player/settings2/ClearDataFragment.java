/*
 * Builds a settings step with up to four actions, shown below a version row, that erase
 * per-channel preferences; each action is shown only when its PlayerFeatures flag allows it. A
 * click on one opens a confirmation dialog. On confirm, removeKeys deletes the keys with the
 * matching prefixes from the default shared preferences, and then a reset-player broadcast is
 * sent, whichever of the four actions was chosen.
 */
package team.anterra.player.settings2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.ArrayList;
import java.util.List;

import team.anterra.player.ActivityMain;
import team.anterra.player.ApplicationBase;
import team.anterra.player.PlayerFeatures;
import team.anterra.player.util.DialogHelper;
import team.halva.android.stb.home.tvplayerplus.release.R;

/**
 * Clears the settings kept per channel (decoder, aspect, audio tracks, or all of them with the
 * user agents) after a confirmation.
 */
public class ClearDataFragment extends BaseGuidedFragment {
    /**
     * Ids 1 to 4 are contiguous. The bounds check in onGuidedActionClicked depends on
     * ACTION_DECODER being the lowest and ACTION_ALL the highest.
     */
    private static final int ACTION_DECODER = 1;
    private static final int ACTION_ASPECT = 2;
    private static final int ACTION_TRACKS = 3;
    private static final int ACTION_ALL = 4;

    public static ClearDataFragment newInstance() {
        return new ClearDataFragment();
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(getString(R.string.setting_data_clear_title),
                getString(R.string.setting_data_clear_title_description), getString(R.string.setting_data_title),
                AppCompatResources.getDrawable(getActivity(), R.drawable.ic_settings_clear));
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.add(ApplicationBase.createVersionAction(getActivity()));
        if (PlayerFeatures.isClearDecoderSettingVisible()) {
            addAction(actions, ACTION_DECODER, R.string.setting_clear_decoder_title, R.drawable.ic_guideaction_decoder);
        }
        if (PlayerFeatures.isClearAspectSettingVisible()) {
            addAction(actions, ACTION_ASPECT, R.string.setting_clear_aspect_title, R.drawable.ic_guideaction_aspectratio);
        }
        if (PlayerFeatures.isClearTracksSettingVisible()) {
            addAction(actions, ACTION_TRACKS, R.string.setting_clear_tracks_title, R.drawable.ic_player_audiotrack);
        }
        if (PlayerFeatures.isClearAllSettingVisible()) {
            addAction(actions, ACTION_ALL, R.string.setting_clear_all_title, R.drawable.ic_settings_clear);
        }
    }

    /**
     * Removes the preference keys starting with one of the prefixes (SettingsPrefs' per-channel
     * keys); "player_useragent" is the global agent, not a channel's decoder.
     */
    private static void removeKeys(Context context, String... prefixes) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Matching keys are gathered first and removed afterwards through one editor, so a single
        // commit covers them all.
        ArrayList<String> keys = new ArrayList<>();
        for (String key : prefs.getAll().keySet()) {
            for (String prefix : prefixes) {
                // For example, with the prefix "player_" a key such as "player_12" is removed but
                // "player_useragent" is skipped. The exclusion is checked for every prefix, so
                // ACTION_ALL keeps that key too. None of the four prefixes is the start of
                // another, so each key is listed at most once.
                if (key.startsWith(prefix) && !key.equals("player_useragent")) {
                    keys.add(key);
                }
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        // commit writes synchronously, so the keys are gone from storage before onConfirm goes on
        // to send the reset broadcast.
        editor.commit();
    }

    @Override
    public void onGuidedActionClicked(final GuidedAction action) {
        final int id = (int) action.getId();
        // Ids outside 1 to 4 return here without opening a dialog.
        if (id < ACTION_DECODER || id > ACTION_ALL) {
            return;
        }
        // The activity is captured for later use in removeKeys and in the broadcast, both of which
        // run only when the dialog is confirmed.
        final Context context = getActivity();
        DialogHelper.showConfirmDialog(context, action.getTitle().toString(), getString(R.string.setting_data_clear_title_description),
                getString(R.string.ok), getString(R.string.cancel), new DialogHelper.DialogCallback() {
                    @Override
                    public void onConfirm() {
                        switch (id) {
                            case ACTION_DECODER:
                                removeKeys(context, "player_");
                                break;
                            case ACTION_ASPECT:
                                removeKeys(context, "aspect_");
                                break;
                            case ACTION_TRACKS:
                                removeKeys(context, "audiotrack_");
                                break;
                            // Only ACTION_ALL reaches this branch. It also clears the "useragent_"
                            // keys, which none of the single actions covers.
                            default:
                                removeKeys(context, "player_", "aspect_", "audiotrack_", "useragent_");
                                break;
                        }
                        // Runs after each confirmed clear, whichever branch removed the keys.
                        ActivityMain.sendResetPlayerBroadcast(context);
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
