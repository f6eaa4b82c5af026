/*
 * Edits one channel's aspect mode. The first row stands for "use the default mode" and shows the
 * current default's label. Then there is one row per AspectMode label, with the label's array
 * index as the row's action id. All rows share check set 1. The default row is checked when the
 * channel has no stored aspect; otherwise the row whose index equals the stored value is checked.
 * A click either removes the stored aspect or stores the clicked index. It then broadcasts the
 * change so the player applies it, and closes the activity.
 */
package team.anterra.player.screens.browse.steps;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import team.anterra.player.ActivityMain;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.settings.ProgramItem;
import team.anterra.player.settings2.BaseGuidedFragment;
import team.anterra.virtualmediaplayer.aspect.AspectMode;
import team.halva.android.stb.home.tvplayerplus.release.R;

/**
 * Aspect mode of one channel: the default mode or a mode of its own. A pick is applied to the
 * player and closes the screen.
 */
public class ProgramActionsFragment extends BaseGuidedFragment {
    /**
     * Kept far above the mode indexes, which start at 0, so the default row can never clash with a
     * mode row. This holds as long as there are fewer than 10000 modes.
     */
    private static final long ACTION_DEFAULT = 10000L;

    private ProgramItem channel;

    public static ProgramActionsFragment newInstance(ProgramItem channel) {
        ProgramActionsFragment fragment = new ProgramActionsFragment();
        Bundle args = new Bundle();
        args.putSerializable("channel", channel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate because onCreateGuidance and onCreateActions both call
        // channel methods.
        channel = (ProgramItem) getArguments().getSerializable("channel");
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(getString(R.string.player_action_label_aspect), "",
                channel.getName(), AppCompatResources.getDrawable(getActivity(), R.drawable.ic_guideaction_aspectratio));
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        Context context = getActivity();
        // own decides which row is checked. current is read either way but only matters when own
        // is true.
        boolean own = SettingsPrefs.hasAspectSetting(context, channel);
        int current = SettingsPrefs.getSavedAspect(context, channel);
        actions.add(new GuidedAction.Builder(context)
                .id(ACTION_DEFAULT)
                .title(getString(R.string.def))
                .description(AspectMode.getLabel(context, SettingsPrefs.getDefaultAspectMode(context)))
                .checkSetId(1)
                .checked(!own)
                .build());
        // the action id is the mode's ordinal, as stored by setAspectValue
        String[] labels = AspectMode.getLabelStrings(context);
        // Indexed with the same i as labels, so these arrays must be at least as long as the label
        // array and in the same order.
        String[] descriptions = AspectMode.getDescriptionStrings(context);
        int[] icons = AspectMode.getIconIds();
        for (int i = 0; i < labels.length; i++) {
            actions.add(new GuidedAction.Builder(context)
                    .id(i)
                    .title(labels[i])
                    .description(descriptions[i])
                    .icon(AppCompatResources.getDrawable(context, icons[i]))
                    .checkSetId(1)
                    .checked(own && i == current)
                    .build());
        }
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        Context context = getActivity();
        // Choosing the default deletes the channel's entry instead of storing the default's value,
        // so later changes to the default still reach this channel.
        if (action.getId() == ACTION_DEFAULT) {
            SettingsPrefs.removeAspect(context, channel);
        } else {
            SettingsPrefs.setAspectValue(context, channel, (int) action.getId());
        }
        // The broadcast is sent before finish so the running player picks up the new aspect.
        ActivityMain.sendAspectBroadcast(context);
        getActivity().finish();
    }
}
