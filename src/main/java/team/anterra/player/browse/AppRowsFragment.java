/*
 * Shows the apps page as a column of horizontal card rows, fed by two LiveData sources that are
 * observed from onCreate until onDestroy. Rows from the app-source map are source rows, and rows
 * from the installed-apps array are category rows, told apart by negative ids. Each update pass
 * rewrites only its own kind of row in the shared rowsAdapter. Both passes assume every row in
 * that adapter is an AppListRow whose inner adapter is an ArrayObjectAdapter built with the card
 * presenter. The fragment also serves as the main fragment of a BrowseSupportFragment and pins row
 * alignment to a fixed top padding.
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
import android.util.LongSparseArray;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import team.anterra.player.SettingsPrefs;
import team.anterra.player.PlayerFeatures;
import team.anterra.player.applications.catalog.AppSource;
import team.anterra.player.applications.sync.AppGroups;
import team.anterra.player.applications.sync.InstalledAppsLiveData;
import team.anterra.player.cards.AppInfo;
import team.anterra.player.cards.AppItem;
import team.anterra.player.ui.presenter.CardPresenter;
import team.anterra.player.ui.presenter.GridRowPresenter;
import team.anterra.player.ui.presenter.ItemClickListener;
import team.anterra.player.ui.widgets.AppHeaderItem;
import team.anterra.player.ui.widgets.AppListRow;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class AppRowsFragment extends RowsSupportFragment implements BrowseSupportFragment.MainFragmentAdapterProvider{
    /**
     * Holds every row. It is created once in onCreate and is null before that, which is why both
     * update methods return early when it is null.
     */
    private ArrayObjectAdapter rowsAdapter;
    /**
     * Card presenter given to each row's inner adapter. It is set in onCreate.
     */
    PresenterSelector presenter;

    private HorizontalGridView rowsGrid;

    /**
     * Pixel offset read in onCreate. setAlignment uses it in place of the requested position.
     */
    private int topPadding;

    /**
     * Receives the source map keyed by source id. It is registered with observeForever, so it
     * stays attached until onDestroy removes it.
     */
    Observer<HashMap<Long,AppSource>> applicationsObserver = new Observer<HashMap<Long, AppSource>>() {

        @Override
        public void onChanged(@Nullable HashMap<Long, AppSource> longAppSourceHashMap) {
            updateApplicationRows(longAppSourceHashMap);
        }
    };

    /**
     * Receives installed-app categories keyed by category id, each with a title and its app list.
     */
    Observer<LongSparseArray<Pair<String,ArrayList<AppInfo>>>> categoriesObserver = new Observer<LongSparseArray<Pair<String,ArrayList<AppInfo>>>>() {

        @Override
        public void onChanged(@Nullable LongSparseArray<Pair<String,ArrayList<AppInfo>>> apps) {

            updateCategoryRows(apps);
        }
    };

    /**
     * Merges categories into the rows in three passes. The first refreshes existing category rows
     * in place, the second inserts a row for each category not refreshed, and the third drops
     * category rows whose category is missing or has a null list.
     */
    private void updateCategoryRows(LongSparseArray<Pair<String, ArrayList<AppInfo>>> apps) {
        if (rowsAdapter==null || apps==null)
            return;

        HashSet<Long> oldRows = new HashSet<>();
        HashSet<Long> newRows = new HashSet<>();

        Pair<String,ArrayList<AppInfo>> p;

        // Only negative ids are touched here. A refreshed row keeps its position and its inner
        // adapter, and only its cards are replaced.
        for (int i = 0; i< rowsAdapter.size();i++) {
            AppListRow alr = (AppListRow) rowsAdapter.get(i);
            long sourceId = alr.getId();
            if (sourceId<0) {
                Pair<String, ArrayList<AppInfo>> pair = apps.get(sourceId);
                if (pair!=null && pair.second!=null) {
                    ArrayObjectAdapter obj = (ArrayObjectAdapter) alr.getAdapter();
                    obj.clear();
                    obj.addAll(0, pair.second);
                    newRows.add(sourceId);
                }
                else
                    oldRows.add(sourceId);
            }
        }

        for (int i = 0; i<apps.size(); i++) {
            long keyCategory = apps.keyAt(i);
            if (!newRows.contains(keyCategory)) {
                p = apps.get(keyCategory);

                ArrayObjectAdapter newApps = new ArrayObjectAdapter(presenter);
                if (p.second != null)
                    newApps.addAll(0, p.second);

                // Category rows have negative ids and are kept ordered by id
                int index = rowsAdapter.size();
                // The new row goes right after the last category row with a smaller id. Example:
                // category rows -3 and -1 with key -2. Since -2 > -3, index moves past -3, and -2
                // > -1 is false, so -2 lands between them. With no smaller id, index stays at the
                // end of the list.
                for (int j = 0; j< rowsAdapter.size(); j++) {
                    ListRow r = (ListRow)rowsAdapter.get(j);
                    long k = r.getId();
                    if (k< 0) {
                        if (keyCategory > k)
                            index = j+1;
                    }
                }

                rowsAdapter.add(index, new AppListRow(new AppHeaderItem(keyCategory, p.first, R.drawable.ic_menu_apps_device), newApps, 2, 15));
            }
        }

        // i-- re-checks the row that slides into the freed slot after each removal.
        for (int i = 0; i< rowsAdapter.size();i++) {
            ListRow alr = (ListRow) rowsAdapter.get(i);
            long sourceId = alr.getId();
            if (oldRows.contains(sourceId)) {
                rowsAdapter.removeItems(i,1);
                i--;
            }
        }
    }

    /**
     * Rebuilds source rows against the map. It drops stale rows, inserts missing ones in the order
     * given by AppGroups.sortSources, and then asks every row to rebind its cards.
     */
    private void updateApplicationRows(HashMap<Long, AppSource> apps) {
        if (apps!=null && rowsAdapter!=null) {
            int i = 0;
            // Category rows, and source rows whose source still exists and matches content, are
            // kept; everything else is dropped.
            while (i < rowsAdapter.size()) {
                long sourceId = ((AppListRow)rowsAdapter.get(i)).getId();

                // A row is kept when the map has no value for its id (category rows, null entries)
                // or when its cards equal the source's items. Otherwise it is removed and i stays
                // put, and a changed source gets a fresh row further down.
                if (sourceId<0 || apps.containsKey(sourceId)) {
                    AppSource s = apps.get(sourceId);
                    if (s==null || contentsMatch(s.toItems(),(ArrayObjectAdapter) ((AppListRow)rowsAdapter.get(i)).getAdapter())) {
                        i++;
                        continue;
                    }
                }
                rowsAdapter.removeItems(i,1);
            }

            // Maps each surviving row id to its current position.
            HashMap<Long, Integer> ids = new HashMap<>();
            for (int j = 0; j< rowsAdapter.size();j++) {
                ids.put(((AppListRow)rowsAdapter.get(j)).getId(),j);
            }

            ArrayList<AppSource> ns = AppGroups.sortSources(getActivity(),apps);

            // Existing row position for each source, -1 for sources that still need a row
            if (ns!=null) {
                int[] insertions = new int[ns.size()];
                for (int j = 0; j < ns.size(); j++) {
                    AppSource inp = ns.get(j);

                    if (ids.containsKey(inp.sourceId)) {
                        insertions[j] = ids.get(inp.sourceId);
                    } else {
                        insertions[j] = -1;
                    }
                }

                // lastPos is the slot just after the previous source in sorted order, so a new row
                // lands right after its predecessor, or at 0 when it comes first. Each insertion
                // shifts later known positions by one. Example: rows A at 0 and C at 1, sorted A,
                // B, C, give insertions 0, -1, 1. A sets lastPos to 1, B is added at 1, and C's
                // entry becomes 2.
                int lastPos = 0;
                for (int j = 0; j < ns.size(); j++) {
                    if (insertions[j] == -1) {
                        AppSource inp = ns.get(j);
                        ArrayObjectAdapter newApps = new ArrayObjectAdapter(presenter);
                        ArrayList<AppItem> ai = inp.toItems();
                        if (ai != null)
                            newApps.addAll(0, ai);
                        // Enabled sources get the operator icon, others the user icon.
                        int resource = inp.enabled ? R.drawable.ic_menu_apps_operator : R.drawable.ic_menu_apps_user;
                        rowsAdapter.add(lastPos, new AppListRow(new AppHeaderItem(inp.sourceId, inp.title, inp.faviconUrl, resource), newApps, 2, 15));
                        lastPos++;
                        for (int k = j + 1; k < ns.size(); k++) {
                            if (insertions[k] > -1)
                                insertions[k]++;
                        }
                    } else lastPos = insertions[j] + 1;
                }
            }

            // Notifies every row's inner adapter, so kept rows rebind their cards as well.
            for (int j = 0; j< rowsAdapter.size();j++) {
                ListRow ar = (ListRow) rowsAdapter.get(j);
                if (ar!=null)
                    ar.getAdapter().notifyItemRangeChanged(0, ar.getAdapter().size());
            }
        }
    }

    /**
     * Returns true only when sizes are equal and items are pairwise equal in order. A null list
     * counts as a mismatch, so that row is rebuilt.
     */
    private boolean contentsMatch(ArrayList<AppItem> l, ArrayObjectAdapter a) {
        if (l != null && l.size() == a.size()) {
            for (int i = 0; i<l.size(); i++) {
                if (!l.get(i).equals(a.get(i)))
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Moves the selection only when the grid view exists and is not already on that row.
     */
    public void selectRow(int row) {
        if (getVerticalGridView()!=null && getVerticalGridView().getSelectedPosition()!=row) {
            setSelectedPosition(row);
        }
    }

    /**
     * Lets a hosting BrowseSupportFragment drive this fragment. onCreate reports data ready
     * through its host.
     */
    private BrowseSupportFragment.MainFragmentAdapter mainFragmentAdapter = new BrowseSupportFragment.MainFragmentAdapter<AppRowsFragment>(this);

    @Override
    public BrowseSupportFragment.MainFragmentAdapter getMainFragmentAdapter() {
        return mainFragmentAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new CardPresenter(getActivity());
        FragmentActivity act = getActivity();
        topPadding = getResources().getDimensionPixelOffset(R.dimen.row_fragment_top_padding_apps);

        // The adapter is built once. The cached page is created again after a destroy, so the
        // observers are registered on every create and removed in onDestroy.
        if (rowsAdapter==null) {
            rowsAdapter = new ArrayObjectAdapter(new GridRowPresenter() {
                @Override
                protected void onBindRowViewHolder(RowPresenter.ViewHolder holder, Object item) {
                    super.onBindRowViewHolder(holder, item);

                    // Keeps the grid of the last bound row.
                    rowsGrid = ((ListRowPresenter.ViewHolder)holder).getGridView();
                }
            });
            setAdapter(rowsAdapter);
        }
        // LiveData hands an existing value to a newly added observer, so rows can fill during this
        // call, after rowsAdapter exists.
        if (PlayerFeatures.isAppSourcesEnabled()) {
            AppGroups.getLiveData(act).observeForever(applicationsObserver);
        }
        if (PlayerFeatures.isInstalledAppsEnabled() && SettingsPrefs.isShowApp(act)) {

            InstalledAppsLiveData.getInstance(act).observeForever(categoriesObserver);
        }
        // Tells the browse host this page's content is ready.
        getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());

        setOnItemViewClickedListener(new ItemClickListener(getActivity()));
    }

    @Override
    public void onDestroy() {
        FragmentActivity act = getActivity();
        if (act != null) {
            if (PlayerFeatures.isAppSourcesEnabled())
                AppGroups.getLiveData(act).removeObserver(applicationsObserver);
            // This removal checks only the feature flag, not the show-apps setting. LiveData
            // ignores removal of an observer that was never added.
            if (PlayerFeatures.isInstalledAppsEnabled())
                InstalledAppsLiveData.getInstance(act).removeObserver(categoriesObserver);
        }
        super.onDestroy();
    }

    /**
     * Always aligns rows at the fixed top padding.
     */
    @Override
    public void setAlignment(int alignedPosition) {
        super.setAlignment(topPadding);
    }


}
