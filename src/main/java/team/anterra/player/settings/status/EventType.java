package team.anterra.player.settings.status;

/**
 * Rows of the main menu, in their display order.
 */
public enum EventType {
    /**
     * The declaration order is the row order StatusTracker sorts by. Reordering the constants
     * moves the rows.
     */
    divider_channel_start,
    channels,
    divider_channel_end,
    settings,
    system,
    deals,
    app
}
