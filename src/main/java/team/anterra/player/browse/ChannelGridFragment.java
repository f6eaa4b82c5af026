/*
 * Shows a single-column leanback grid of channel cards. It is filled from PlaylistManager with
 * either the full channel list or one named group, chosen by the list type passed in the
 * arguments. onCreate builds an EpgBuilder whose ready callback rebinds every card. On first
 * creation it also sets up the grid, loads the channels and preselects the initial position, then
 * tells the host the data is ready. Clicking a channel closes the TV interface, switches to that
 * channel and records the list type and name as the playlist sort mode. onPause cancels scheduled
 * EPG and card work, and onResume asks for an EPG update without rebinding.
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
import java.util.HashMap;
import java.util.List;

import team.anterra.player.ActivityMain;
import team.anterra.player.LoadingState;
import team.anterra.player.channel.PlaylistManager;
import team.anterra.player.epg.EpgBuilder;
import team.anterra.player.epg.EpgEvent;
import team.anterra.player.settings.ProgramItem;
import team.anterra.player.epgcard.ChannelBrowseFragment;
import team.anterra.player.cards.ChannelItem;
import team.anterra.player.cards.ContentCard;
import team.anterra.player.ui.presenter.CardPresenter;
import team.anterra.player.ui.presenter.ChannelGridPresenter;
import team.halva.android.stb.home.tvplayerplus.release.R;

/**
 * Channels GridView fragment
 */
public class ChannelGridFragment extends ChannelBrowseFragment {

	/**
	 * Holds the ChannelItem cards. It stays null until setupGrid runs, and both onCreate and
	 * loadChannels use that null as a "grid not built yet" guard.
	 */
	private ArrayObjectAdapter rowAdapter;
	private ChannelGridPresenter gridPresenter;
	ContentCard selectedItem;
	CardPresenter channelPresenter;
	/**
	 * 1 selects the full channel list and 2 selects the group named by listName (see
	 * loadChannels); read from the "TYPElist" argument in onCreate.
	 */
	int listType;
	String listName;
	/**
	 * Created once in onCreate before setupGrid, because the card presenter receives it;
	 * loadChannels feeds it the channel ids that match the shown cards.
	 */
	EpgBuilder epgManager;

	/**
	 * The list type goes under "TYPElist", the group name under "list" and the start index under
	 * "init_channel"; onCreate applies the index only when it lies inside the loaded card range.
	 */
	public static ChannelGridFragment newInstance(int list, String source, int selectedChannelIndex) {
		// fragment instance
		ChannelGridFragment result = new ChannelGridFragment();
		// arguments for creating fragment
		Bundle args = new Bundle();
		// pass arguments as params
		args.putInt("TYPElist", list);
		args.putString("list", source);
		args.putInt("init_channel", selectedChannelIndex);
		// set arguments
		result.setArguments(args);
		// fragment ready
		return result;
	}

