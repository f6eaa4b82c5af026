/*
 * Shows a Leanback details screen for one channel and one EPG event: an overview row with the
 * channel logo and a "watch" action while the event runs, followed by optional list rows.
 * newInstance packs the card, the event and a player flag into the arguments, and onCreate reads
 * them back before calling setupDetails, which builds the presenters, the rows adapter and the
 * actions and starts loading the logo. The hosting activity must implement ChannelActionListener,
 * which receives the channel (and possibly the event) when the watch action is clicked. The focus
 * flags are updated by the selection listener and by onSetRowStatus and are read by
 * hasFocusedContent, which, like handleKey, showNumber and hideNumber, is public and not called
 * from inside this class.
 */
package team.anterra.player.browse;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.leanback.app.DetailsSupportFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BaseOnItemViewClickedListener;
import androidx.leanback.widget.BaseOnItemViewSelectedListener;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewLogoPresenter;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowPresenter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.content.res.AppCompatResources;
import android.text.TextUtils;
import android.transition.TransitionInflater;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import team.anterra.player.ApplicationBase;
import team.anterra.player.PlayerFeatures;
import team.anterra.player.ThemeUtils;
import team.anterra.player.epg.ContentRowFactory;
import team.anterra.player.epg.EpgEvent;
import team.anterra.player.epgcard.EpgChannelPresenter;
import team.anterra.player.overlay.Badge;
import team.anterra.player.overlay.CategoryRow;
import team.anterra.player.overlay.LogoRenderer2;
import team.anterra.player.overlay.SharedElementTransition;
import team.anterra.player.ui.presenter.ActionPresenterSelector;
import team.anterra.player.ui.presenter.CardPresenter;
import team.anterra.player.ui.presenter.ChannelRowPresenter;
import team.anterra.player.settings.ProgramItem;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.ImageLoader;
import team.anterra.player.util.TimeFormatter;
import team.anterra.player.util.ViewUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class ChannelDetailsFragment extends DetailsSupportFragment {

	/**
	 * The channel item read from the arguments; it is also the item of the overview row and the
	 * value passed to the listener.
	 */
	private ProgramItem card;
	private EpgEvent epgProgram;

	private DetailsOverviewRow overviewRow;
	private ArrayObjectAdapter rowsAdapter;

	private EpgChannelPresenter detailsPresenter;
	private ImageView logoView;
	private TextView numberView;

	private CardPresenter cardPresenter;

	/**
	 * onCreate starts these as true, false and false. The selection listener and onSetRowStatus
	 * update them, and hasFocusedContent combines them.
	 */
	private boolean actionFocused, rowSelected, firstRowFocused;

	/**
	 * Set in onAttach from the hosting activity, so it is available before onCreate installs the
	 * click listener that uses it.
	 */
	private ChannelActionListener listener;

	/**
	 * The keys "card", "epg_program" and "player_activate" must match the keys read in onCreate
	 * and setupDetails.
	 */
	public static ChannelDetailsFragment newInstance(ProgramItem card, EpgEvent epgProgram, boolean playerActivated) {
		ChannelDetailsFragment instance = new ChannelDetailsFragment();

		Bundle args = new Bundle();
		args.putSerializable("card", card);
		args.putSerializable("epg_program", epgProgram);

		args.putBoolean("player_activate", playerActivated);
		instance.setArguments(args);

		return instance;
	}

	/**
	 * Returns the id of the first action in the overview row, or -1 when the row has no actions.
	 * The selection listener compares against it so that actionFocused is true only on the first
	 * action.
	 */
	private long selectedActionId() {
		long id = -1;
		if (overviewRow.getActionsAdapter().size() > 0) {
			id = ((Action) overviewRow.getActionsAdapter().get(0)).getId();
		}
		return id;
	}

	private void buildActions() {
		Context context = getActivity();

		ArrayObjectAdapter adapter = new ArrayObjectAdapter();
		// Time comes from ApplicationBase, the same source the click listener uses to decide
		// between live and archive.
		long time = ApplicationBase.getCurrentTimeMillis();
		// watch live
		if (epgProgram.getStartTime() <= time && epgProgram.isStartedAt(time) )
			adapter.add(new Action(1, context.getResources().getString(R.string.watch), null, AppCompatResources.getDrawable(context, R.drawable.ic_action_play)));

		// The watch action (id 1) is added only when the event has started by this time and
		// isStartedAt agrees; otherwise the adapter stays empty and selectedActionId returns -1.
		adapter.setPresenterSelector(new ActionPresenterSelector());
		overviewRow.setActionsAdapter(adapter);
	}

	private void setupDetails() {
		// The fragment holds back its entrance transition until startEntranceTransition is called,
		// so each branch below (load failed, load complete, no URL) must call it once.
		prepareEntranceTransition();
		overviewRow = new DetailsOverviewRow(card);

		// logos
		String logoUrl = epgProgram.logoUrl.getDefaultValue();
		// Final so that the image-load callbacks below can reuse the same badge.
		final Badge badge = epgProgram.getBadge();

		// A logo rendered with a null bitmap is shown at once as a placeholder while the real
		// image loads.
		Bitmap logoStub = LogoRenderer2.renderLogo(getActivity(), LogoRenderer2.LogoStyle.logo_thumb_shadow, getResources().getDimensionPixelOffset(R.dimen.epgchannel_logo_size), null, badge);
		overviewRow.setImageBitmap(getActivity(), logoStub);
		if (!TextUtils.isEmpty(logoUrl)) {
			ImageLoader.getInstance().loadImage(logoUrl, new ImageLoader.ImageLoadListener() {
				@Override
				public void onLoadingStarted(String url, View view) {}

				@Override
				public void onLoadingFailed(String url, View view) {
					// The load finishes asynchronously; once the fragment is detached,
					// getResources would throw, so late results are dropped.
					if (!isAdded()) return;
					// On failure the same placeholder as the initial stub is rendered again, then
					// the held-back transition is released.
					overviewRow.setImageBitmap(getActivity(), LogoRenderer2.renderLogo(getActivity(), LogoRenderer2.LogoStyle.logo_thumb_shadow, getResources().getDimensionPixelOffset(R.dimen.epgchannel_logo_size), null, badge));
					startEntranceTransition();
				}

				@Override
				public void onLoadingComplete(String url, View view, Bitmap bitmap) {
					if (!isAdded()) return;
					// The loaded bitmap is drawn with the badge at the same logo size as the
					// placeholder.
					overviewRow.setImageBitmap(getActivity(), LogoRenderer2.renderLogo(getActivity(), LogoRenderer2.LogoStyle.logo_thumb_shadow, getResources().getDimensionPixelOffset(R.dimen.epgchannel_logo_size), bitmap, badge));
					startEntranceTransition();
				}
			});
		} else {
			startEntranceTransition();
		}
		// presenter
		detailsPresenter = new EpgChannelPresenter(getActivity(), card, new EpgDescriptionPresenter(), new DetailsOverviewLogoPresenter() {
			@Override
			public void onBindViewHolder(Presenter.ViewHolder holder, Object item) {
				super.onBindViewHolder(holder, item);
				// The bound logo view is kept for openEpgDetails, which shares it under the name
				// "share"; the two names must match for the shared-element transition.
				logoView = (ImageView) holder.view;
				if (CommonUtils.hasLollipop())
					logoView.setTransitionName("share");
			}
		}, getArguments().getBoolean("player_activate"));

		ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
		presenterSelector.addClassPresenter(DetailsOverviewRow.class, detailsPresenter);
		presenterSelector.addClassPresenter(ListRow.class, new ChannelRowPresenter(false));
		presenterSelector.addClassPresenter(CategoryRow.class, new ChannelRowPresenter(false, false, false));

		// adapter
		rowsAdapter = new ArrayObjectAdapter(presenterSelector);
		// The overview row sits at position 0, and handleKey treats a selected position of 0 as
		// this row.
		rowsAdapter.add(overviewRow);
		// Must run after overviewRow exists, because buildActions attaches its adapter to that
		// row.
		buildActions();
		
		// A null result from buildSettingsRows is skipped; the detail rows below are added only
		// when the extended-details feature is on.
		ArrayList<ListRow> rows = ContentRowFactory.buildSettingsRows(getActivity(), epgProgram, cardPresenter);
		if (rows != null)
			rowsAdapter.addAll(rowsAdapter.size(), rows);
		if (PlayerFeatures.isExtendedDetailsEnabled()) {
			rows = ContentRowFactory.buildDetailRows(getActivity(), cardPresenter);
			rowsAdapter.addAll(rowsAdapter.size(), rows);
		}
		// The extended description is used only when the overview row is the only row, for example
		// with no settings rows and extended details off, which gives a size of 1.
		detailsPresenter.setExtendedDescription(rowsAdapter.size() == 1);
		setAdapter(rowsAdapter);
	}

	/**
	 * Replaces the whole content view with EpgDescriptionFragment and pushes the change onto the
	 * back stack. On Lollipop and later it uses fades plus a shared logo transition in both
	 * directions, and on older versions a plain fade. The commit allows state loss, so it also
	 * proceeds after the state has been saved. The click listener calls it for action id 2.
	 */
	private void openEpgDetails() {
		Fragment detailsFragment = EpgDescriptionFragment.newInstance(card, epgProgram);
		FragmentTransaction transaction;
		if (CommonUtils.hasLollipop()) {
			setSharedElementReturnTransition(new SharedElementTransition());
			setExitTransition(TransitionInflater.from(getActivity()).inflateTransition(android.R.transition.fade));

			detailsFragment.setSharedElementEnterTransition(new SharedElementTransition());
			detailsFragment.setEnterTransition(TransitionInflater.from(getActivity()).inflateTransition(android.R.transition.fade));

			transaction = getFragmentManager().beginTransaction().replace(android.R.id.content, detailsFragment).addToBackStack(null).addSharedElement(logoView, "share");
		} else {
			transaction = getFragmentManager().beginTransaction().replace(android.R.id.content, detailsFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).addToBackStack(null);
		}
		transaction.commitAllowingStateLoss();
	}

	/**
	 * numberView is assigned in onCreateView, so this and hideNumber work only after the view has
	 * been created.
	 */
	public void showNumber(String number) {
		numberView.setVisibility(View.VISIBLE);
		numberView.setText(number);
	}

	/**
	 * Returns true when the key is consumed. An expanded description gets the event first; an orb
	 * index of -1 means no orb has focus.
	 */
	public boolean handleKey(KeyEvent event) {
		if (detailsPresenter.isExpanded() && detailsPresenter.onKey(event))
			return true;

		int orbIndex = detailsPresenter.getFocusedOrbIndex();

		switch (event.getKeyCode()) {
			// Up from the collapsed overview row, with no orb focused and the logo moved, moves
			// focus onto the orbs.
			case KeyEvent.KEYCODE_DPAD_UP:
				if (!detailsPresenter.isExpanded() && orbIndex == -1 && getRowsSupportFragment().getSelectedPosition() == 0 && detailsPresenter.isLogoMoved()) {
					detailsPresenter.requestOrbFocus();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				// Down is swallowed when the description fits, no orb has focus and the overview
				// row is the only row, leaving nowhere to move.
				if (!detailsPresenter.isDescriptionOverflowing() && orbIndex == -1 && rowsAdapter.size() == 1) {
					return true;
				}
				// Down from a focused orb selects the overview row and hands focus back to the
				// rows grid.
				if (!detailsPresenter.isExpanded() && orbIndex > -1) {
					setSelectedPosition(0);
					getRowsSupportFragment().getVerticalGridView().requestFocus();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// Left collapses an expanded description instead of moving focus.
				if (detailsPresenter.isExpanded()) {
					detailsPresenter.setExpanded(false);
					return true;
				}
				break;
		}
		return false;
	}

	public void hideNumber() {
		numberView.setVisibility(View.GONE);
	}

	/**
	 * With an orb focused, only orb 0 counts, so index 2 gives false. Without one, any set flag
	 * gives true, for example actionFocused on first entry.
	 */
	public boolean hasFocusedContent() {
		int orbIndex = detailsPresenter.getFocusedOrbIndex();
		if (orbIndex > -1) {
			return orbIndex == 0;
		}
		return actionFocused || rowSelected || firstRowFocused;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// A host that does not implement the listener fails here, at attach time, rather than
			// later on a click.
			listener = (ChannelActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentChannelControlActionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();

		card = (ProgramItem) args.getSerializable("card");
		epgProgram = (EpgEvent) args.getSerializable("epg_program");

		// Focus is assumed to start on the actions of the overview row.
		actionFocused = true;
		rowSelected = false;
		firstRowFocused = false;
		
        // Created before setupDetails because the row factories there take this presenter.
        cardPresenter = new CardPresenter(getActivity(), null);

		setupDetails();

		setOnItemViewClickedListener(new BaseOnItemViewClickedListener() {
			@Override
			public void onItemClicked(Presenter.ViewHolder viewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Object row) {
				if (item instanceof Action) {
					// Action ids are longs; they are narrowed to int for the switch.
					int actionId = (int) ((Action)item).getId();
					switch (actionId) {
						case 1:
							long time = ApplicationBase.getCurrentTimeMillis();
							// Acts only when the event has ended or is running strictly between
							// its start and end, so a time equal to the start does nothing. With
							// start 1000, end 2000 and time 1500, the running branch matches and
							// time minus end is -500. That difference goes through
							// TimeFormatter.elapsed into card.isWithinArchive, which chooses
							// between sending the channel with its event and sending the channel
							// alone.
							if (card != null && epgProgram != null &&
                                    (time > epgProgram.getEndTime() ||
									(time > epgProgram.getStartTime() &&
                                    time < epgProgram.getEndTime()))) {
								if (card.isWithinArchive(TimeFormatter.elapsed(time - epgProgram.getEndTime()))) {
									listener.returnChannelWithProgram(card, epgProgram);
								} else {
									listener.returnChannel(card);
								}
							}
							break;
						case 2:
							openEpgDetails();
							break;
					}
				}
			}
		});
		setOnItemViewSelectedListener(new BaseOnItemViewSelectedListener() {
			@Override
			public void onItemSelected(Presenter.ViewHolder viewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Object row) {
				if (item instanceof Action) {
					// Selecting an action marks the actions focused only if it is the first one.
					actionFocused = ((Action)item).getId() == selectedActionId();
				}
				// Runs after the action check, so any selection whose row is the overview row
				// leaves actionFocused true, whatever the action id.
				if (row instanceof DetailsOverviewRow) {
					actionFocused = true;
				}
				if (row instanceof ListRow) {
					// The cast relies on the ListRow presenter producing ListRowPresenter view
					// holders; firstRowFocused tracks whether item 0 of that row is selected.
					ListRowPresenter.ViewHolder listRow = (ListRowPresenter.ViewHolder) rowViewHolder;
					firstRowFocused = listRow.getGridView().getSelectedPosition() == 0;
					actionFocused = false;
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Before the view is attached, getRootView returns the view itself, so the number layout
		// is added inside the fragment view and the findViewById below can reach it.
		getActivity().getLayoutInflater().inflate(R.layout.activity_epgchannel_number, (ViewGroup) view.getRootView(), true);
		numberView = view.findViewById(R.id.number);
		ViewUtils.applyFont(numberView, ViewUtils.FontStyle.condenced_regular);

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pause and resume act as a pair: pause clears the window background and starts the logo,
		// and resume restores the themed background and stops it.
		getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		detailsPresenter.startLogo();
	}

	@Override
	public void onResume() {
		super.onResume();
		int backgroundColor = ThemeUtils.resolveColor(getActivity(), R.attr.guidedStepBackground, R.color.base_setting_guidedstep_background_transparent);
		getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(backgroundColor));
		detailsPresenter.stopLogo();
	}

	@Override
	protected void onSetRowStatus(RowPresenter presenter, RowPresenter.ViewHolder viewHolder, int row, int itemIndexRequest, int numRows) {
		super.onSetRowStatus(presenter, viewHolder, row, itemIndexRequest, numRows);
		// rowSelected is true when the status update covers exactly one row.
		rowSelected = numRows == 1;
	}

	/**
	 * An inner class so that binding can reach the fragment's epgProgram and detailsPresenter; it
	 * inflates the description layout and delegates binding to bindEpgItem, with nothing to
	 * release on unbind.
	 */
	public class EpgDescriptionPresenter extends Presenter {
		@Override
		public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
			if (epgProgram!= null)
				detailsPresenter.bindEpgItem(epgProgram);
		}

		@Override
		public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.epg_description_details, parent, false);
			return new ViewHolder(view);
		}

		@Override
		public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {}
	}
}
