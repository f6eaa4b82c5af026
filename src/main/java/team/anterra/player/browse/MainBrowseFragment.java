/*
 * Builds a TV browse screen whose left header column is filled from status events posted to a
 * shared LiveData, one inserted row per event: channel category pages, section dividers, and
 * settings, system, deals and apps pages. A nested fragment factory turns each PageRow into a
 * cached content fragment, keyed by header id and payload. It also keeps that fragment's main
 * adapter, so the outer class can forward selection, centering, focus and D-pad queries to the
 * visible content. A channel index to show is held in pendingPosition2 and applied 400 ms after
 * the headers finish showing, or is passed to the factory for a fragment not yet created. Setup is
 * staged: onCreate makes the handler and registers the factory, rows are built only when the NTP
 * time callback fires, onStart adds the custom title and header decorations, and onActivityCreated
 * schedules hiding the headers 800 ms later.
 */
package team.anterra.player.browse;

import android.animation.Animator;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.HeadersSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.BrowseRowsFrameLayout;
import androidx.leanback.widget.DividerRow;
import androidx.leanback.widget.OnChildSelectedListener;
import androidx.leanback.widget.PageRow;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowHeaderPresenter;
import androidx.leanback.widget.SearchOrbView;
import androidx.leanback.widget.VerticalGridView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.content.res.AppCompatResources;
import android.text.TextUtils;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import team.anterra.player.ActivityMain;
import team.anterra.player.ApplicationBase;
import team.anterra.player.ChannelDatabase;
import team.anterra.player.LoadingState;
import team.anterra.player.PlayerFeatures;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.ThemeUtils;
import team.anterra.player.applications.sync.AppGroups;
import team.anterra.player.branding.BrandingConfig;
import team.anterra.player.cards.ContentCard;
import team.anterra.player.epgcard.ChannelBrowseFragment;
import team.anterra.player.ui.presenter.ChannelRowPresenter;
import team.anterra.player.ui.presenter.HeaderItem2;
import team.anterra.player.ui.presenter.IconHeaderPresenter;
import team.anterra.player.channel.PlaylistManager;
import team.anterra.player.deals.DealsRefresher;
import team.anterra.player.ntp.NtpTimeTask;
import team.anterra.player.overlay.CustomRow;
import team.anterra.player.overlay.OrbLayout;
import team.anterra.player.settings.status.EventType;
import team.anterra.player.settings.status.StatusEvent;
import team.anterra.player.settings.status.StatusLiveData;
import team.anterra.player.settings.status.StatusTracker;
import team.anterra.player.ui.activities.ActivitySettingsContact;
import team.anterra.player.ui.widgets.TimezoneDigitalClock;
import team.anterra.player.util.CaseUtils;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.ImageLoader;
import team.anterra.player.util.ReflectionUtils;
import team.anterra.player.util.ViewUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

/**
 * Fragment that owns the header rows; the actual page content lives in child fragments built by
 * RowFragmentFactory.
 */
public class MainBrowseFragment extends BrowseSupportFragment {

    /**
     * Title orbs, looked up by id in initTitleView (1 search, 2 player controls, 3 sort) and null
     * until it runs.
     */
    SearchOrbView playerControlsOrb;
    SearchOrbView sortOrb;
    SearchOrbView searchOrb;

    /**
     * categoryText also serves as the marker that the title view is built; initTitleView returns
     * early once it is non-null.
     */
    TextView categoryText;
    TextView marqueeText;

    /**
     * Created once in setHeaderView; the null check there stops a second onStart from adding it
     * again.
     */
    LinearLayout accountLayout;
    TextView accountCaption;
    /**
     * Account orb colors resolved from theme attributes in onCreate and swapped on focus changes.
     */
    int inactiveOrbColor;
    int activeOrbColor;

    /**
     * Posted 800 ms after onActivityCreated; when the fragment was created with "id_playing" true
     * it hides the headers so content shows full width. delayDone becomes true even when nothing
     * was hidden or the fragment is detached, but stays false if reading the arguments throws.
     */
    Runnable delayedStartRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (isAdded() && getArguments().getBoolean("id_playing")) startHeadersTransition(false);
                delayDone = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * rowFactory exists from onCreate, but rowsAdapter is created only in setupRows after the NTP
     * callback, so code that can run earlier checks it for null.
     */
    private RowFragmentFactory rowFactory;
    private ArrayObjectAdapter rowsAdapter;

