package team.anterra.player.settings.status;

import java.util.ArrayList;

/**
 * Remembers the rows announced so far and places each new one by the EventType order, channel
 * group rows by their position.
 */
public class StatusTracker {
    private ArrayList<StatusEvent> seen = new ArrayList<>();

    /**
     * Position is not compared, so the same type and name at another position still counts as a
     * duplicate.
     */
    private static boolean same(StatusEvent a, StatusEvent b) {
        return a.type == b.type && (a.payload == null ? b.payload == null : a.payload.equals(b.payload));
    }

    private static boolean before(StatusEvent a, StatusEvent b) {
        // Positions are compared only within one type; otherwise the EventType order decides.
        if (a.type != b.type) return a.type.ordinal() < b.type.ordinal();
        return a.position < b.position;
    }

    // A new event is remembered; a repeated one returns true
    public boolean isDuplicate(StatusEvent event) {
        for (StatusEvent e : seen) {
            if (same(e, event)) return true;
        }
        // Only new events are remembered, and positionOf counts only remembered ones.
        seen.add(event);
        return false;
    }

    // Number of announced rows placed before the event
    public int positionOf(StatusEvent event) {
        // Example: seen are channels at 0 and 2 plus a settings row. A channels event at 1 gets 1,
        // since only channels at 0 comes before it. An event never counts itself.
        int position = 0;
        for (StatusEvent e : seen) {
            if (before(e, event)) position++;
        }
        return position;
    }
}
