package team.anterra.player.ui.presenter;

import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;

import team.anterra.player.ui.widgets.AppListRow;
import team.anterra.player.ui.widgets.HeaderIconPresenter;

/**
 * Presenter of the apps and deals rows: an icon header and, for an AppListRow holding more cards
 * than its columns, a grid of its rows.
 */
public class GridRowPresenter extends ListRowPresenter {

    public GridRowPresenter() {
        setHeaderPresenter(new HeaderIconPresenter());
    }

    @Override
    protected void onBindRowViewHolder(RowPresenter.ViewHolder holder, Object item) {
        super.onBindRowViewHolder(holder, item);
        if (item instanceof AppListRow) {
            AppListRow row = (AppListRow) item;
            // A row with no adapter counts as empty. For example, with columns 5 and rows 2, seven
            // cards give 2 lines, while five cards stay on 1.
            int size = row.getAdapter() != null ? row.getAdapter().size() : 0;
            ((ViewHolder) holder).getGridView().setNumRows(size > row.columns ? row.rows : 1);
        }
    }
}