    /**
     * Tracks handled status events; it is used to drop duplicate events and to compute where each
     * new row is inserted.
     */
    StatusTracker channelRowsHelper = new StatusTracker();
    /**
     * Each non-null, non-duplicate event inserts at most one row. Its index comes from the tracker
     * and is clamped to the adapter size, so an out-of-range index becomes an append. For example,
     * a computed position of 7 with 4 rows present inserts at 4.
     */
    Observer<StatusEvent> channelRowsObserver = new Observer<StatusEvent>() {
        @Override
        public void onChanged(@Nullable StatusEvent statusEvent) {
            Context ctx = getActivity();
            if (statusEvent == null || channelRowsHelper.isDuplicate(statusEvent)) return;
            int updatePosition = channelRowsHelper.positionOf(statusEvent);
            if (updatePosition > rowsAdapter.size()) updatePosition = rowsAdapter.size();

            switch (statusEvent.type) {
                case divider_channel_start:
                    // Section label built as a CustomRow rather than a PageRow, so
                    // findFirstPageRow skips it and it opens no content.
                    rowsAdapter.add(updatePosition, new CustomRow(new HeaderItem2(0, ctx.getString(R.string.menu_channels), -1)));
                    break;
                case divider_channel_end:
                    rowsAdapter.add(updatePosition, new DividerRow());
                    break;
                // A channels event without a payload adds the "all channels" page with pair (1,
                // ""). One carrying a key adds a category page with pair (2, key). Both use header
                // id 0, which the factory maps to a ChannelGridFragment built from the pair.
                case channels:
                    if (statusEvent.payload == null) {
                        rowsAdapter.add(updatePosition, new PageRow(new HeaderItem2(0, Pair.create(1, ""), CaseUtils.localizedText(ctx, R.string.channels_all), R.drawable.ic_menu_channels)));
                    } else {
                        String key = (String) statusEvent.payload;
                        rowsAdapter.add(updatePosition, new PageRow(new HeaderItem2(0, Pair.create(2, key), CaseUtils.toDisplayCaseStrict(ctx, key), 0)));
                    }
                    // After a channel row is inserted, rows from that index on are redrawn.
                    // First-row selection is posted rather than run inline, so it sees the updated
                    // adapter.
                    rowsAdapter.notifyArrayItemRangeChanged(updatePosition, rowsAdapter.size());
                    uiHandler.post(selectFirstRunnable);
                    break;
                // The header ids 10, 12, 14 and 11 must match the cases in
                // RowFragmentFactory.createFragment, or the row gets a null fragment. Each row
                // also needs its feature flag, and deals and apps additionally need sources of the
                // matching type.
                case settings:
                    if (PlayerFeatures.isSettingsRowEnabled()) {
                        rowsAdapter.add(updatePosition, new PageRow(new HeaderItem2(10L, ctx.getString(R.string.setting_title), R.drawable.ic_menu_settings_inverse)));
                    }
                    break;
                case system:
                    if (PlayerFeatures.isSystemRowEnabled()) {
                        rowsAdapter.add(updatePosition, new PageRow(new HeaderItem2(12L, ctx.getString(R.string.system), R.drawable.ic_menu_settings_system)));
                    }
                    break;
                case deals:
                    if (PlayerFeatures.isDealsRowEnabled() && ChannelDatabase.hasTypeDSources(ctx)) {
                        rowsAdapter.add(updatePosition, new PageRow(new HeaderItem2(14L, ctx.getString(R.string.deals), R.drawable.ic_menu_deals)));
                    }
                    break;
                case app:
                    if (PlayerFeatures.isAppsRowEnabled() && ChannelDatabase.hasTypeASources(ctx)) {
                        rowsAdapter.add(updatePosition, new PageRow(new HeaderItem2(11L, ctx.getString(R.string.apps), R.drawable.ic_menu_apps)));
                    }
                    break;
            }
        }
    };

    /**
     * Rebuilds the channel rows on each non-null loading event while LoadingState reports active;
     * the tracker discards events already handled.
     */
    Observer<LoadingState.Event> accountObserver = new Observer<LoadingState.Event>() {
        @Override
        public void onChanged(@Nullable LoadingState.Event event) {
            if (event != null) {
                LoadingState.getState();

                if (LoadingState.isActive()) populateChannels(true);
            }
        }
    };

    /**
     * Headers transitions drive the pending channel position. Starting one cancels any scheduled
     * apply and updates the content width. Finishing with headers visible re-schedules the apply
     * after 400 ms if a position is pending, because the content fragment must be in place first.
     */
    BrowseSupportFragment.BrowseTransitionListener transitionListener = new BrowseSupportFragment.BrowseTransitionListener() {
        @Override
        public void onHeadersTransitionStart(boolean withHeaders) {
            super.onHeadersTransitionStart(withHeaders);

            uiHandler.removeCallbacks(applyPendingRunnable);
            updateFragmentCentering();
        }

        @Override
        public void onHeadersTransitionStop(boolean withHeaders) {
            super.onHeadersTransitionStop(withHeaders);

            uiHandler.removeCallbacks(applyPendingRunnable);
            if (withHeaders) {
                if (pendingPosition2 != null) {
                    uiHandler.postDelayed(applyPendingRunnable, 400);
                }
            }
        }
    };

    /**
     * Readiness flag exposed through isReady; false until delayedStartRunnable has run.
     */
    boolean delayDone;
    public boolean isReady() { return delayDone; }

