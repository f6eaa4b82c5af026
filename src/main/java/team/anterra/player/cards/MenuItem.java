package team.anterra.player.cards;

import androidx.leanback.widget.Action;

/**
 * Settings/system menu card: the Action's id tells ItemClickListener what to open.
 */
public class MenuItem extends ContentCard {
    private Action action;

    public MenuItem(Action action) {
        this.action = action;
    }

    /**
     * Used for cards that need a specific ContentCardType; the one-argument form leaves the type
     * null.
     */
    public MenuItem(Action action, ContentCardType type) {
        super(type);
        this.action = action;
    }

    public Action getAction() {
        return action;
    }
}
