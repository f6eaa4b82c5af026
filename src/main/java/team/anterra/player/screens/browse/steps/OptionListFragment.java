/*
 * Shows a radio list for picking one audio track. The option titles, the preselected index and the
 * channel come in through the arguments bundle. Each row's action id is its option index, and
 * every row shares check set 1, so checking one row unchecks the others. The row at "selected"
 * starts checked and is focused in onStart. A click passes the row's index to the listener set
 * through setOptionSelectListener. The listener is a plain field rather than an argument, so the
 * caller must set it on each instance.
 */
package team.anterra.player.screens.browse.steps;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.ArrayList;
import java.util.List;

import team.anterra.player.settings.ProgramItem;
import team.anterra.player.settings2.BaseGuidedFragment;
import team.halva.android.stb.home.tvplayerplus.release.R;

/**
 * Audio tracks of the playing channel as a radio list; the picked index goes to the listener.
 */
public class OptionListFragment extends BaseGuidedFragment {
    /**
     * Set by the caller after newInstance. While it is null, clicks are ignored.
     */
    private OptionSelectListener listener;

    public static OptionListFragment newInstance(ProgramItem channel, ArrayList<String> options, int selected) {
        OptionListFragment fragment = new OptionListFragment();
        Bundle args = new Bundle();
        args.putSerializable("channel", channel);
        args.putStringArrayList("options", options);
        args.putInt("selected", selected);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOptionSelectListener(OptionSelectListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // The channel may be absent, in which case the breadcrumb is left empty.
        ProgramItem channel = (ProgramItem) getArguments().getSerializable("channel");
        return new GuidanceStylist.Guidance(getString(R.string.player_action_label_audiotrack), "",
                channel != null ? channel.getName() : "",
                AppCompatResources.getDrawable(getActivity(), R.drawable.ic_player_audiotrack));
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        ArrayList<String> options = getArguments().getStringArrayList("options");
        // getInt yields 0 when the key is missing, so the first row is checked by default.
        int selected = getArguments().getInt("selected");
        if (options != null) {
            // the action id is the option index
            for (int i = 0; i < options.size(); i++) {
                actions.add(new GuidedAction.Builder(getActivity())
                        .id(i)
                        .title(options.get(i))
                        .checkSetId(1)
                        .checked(i == selected)
                        .build());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        int selected = getArguments().getInt("selected");
        // Skips focusing when the index is beyond the list. For example, with 3 options and
        // selected = 5, the focus stays where leanback put it.
        if (selected < getActions().size()) {
            setSelectedActionPosition(selected);
        }
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if (listener != null) {
            // The id was set from the loop index, so the cast back to int gives the option
            // position.
            listener.onOptionSelected((int) action.getId());
        }
    }

    public interface OptionSelectListener {
        void onOptionSelected(int value);
    }
}
