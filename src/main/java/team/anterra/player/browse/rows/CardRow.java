/*
 * A leanback ListRow that also keeps the CardRowSpec it was built from, stored beside the header
 * and adapter passed to ListRow.
 */
package team.anterra.player.browse.rows;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

/**
 * ListRow built from a CardRowSpec, which it keeps.
 */
public class CardRow extends ListRow {
    private CardRowSpec spec;

    public CardRow(HeaderItem header, ObjectAdapter adapter, CardRowSpec spec) {
        super(header, adapter);
        this.spec = spec;
    }
}