	private void setupGrid() {
		// vertical card grid, single column
		gridPresenter = new ChannelGridPresenter(2);
		gridPresenter.setNumberOfColumns(1);
		setGridPresenter(gridPresenter);
		// card presenter
		channelPresenter = new CardPresenter(getActivity(), epgManager);
		// card row adapter for adding presented cards
		rowAdapter = new ArrayObjectAdapter(channelPresenter);
		// assign adapter to grid fragment
		setAdapter(rowAdapter);
		// set grid item click listener: switch to the clicked channel
		setOnItemViewClickedListener(new OnItemViewClickedListener() {
			@Override
			public void onItemClicked(
					Presenter.ViewHolder p1,
					Object p2,
					RowPresenter.ViewHolder p3,
					Row p4) {
				// Only ChannelItem cards react; clicks on any other object are ignored.
				if (p2 instanceof ChannelItem) {
					ChannelItem channelItem = (ChannelItem) p2;
					// switch to channel by virtual id
					ActivityMain activity = ((ActivityMain) getActivity());
					activity.removeTvInterface(false, true);
					activity.switchToChannel(channelItem.getVirtualId());
					// Runs after the switch and stores this grid's list type and group name as the
					// playlist sort mode.
					PlaylistManager.getInstance(getActivity()).setSortMode(listType, listName);
				}
			}
		});
		// set grid item selected listener: store selected content card
		setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
			@Override
			public void onItemSelected(Presenter.ViewHolder p1, Object p2, RowPresenter.ViewHolder p3, Row p4) {
				// Keeps the last selected card for getSelectedItem; it stays null until the first
				// selection, and a non-card selection leaves the previous value.
				if (p2 != null && p2 instanceof ContentCard) {
					selectedItem = (ContentCard) p2;
				}
			}
		});
	}

	/**
	 * While LoadingState is active, only updateNext is requested, otherwise a full update. With
	 * update set, every card is also rebound at once; onResume passes false and leaves rebinding
	 * to the onEpgReady callback.
	 */
	public void refreshCards(boolean update) {
		// update EPG
		if (LoadingState.isActive()) {
			epgManager.updateNext();
		} else {
			epgManager.update();
		}
		// force update content cards
		if (update) {
			if (rowAdapter != null) {
				rowAdapter.notifyArrayItemRangeChanged(0, rowAdapter.size());
			}
		}
	}

	/**
	 * The null checks let this run before onCreate has created the EPG builder or the presenter.
	 */
	public void stopLoading() {
		if (epgManager != null) {
			epgManager.cancelScheduled();
		}
		if (channelPresenter != null) {
			channelPresenter.cancelPending();
		}
	}

	public ContentCard getSelectedItem() {
		return selectedItem;
	}

	/**
	 * Wraps the selection to the top. With 10 cards and position 9, 9 >= 9, so it selects 0 and
	 * returns true. With an empty adapter the bound is -1, so any position wraps.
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
	 * Rebuilds the whole card list from PlaylistManager on each call and points the EPG builder at
	 * the same channel ids. It returns early before setupGrid has created the adapter.
	 */
	public synchronized void loadChannels() {
		if (rowAdapter == null) {
			return;
		}
		PlaylistManager cm = PlaylistManager.getInstance(getActivity());
		// temp card list
		List<ChannelItem> temporaryCardList = new ArrayList<ChannelItem>();
		List<ProgramItem> channels = null;
		switch (listType) {
			// full list
			case 1:
				channels = cm.getChannels();
				epgManager.setChannelIds(cm.getChannelIds());
				break;
			// real group
			case 2:
				channels = cm.getChannelsByKey(listName);
				epgManager.setChannelIds(cm.getIdsByKey(listName));
				break;
		}
		// map channels to temp list
		List<ProgramItem> allChannels = new ArrayList<ProgramItem>(channels);
		// fill grid with channels
		for (ProgramItem channel : allChannels) {
			temporaryCardList.add(new ChannelItem(channel));
		}
		// fill grid
		rowAdapter.clear();
		rowAdapter.addAll(0, temporaryCardList);
	}

	/**
	 * Selects the last card when there is one and returns the grid view, which may be null before
	 * the view exists.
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
		// Read before the grid is built, because loadChannels branches on listType.
		listType = getArguments().getInt("TYPElist");
		listName = getArguments().getString("list");

		// The null guards keep the EPG builder and the grid from being rebuilt when onCreate runs
		// again on this instance. The callback ignores the schedules it receives and only rebinds
		// the cards so they fetch current data.
		if (epgManager == null) {
			epgManager = new EpgBuilder(
					getActivity(),
					"ru",
					null,
					new EpgBuilder.EpgListener() {

						@Override
						public void onEpgReady(
								long timeShift,
								HashMap<String, ArrayList<EpgEvent>> epgSchedules,
								long eventsCount) {
							// The EPG can be ready before setupGrid has created the adapter.
							if (rowAdapter != null) {
								// force update EPG data
								rowAdapter.notifyArrayItemRangeChanged(0, rowAdapter.size());
							}
						}

					}
			);
		}

		if (rowAdapter == null) {
			setupGrid();
			loadChannels();
			// select initial channel
			int selected = getArguments().getInt("init_channel", -1);
			// The default -1 means no preselection; an index past the end is ignored too, e.g.
			// init_channel 5 with 3 cards.
			if (selected > -1 && selected < getAdapter().size()) {
				setSelectedPosition(selected, false);
			}
		}
		// Called on every onCreate, even when the grid already existed.
		getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		stopLoading();
		if (channelPresenter != null) {
			channelPresenter.cancelPending();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshCards(false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Row height is logo height plus item margin. For example, 120 + 16 = 136 px gives 272 px
		// for two card rows in setMaxGridHeight below.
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
