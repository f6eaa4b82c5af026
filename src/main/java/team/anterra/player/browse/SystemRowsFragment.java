/*
 * Builds one "system" row of menu cards for device-level actions, and each card appears only when
 * its PlayerFeatures or DeviceInfo check passes. The checks cover a TV settings app, a system
 * settings app, a device check and an exit option. onCreate creates the rows adapter with a
 * ChannelRowPresenter, fills it once through addSystemRows, and reports data ready to the browse
 * host. Every card is built as a SETTING_EXTENDED MenuItem, and clicks go to an ItemClickListener.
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
import team.anterra.player.util.DeviceInfo;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class SystemRowsFragment extends RowsSupportFragment implements BrowseSupportFragment.MainFragmentAdapterProvider {
    private BrowseSupportFragment.MainFragmentAdapter mainFragmentAdapter = new BrowseSupportFragment.MainFragmentAdapter(this);
    private ArrayObjectAdapter rowsAdapter;
    private HorizontalGridView gridView;
    private int topPadding;

    /**
     * Gives each row its own CardPresenter and adapter, holding the spec's cards in spec order,
     * and keeps the spec on the CardRow.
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
     * Cards keep the order of the checks below, and each is built with the SETTING_EXTENDED card
     * type.
     */
    private void addSystemRows() {
        FragmentActivity activity = getActivity();
        ArrayList<ContentCard> items = new ArrayList<>();
        if (PlayerFeatures.hasTvSettingsApp(activity)) {
            Action action = new Action(12L, getResources().getString(R.string.setting_system_settings_tv), null,
                    AppCompatResources.getDrawable(activity, R.drawable.ic_card_setting_system_tv));
            MenuItem item = new MenuItem(action, ContentCard.ContentCardType.SETTING_EXTENDED);
            items.add(item);
        }
        if (PlayerFeatures.hasSystemSettingsApp(activity)) {
            Action action = new Action(11L, getResources().getString(R.string.setting_system_settings), null, AppCompatResources.getDrawable(activity, R.drawable.ic_card_setting_system));
            MenuItem item = new MenuItem(action, ContentCard.ContentCardType.SETTING_EXTENDED);
            items.add(item);
        }
        if (PlayerFeatures.isSafeDevice(activity)) {
            Action action = new Action(13L, getResources().getString(R.string.setting_system_home), null, AppCompatResources.getDrawable(activity, R.drawable.ic_card_setting_home));
            MenuItem item = new MenuItem(action, ContentCard.ContentCardType.SETTING_EXTENDED);
            items.add(item);
        }
        // Exit is offered only when the feature switch is on and this app is not the default
        // launcher.
        if (PlayerFeatures.isExitSettingEnabled() && !DeviceInfo.isDefaultLauncher(getActivity())) {
            Action action = new Action(10L, getResources().getString(R.string.setting_system_exit), null, AppCompatResources.getDrawable(activity, R.drawable.ic_card_setting_exit));
            MenuItem item = new MenuItem(action, ContentCard.ContentCardType.SETTING_EXTENDED);
            items.add(item);
        }

        // Unlike the settings screen, this row is added even when no check passed, giving a titled
        // row with no cards.
        CardRowSpec row = new CardRowSpec(CardRowSpec.RowType.TYPE_DEFAULT, getResources().getString(R.string.system), false, items);
        rowsAdapter.add(createRow(row));
    }

    @Override
    public BrowseSupportFragment.MainFragmentAdapter getMainFragmentAdapter() {
        return mainFragmentAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        topPadding = getResources().getDimensionPixelOffset(R.dimen.row_fragment_top_padding);
        // Keeping addSystemRows inside this guard stops a repeated onCreate on one instance from
        // adding the row twice.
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
            addSystemRows();
        }
        getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
        setOnItemViewClickedListener(new ItemClickListener(getActivity()));
    }

    @Override
    public void setAlignment(int alignedPosition) {
        super.setAlignment(topPadding);
    }
}