    /**
     * Applies pendingPosition2 to the current content fragment, then clears it whether or not the
     * fragment was still attached.
     */
    Runnable applyPendingRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAdded() && pendingPosition2 != null)
                setPendingPosition(pendingPosition2);
            pendingPosition2 = null;
        }
    };

    /**
     * Shows the headers; posted by selectPosition when they are hidden.
     */
    Runnable showHeadersRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (isAdded()) startHeadersTransition(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    View.OnFocusChangeListener contentFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            contentFocused = hasFocus;
        }
    };
    /**
     * True while the watched view or a title orb holds focus. It is written by
     * contentFocusListener and by orb focus callbacks, and read by selectPosition and
     * getSelectedItem.
     */
    boolean contentFocused;

    /**
     * The "id_playing" flag stored here is read later by delayedStartRunnable.
     */
    public static MainBrowseFragment newInstance(boolean isPlaying) { MainBrowseFragment fragment = new MainBrowseFragment(); Bundle b = new Bundle(); b.putBoolean("id_playing", isPlaying); fragment.setArguments(b); return fragment; }

    /**
     * Created in onCreate; every delayed runnable is posted to and removed from this one handler,
     * so removeCallbacks can cancel them.
     */
    Handler uiHandler;

    /**
     * Header background color chosen in onCreate from the menu transparency setting and applied in
     * onActivityCreated and configureBrowse.
     */
    int brandColor;
    TimezoneDigitalClock clock;
    Transition fragmentTransition;

    /**
     * Selects the first PageRow, then either restores the saved channel (when playing) or runs
     * selectPosition. findFirstPageRow returns 0 even for an empty adapter, so the size check is
     * what stops selection there.
     */
    Runnable selectFirstRunnable = new Runnable() {
        @Override
        public void run() {
            int rowPos = findFirstPageRow();
            if (rowsAdapter == null || rowPos < 0 || rowPos >= rowsAdapter.size()) return;
            setSelectedPosition(rowPos, false);
            updateRows(isPlaying());
        }
    };


    /**
     * Both pending runnables are cancelled first so a stale apply or show cannot fire after the
     * new selection. With headers shown, the current channel index is applied 400 ms later. With
     * headers hidden, position 0 becomes pending and the headers are shown (after 400 ms on
     * Lollipop and later, at once before). The transition listener then schedules the apply when
     * that transition stops.
     */
    private void selectPosition(int position) {
        uiHandler.removeCallbacks(applyPendingRunnable);
        uiHandler.removeCallbacks(showHeadersRunnable);

        if (isShowingHeaders()) {
            if (position != getSelectedPosition()) setSelectedPosition(position, false);

            pendingPosition2 = PlaylistManager.getInstance(getActivity()).getChannelIndex();

            uiHandler.postDelayed(applyPendingRunnable, 400);
        } else {
            if (position != getSelectedPosition()) setSelectedPosition(position, false);

            pendingPosition2 = 0;
            uiHandler.postDelayed(showHeadersRunnable, CommonUtils.hasLollipop() ? 400 : 0);
        }
        // Focus moves to the header list only when content or an orb held it, so the new selection
        // is visible to the user.
        if (contentFocused)
        try {
            getHeadersSupportFragment().getView().requestFocus();
        } catch (Exception e) { e.printStackTrace();}
    }


    /**
     * selectPosition is an offset from the first PageRow. For example, with the channels label at
     * index 0 and the first page at 1, an offset of 0 selects row 1. When the row changes, the
     * page position goes to the factory and is applied as the new fragment is created; otherwise
     * it is applied to the existing fragment. The headers are hidden in both cases.
     */
    private void moveSelection(int selectPosition, int pagePosition) {
        int rowPos = findFirstPageRow() + selectPosition;
        if (rowPos < 0 || rowPos >= getAdapter().size()) return;

        if (rowPos != getSelectedPosition()) {
            rowFactory.setPendingPosition(pagePosition);
            setSelectedPosition(rowPos, false);
        } else setPendingPosition(pagePosition);
        startHeadersTransition(false);
    }

    /**
     * Posts events in a fixed order: divider start, all channels, one event per playlist key
     * carrying its index, then divider end. The tracker turns that order into row positions.
     * setValue delivers synchronously, so this must run on the main thread. Nothing is posted when
     * the playlist has no channels.
     */
    private void populateChannels(boolean reset) {
        FragmentActivity ctx = getActivity();
        if (PlaylistManager.hasChannels()) {
            PlaylistManager pm = PlaylistManager.getInstance(ctx);
            MutableLiveData<StatusEvent> data = StatusLiveData.getInstance();
            data.setValue(new StatusEvent(EventType.divider_channel_start));
            data.setValue(new StatusEvent(EventType.channels));
            ArrayList<String> allChannelKeys = pm.getKeys();
            for (int i = 0; i < allChannelKeys.size(); i++) {
                StatusEvent.Builder eventBuilder = new StatusEvent.Builder(EventType.channels);
                eventBuilder.setPosition(i);
                eventBuilder.setName(allChannelKeys.get(i));
                data.setValue(eventBuilder.build());
            }
            data.setValue(new StatusEvent(EventType.divider_channel_end));
        }
    }

    /**
     * With the full-list focus setting on and a saved channel index (greater than -1), that
     * channel is applied to the current content and the headers are hidden. Otherwise the
     * selection falls back to resetSelection.
     */
    private void restoreSelection() {
        PlaylistManager pm = PlaylistManager.getInstance(getActivity());
        if (SettingsPrefs.isFocusFullList(getActivity())) {
            int pos = pm.getChannelIndex();
            if (pos > -1) {
                setPendingPosition(pos);
                startHeadersTransition(false);
                return;
            }
        }
        resetSelection();
    }

    /**
     * Sets sort mode 1 with an empty key, the same pair as the all-channels row, then opens the
     * first page row at the saved channel index.
     */
    public void resetSelection() {
        PlaylistManager pm = PlaylistManager.getInstance(getActivity());
        pm.setSortMode(1, "");
        moveSelection(0, pm.getChannelIndex());
    }

    /**
     * Used by focus search to decide whether the header grid can take focus.
     */
    private boolean hasRows() { return rowsAdapter != null && rowsAdapter.size() > 0; }

    /**
     * Decorates the headers fragment: it wraps header clicks, reacts to header selection, and adds
     * the contact layout once.
     */
    private void setHeaderView() {
        RelativeLayout headersLayout = (RelativeLayout) getHeadersSupportFragment().getView();
        final VerticalGridView verticalGridView = (VerticalGridView) headersLayout.findViewById(R.id.browse_headers);

        HeadersSupportFragment headersSupportFragment = getHeadersSupportFragment();
        // the leanback click listener is private, so it is read by reflection and wrapped
        final HeadersSupportFragment.OnHeaderClickedListener originalListener = (HeadersSupportFragment.OnHeaderClickedListener) ReflectionUtils.getField(headersSupportFragment, "mOnHeaderClickedListener");
        headersSupportFragment.setOnHeaderClickedListener(new HeadersSupportFragment.OnHeaderClickedListener() {
            @Override
            public void onHeaderClicked(RowHeaderPresenter.ViewHolder viewHolder, Row row) {
                Fragment f = getMainFragment();
                // If there is no content fragment with a view yet, or the original listener could
                // not be read, a click only hides the headers instead of delegating.
                if (f == null || f.getView() == null || originalListener == null) startHeadersTransition(false);
                else originalListener.onHeaderClicked(viewHolder, row);
            }
        });

        // On every header selection this updates the content width and shows the page row's name
        // in the title. It also fades the contact layout out when more than 5 rows lie below the
        // selection, and to alpha 0.6 otherwise. For example, with 12 rows, position 4 leaves 8
        // below and hides it, while position 8 leaves 4 and shows it.
        verticalGridView.setOnChildSelectedListener(new OnChildSelectedListener() {
            @Override
            public void onChildSelected(ViewGroup parent, View view, int position, long id) {
                updateFragmentCentering();

                if (getAdapter() == null) return;
                int adapterSize = getAdapter().size();
                if (position >= 0 && position < adapterSize) {
                    PageRow curRow = null;
                    // rowsAdapter is the same adapter returned by getAdapter, set in setupRows, so
                    // the bounds check above covers it.
                    if (rowsAdapter.get(position) instanceof PageRow) {
                        curRow = (PageRow) rowsAdapter.get(position);
                        setCategoryText(curRow.getHeaderItem().getName().toString());
                    }

                    if (shouldShowAccount()) {
                        ViewPropertyAnimator animator;
                        Animator.AnimatorListener listener;
                        if (adapterSize - position > 5) {
                            animator = accountLayout.animate().alpha(0.0F).setDuration(200);
                            listener = new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    accountLayout.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                    accountLayout.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            };
                        } else {
                            animator = accountLayout.animate().alpha(0.60F).setDuration(200);
                            listener = new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    // The fade-in always starts from full transparency and makes
                                    // the layout visible first, because the fade-out leaves it
                                    // GONE.
                                    accountLayout.setAlpha(0.0F);
                                    accountLayout.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            };
                        }
                        animator.setListener(listener).start();
                    }
                }
            }
        });

        // add contact layout when needed
        if (accountLayout == null && shouldShowAccount()) {
            accountLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.custom_account, null);
            accountCaption = (TextView) accountLayout.findViewById(R.id.caption);
            accountCaption.setPivotX(0.0F);
            // The pivot sits at the left edge and half the caption text dimension, so the 1.2
            // focus scale grows rightward from the vertical middle.
            accountCaption.setPivotY(getResources().getDimensionPixelOffset(R.dimen.account_caption_text) / 2);
            accountCaption.setText(getString(R.string.contact));
            accountCaption.setFocusable(true);

            ViewUtils.applyFont(accountLayout);
            final SearchOrbView accountOrb = (SearchOrbView) accountLayout.findViewById(R.id.orb);
            accountOrb.setClipToPadding(false);
            accountOrb.setOrbColor(inactiveOrbColor);
            accountOrb.setOrbIcon(AppCompatResources.getDrawable(getActivity(), R.drawable.orb_contact));
            accountOrb.setOnOrbClickedListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivitySettingsContact.launch(MainBrowseFragment.this.getActivity());
                }
            });
            // Focus raises the layout to full opacity and enlarges the caption. Losing focus
            // returns to 0.6 alpha, the same level the selection fade-in uses.
            accountOrb.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    ViewPropertyAnimator animator;
                    if (hasFocus) {
                        accountOrb.setOrbColor(activeOrbColor);
                        accountLayout.setAlpha(1F);
                        animator = accountCaption.animate().scaleX(1.2F).scaleY(1.2F);
                    } else {
                        accountOrb.setOrbColor(inactiveOrbColor);
                        accountLayout.setAlpha(0.6F);
                        animator = accountCaption.animate().scaleX(1.0F).scaleY(1.0F);
                    }
                    animator.setDuration(200).start();
                }
            });

            // Anchored to the bottom of the headers layout, with the left margin from resources
            // and the bottom margin equal to the browse top padding.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.account_margin_left), 0, 0, getResources().getDimensionPixelSize(R.dimen.lb_browse_padding_top));
            headersLayout.addView(accountLayout, layoutParams);


            // The captured default is whatever listener the frame had before; within onStart,
            // initTitleView has already run. Down from root_setting keeps focus in place. Up from
            // the account orb goes to the header grid, or to the search orb when there are no
            // rows. Down from a header root, or from the search orb with no rows, goes to the
            // account orb. Every other move is delegated.
            BrowseFrameLayout browseFrameLayout = (BrowseFrameLayout) headersLayout.getRootView().findViewById(R.id.browse_frame);
            final BrowseFrameLayout.OnFocusSearchListener defaultListener = browseFrameLayout.getOnFocusSearchListener();
            browseFrameLayout.setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
                @Override
                public View onFocusSearch(View focused, int direction) {
                    android.util.Log.w("onFocusSearch", focused.toString() + " - " + direction);
                    if (focused.getId() == R.id.root_setting && direction == View.FOCUS_DOWN) return focused;
                    else if ((focused.getId() == accountOrb.getId()) && (direction == View.FOCUS_UP)) return hasRows() ? verticalGridView : searchOrb;
                    else if (focused.getId() == R.id.header_root && direction == View.FOCUS_DOWN) return accountOrb;
                    else if (!hasRows() && focused.getId() == searchOrb.getId() && direction == View.FOCUS_DOWN) return accountOrb;
                    else return defaultListener.onFocusSearch(focused, direction);
                }
            });
        }
    }

    private boolean shouldShowAccount() {
        return true;
    }

    private boolean isSortEnabled() {
        return false;
    }

    /**
     * Playing state comes from the host ActivityMain. It is false when detached or when the cast
     * or call throws.
     */
    private boolean isPlaying() {
        try {
            return isAdded() ? ((ActivityMain) getActivity()).isActivated() : false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Attaches a fresh adapter and starts observing row events bound to this fragment's lifecycle
     * before posting the settings, system, deals and apps events. Apps need either the feature
     * with the show-apps setting or installed app groups. Channel rows follow through the
     * loading-state observer registered last.
     */
    private void setupRows() {
        FragmentActivity ctx = getActivity();
        rowsAdapter = new ArrayObjectAdapter(new ChannelRowPresenter());
        setAdapter(rowsAdapter);

        StatusLiveData data = StatusLiveData.getInstance();
        data.observe(this, channelRowsObserver);
        if (PlayerFeatures.hasSettings()) {
            data.setValue(new StatusEvent(EventType.settings));
        }
        if (PlayerFeatures.hasSystemSettings(ctx)) {
            data.setValue(new StatusEvent(EventType.system));
        }
        if (DealsRefresher.hasDeals(ctx)) {
            data.setValue(new StatusEvent(EventType.deals));
        }
        boolean appsEnabled = PlayerFeatures.isAppsEnabled() && SettingsPrefs.isShowApp(ctx);
        boolean hasApps = AppGroups.hasApps(ctx);
        if (appsEnabled || hasApps) {
            data.setValue(new StatusEvent(EventType.app));
        }
        LoadingState.getState().observe(this, accountObserver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Headers are enabled here and again in configureBrowse, because configureBrowse waits for
        // the NTP callback.
        setHeadersState(BrowseSupportFragment.HEADERS_ENABLED);
        setBrandColor(brandColor);

        uiHandler.postDelayed(delayedStartRunnable, 800);
        updateTransition();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Context context = getActivity();

        uiHandler = new Handler();

        // If the setting matches none of the three cases, brandColor keeps its default of 0.
        switch (SettingsPrefs.getMenuTransparentValue(context)) {
            case off: brandColor = context.getResources().getColor(R.color.base_brand); break;
            case full: brandColor = context.getResources().getColor(android.R.color.transparent); break;
            case half: brandColor = context.getResources().getColor(R.color.base_brand_transparent); break;
        }

        ThemeUtils.resolveColor(context, R.attr.colorOrb, R.color.base_brand_secondary);

        activeOrbColor = ThemeUtils.resolveColor(context, R.attr.colorOrbAccountActive, R.color.red_soft);
        inactiveOrbColor = ThemeUtils.resolveColor(context, R.attr.colorOrbAccountNoactive, R.color.base_brand_secondary);

        // Reset on each onCreate so a recreated fragment starts not ready and with nothing
        // pending.
        delayDone = false;
        pendingPosition2 = null;

        // Browse configuration and row setup wait for the network time callback, so headers stay
        // empty until it fires.
        NtpTimeTask.start(new NtpTimeTask.TimeCallback() {
            @Override
            public void onTimeReceived(Long time) {
                configureBrowse();
                setupRows();
            }
        });

        // Registering for PageRow means every page header gets its content from rowFactory;
        // CustomRow and DividerRow headers open nothing.
        rowFactory = new RowFragmentFactory(this);
        getMainFragmentRegistry().registerFragment(PageRow.class, rowFactory);
        enableMainFragmentScaling(false);

        // Every header item gets its own IconHeaderPresenter built with the fragment's context.
        setHeaderPresenterSelector(new PresenterSelector() {
            @Override
            public Presenter getPresenter(Object item) {
                return new IconHeaderPresenter(context);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Both calls guard against repeating their work, so a later onStart adds no duplicate
        // views.
        initTitleView();
        setHeaderView();
    }

    /**
     * Registers transitionListener, which applies pending channel positions after the headers
     * appear.
     */
    private void configureBrowse() {
        setHeadersState(BrowseSupportFragment.HEADERS_ENABLED);
        setHeadersTransitionOnBackEnabled(true);
        setBrandColor(brandColor);

        setOnSearchClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {}
        });
        setBrowseTransitionListener(transitionListener);
    }


    /**
     * Channel index waiting to be applied once the headers are visible; null means nothing is
     * pending.
     */
    Integer pendingPosition2;

    /**
     * Forwards the position to whichever content fragment the factory created last, using the
     * method that type exposes. It does nothing before any fragment with an adapter exists.
     */
    public void setPendingPosition(int position) {
        BrowseSupportFragment.MainFragmentAdapter adapter = rowFactory.getMainAdapter();
        if (adapter != null) {
            Fragment rowFragment = adapter.getFragment();
            if (rowFragment instanceof ChannelBrowseFragment)
                ((ChannelBrowseFragment) rowFragment).setSelectedPosition(position, false);
            else if (rowFragment instanceof SettingsRowsFragment) ((SettingsRowsFragment) rowFragment).selectPosition(position);
            else if (rowFragment instanceof AppRowsFragment) ((AppRowsFragment) rowFragment).selectRow(position);
        }
    }

    public void setCategoryText(String text) { categoryText.setText(text); }

    /**
     * Forced updates restore the saved channel; otherwise the first page row is selected through
     * selectPosition.
     */
    public synchronized void updateRows(boolean isForced) {
        if (rowsAdapter == null) return;
        if (isForced) restoreSelection();
        else selectPosition(findFirstPageRow());
    }

    /**
     * The channel content takes full width only while the headers are hidden; any error is logged,
     * not thrown.
     */
    public void updateFragmentCentering() {
        try {
            BrowseSupportFragment.MainFragmentAdapter fragmentAdapter = rowFactory != null ? rowFactory.getMainAdapter() : null;
            Fragment f = fragmentAdapter != null ? fragmentAdapter.getFragment() : null;
            if (f instanceof ChannelBrowseFragment) ((ChannelBrowseFragment) f).setFullWidth(!isShowingHeaders());
        } catch (Exception e) { CommonUtils.logException("centeredFragmentHost", e); }
    }

    public void updatePlayerOrbVisibility() { if (playerControlsOrb != null) playerControlsOrb.setVisibility(isPlaying() ? View.VISIBLE : View.GONE); }

    /**
     * The chosen transition is stored rather than applied; the factory attaches it to each
     * fragment it returns afterward. Before Lollipop it is left unchanged.
     */
    public void updateTransition() {
        if (CommonUtils.hasLollipop())
            fragmentTransition = isPlaying() ?
                    TransitionInflater.from(getActivity()).inflateTransition(R.transition.fragment_rigth2left) :
                    TransitionInflater.from(getActivity()).inflateTransition(R.transition.fragment_fade);
    }

    /**
     * Clearing the cache makes every page build a fresh fragment on its next selection. The
     * channel events are then posted again.
     */
    public void refreshState() {
        if (rowFactory != null) {
            rowFactory.clearCache();
        }
        populateChannels(true);
    }


    // find first page row
    public synchronized int findFirstPageRow() {
        // Returns 0 both when no PageRow exists and when the first row is one, so callers must
        // bounds-check.
        if (rowsAdapter == null) return 0;
        for (int i = 0; i < rowsAdapter.size(); i++) {
            if (rowsAdapter.get(i) instanceof PageRow) return i;
        }
        return 0;
    }

    public ContentCard getSelectedItem() {
        // No item is reported while the headers are shown or an orb or watched view holds focus.
        if (isShowingHeaders() || contentFocused) return null;
        BrowseSupportFragment.MainFragmentAdapter adapter = rowFactory.getMainAdapter();
        if (adapter != null) {
            Fragment rowFragment = adapter.getFragment();
            if (rowFragment instanceof ChannelWideFragment) return ((ChannelWideFragment) rowFragment).getSelectedItem();
            else if (rowFragment instanceof ChannelGridFragment) return ((ChannelGridFragment) rowFragment).getSelectedItem();
        }
        return null;
    }

    public void initTitleView() {
        if (categoryText != null) return; // already inited

        FragmentActivity ctx = getActivity();

        RelativeLayout titleView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.title_browsefragment, null);

        categoryText = (TextView) titleView.findViewById(R.id.category);
        marqueeText = (TextView) titleView.findViewById(R.id.marque_text);

        ImageView infoView = (ImageView) titleView.findViewById(R.id.info_text);

        clock = (TimezoneDigitalClock) titleView.findViewById(R.id.time);
        ImageLoader loader = ImageLoader.getInstance();
        if (PlayerFeatures.isBrandLogoEnabled()) {
            String logoB = BrandingConfig.getCachedLogoBadge(ctx);
            if (!TextUtils.isEmpty(logoB)) loader.load(logoB, (ImageView) titleView.findViewById(R.id.badge));

            String textB = BrandingConfig.getCachedLogoText(ctx);
            if (!TextUtils.isEmpty(textB)) loader.load(textB, (ImageView) titleView.findViewById(R.id.badge_text));
        }

        ViewUtils.applyFont(titleView.findViewById(R.id.time), ViewUtils.FontStyle.wide_light);
        ViewUtils.applyFont(categoryText, ViewUtils.FontStyle.light);
        ViewUtils.applyFont(marqueeText, ViewUtils.FontStyle.light);

        // The title is sized to custom_title_height, and the same value pads the top of the rows
        // dock so the content starts below the title.
        titleView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.custom_title_height)));
        ViewGroup titleHolder = (ViewGroup) getTitleView().findViewById(R.id.title_orb);
        // The holder's existing views are removed and replaced by the custom orbs built below.
        titleHolder.removeAllViews();
        titleHolder.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);


        int accentColor = ThemeUtils.resolveColor(ctx, R.attr.colorOrb, R.color.base_brand_secondary);
        int defaultOrbsColor = ApplicationBase.getAccentColor(ctx);
        // orb ids: 1 search, 2 player controls, 3 sort
        ViewGroup leanBackOrb = OrbLayout.create(ctx, titleHolder, new OrbLayout.Orb[]{
                new OrbLayout.Orb(1, defaultOrbsColor, AppCompatResources.getDrawable(ctx, R.drawable.orb_search)),
                new OrbLayout.Orb(2, accentColor, AppCompatResources.getDrawable(ctx, R.drawable.orb_playercontrols)),
                new OrbLayout.Orb(3, accentColor, AppCompatResources.getDrawable(ctx, R.drawable.orb_sort))
        }, new OrbLayout.OrbListener() {
            @Override
            public void onOutDownFocus() {
                // Moving down out of the orbs focuses the content's last-focused item; nothing
                // happens while the headers are shown.
                View view = getCurrentFocusView();
                if (view != null) view.requestFocus();
            }

            @Override
            public void onOrbClicked(int orbId) {
                ActivityMain ctx = (ActivityMain) getActivity();
                // Orb 3 has no click action.
                switch (orbId) {
                    case 1: ctx.onSearchRequested(); break;
                    case 2: ctx.requestPlayerControls(); break;
                }
            }

            @Override
            public void onOrbFocusChanged(int orbId, boolean hasFocus) { contentFocused = hasFocus; }

            @Override
            public void onOrbReleased() {}

            @Override
            public void onHide() {}
        });

        searchOrb = OrbLayout.findOrb(leanBackOrb, 1);

        playerControlsOrb = OrbLayout.findOrb(leanBackOrb, 2);
        sortOrb = OrbLayout.findOrb(leanBackOrb, 3);
        // Sorting is disabled, so the sort orb is always hidden.
        if (!isSortEnabled()) sortOrb.setVisibility(View.GONE);

        BrowseFrameLayout frameLayout = (BrowseFrameLayout) getView().findViewById(R.id.browse_frame);
        ((BrowseRowsFrameLayout) getView().findViewById(R.id.browse_container_dock)).setPadding(0, getResources().getDimensionPixelOffset(R.dimen.custom_title_height), 0, 0);
        frameLayout.addView(titleView);

        // Any upward move inside the frame goes to the search orb; other directions use the
        // previous listener.
        final BrowseFrameLayout.OnFocusSearchListener defaultListener = frameLayout.getOnFocusSearchListener();
        frameLayout.setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
            @Override
            public View onFocusSearch(View focused, int direction) {
                if (direction == View.FOCUS_UP) return searchOrb;
                else return defaultListener.onFocusSearch(focused, direction);
            }
        });
        updatePlayerOrbVisibility();
    }

    /**
     * Returns the content's own answer, so callers can tell whether the press was consumed. It is
     * false with headers shown or for other content types.
     */
    public boolean handleDpadDown() {
        if (isShowingHeaders()) return false;
        BrowseSupportFragment.MainFragmentAdapter adapter = rowFactory.getMainAdapter();
        if (adapter != null) {
            Fragment rowFragment = adapter.getFragment();
            if (rowFragment instanceof ChannelWideFragment) return ((ChannelWideFragment) rowFragment).moveToFirstIfAtEnd();
            else if (rowFragment instanceof ChannelGridFragment) return ((ChannelGridFragment) rowFragment).moveToFirstIfAtEnd();
        }
        return false;
    }

    public void requestFocusList() {
        if (getView() != null) getView().requestFocus();
    }

    public View getCurrentFocusView() {
        // Returns the content fragment's focused last item, or null when the headers are shown or
        // the content is neither wide nor grid.
        if (isShowingHeaders()) return null;
        BrowseSupportFragment.MainFragmentAdapter adapter = rowFactory.getMainAdapter();
        if (adapter != null) {
            Fragment rowFragment = adapter.getFragment();
            if (rowFragment instanceof ChannelWideFragment) return ((ChannelWideFragment) rowFragment).focusLastItem();
            else if (rowFragment instanceof ChannelGridFragment) return ((ChannelGridFragment) rowFragment).focusLastItem();
        }
        return null;
    }

    /**
     * A hidden grid stops loading, and a shown one refreshes its cards. The clock's date display
     * is refreshed whenever the fragment reappears.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        BrowseSupportFragment.MainFragmentAdapter adapter = rowFactory.getMainAdapter();
        if (adapter != null) {
            Fragment rowFragment = adapter.getFragment();
            if (rowFragment instanceof ChannelGridFragment) {
                if (hidden) ((ChannelGridFragment) rowFragment).stopLoading();
                else ((ChannelGridFragment) rowFragment).refreshCards(true);
            }
        }
        if (!hidden && clock != null) clock.refreshShowDate();
    }

    /**
     * Builds and caches the content fragment for each PageRow and remembers the main adapter of
     * the one created last.
     */
    private class RowFragmentFactory extends BrowseSupportFragment.FragmentFactory {
        private Map<Long, Fragment> fragmentCache;
        private BrowseSupportFragment browseFragment;
        private BrowseSupportFragment.MainFragmentAdapter mainAdapter;
        /**
         * A position is consumed by the next createFragment call only; it is reset to null after
         * every call.
         */
        Integer pendingPosition;

        RowFragmentFactory(BrowseSupportFragment browseFragment) {
            this.browseFragment = browseFragment;
            fragmentCache = new HashMap<>();
            pendingPosition = null;
        }

        public void clearCache() { if (fragmentCache != null) fragmentCache.clear(); }
        public void setPendingPosition(int position) { pendingPosition = position; }
        public BrowseSupportFragment.MainFragmentAdapter getMainAdapter() { return mainAdapter; }

        @Override
        public Fragment createFragment(Object rowObj) {
            Row row = (Row) rowObj;
            // Cleared first so that fragment types without a known adapter leave it null.
            mainAdapter = null;

            int rowId = (int) row.getHeaderItem().getId();
            Object payload = ((HeaderItem2) row.getHeaderItem()).getExtra();
            // cache key built from the row id and its payload
            long hash = Integer.MAX_VALUE + rowId + (payload != null ? payload.hashCode() : 0);
            Fragment fragment;
            if (fragmentCache.containsKey(hash)) fragment = fragmentCache.get(hash);
            else {
                switch (rowId) {
                    case 0:
                        Pair<Integer, String> callback = (Pair<Integer, String>) payload;
                        fragment = ChannelGridFragment.newInstance(callback.first, callback.second, 0);
                        break;
                    case 10: fragment = new SettingsRowsFragment(); break;
                    case 11: fragment = new AppRowsFragment(); break;
                    case 12: fragment = new SystemRowsFragment(); break;
                    case 14: fragment = new DealsRowsFragment(); break;
                    default: fragment = null; break;
                }
                // An unknown id caches and returns null.
                fragmentCache.put(hash, fragment);
            }
            // Transitions are set on cached fragments too, so a returning page uses the latest
            // transition from updateTransition; exit and return have none.
            if (CommonUtils.hasLollipop()) {
                fragment.setEnterTransition(fragmentTransition);
                fragment.setExitTransition(null);

                fragment.setReenterTransition(fragmentTransition);
                fragment.setReturnTransition(null);
            }
            // Channel pages receive any pending position as their start index. They report compact
            // while the headers are shown.
            if (fragment instanceof ChannelBrowseFragment) {
                ChannelBrowseFragment channelBrowseFragment = (ChannelBrowseFragment) fragment;
                if (pendingPosition != null) channelBrowseFragment.setInitialPosition(pendingPosition);

                mainAdapter = channelBrowseFragment.getMainFragmentAdapter();
                channelBrowseFragment.setVisibilityCheck(new ChannelBrowseFragment.SidePanelCheck() {
                    @Override
                    public boolean isCompact() { return browseFragment.isShowingHeaders(); }
                });
            } else if (fragment instanceof SettingsRowsFragment) mainAdapter = ((SettingsRowsFragment) fragment).getMainFragmentAdapter();
            else if (fragment instanceof AppRowsFragment) mainAdapter = ((AppRowsFragment) fragment).getMainFragmentAdapter();

            pendingPosition = null;
            return fragment;
        }
    }
}
