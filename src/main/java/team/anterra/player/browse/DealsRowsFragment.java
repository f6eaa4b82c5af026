/*
 * Shows deal pages as browse rows and keeps them in step with the page map published by
 * DealsRefresher's LiveData. onCreate registers dealsObserver with observeForever, and onDestroy
 * removes it. Each map change runs updateRows, which edits the rows adapter in place rather than
 * rebuilding it. Rows whose page has gone are dropped, rows for new pages are inserted in the
 * refresher's order, and every row is then told to rebind its cards. setAlignment pins the rows to
 * a fixed top offset.
 */
package team.anterra.player.browse;

import androidx.lifecycle.Observer;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.RowPresenter;
import androidx.fragment.app.FragmentActivity;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import team.anterra.player.cards.DealItem;
import team.anterra.player.ui.presenter.CardPresenter;
import team.anterra.player.ui.presenter.GridRowPresenter;
import team.anterra.player.ui.presenter.ItemClickListener;
import team.anterra.player.deals.DealsRefresher;
import team.anterra.player.deals.page.Deal;
import team.anterra.player.deals.page.DealPage;
import team.anterra.player.ui.widgets.AppHeaderItem;
import team.anterra.player.ui.widgets.AppListRow;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class DealsRowsFragment extends RowsSupportFragment implements BrowseSupportFragment.MainFragmentAdapterProvider {

    /**
     * Card presenter for the items of every deal row. onCreate sets it before registering the
     * observer, so rows built by updateRows already have it.
     */
    PresenterSelector presenterSelector;
    private ArrayObjectAdapter rowsAdapter;
    private HorizontalGridView gridView;
    /**
     * Returned to the browse host through getMainFragmentAdapter; onCreate uses its host to signal
     * that data is ready.
     */
    private BrowseSupportFragment.MainFragmentAdapter mainFragmentAdapter = new BrowseSupportFragment.MainFragmentAdapter(this);
    /**
     * Pixel offset read in onCreate and always passed to setAlignment.
     */
    private int topPadding;

    /**
     * Registered with observeForever in onCreate and removed in onDestroy.
     */
    Observer<HashMap<Long, DealPage>> dealsObserver = new Observer<HashMap<Long, DealPage>>() {
        @Override
        public void onChanged(@Nullable HashMap<Long, DealPage> pages) {
            updateRows(pages);
        }
    };

    /**
     * Returns early when pages is null or when onCreate has not yet created the adapter. Rows are
     * matched to pages by row id, which is the page's source id.
     */
    private void updateRows(HashMap<Long, DealPage> pages) {
        if (pages == null || rowsAdapter == null) {
            return;
        }
        // Drop rows whose page is gone; rows with a negative id are always kept
        int i = 0;
        // i only advances when nothing was removed, because removing row i moves the next row into
        // index i.
        while (i < rowsAdapter.size()) {
            // Every row in the adapter is expected to be an AppListRow; any other row type makes
            // this cast throw.
            AppListRow listRow = (AppListRow) rowsAdapter.get(i);
            long id = listRow.getId();
            if (id >= 0 && !pages.containsKey(id)) {
                rowsAdapter.removeItems(i, 1);
            } else {
                i++;
            }
        }
        // Built after the removals, so each index here is the row's current position.
        HashMap<Long, Integer> positions = new HashMap<Long, Integer>();
        for (int j = 0; j < rowsAdapter.size(); j++) {
            AppListRow listRow = (AppListRow) rowsAdapter.get(j);
            long id = listRow.getId();
            positions.put(id, j);
        }
        // The refresher supplies the page order. If it returns null, no rows are added, but the
        // remaining rows are still refreshed below.
        ArrayList<DealPage> pagesList = DealsRefresher.getPageList(getActivity(), pages);
        if (pagesList != null) {

            // For each page in order, this holds the index of its existing row, or -1 when a row
            // must be created.
            int[] positionList = new int[pagesList.size()];
            for (i = 0; i < pagesList.size(); i++) {
                DealPage page = pagesList.get(i);
                Long id = page.source.sourceId;
                if (positions.containsKey(id)) {
                    positionList[i] = (int) positions.get(id);
                } else {
                    positionList[i] = -1;
                }
            }
            // Insert rows for new pages right after the preceding existing row
            i = 0;
            // j is the insertion point, just after the last existing row seen. Example: rows [A,
            // C] and pages [A, B, C] give positionList [0, -1, 1]. A sets j to 1, B is inserted at
            // 1 and C's entry becomes 2, then C sets j to 3, leaving [A, B, C].
            int j = 0;
            while (true) {
                if (i >= pagesList.size()) {
                    break;
                }
                int k = positionList[i];
                if (k == -1) {
                    DealPage page = pagesList.get(i);
                    ArrayObjectAdapter elements = new ArrayObjectAdapter(presenterSelector);
                    if (page.cards != null) {

                        ArrayList<DealItem> items = new ArrayList<>();
                        for (Deal deal : page.cards) {
                            DealItem item = new DealItem(deal);
                            items.add(item);
                        }
                        elements.addAll(0, items);
                    }
                    // The header id is the page's source id, so the next update can match this
                    // row. The icon is the cloud one when the source type equals "DO" and the
                    // manual one otherwise.
                    rowsAdapter.add(j, new AppListRow(new AppHeaderItem(page.source.sourceId, page.title, page.faviconUrl, page.source.type.equals("DO") ? R.drawable.ic_menu_deals_cloud : R.drawable.ic_menu_deals_manual), elements, 2, 15));
                    j++;
                    // The insert pushed every row at or after j down by one, so the stored indices
                    // of later existing rows must move with it.
                    for (int l = i + 1; l < pagesList.size(); l++) {
                        if (positionList[l] > -1) {
                            positionList[l]++;
                        }
                    }
                } else {
                    // Existing rows are never moved, so a page order that differs from the current
                    // row order is not applied to them.
                    j = k + 1;
                }
                i++;
            }

        }

        // Rows kept from earlier updates are not rebuilt here, so each row's adapter is asked to
        // rebind all its cards.
        for (i = 0; i < rowsAdapter.size(); i++) {
            ListRow listRow = (ListRow) rowsAdapter.get(i);
            if (listRow != null) {
                listRow.getAdapter().notifyItemRangeChanged(0, listRow.getAdapter().size());
            }
        }
        Log.w("~~~", "End build");
    }

    @Override
    public BrowseSupportFragment.MainFragmentAdapter getMainFragmentAdapter() {
        return mainFragmentAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before the observer below can fire, because updateRows hands this selector
        // to every new row adapter.
        presenterSelector = new CardPresenter(getActivity());
        final FragmentActivity activity = getActivity();
        topPadding = getResources().getDimensionPixelOffset(R.dimen.row_fragment_top_padding_apps);

        // Guarded so the adapter is only set up once per instance, even if onCreate runs again.
        // The cached page is created again after a destroy, so the observer is registered on
        // every create.
        if (rowsAdapter == null) {
            rowsAdapter = new ArrayObjectAdapter(new GridRowPresenter() {
                @Override
                protected void onBindRowViewHolder(RowPresenter.ViewHolder vh, Object item) {
                    super.onBindRowViewHolder(vh, item);
                    ListRowPresenter.ViewHolder rowVh = (ListRowPresenter.ViewHolder) vh;
                    gridView = rowVh.getGridView();
                }
            });
            setAdapter(rowsAdapter);
        }
        // LiveData delivers its current value to a newly added observer when one is set, so the
        // first build of the rows can happen during this call.
        DealsRefresher.getPagesLiveData(activity).observeForever(dealsObserver);

        getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
        setOnItemViewClickedListener(new ItemClickListener(getActivity()));
    }

    @Override
    public void onDestroy() {
        // observeForever is not tied to the fragment lifecycle. Without this removal, the LiveData
        // would keep the destroyed fragment alive and keep calling updateRows on it.
        DealsRefresher.getPagesLiveData(getActivity()).removeObserver(dealsObserver);
        super.onDestroy();
    }

    @Override
    public void setAlignment(int alignedPosition) {
        super.setAlignment(topPadding);
    }
}
