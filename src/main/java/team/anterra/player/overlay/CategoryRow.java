package team.anterra.player.overlay;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

/**
 * Row of tag cards; a class of its own so it gets its own row presenter.
 */
public class CategoryRow extends ListRow {
    /**
     * Header and adapter go straight to ListRow; the subclass adds no state.
     */
    public CategoryRow(HeaderItem header, ObjectAdapter adapter) {
        super(header, adapter);
    }
}
