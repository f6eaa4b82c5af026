/*
 * Shows two read-only rows about what is currently playing on a channel. The first is the stream
 * url from the StreamInfo argument. The second is the decoder name, resolved from the channel when
 * the rows are built. Both objects arrive as serializable arguments from newInstance, and no
 * clicks are handled here.
 */
package team.anterra.player.screens.browse.steps;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import media.player.engine.StreamInfo;
import team.anterra.player.settings.ProgramItem;
import team.anterra.player.settings2.BaseGuidedFragment;
import team.halva.android.stb.home.tvplayerplus.release.R;

/**
 * What is playing on the channel: the stream url and the decoder.
 */
public class StreamSettingsFragment extends BaseGuidedFragment {

    public static StreamSettingsFragment newInstance(StreamInfo info, ProgramItem channel) {
        StreamSettingsFragment fragment = new StreamSettingsFragment();
        Bundle args = new Bundle();
        // Both values must be non-null. The guidance reads the channel's name, and the rows read
        // info.url and resolve the channel's decoder without any null check.
        args.putSerializable("info", info);
        args.putSerializable("channel", channel);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        ProgramItem channel = (ProgramItem) getArguments().getSerializable("channel");
        return new GuidanceStylist.Guidance(getString(R.string.player_action_label_streaminfo), "",
                channel.getName(), AppCompatResources.getDrawable(getActivity(), R.drawable.ic_player_info));
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        Context context = getActivity();
        StreamInfo info = (StreamInfo) getArguments().getSerializable("info");
        ProgramItem channel = (ProgramItem) getArguments().getSerializable("channel");
        // Multiline so that long stream urls wrap instead of being cut off.
        actions.add(new GuidedAction.Builder(context)
                .id(1)
                .title(getString(R.string.virtualmetadata_url_title))
                .description(info.url)
                .multilineDescription(true)
                .build());
        // The decoder is resolved at display time from the channel and context rather than taken
        // from info, so it reflects the current settings.
        actions.add(new GuidedAction.Builder(context)
                .id(2)
                .title(getString(R.string.virtualmetadata_decodertype_title))
                .description(channel.resolveSource(context).getDisplayName(context))
                .build());
    }
}
