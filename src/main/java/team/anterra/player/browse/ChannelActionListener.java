package team.anterra.player.browse;

import team.anterra.player.epg.EpgEvent;
import team.anterra.player.settings.ProgramItem;

/**
 * Host activity of ChannelDetailsFragment / EpgChannelFragment: plays the picked channel live or
 * from the archive.
 */
public interface ChannelActionListener {
    /**
     * Plays the channel live.
     */
    void returnChannel(ProgramItem channel);

    /**
     * Plays the given event of the channel from the archive.
     */
    void returnChannelWithProgram(ProgramItem channel, EpgEvent event);
}
