package team.anterra.player.cards;

import team.anterra.player.epg.EpgEvent;
import team.anterra.player.settings.ProgramItem;

/**
 * Channel card of the channel grid (ChannelCard2).
 */
public class ChannelItem extends ContentCard {
    /**
     * The channel is fixed at construction; currentEvent is the only state that changes later.
     */
    private ProgramItem channel;
    // set by ChannelCard2 when it binds the current EPG event
    public EpgEvent currentEvent;

    public ChannelItem(ProgramItem channel) {
        this.channel = channel;
    }

    public ProgramItem getChannel() {
        return channel;
    }

    public boolean hasPrograms() {
        return channel.hasEpg();
    }

    // uid of the virtual playlist channel
    public int getVirtualId() {
        return channel.getUid().intValue();
    }
}
