package team.anterra.player.settings.status;

/**
 * Announces a main menu row; channel group rows carry their group name and position.
 */
public class StatusEvent {
    public EventType type;
    public Object payload;
    /**
     * -1 when no position is set, so such an event sorts before positioned events of the same
     * type.
     */
    int position = -1;

    public StatusEvent(EventType type) {
        this.type = type;
    }

    public static class Builder {
        private StatusEvent event;

        public Builder(EventType type) {
            event = new StatusEvent(type);
        }

        public void setPosition(int position) {
            event.position = position;
        }

        public void setName(String name) {
            // The name is the payload compared with equals when duplicates are checked.
            event.payload = name;
        }

        public StatusEvent build() {
            return event;
        }
    }
}
