package team.anterra.player.cards;

import team.anterra.player.settings.ProgramItem;

/**
 * Channel card of the search results (ChannelCard).
 */
public class ChannelItem2 extends ContentCard {
    /**
     * Unlike ChannelItem, this carries no current EPG event.
     */
    private ProgramItem channel;

    public ChannelItem2(ProgramItem channel) {
        this.channel = channel;
    }

    public ProgramItem getChannel() {
        return channel;
    }
}
