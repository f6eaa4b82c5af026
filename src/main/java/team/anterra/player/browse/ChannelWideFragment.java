/*
 * Lays out the same single-column leanback grid as the channel grid, but fills it with 40
 * CHANNEL_WIDE cards numbered 1 to 40, all captioned from the "caption" argument. Any click closes
 * the TV interface and tunes the last channel, whichever card was clicked. Selection tracking,
 * wrapping to the first card and focusing the last card work as in the channel grid. onCreate
 * builds and fills the grid only once per instance, preselects "init_channel" and then reports the
 * data ready.
 */
package team.anterra.player.browse;

import android.os.Bundle;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import team.anterra.player.ActivityMain;
import team.anterra.player.epgcard.ChannelBrowseFragment;
import team.anterra.player.cards.ContentCard;
import team.anterra.player.ui.presenter.CardPresenter;
import team.anterra.player.ui.presenter.ChannelGridPresenter;
import team.halva.android.stb.home.tvplayerplus.release.R;

/**
 * Channels GridView fragment
 */
public class ChannelWideFragment extends ChannelBrowseFragment {

	/**
	 * Stays null until setupGrid runs; onCreate uses that null to build and fill the grid only
	 * once.
	 */
	private ArrayObjectAdapter rowAdapter;
	private ChannelGridPresenter gridPresenter;
	ContentCard selectedItem;

	/**
	 * Builds 40 cards numbered i + 1, so 1 to 40. They are added without clearing, and onCreate
	 * calls this only right after setupGrid has made a fresh adapter.
	 */
	private void loadCards() {
		List<ContentCard> temporaryCardList = new ArrayList<ContentCard>();
		int cards = 40;
		for (int i = 0; i < cards; i++) {
			ContentCard current = new ContentCard(ContentCard.ContentCardType.CHANNEL_WIDE);
			// Needs arguments with a "caption" string; every card gets the same caption.
			current.setCaption(getArguments().getString("caption"));
			current.setNumber(i + 1);
			temporaryCardList.add(current);
		}
		rowAdapter.addAll(0, temporaryCardList);
	}

	private void setupGrid() {
		// vertical card grid, single column
		gridPresenter = new ChannelGridPresenter(2);
		gridPresenter.setNumberOfColumns(1);
		setGridPresenter(gridPresenter);
		// card presenter
		CardPresenter channelPresenter = new CardPresenter(getActivity());
		// card row adapter for adding presented cards
		rowAdapter = new ArrayObjectAdapter(channelPresenter);
		// assign adapter to grid fragment
		setAdapter(rowAdapter);
		// set grid item click listener: close the TV interface and load the channel from settings
		setOnItemViewClickedListener(new OnItemViewClickedListener() {
			@Override
			public void onItemClicked(
					Presenter.ViewHolder p1,
					Object p2,
					RowPresenter.ViewHolder p3,
					Row p4) {
				// The clicked item is ignored; the host activity must be an ActivityMain for the
				// cast.
				ActivityMain activity = ((ActivityMain) getActivity());
				activity.removeTvInterface(false, true);
				activity.tuneLastChannel();

			}
		});
		// set grid item selected listener: store selected content card
		setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
			@Override
			public void onItemSelected(Presenter.ViewHolder p1, Object p2, RowPresenter.ViewHolder p3, Row p4) {
				// Keeps the last selected card for getSelectedItem; non-card selections leave it
				// unchanged.
				if (p2 != null && p2 instanceof ContentCard) {
					selectedItem = (ContentCard) p2;
				}
			}
		});
	}

	public ContentCard getSelectedItem() {
		return selectedItem;
	}

	/**
	 * With 40 cards the bound is 39, so selection at 39 jumps to 0 and returns true.
	 */
	public boolean moveToFirstIfAtEnd() {
		BaseGridView grid = getGridView();
		if (grid == null) {
			return false;
		}
		if (grid.getSelectedPosition() >= rowAdapter.size() - 1) {
			grid.setSelectedPosition(0);
			return true;
		}
		return false;
	}

	/**
	 * With 40 cards this selects position 39 and returns the grid, which may be null.
	 */
	public View focusLastItem() {
		BaseGridView grid = getGridView();
		if (grid != null && rowAdapter != null && rowAdapter.size() > 0) {
			grid.setSelectedPosition(rowAdapter.size() - 1);
		}
		return grid;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (rowAdapter == null) {
			setupGrid();
			loadCards();
			// select initial channel
			int selected = getArguments().getInt("init_channel", -1);
			if (selected > -1 && selected < getAdapter().size()) {
				setSelectedPosition(selected, false);
			}
		}
		// Reported on every onCreate, even when the grid already existed.
		getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Logo height plus vertical margin is one row; twice that, with a count of 2, goes to
		// setMaxGridHeight below.
		final int rowHeight = getResources().getDimensionPixelOffset(R.dimen.card_base_logo_height) + getResources().getDimensionPixelOffset(R.dimen.card_base_vertical_item_margin);
		// padding for covering function button (search etc.)
		final int extraTopPadding = getResources().getDimensionPixelOffset(R.dimen.abstract_grid_top_padding);
		setTopPadding(extraTopPadding);
		// padding in pixels for centering 2-column items
		final int extraBottomRightPadding = getResources().getDimensionPixelOffset(R.dimen.correct_grid_channel_wide_padding);
		setSidePadding(extraBottomRightPadding);
		// vertical items spacing in pixels
		BaseGridView grid = getGridView();
		if (grid != null) {
			grid.setVerticalMargin(getResources().getDimensionPixelOffset(R.dimen.card_base_vertical_item_margin));
		}
		// max height
		setMaxGridHeight(rowHeight * 2, 2);
	}

}
