/*
 * Edits one channel's decoder. The first row means "use the default decoder" and shows the
 * default's name. After it comes one row per DecoderType that PlayerFeatures allows, each with the
 * decoder's ordinal as its action id, and all rows share check set 1. The default row is checked
 * when the channel has no stored decoder; otherwise the row matching the stored decoder is
 * checked. A click removes or stores the choice, broadcasts a player reset, and closes the
 * activity.
 */
package team.anterra.player.screens.browse.steps;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import media.player.engine.DecoderType;
import team.anterra.player.ActivityMain;
import team.anterra.player.PlayerFeatures;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.settings.ProgramItem;
import team.anterra.player.settings2.BaseGuidedFragment;
import team.halva.android.stb.home.tvplayerplus.release.R;

/**
 * Decoder of one channel: the default decoder or one of the allowed ones. A pick restarts the
 * player and closes the screen.
 */
public class ProgramSettingsFragment extends BaseGuidedFragment {
    /**
     * Kept far above any enum ordinal so it cannot collide with a decoder row's id.
     */
    private static final long ACTION_DEFAULT = 10000L;

    private ProgramItem channel;

    public static ProgramSettingsFragment newInstance(ProgramItem channel) {
        ProgramSettingsFragment fragment = new ProgramSettingsFragment();
        Bundle args = new Bundle();
        args.putSerializable("channel", channel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        channel = (ProgramItem) getArguments().getSerializable("channel");
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(getString(R.string.player_action_label_switchdecoder), "",
                channel.getName(), AppCompatResources.getDrawable(getActivity(), R.drawable.ic_guideaction_decoder));
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        Context context = getActivity();
        // own picks between the default row and a decoder row for the checked state.
        boolean own = SettingsPrefs.hasPlayerKey(context, channel);
        DecoderType current = SettingsPrefs.getPlayer(context, channel);
        actions.add(new GuidedAction.Builder(context)
                .id(ACTION_DEFAULT)
                .title(getString(R.string.def))
                .description(SettingsPrefs.getDefaultPlayer(context).getDisplayName(context))
                .checkSetId(1)
                .checked(!own)
                .build());
        // the action id is the decoder's ordinal
        for (DecoderType dt : DecoderType.values()) {
            // Skipped decoders leave gaps in the ids. For example, if the second type is not
            // allowed, the ids are 0, 2, 3 and so on, because ids are ordinals rather than row
            // positions.
            if (PlayerFeatures.isEngineAllowed(dt)) {
                actions.add(new GuidedAction.Builder(context)
                        .id(dt.ordinal())
                        .title(dt.getDisplayName(context))
                        .description(dt.getDescription(context))
                        .icon(AppCompatResources.getDrawable(context, dt.getIconRes()))
                        .checkSetId(1)
                        .checked(own && dt == current)
                        .build());
            }
        }
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        Context context = getActivity();
        if (action.getId() == ACTION_DEFAULT) {
            SettingsPrefs.removePlayer(context, channel);
        } else {
            // The ordinal maps back through values(), which works because the rows were built from
            // the same enum order.
            SettingsPrefs.setPlayer(context, channel, DecoderType.values()[(int) action.getId()]);
        }
        // A reset rather than an aspect broadcast, so the player starts again with the new
        // decoder.
        ActivityMain.sendResetPlayerBroadcast(context);
        getActivity().finish();
    }
}
