/*
 * Builds a settings screen of up to two rows of menu cards, each card gated by a PlayerFeatures
 * switch. onCreate creates the rows adapter with a ChannelRowPresenter and fills it once through
 * addSettingsRows. Each enabled card is an Action with its own id, title and icon, wrapped in a
 * MenuItem, and createRow turns a CardRowSpec into a CardRow. Clicks go to an ItemClickListener,
 * and selectPosition moves the selection within the grid of the row bound most recently.
 */
package team.anterra.player.browse;

import android.os.Bundle;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.content.res.AppCompatResources;

import java.util.ArrayList;

import team.anterra.player.PlayerFeatures;
import team.anterra.player.cards.ContentCard;
import team.anterra.player.cards.MenuItem;
import team.anterra.player.ui.presenter.CardPresenter;
import team.anterra.player.ui.presenter.ChannelRowPresenter;
import team.anterra.player.ui.presenter.ItemClickListener;
import team.anterra.player.browse.rows.CardRow;
import team.anterra.player.browse.rows.CardRowSpec;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class SettingsRowsFragment extends RowsSupportFragment implements BrowseSupportFragment.MainFragmentAdapterProvider {
    /**
     * Created once per instance in onCreate; addSettingsRows appends to it.
     */
    private ArrayObjectAdapter rowsAdapter;
    /**
     * Overwritten each time a row binds, so it refers to the last bound row's grid and stays null
     * until a row has been bound.
     */
    private HorizontalGridView gridView;
    private BrowseSupportFragment.MainFragmentAdapter mainFragmentAdapter = new BrowseSupportFragment.MainFragmentAdapter(this);
    /**
     * Pixel offset read in onCreate and always passed to setAlignment.
     */
    private int topPadding;

    /**
     * Each row gets its own CardPresenter and adapter, filled with the spec's cards in spec order.
     * The spec also goes into the CardRow itself.
     */
    private Row createRow(CardRowSpec cardRowSpec) {
        CardPresenter cardPresenter = new CardPresenter(getActivity());
        ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(cardPresenter);

        for (ContentCard card : cardRowSpec.getItems()) {
            listRowAdapter.add(card);
        }

        HeaderItem header = new HeaderItem(cardRowSpec.getTitle());
        return new CardRow(header, listRowAdapter, cardRowSpec);
    }

    /**
     * Cards appear in the order their checks run, not in id order: the first row runs base,
     * region, interface, player, navigation. The Action ids are unique across both rows.
     */
    private void addSettingsRows() {
        FragmentActivity activity = getActivity();
        // Set by any enabled card, so a row is only added when it would have at least one card.
        boolean added = false;
        ArrayList<ContentCard> items1 = new ArrayList<>();
        if (PlayerFeatures.isBaseSettingsEnabled()) {
            // This Action has no second label, which is the null argument.
            Action action = new Action(100L, getResources().getString(R.string.setting_base_title), null, AppCompatResources.getDrawable(activity, R.drawable.ic_card_setting_base));
            MenuItem item = new MenuItem(action);
            items1.add(item);
            added = true;
        }
        if (PlayerFeatures.isRegionSettingsEnabled()) {
            Action action = new Action(104L, getResources().getString(R.string.setting_region_title), null, AppCompatResources.getDrawable(activity, R.drawable.ic_card_setting_locale));
            MenuItem item = new MenuItem(action);
            items1.add(item);
            added = true;
        }
        if (PlayerFeatures.isInterfaceSettingsEnabled()) {
            Action action = new Action(101L, getResources().getString(R.string.setting_interface_title), null, AppCompatResources.getDrawable(activity, R.drawable.ic_card_setting_interface));
            MenuItem item = new MenuItem(action);
            items1.add(item);
            added = true;
        }
        if (PlayerFeatures.isPlayerSettingsEnabled()) {
            Action action = new Action(102L, getResources().getString(R.string.setting_player_title), null, AppCompatResources.getDrawable(activity, R.drawable.ic_card_setting_player));
            MenuItem item = new MenuItem(action);
            items1.add(item);
            added = true;
        }
        if (PlayerFeatures.isNavigationSettingsEnabled()) {
            Action action = new Action(103L, getResources().getString(R.string.setting_navigation_title), null, AppCompatResources.getDrawable(activity, R.drawable.ic_card_setting_navigation));
            MenuItem item = new MenuItem(action);
            items1.add(item);
            added = true;
        }
        if (added) {
            // With every one of the first row's switches off, no row is added at all, and the
            // second row becomes the first in the adapter.
            CardRowSpec row1 = new CardRowSpec(CardRowSpec.RowType.TYPE_DEFAULT, getResources().getString(R.string.setting_title), false, items1);
            rowsAdapter.add(createRow(row1));
        }


        // Second group, gathered in the same way: sources, data, account, info and debug.
        ArrayList<ContentCard> items2 = new ArrayList<>();
        // Reset, or the first row's result would force the second row in even when it is empty.
        added = false;
        if (PlayerFeatures.isSourcesSettingsEnabled()) {
            Action action = new Action(5L, getResources().getString(R.string.setting_sources_title), null,
                    AppCompatResources.getDrawable(activity, R.drawable.ic_card_setting_sources));
            MenuItem item = new MenuItem(action);
            items2.add(item);
            added = true;
        }
        if (PlayerFeatures.isDataSettingsEnabled()) {
            Action action = new Action(107L, getResources().getString(R.string.setting_data_title), null, AppCompatResources.getDrawable(activity, R.drawable.ic_card_setting_data));
            MenuItem item = new MenuItem(action);
            items2.add(item);
            added = true;
        }
        if (PlayerFeatures.isAccountSettingsEnabled()) {
            Action action = new Action(6L, getResources().getString(R.string.account), null, AppCompatResources.getDrawable(activity, R.drawable.ic_card_setting_account));
            MenuItem item = new MenuItem(action);
            items2.add(item);
            added = true;
        }
        if (PlayerFeatures.isInfoSettingsEnabled()) {
            Action action = new Action(4L, getResources().getString(R.string.info), null, AppCompatResources.getDrawable(activity, R.drawable.ic_card_setting_info));
            MenuItem item = new MenuItem(action);
            items2.add(item);
            added = true;
        }
        if (PlayerFeatures.isDebugSettingsEnabled()) {
            Action action = new Action(105L, getResources().getString(R.string.setting_debug_title), null, AppCompatResources.getDrawable(activity, R.drawable.ic_card_setting_debug));
            MenuItem item = new MenuItem(action);
            items2.add(item);
            added = true;
        }
        if (added) {
            // Uses the same title string as the first row.
            CardRowSpec row2 = new CardRowSpec(CardRowSpec.RowType.TYPE_DEFAULT, getResources().getString(R.string.setting_title), false, items2);
            rowsAdapter.add(createRow(row2));
        }

    }

    /**
     * Does nothing until a row has bound, or when the position is already selected. It only acts
     * on the last bound row's grid.
     */
    public void selectPosition(int position) {
        if (gridView != null && gridView.getSelectedPosition() != position) {
            gridView.setSelectedPosition(position);
        }

    }

    @Override
    public BrowseSupportFragment.MainFragmentAdapter getMainFragmentAdapter() {
        return mainFragmentAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        topPadding = getResources().getDimensionPixelOffset(R.dimen.row_fragment_top_padding_settings);

        // Keeping addSettingsRows inside this guard stops a second onCreate on the same instance
        // from appending duplicate rows.
        if (rowsAdapter == null) {
            rowsAdapter = new ArrayObjectAdapter(new ChannelRowPresenter(false, false, true) {
                @Override
                protected void onBindRowViewHolder(RowPresenter.ViewHolder vh, Object item) {
                    super.onBindRowViewHolder(vh, item);
                    ListRowPresenter.ViewHolder rowVh = (ListRowPresenter.ViewHolder) vh;
                    gridView = rowVh.getGridView();
                }
            });
            setAdapter(rowsAdapter);
            addSettingsRows();
        }
        // Runs on every create, even when the adapter already existed.
        getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
        setOnItemViewClickedListener(new ItemClickListener(getActivity()));
    }

    @Override
    public void setAlignment(int alignedPosition) {
        super.setAlignment(topPadding);
    }
}
