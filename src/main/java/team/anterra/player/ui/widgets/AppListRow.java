package team.anterra.player.ui.widgets;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

/**
 * Row of app/deal cards laid out as a grid by GridRowPresenter: up to rows lines once it holds
 * more than columns cards.
 */
public class AppListRow extends ListRow {
    /**
     * Both are read each time the row is bound, so changes show only at the next bind.
     */
    public int rows;
    public int columns;

    public AppListRow(HeaderItem header, ObjectAdapter adapter, int rows, int columns) {
        super(header, adapter);
        this.rows = rows;
        this.columns = columns;
    }
}
