package team.anterra.player.browse.rows;

import java.util.ArrayList;
import java.util.List;

import team.anterra.player.cards.ContentCard;

/**
 * A row of cards for SettingsRowsFragment / SystemRowsFragment: its type, title and cards.
 */
public class CardRowSpec {

    public enum RowType {TYPE_DEFAULT}

    private String title;
    private ArrayList<ContentCard> items;

    // every row is TYPE_DEFAULT and the flag is always false: neither changes the row
    public CardRowSpec(RowType type, String title, boolean flag, ArrayList<ContentCard> items) {
        this.title = title;
        this.items = items;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the stored list itself, so changes made through it show in this spec.
     */
    public List<ContentCard> getItems() {
        return items;
    }
}
