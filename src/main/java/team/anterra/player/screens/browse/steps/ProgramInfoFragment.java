/*
 * Edits one channel's user agent through a single text-input dialog. The only row shows the
 * channel's stored value, or the "default" label when that value is empty. A click opens the
 * dialog prefilled with the stored value. Saving stores the input or, when it is empty, removes
 * the stored value. The row's description is then refreshed in place, so the screen is not
 * rebuilt.
 */
package team.anterra.player.screens.browse.steps;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import android.text.InputType;
import android.text.TextUtils;

import java.util.List;

import team.anterra.player.SettingsPrefs;
import team.anterra.player.settings.ProgramItem;
import team.anterra.player.settings2.BaseGuidedFragment;
import team.anterra.player.util.DialogHelper;
import team.halva.android.stb.home.tvplayerplus.release.R;

/**
 * User agent of one channel. An empty input drops the channel's own agent, so the default is
 * used again.
 */
public class ProgramInfoFragment extends BaseGuidedFragment {
    /**
     * Lets the dialog callback find the row's current position to refresh it.
     */
    private static final int ACTION_USER_AGENT = 1;

    private ProgramItem channel;

    public static ProgramInfoFragment newInstance(ProgramItem channel) {
        ProgramInfoFragment fragment = new ProgramInfoFragment();
        Bundle args = new Bundle();
        args.putSerializable("channel", channel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate because the guidance, action and describe calls all use it.
        channel = (ProgramItem) getArguments().getSerializable("channel");
        super.onCreate(savedInstanceState);
    }

    // the channel's agent, or the "default" label
    private String describe() {
        // A null or empty stored value is shown as the "default" label.
        String agent = SettingsPrefs.getOverriddenSourceName(getActivity(), channel);
        return TextUtils.isEmpty(agent) ? getString(R.string.def) : agent;
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(getString(R.string.player_action_label_useragent), "",
                channel.getName(), AppCompatResources.getDrawable(getActivity(), R.drawable.ic_guideaction_useragent));
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_USER_AGENT)
                .title(getString(R.string.setting_player_useragent_title))
                .description(describe())
                .build());
    }

    @Override
    public void onGuidedActionClicked(final GuidedAction action) {
        final Context context = getActivity();
        // Only one row exists, so every click opens this dialog. The dialog is prefilled with the
        // stored value, and validate accepts any input.
        DialogHelper.showSingleInputDialog(context, context.getString(R.string.setting_player_useragent_title), context.getString(R.string.setting_player_useragent_title_description), "", context.getString(R.string.save), context.getString(R.string.cancel), SettingsPrefs.getOverriddenSourceName(context, channel), InputType.TYPE_CLASS_TEXT, new DialogHelper.InputCallback() {
            @Override
            public boolean validate(String input) {
                return true;
            }

            @Override
            public void accept(String input) {
                // An empty input removes the channel's entry, so the row then reads "default".
                if (TextUtils.isEmpty(input)) {
                    SettingsPrefs.removeUserAgent(context, channel);
                } else {
                    SettingsPrefs.setUserAgent(context, channel, input);
                }
                // The action object is updated and only its position is notified, which redraws
                // that single row.
                action.setDescription(describe());
                notifyActionChanged(findActionPositionById(ACTION_USER_AGENT));
            }

            @Override
            public void onCancel() {
            }
        });
    }
}
