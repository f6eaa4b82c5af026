/*
 * Shows a Leanback playback-controls overlay for the current TV channel and keeps it in step with
 * that channel's EPG. The overlay has one controls row, primary transport buttons, secondary
 * option buttons, orb shortcuts and a title overlay. onCreate builds an EpgBuilder whose
 * onEpgReady callback chooses the current, earlier and later programs, enables or disables
 * transport buttons through refreshControls, rebuilds the detail rows and starts a once-a-second
 * progress loop on progressHandler. A button is enabled by giving it a code id (100–107, 201–207)
 * and disabled by setting its id to -1; the click, key and selection listeners all dispatch on
 * those ids. Seek key presses accumulate into seekPosition, and seekRunnable applies that value
 * after a delay, either returning to live or requesting archive playback at the chosen time.
 * onCreate sets up handlers, colours and noTimeshift before setupPresenters, because setupActions
 * reads them.
 */
package team.anterra.player.browse;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import androidx.leanback.app.PlaybackSupportFragment;
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BaseOnItemViewSelectedListener;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.DetailsOverviewRowPresenter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.OnActionClickedListener;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackControlsRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowPresenter;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.content.res.AppCompatResources;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import media.player.engine.StreamInfo;
import team.anterra.player.ActivityMain;
import team.anterra.player.ApplicationBase;
import team.anterra.player.OptionLabels;
import team.anterra.player.PlayerFeatures;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.ThemeUtils;
import team.anterra.player.channel.PlaylistManager;
import team.anterra.player.epg.ContentRowFactory;
import team.anterra.player.epg.EpgBuilder;
import team.anterra.player.epg.EpgEvent;
import team.anterra.player.overlay.AudioController;
import team.anterra.player.overlay.AutoFitText;
import team.anterra.player.overlay.CategoryRow;
import team.anterra.player.overlay.LogoRenderer;
import team.anterra.player.overlay.OrbLayout;
import team.anterra.player.overlay.PosterRotator;
import team.anterra.player.settings.ProgramItem;
import team.anterra.player.ui.presenter.CardPresenter;
import team.anterra.player.ui.presenter.ChannelRowPresenter;
import team.anterra.player.ui.presenter.EpgDescriptionPresenter;
import team.anterra.player.ui.presenter.FocusFadeActionPresenter;
import team.anterra.player.ui.presenter.IconLabelActionPresenter;
import team.anterra.player.ui.activities.ActivityEpgChannel;
import team.anterra.player.ui.activities.ActivityEpgChannelDescription;
import team.anterra.player.ui.activities.ActivityGuidestepModes;
import team.anterra.player.ui.activities.ActivitySearch;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.TimeFormatter;
import team.anterra.player.util.ViewUtils;
import team.anterra.virtualmediaplayer.aspect.AspectMode;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class PlaybackControlsFragment extends PlaybackSupportFragment {
    /**
     * Delay before seekRunnable applies the seek target. Every seek press removes and reposts the
     * runnable, so a burst of presses ends in a single playback request about 700 ms after the
     * last one.
     */
    public static int seekDelayMs = 700;
    /**
     * Divides the current program's length to get the seek step for a held (repeating) key. For
     * example, a 60-minute program lasts 3,600,000 ms, and 3,600,000 / 100 gives a 36,000 ms step
     * per repeat.
     */
    public static int seekStepDivisor = 100;

    /**
     * The earlier/next side panels and their text views are built in createRowViewHolder and
     * filled by updateProgramInfo. They stay null until the controls row view is created, so every
     * user checks for null first.
     */
    TextView earlierDescriptionView;
    TextView nextDescriptionView;
    TextView nextTitleView;
    LinearLayout earlierInfoLayout;
    TextView earlierTitleView;
    LinearLayout nextInfoLayout;
    /**
     * Replaced with a new loader on each description bind and stopped in onDestroy.
     */
    private PosterRotator channelLogoLoader;
    private int logoBackgroundColor;
    private int descriptionBackgroundColor;
    private Context context;
    private int controlsBackgroundColor;
    /**
     * Program on air at the playback position, chosen in onEpgReady. It bounds seeking, drives the
     * progress bar and time labels, and feeds the title overlay and detail rows.
     */
    private EpgEvent currentProgram;
    /**
     * Program for which the detail rows were last built. onEpgReady compares against it with
     * isSameEvent, so periodic EPG refreshes rebuild the rows only when the program changes.
     */
    private EpgEvent loadedProgram;
    /**
     * Neighbouring guide entries found in onEpgReady whether or not the channel can play them.
     * Only the side panels in updateProgramInfo show them.
     */
    private EpgEvent laterProgram;
    private EpgEvent earlierProgram;
    private PlaybackControlsRow.MultiAction muteAction;
    private PlaybackControlsRow.MultiAction userAgentAction;
    private PlaybackControlsRow.MultiAction liveAction;
    private PlaybackControlsRow.MultiAction swapChannelAction;
    private PlaybackControlsRow.FastForwardAction fastForwardAction;
    private Drawable futureIcon;
    private Drawable archiveIcon;
    private Drawable liveIcon;
    private int epgInfoTextSize;
    private PlaybackControlsRow.MultiAction infoAction;
    private PlaybackControlsRow.MultiAction decoderAction;
    private PlaybackControlsRow.MultiAction aspectAction;
    private PlaybackControlsRow.MultiAction bookmarkAction;
    private PlaybackControlsRow.MultiAction audioTrackAction;
    /**
     * When true, animateOverlay keeps the orbs and title visible whatever is focused, and
     * handleDpadDown consumes the key to reset focus.
     */
    private boolean keepOverlayVisible = false;
    private PlaybackControlsRow.PlayPauseAction playPauseAction;
    private ViewGroup orbContainer;
    /**
     * The same neighbours as laterProgram/earlierProgram, but set only when the channel is
     * available at their start time. Skip-next, skip-previous and rewind are enabled from these.
     */
    private EpgEvent nextProgram;
    private EpgEvent previousProgram;
    private PlaybackControlsRow.RewindAction rewindAction;
    /**
     * True when the channel has no archive at offset 0. In that case the playback position is the
     * wall clock, the pause icon becomes a stop icon, and refreshPlayback always keeps EPG updates
     * scheduled.
     */
    private boolean noTimeshift;
    private PlaybackControlsRow.SkipPreviousAction skipPreviousAction;
    private ArrayObjectAdapter rowsAdapter;
    private PlaybackControlsRow.SkipNextAction skipNextAction;
    /**
     * True while the focused item is a transport button (ids 100–106). It decides whether the orbs
     * and title stay visible and whether D-pad up jumps to the orbs.
     */
    private boolean transportFocused = true;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ProgressBar progressBar;
    private Handler progressHandler;
    private Handler controlsHandler;
    private ProgramItem channel;
    private ArrayObjectAdapter primaryActions;
    private ArrayObjectAdapter secondaryActions;
    /**
     * Null when no seek is pending. Otherwise it holds the pending target time in epoch
     * milliseconds, and getPlaybackPosition returns this value instead of the player's time, so
     * the progress display follows the seek before playback catches up. refresh clears it.
     */
    private Long seekPosition;
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runnables posted to handlers can still fire after the fragment is detached, so each
            // one returns early in that case.
            if (!isAdded()) {
                return;
            }

            // Removing any queued copy first means repeated startProgressUpdates calls never stack
            // up parallel loops. The loop reschedules itself every second only while the EPG
            // loader has an update scheduled, so it stops once a paused refresh or onPause cancels
            // that update.
            progressHandler.removeCallbacks(this);

            updateProgress();

            if (epgLoader.isScheduled()) {
                progressHandler.postDelayed(this, 1000);
            }
        }
    };
    private PlaybackControlsRowPresenter controlsPresenter;
    private PlaybackControlsRow controlsRow;
    /**
     * Gates centre/enter seeking on the rewind and fast-forward buttons. It is cleared by a
     * play/pause click and after seekRunnable applies a target, and set again by refresh.
     */
    private boolean seekEnabled;
    /**
     * Set when a forward seek would pass the current wall-clock time. seekRunnable then clears the
     * time override and plays live instead of seeking.
     */
    private boolean reachedLive;
    private int progressColor;
    private IconLabelActionPresenter primaryButtonPresenter;
    private Handler seekHandler;
    private CardPresenter cardPresenter;
    private ControlsDescriptionPresenter descriptionPresenter;
    private EpgDescriptionPresenter overviewDescriptionPresenter;
    /**
     * Focuses play/pause by looking up its current index in primaryActions (3 in the order
     * setupActions adds the buttons). Any exception from the presenter is printed and ignored.
     */
    private Runnable playPauseFocusRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isAdded()) {
                return;
            }

            try {
                int pos = primaryActions.indexOf(playPauseAction);

                if (pos > -1) {
                    primaryButtonPresenter.focusButton(pos);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Inflated in setupOrbLayout. ControlsDescriptionPresenter looks up all its title, time and
     * icon views inside it, so setupOrbLayout must have run before the controls row is bound.
     */
    private View titleOverlayView;
    EpgBuilder epgLoader;


    /**
     * While already live, the live button gets id -1, which matches no branch in the click
     * listener and is skipped by the focus-edge helpers. Otherwise it gets 104, which starts live
     * playback.
     */
    private void updateLiveButton() {
        boolean isLive = isLive();

        liveAction.setId(isLive ? -1 : 104);

        notifyActionChanged(liveAction);
    }

    /**
     * Recomputes every primary button from current state. Forward buttons are enabled when the
     * next program has already started, because it can then be played from the archive, or
     * whenever playback is not live. For example, live at 20:30 with the next program starting at
     * 21:00 leaves forward disabled. Rewind depends on previousProgram existing.
     */
    private void refreshControls() {
        if (!isAdded()) {
            return;
        }

        long now = ApplicationBase.getCurrentTimeMillis();

        playPauseAction.setIndex(isPlaying() ? PlaybackControlsRow.PlayPauseAction.PAUSE : PlaybackControlsRow.PlayPauseAction.PLAY);

        notifyActionChanged(playPauseAction);

        if (nextProgram != null && nextProgram.getStartTime() < now) {
           updateForwardActions(true);

        } else {
            updateForwardActions(!isLive());
        }

        if (previousProgram != null) {
            updateRewindActions(true);
        } else {
            updateRewindActions(false);
        }

        updateLiveButton();
        updateSwapButton();
    }

    /**
     * Rebuilds the option buttons in a fixed order: info (only while playing), mute (only when the
     * audio controller allows it), decoder (behind a feature flag), aspect, audio track (only when
     * the activity reports tracks) and user agent. It then resyncs the mute and user-agent indexes
     * with current settings.
     */
    private void rebuildSecondaryActions() {
        ActivityMain mainActivity = getMainActivity();

        if (isAdded() && secondaryActions != null) {
            if (secondaryActions != null && secondaryActions.size() > 0) {
                secondaryActions.clear();
            }

            if (isPlaying()) {
                secondaryActions.add(infoAction);
            }

            if (muteAction != null) {
                secondaryActions.add(muteAction);
            }

            if (PlayerFeatures.isDecoderSwitchEnabled()) {
                secondaryActions.add(decoderAction);
            }

            secondaryActions.add(aspectAction);

            if (mainActivity.hasAudioTracks()) {
                secondaryActions.add(audioTrackAction);
            }

            secondaryActions.add(userAgentAction);

            updateMuteAction();
            updateUserAgentAction();
        }
    }

    /**
     * Enabled (105) only when a previous channel is stored and its key differs from the current
     * channel's buildKey. An empty or identical value disables the button with id -1.
     */
    private void updateSwapButton() {
        String prev = SettingsPrefs.getPrevChannel(context);

        swapChannelAction.setId((TextUtils.isEmpty(prev) || prev.equals(channel.buildKey())) ? -1 : 105);

        notifyActionChanged(swapChannelAction);
    }

    /**
     * Points the loader at the playback position, which may be a pending seek target. While
     * playing, or on a channel without timeshift, it requests a scheduled update and starts the
     * progress loop. While paused it cancels scheduling and builds once, so the guide matches the
     * frozen position without periodic refreshes.
     */
    private void refreshPlayback() {
        if (epgLoader == null) {
            return;
        }

        epgLoader.selectChannel(getPlaybackPosition());

        if (isPlaying() || noTimeshift) {

            epgLoader.requestUpdate(true);

            startProgressUpdates();
        } else {
            epgLoader.cancelScheduled();
            epgLoader.buildAndNotify();
        }

        refreshControls();
        rebuildSecondaryActions();

    }

    /**
     * The hide timer runs only while playing, so a paused overlay stays on screen until the user
     * dismisses it. Any earlier pending hide is always cancelled first.
     */
    public void restartHideTimer() {
        cancelHideTimer();

        if (!isPlaying() || controlsHandler == null) {
            return;
        }

        controlsHandler.postDelayed(hideControlsRunnable, getResources().getInteger(R.integer.lb_playback_controls_show_time_ms));
    }

    private void setupPresenters() {
        descriptionPresenter = new ControlsDescriptionPresenter(getActivity());

        // Extends the standard controls row view. It hides the default image, recolours the
        // controls area, hides the stock time labels through updateProgress, and inserts
        // left-aligned "earlier" and right-aligned "next" panels into controls_container.
        controlsPresenter = new PlaybackControlsRowPresenter(descriptionPresenter) {
            @Override
            protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
                Context context = parent.getContext();
                PlaybackControlsRowPresenter.ViewHolder vh = (PlaybackControlsRowPresenter.ViewHolder) super
                        .createRowViewHolder(parent);
                View rootView = vh.view;

                // These views are looked up from the root view, so the first view with each id
                // anywhere in the window hierarchy is used, not only one inside this row.
                progressBar = (ProgressBar) rootView.getRootView().findViewById(
                        R.id.playback_progress);

                rootView.findViewById(R.id.image).setVisibility(View.GONE);

                ViewGroup descDock = (FrameLayout) rootView.findViewById(R.id.controls_dock);
                ViewGroup descRow = (LinearLayout) descDock.getParent();

                descRow.setBackgroundColor(controlsBackgroundColor);

                totalTimeView = (TextView) rootView.getRootView().findViewById(
                        R.id.total_time);

                currentTimeView = (TextView) rootView.getRootView().findViewById(
                        R.id.current_time);

                int accentColor = context.getResources().getColor(R.color.base_brand_third_text);

                ViewGroup info = (ViewGroup) rootView.findViewById(R.id.controls_container);

                // Each side panel is 102 dp wide with a 5 dp inset on its outer side: left padding
                // for the earlier panel, right padding for the next panel.
                int fullWidth = CommonUtils.dpToPx(context, 102);
                int margin = CommonUtils.dpToPx(context, 5);

                earlierInfoLayout = new LinearLayout(context);
                FrameLayout.LayoutParams dp1 = new FrameLayout.LayoutParams(fullWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

                dp1.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

                earlierInfoLayout.setLayoutParams(dp1);
                earlierInfoLayout.setOrientation(LinearLayout.VERTICAL);
                earlierInfoLayout.setPadding(margin, 0, 0, 0);

                TextView earlierLabel = createInfoTextView(context, context.getString(R.string.earlier), epgInfoTextSize, View.TEXT_ALIGNMENT_TEXT_END);
                earlierLabel.setTextColor(accentColor);

                earlierTitleView = createInfoTextView(context, "", epgInfoTextSize, View.TEXT_ALIGNMENT_TEXT_START);
                earlierDescriptionView = createInfoTextView(context, "", epgInfoTextSize, View.TEXT_ALIGNMENT_TEXT_END);

                AutoFitText afDescription = new AutoFitText(earlierTitleView);

                afDescription.enable();

                earlierInfoLayout.addView(earlierLabel);
                earlierInfoLayout.addView(earlierTitleView);
                earlierInfoLayout.addView(earlierDescriptionView);

                // Both panels start hidden. updateProgramInfo shows one only when its program has
                // a non-empty title.
                earlierInfoLayout.setVisibility(View.GONE);

                info.addView(earlierInfoLayout);

                nextInfoLayout = new LinearLayout(context);
                FrameLayout.LayoutParams dp4 = new FrameLayout.LayoutParams(fullWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

                dp4.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

                nextInfoLayout.setLayoutParams(dp4);
                nextInfoLayout.setOrientation(LinearLayout.VERTICAL);
                nextInfoLayout.setPadding(0, 0, margin, 0);

                TextView nextLabel = createInfoTextView(context, context.getString(R.string.next), epgInfoTextSize, View.TEXT_ALIGNMENT_TEXT_START);
                nextLabel.setTextColor(accentColor);

                nextTitleView = createInfoTextView(context, "", epgInfoTextSize, View.TEXT_ALIGNMENT_TEXT_START);
                nextDescriptionView = createInfoTextView(context, "", epgInfoTextSize, View.TEXT_ALIGNMENT_TEXT_START);

                if (CommonUtils.hasLollipop()) {
                    nextDescriptionView.setLetterSpacing(0.1f);
                    earlierDescriptionView.setLetterSpacing(0.1f);
                }

                AutoFitText afNextDescription = new AutoFitText(nextTitleView);

                afNextDescription.enable();

                nextInfoLayout.addView(nextLabel);
                nextInfoLayout.addView(nextTitleView);
                nextInfoLayout.addView(nextDescriptionView);

                nextInfoLayout.setVisibility(View.GONE);

                info.addView(nextInfoLayout);

                ViewUtils.applyFont(rootView);

                // Fills the panels and overlay right away in case EPG data arrived before this
                // view was created.
                updateProgramInfo();

                return vh;
            }
        };

        controlsPresenter.setOnActionClickedListener(new OnActionClickedListener() {
            @Override
            public void onActionClicked(Action action) {
                // Dispatches on the action's current id, so disabled buttons (id -1) land in the
                // final else and do nothing. Option buttons start the guided-step screen with a
                // mode number and request code 1006, then return. Only the 101, 103 and 104
                // branches fall through to the broadcasts that hide the TV interface and refresh
                // playback state.
                ActivityMain mainActivity = getMainActivity();

                if (action.getId() == 100) {
                    // Turning seekEnabled off stops centre-key seeking until the next refresh.
                    // Auto-hide is switched off so the overlay stays up across the play/pause
                    // change.
                    seekEnabled = false;

                    ActivityMain.sendPlayPauseBroadcast(getActivity());
                    setControlsOverlayAutoHideEnabled(false);

                    return;

                } else if (action.getId() == 101) {
                    if (previousProgram == null) {
                        return;
                    }

                    // Selects a time one millisecond after the program's start, so the lookup
                    // falls inside that program and not on its shared boundary with the program
                    // before it.
                    epgLoader.selectChannelAndUpdate(previousProgram.getStartTime() + 1, true);

                    playProgram(previousProgram);


                } else if (action.getId() == 103 && nextProgram != null) {
                    epgLoader.selectChannelAndUpdate(nextProgram.getStartTime() + 1, true);

                    playProgram(nextProgram);

                } else if (action.getId() == 103) {
                    // Skip-next with no playable next program goes back to live instead.
                    mainActivity.playLive();

                } else if (action.getId() == 104) {
                    mainActivity.playLive();

                } else if (action.getId() == 105) {
                    mainActivity.swapChannels();
                    ActivityMain.sendHideTvInterfaceBroadcast(getActivity());

                    return;

                } else if (action.getId() == 201) { //mute
                    mainActivity.getAudioController().toggleMute();

                    updateMuteAction();

                    return;

                } else if (action.getId() == 204) { //bookmark
                    // Flips between index 0 and 1 and redraws only this button. Nothing else in
                    // the shown code reads the bookmark state.
                    bookmarkAction.setIndex(bookmarkAction.getIndex() == 0 ? 1 : 0);
                    notifySecondaryActionChanged(bookmarkAction);

                    return;

                } else if (action.getId() == 206) { //info
                    StreamInfo info = mainActivity.getStreamInfo();

                    if (channel != null && info != null) {
                        ActivityGuidestepModes.start(getActivity(), 1, info, channel, 1006);
                    }

                    return;

                } else if (action.getId() == 207) { //decoder
                    if (channel != null) {
                        ActivityGuidestepModes.start(getActivity(), 2, channel, 1006);
                    }

                    return;

                } else if (action.getId() == 203) { //aspect
                    if (channel != null) {
                        ActivityGuidestepModes.start(getActivity(), 4, channel, 1006);
                    }

                    return;

                } else if (action.getId() == 202) { //audiotrack
                    ActivityGuidestepModes.start(getActivity(), mainActivity.getAudioTracks(),
                            mainActivity.getSelectedAudioTrack(), channel, 1006);

                    return;

                } else if (action.getId() == 107) { //user agent
                    if (channel != null) {
                        ActivityGuidestepModes.start(getActivity(), 6, channel, 1006);
                    }

                    return;

                } else {
                    return;
                }

                ActivityMain.sendHideTvInterfaceBroadcast(getActivity());
                ActivityMain.refreshPlaybackState(getActivity());
          }
        });

        setOnItemViewSelectedListener(new BaseOnItemViewSelectedListener() {
            @Override
            public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Object row) {
                // Focus counts as transport only for an Action whose id is between 100 and 106.
                // Rows below the controls, and option buttons, count as off-transport, so
                // animateOverlay fades the orbs and title.
                transportFocused = false;
                focusedAction = item instanceof Action ? (Action)item : null;

                if (focusedAction != null) {
                    transportFocused = focusedAction.getId() >= 100 && focusedAction.getId() <= 106;
                }

                animateOverlay();

                // With a non-action item focused (a card in a lower row), the hide timer is
                // cancelled so the overlay stays while the user browses rows.
                if (focusedAction == null) {
                    cancelHideTimer();
                } else {
                    restartHideTimer();
                }
            }

        });

        setOnKeyInterceptListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning true for left on the first enabled button and right on the last one
                // consumes those keys, so focus cannot leave the transport row sideways.
                // Centre/enter on fast-forward (106) or rewind (102) seeks while seekEnabled is
                // set. A repeat count above zero means the key is held, which selects the large
                // step. The method returns false so Leanback still handles the key normally.
                if (focusedAction != null) {
                    if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && focusedAction.getId() == getFirstFocusableAction().getId()) || (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && focusedAction.getId() == getLastFocusableAction().getId())) {

                        return true;
                    } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                            if (focusedAction.getId() == 106 && seekEnabled) {
                                seekBy(event.getRepeatCount() > 0, 1);
                            } else if (focusedAction.getId() == 102 && seekEnabled) {
                                seekBy(event.getRepeatCount() > 0, -1);
                            }
                        }
                    }
                }

                return false;
            }
        });

        controlsPresenter.setProgressColor(progressColor);

        // Program descriptions are shown in a large-style DetailsOverviewRow on a transparent
        // brand background. The selector maps each row class added to rowsAdapter to its
        // presenter.
        overviewDescriptionPresenter = new EpgDescriptionPresenter();

        DetailsOverviewRowPresenter overviewPresenter = new DetailsOverviewRowPresenter(overviewDescriptionPresenter);

        overviewPresenter.setStyleLarge(true);
        overviewPresenter.setBackgroundColor(getResources().getColor(R.color.base_brand_transparent));

        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();

        presenterSelector.addClassPresenter(PlaybackControlsRow.class, controlsPresenter);
        presenterSelector.addClassPresenter(ListRow.class, new ChannelRowPresenter(false));
        presenterSelector.addClassPresenter(CategoryRow.class, new ChannelRowPresenter(false, false, false));
        presenterSelector.addClassPresenter(DetailsOverviewRow.class, overviewPresenter);

        rowsAdapter = new ArrayObjectAdapter(presenterSelector);
        cardPresenter = new CardPresenter(getActivity(), null);

        // setupActions adds the controls row as the adapter's first item before the adapter is
        // attached. onEpgReady relies on this, because it removes only overview rows and list
        // rows.
        setupActions();

        setAdapter(rowsAdapter);
    }

    /**
     * Posting rather than calling runs the first update on the handler's thread. progressUpdater
     * removes duplicates itself.
     */
    private void startProgressUpdates() {
        progressHandler.post(progressUpdater);
    }

    private void updateProgress() {
        // Only the remaining time gets a 1000 ms margin. For a program running 20:00–21:00 at
        // position 20:15, elapsed is 15 min and left is 45 min plus 1 s. Once the position is more
        // than a second past the program's end, left turns negative: the bar is reset and a fresh
        // EPG update is requested so the next program takes over.
        long pos = getPlaybackPosition();
        long left = 0;

        if (currentProgram != null) {
            left = currentProgram.getEndTime() - pos + 1000;

            if (left >= 0) {
                controlsRow.setTotalTime(currentProgram.getDuration().intValue());
                controlsRow.setCurrentTime((int)(pos - currentProgram.getStartTime()));

                if (progressBar != null) {
                    progressBar.setMax(currentProgram.getDuration().intValue());
                    progressBar.setProgress((int)(pos - currentProgram.getStartTime()));
                }

                if (totalTimeView != null) {
                    totalTimeView.setVisibility(View.GONE);
                }

                if (currentTimeView != null) {
                    currentTimeView.setVisibility(View.GONE);
                }

                descriptionPresenter.showTimeLabels(TimeFormatter.formatDuration(pos - currentProgram.getStartTime()),
                        TimeFormatter.formatDuration(left));

            } else {
                resetProgressBar();
                hideProgramInfo();

                if (epgLoader != null) {
                    epgLoader.requestUpdate(true);
                }
            }
        } else {
            hideProgramInfo();
        }
    }

    /**
     * The size argument is applied in raw pixels, not scaled units. Text stays on one line with
     * the given alignment.
     */
    private TextView createInfoTextView(Context context, String text, int iconSize, int textAlignment) {
        TextView tv = new TextView(context);

        tv.setSingleLine();
        tv.setTextAlignment(textAlignment);

        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, iconSize);

        return tv;
    }

    /**
     * Redraws a single primary button after its id or index changes. Actions not in the adapter
     * are ignored, and an exception from the change notification is printed, not propagated.
     */
    private void notifyActionChanged(Action action) {
        if (primaryActions == null) {
            return;
        }

        int pos = primaryActions.indexOf(action);

        if (pos >= 0) {
            try {
                primaryActions.notifyArrayItemRangeChanged(pos, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as notifyActionChanged for the option buttons, without the exception guard. Actions
     * left out by rebuildSecondaryActions (such as bookmark) are ignored.
     */
    private void notifySecondaryActionChanged(Action action) {
        if (secondaryActions == null) {
            return;
        }

        int pos = secondaryActions.indexOf(action);

        if (secondaryActions.indexOf(action) >= 0) {
            secondaryActions.notifyArrayItemRangeChanged(pos, 1);
        }
    }

    private void updatePlaybackActions(boolean enable) {
        updateRewindActions(enable);
        updateForwardActions(enable);
    }

    /**
     * Forward buttons need all three conditions: a channel, the caller's permission, and archive
     * available at offset 0. Without archive, fast-forward and skip-next stay disabled even when
     * refreshControls asks for them.
     */
    private void updateForwardActions(boolean enable) {
        if (channel != null && enable && channel.isWithinArchive(0)) {
            fastForwardAction.setId(106);
            skipNextAction.setId(103);


        } else {
            fastForwardAction.setId(-1);
            skipNextAction.setId(-1);

        }

        notifyActionChanged(fastForwardAction);
        notifyActionChanged(skipNextAction);
    }

    /**
     * Skip-previous depends only on previousProgram existing. The enable flag affects rewind
     * alone, so updatePlaybackActions(false) still leaves skip-previous enabled when a previous
     * program is known.
     */
    private void updateRewindActions(boolean enable) {
        if (channel != null && enable && !(previousProgram == null)) {
           rewindAction.setId(102);


        } else {
           rewindAction.setId(-1);

        }

        skipPreviousAction.setId(previousProgram == null ? -1 : 101);


        notifyActionChanged(rewindAction);
        notifyActionChanged(skipPreviousAction);
    }

    private void cancelHideTimer() {
        if (controlsHandler != null) {
            controlsHandler.removeCallbacks(hideControlsRunnable);
        }
    }

    private ActivityMain getMainActivity() {
        return (ActivityMain) getActivity();
    }

    /**
     * Order of precedence: a pending seek target, then wall-clock time for channels without
     * timeshift, then the playlist manager's playback time.
     */
    private long getPlaybackPosition() {
        if (seekPosition != null) {
            return seekPosition;
        }

        if (noTimeshift) {
            return ApplicationBase.getCurrentTimeMillis();
        }

        return PlaylistManager.getInstance(getActivity()).getTime();
    }

    /**
     * Adds the primary buttons as swap(0), previous(1), rewind(2), play/pause(3), fast-forward(4),
     * next(5) and live(6). seekBy and playPauseFocusRunnable focus buttons by these positions. All
     * transport buttons are then disabled until EPG data arrives.
     */
    private void setupActions() {
        ActivityMain mainActivity = getMainActivity();

        primaryButtonPresenter = new IconLabelActionPresenter(R.layout.lb_control_button_primary);
        primaryActions = new ArrayObjectAdapter(primaryButtonPresenter);

        secondaryActions = new ArrayObjectAdapter(new FocusFadeActionPresenter(R.layout.lb_control_button_secondary_custom));

        controlsRow = new PlaybackControlsRow(new Action(0));

        controlsRow.setPrimaryActionsAdapter(primaryActions);
        controlsRow.setSecondaryActionsAdapter(secondaryActions);

        resetProgressBar();

        rowsAdapter.add(controlsRow);

        playPauseAction = new PlaybackControlsRow.PlayPauseAction(mainActivity);
        // Keeps Leanback's play drawable but replaces pause with a stop icon on channels without
        // timeshift.
        Drawable playDrawable = playPauseAction.getDrawable(PlaybackControlsRow.PlayPauseAction.PLAY);

        playPauseAction.setDrawables(new Drawable[]{playDrawable, AppCompatResources.getDrawable(context, (noTimeshift ? R.drawable.ic_action_player_stop : R.drawable.ic_action_player_pause))});
        playPauseAction.setId(100);
        playPauseAction.setIndex(isPlaying() ? PlaybackControlsRow.PlayPauseAction.PAUSE : PlaybackControlsRow.PlayPauseAction.PLAY);

        skipPreviousAction = new PlaybackControlsRow.SkipPreviousAction(mainActivity);
        skipPreviousAction.setIcon(AppCompatResources.getDrawable(context, R.drawable.ic_action_player_prev));

        rewindAction = new PlaybackControlsRow.RewindAction(mainActivity);

        fastForwardAction = new PlaybackControlsRow.FastForwardAction(mainActivity);

        skipNextAction = new PlaybackControlsRow.SkipNextAction(mainActivity);

        skipNextAction.setIcon(AppCompatResources.getDrawable(context, R.drawable.ic_action_player_next));

        swapChannelAction = new ControlAction(105);
        swapChannelAction.setIcon(AppCompatResources.getDrawable(context, R.drawable.ic_player_swap_channels));

        liveAction = new ControlAction(104);
        liveAction.setIcon(AppCompatResources.getDrawable(context, R.drawable.ic_action_live_primary));

        // The Leanback transport actions are constructed with their own ids; these assignments
        // replace them with the codes the listeners and focus helpers check.
        skipPreviousAction.setId(101);
        rewindAction.setId(102);
        skipNextAction.setId(103);
        fastForwardAction.setId(106);

        primaryActions.add(swapChannelAction);
        primaryActions.add(skipPreviousAction);
        primaryActions.add(rewindAction);
        primaryActions.add(playPauseAction);
        primaryActions.add(fastForwardAction);
        primaryActions.add(skipNextAction);
        primaryActions.add(liveAction);

        updatePlaybackActions(false);

        infoAction = new ControlAction(206);
        infoAction.setIcon(AppCompatResources.getDrawable(context, R.drawable.ic_player_info));

        infoAction.setLabel1(context.getResources().getString(R.string.player_action_label_streaminfo));

        decoderAction = new ControlAction(207);
        decoderAction.setIcon(getDecoderIcon());

        decoderAction.setLabel1(context.getResources().getString(R.string.player_action_label_switchdecoder));

        AudioController audioController = getMainActivity().getAudioController();

        if (audioController != null && !audioController.isMuteUnavailable()) {
            muteAction = new ControlAction(201);

            muteAction.setDrawables(new Drawable[]{AppCompatResources.getDrawable(context, R.drawable.ic_player_volume_off), AppCompatResources.getDrawable(context, R.drawable.ic_player_volume_on)});

            muteAction.setLabels(new String[]{context.getResources().getString(R.string.player_action_label_mute_on), context.getResources().getString(R.string.player_action_label_mute_off)});

            // Index 1 shows the volume-on icon and the "mute off" label. updateMuteAction maps
            // muted to 0 and unmuted to 1.
            muteAction.setIndex(1);
        } else {
            // When the controller is missing or cannot mute, muteAction stays null.
            // rebuildSecondaryActions and updateMuteAction both skip it in that case.
            muteAction = null;
        }

        aspectAction = new ControlAction(203);
        aspectAction.setIcon(getAspectIcon());

        aspectAction.setLabel1(context.getResources().getString(R.string.player_action_label_aspect));

        audioTrackAction = new ControlAction(202);
        audioTrackAction.setIcon(getAudioTrackIcon());

        audioTrackAction.setLabel1(context.getResources().getString(R.string.player_action_label_audiotrack));

        bookmarkAction = new ControlAction(204);

        bookmarkAction.setDrawables(new Drawable[]{AppCompatResources.getDrawable(context, R.drawable.ic_player_bookmark_on), AppCompatResources.getDrawable(context, R.drawable.ic_player_bookmark_off)});

        bookmarkAction.setLabels(new String[]{context.getResources().getString(R.string.player_action_label_bookmarks_off), context.getResources().getString(R.string.player_action_label_bookmarks_on)});

        userAgentAction = new ControlAction(107);

        userAgentAction.setDrawables(new Drawable[]{AppCompatResources.getDrawable(context, R.drawable.ic_player_useragent_stream), AppCompatResources.getDrawable(context, R.drawable.ic_player_useragent)});

        userAgentAction.setLabel1(context.getResources().getString(R.string.player_action_label_useragent));

        // Focus on play/pause is posted, so it runs after the current setup finishes and the row
        // views can exist.
        controlsHandler.post(playPauseFocusRunnable);

        rebuildSecondaryActions();
    }

    /**
     * Reports not playing while the fragment is detached from its activity.
     */
    private boolean isPlaying() {
        ActivityMain mainActivity = getMainActivity();

        if (mainActivity != null) {
            return mainActivity.isPlaying();
        }

        return false;
    }

    /**
     * Chooses the state icon by wall-clock time. Before the start the program is future. Between
     * start and end, both inclusive, it is live. After the end it is archive.
     */
    public Drawable getProgramStateIcon(EpgEvent program) {
        long now = ApplicationBase.getCurrentTimeMillis();
        Drawable icon = futureIcon;

        if (now >= program.getStartTime()) {
            if (now > program.getEndTime()) {
                icon = archiveIcon;
            } else {
                icon = liveIcon;
            }
        }

        return icon;
    }

    /**
     * Builds the orb shortcuts (search and channel list always; EPG list and description only when
     * enabled) and adds the title overlay to the same parent. onOrbClicked receives the id given
     * to each orb here, not its child position.
     */
    public void setupOrbLayout(ViewGroup parent) {
        int orbColorId = ThemeUtils.resolveColor(context, R.attr.colorOrb, R.color.base_brand_secondary);
        int accentColor = ApplicationBase.getAccentColor(getActivity());
        ArrayList<OrbLayout.Orb> orbs = new ArrayList<>();

        OrbLayout.Orb search = new OrbLayout.Orb(1, accentColor, AppCompatResources.getDrawable(context, R.drawable.orb_search));
        OrbLayout.Orb channels = new OrbLayout.Orb(2, orbColorId, AppCompatResources.getDrawable(context, R.drawable.orb_listchannels));

        orbs.add(search);
        orbs.add(channels);

        if (PlayerFeatures.isEpgListEnabled(context)) {
            OrbLayout.Orb epg = new OrbLayout.Orb(3, orbColorId, AppCompatResources.getDrawable(context, R.drawable.orb_epg_list));

            orbs.add(epg);
        }

        if (PlayerFeatures.isEpgDescriptionEnabled(context)) {
            OrbLayout.Orb details = new OrbLayout.Orb(4, orbColorId, AppCompatResources.getDrawable(context, R.drawable.orb_epg_description));

            orbs.add(details);
        }

        orbContainer
                = OrbLayout.create(context, parent, orbs.toArray(new OrbLayout.Orb[]{}), new OrbLayout.OrbListener() {
            @Override
            public void onOutUpFocus() {
                Log.w("onOutUpFocus", "onOutUpFocus");
            }

            @Override
            public void onOrbClicked(int pos) {
                ActivityMain mainActivity = getMainActivity();

                switch (pos) {
                    case 1:
                        ActivitySearch.start(getActivity());

                        break;

                    case 2:
                        mainActivity.requestTvInterface();

                        break;

                    case 3: {
                        mainActivity.animateAspectOut();

                        ActivityEpgChannel.start(mainActivity, channel, true, 100, 1006);
                    }

                    break;

                    case 4:
                        // The description screen opens only once EPG data has produced a current
                        // program.
                        if (currentProgram != null) {
                            mainActivity.animateAspectOut();

                            ActivityEpgChannelDescription.start(mainActivity, channel, currentProgram, true, 100, 1006);
                        }

                        break;

                    default:
                }
            }

            @Override
            public void onOrbFocusChanged(int pos, boolean hasFocus) {
                restartHideTimer();
            }

            @Override
            public void onOutLeftFocus() {

            }

            @Override
            public void onOutDownFocus() {

            }
        });

        // Left and top padding come from dimensions, while the existing right and bottom padding
        // are kept.
        orbContainer.setPadding(getResources().getDimensionPixelSize(R.dimen.orb_complex_margin_left),
                getResources().getDimensionPixelSize(R.dimen.orb_complex_margin_top), orbContainer
                .getPaddingRight(), orbContainer.getPaddingBottom());
        // Inflated without a parent and then added to the fragment root, so it is drawn above the
        // Leanback rows, and animateOverlay fades it together with the orbs.
        titleOverlayView =  getActivity().getLayoutInflater().inflate(R.layout.title_playercontorl,null);
        ViewUtils.applyFont(titleOverlayView, ViewUtils.FontStyle.wide_light);
        parent.addView(titleOverlayView);
    }

    /**
     * Writes the channel and program details into views found in titleOverlayView instead of the
     * default description views. It keeps those references from the last bind so updateDetails can
     * refresh them later.
     */
    class ControlsDescriptionPresenter extends AbstractDetailsDescriptionPresenter {
        Context context;
        AbstractDetailsDescriptionPresenter.ViewHolder viewHolder;
        TextView titleView;
        TextView subtitleView;
        TextView subtitleSpacingView;
        TextView dayView;
        TextView leftView;
        TextView passView;
        ImageView logoView;
        FrameLayout ageLimitContainer;
        TextView playerNameView;
        ImageView catchupIcon;
        ImageView audioTrackIcon;
        ImageView parentControlIcon;
        ImageView subtitleIcon;
        ImageView teletextIcon;
        ImageView actionIcon;
        ImageView adsIcon;

        View timersView;

        public ControlsDescriptionPresenter(Context context) {
            this.context = context;
        }

        public void hideTimeLabels() {
            if (timersView != null) {
                timersView.setVisibility(View.GONE);
            }
        }

        /**
         * Does nothing before the first bind has found the timers view.
         */
        public void showTimeLabels(String pass, String left) {
            if (timersView != null) {
                timersView.setVisibility(View.VISIBLE);

                passView.setText(pass);
                leftView.setText(left);

            }
        }



        /**
         * Needs a prior bind. It shows the channel name, an optional all-caps player name at 70%
         * of the card title size, and per-channel feature icons. When a current program is known
         * it also shows the program's title, start time, subtitle and age badge.
         */
        public void updateDetails() {
            if (viewHolder != null) {
                titleView.setText(channel.getName());

                if (SettingsPrefs.isShowPlayer(context)) {
                    playerNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            getResources().getDimensionPixelSize(R.dimen.card_inc_title)*0.7f);
                    playerNameView.setText(channel.resolveSource(context).getDisplayName(context));

                    ViewUtils.applyFont(playerNameView, ViewUtils.FontStyle.light);

                    playerNameView.setAllCaps(true);

                    playerNameView.setVisibility(View.VISIBLE);
                } else {
                    playerNameView.setVisibility(View.GONE);
                }

                catchupIcon.setVisibility(SettingsPrefs.isShowCatchupIconFor(context, channel) ? View.VISIBLE : View.GONE);
                audioTrackIcon.setVisibility(SettingsPrefs.isShowAudiotrackIconFor(context, channel) ? View.VISIBLE : View.GONE);
                parentControlIcon.setVisibility(SettingsPrefs.isShowParentControlIconFor(context, channel) ? View.VISIBLE : View.GONE);
                subtitleIcon.setVisibility(SettingsPrefs.isShowSubtitleIconFor(context, channel) ? View.VISIBLE : View.GONE);
                teletextIcon.setVisibility(SettingsPrefs.isShowTeletextIconFor(context, channel) ? View.VISIBLE : View.GONE);
                actionIcon.setVisibility(SettingsPrefs.isShowActionIconFor(context, channel) ? View.VISIBLE : View.GONE);
                adsIcon.setVisibility(SettingsPrefs.isShowAdsIconFor(context, channel) ? View.VISIBLE : View.GONE);

                if (currentProgram != null) {
                    subtitleView.setText(currentProgram.getTitleText());

                    // The start time is followed by a space and a bullet that separates it from
                    // the subtitle text.
                    dayView.setText(TimeFormatter.formatTime(currentProgram.getStartTime()) + " \u2022");

                    subtitleSpacingView.setText(currentProgram.getSubtitle().getDefaultValue());

                    if (ageLimitContainer != null) {
                        // The age-limit view is rebuilt on every update. When the program provides
                        // none, the container is hidden instead of left empty.
                        View view = currentProgram.createView(getActivity(), ageLimitContainer, getResources().getDimensionPixelOffset(R.dimen.card_inc_subtitle));

                        ageLimitContainer.removeAllViews();

                        if (view != null) {
                            ageLimitContainer.addView(view);

                            ageLimitContainer.setVisibility(View.VISIBLE);
                        } else {
                            ageLimitContainer.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        /**
         * Caches view references from the title overlay for later updateDetails calls. Each bind
         * replaces the logo loader with a new one for the current channel.
         */
        @Override
        protected void onBindDescription(AbstractDetailsDescriptionPresenter.ViewHolder vh, Object item) {
            viewHolder = vh;

            // The root of the title view reaches the whole controls row hierarchy, so the
            // container, progress and control-bar backgrounds can be recoloured from here.
            final ViewGroup rootView = (ViewGroup) vh.getTitle().getRootView();

            logoView = (ImageView)titleOverlayView.findViewById(R.id.logo_channel);
            titleView = (TextView)titleOverlayView.findViewById(androidx.work.R.id.title);
            subtitleView = (TextView)titleOverlayView.findViewById(R.id.subtitle);
            subtitleSpacingView = (TextView)titleOverlayView.findViewById(R.id.subtitle_spacing);
            dayView = (TextView)titleOverlayView.findViewById(R.id.day);
            leftView = (TextView)titleOverlayView.findViewById(android.support.coreui.R.id.left);
            passView = (TextView)titleOverlayView.findViewById(R.id.pass);
            timersView = titleOverlayView.findViewById(R.id.timers);

            View containerView = rootView.findViewById(R.id.controls_container);

            containerView.setBackgroundColor(controlsBackgroundColor);

            View progressView = rootView.findViewById(R.id.playback_progress);

            progressView.setBackgroundColor(descriptionBackgroundColor);

            LinearLayout logoViewContainer = (LinearLayout)rootView.findViewById(R.id.control_bar);

            logoViewContainer.setBackgroundColor(logoBackgroundColor);

            ageLimitContainer = (FrameLayout)titleOverlayView.findViewById(R.id.agelimit_container);
            playerNameView = (TextView)titleOverlayView.findViewById(R.id.player_name);
            catchupIcon = (ImageView)titleOverlayView.findViewById(R.id.has_catchup);
            audioTrackIcon = (ImageView)titleOverlayView.findViewById(R.id.has_audiotrack);
            parentControlIcon = (ImageView)titleOverlayView.findViewById(R.id.has_parentcontrol);
            subtitleIcon = (ImageView)titleOverlayView.findViewById(R.id.has_subtitle);
            teletextIcon  = (ImageView)titleOverlayView.findViewById(R.id.has_teletext);
            actionIcon = (ImageView)titleOverlayView.findViewById(R.id.has_action);
            adsIcon = (ImageView)titleOverlayView.findViewById(R.id.has_ads);

            updateDetails();

            AutoFitText afTitle = new AutoFitText(titleView);
            AutoFitText afSubtitle = new AutoFitText(subtitleView);
            AutoFitText afSubtitleSpacing = new AutoFitText(subtitleSpacingView);

            afTitle.enable();
            afSubtitle.enable();
            afSubtitleSpacing.enable();

            ViewUtils.applyDefaultFont(titleView);
            ViewUtils.applyDefaultFont(subtitleSpacingView);
            ViewUtils.applyDefaultFont(subtitleView);

            // The logo loader gets its own main-thread Handler and the channel as its source.
            channelLogoLoader = new PosterRotator(context, new Handler(), logoView,
                LogoRenderer.LogoStyle.logo_complex_icon_channel,
                context.getResources().getDimensionPixelOffset(R.dimen.card_inc_logo_width));

            channelLogoLoader.setSource(channel);

            // Margins and padding on the description dock are zeroed, so the dock does not inset
            // the controls row.
            ViewGroup detailsDescriptionFrame = (ViewGroup)rootView.findViewById(R.id.description_dock);

            detailsDescriptionFrame.setPadding(0, 0, 0, 0);

            LinearLayout.LayoutParams detailsDescriptionLayoutParams = (LinearLayout.LayoutParams) detailsDescriptionFrame.getLayoutParams();

            detailsDescriptionLayoutParams.setMarginEnd(0);
            detailsDescriptionLayoutParams.setMarginStart(0);
            detailsDescriptionLayoutParams.setMargins(0, 0, 0, 0);

            detailsDescriptionFrame.setLayoutParams(detailsDescriptionLayoutParams);
        }
    }
    public boolean isLive() {
        PlaylistManager playlistManager =
                PlaylistManager.getInstance(getActivity());
        // Live means the playlist manager is in live mode; any other mode counts as time-shifted
        // or archive playback.
        return playlistManager.getMode() == PlaylistManager.PlayMode.live;
    }

    @SuppressLint("RestrictedApi")
    public boolean handleDpadDown() {
        if (keepOverlayVisible) {
            resetFocus();

            return true;
        }

        return false;
    }

    /**
     * Index 0 marks that the channel has its own user-agent setting, and index 1 means it does
     * not.
     */
    public void updateUserAgentAction() {
        if (userAgentAction != null) {
            boolean hasUAString = SettingsPrefs.hasUserAgentSetting(getActivity(), channel);

            userAgentAction.setIndex(hasUAString  ? 0 : 1);

            notifySecondaryActionChanged(userAgentAction);
        }
    }

    public void seekBy(boolean largeStep, int dir) {
        // Seeking is ignored without a channel or when the channel is not available at the current
        // position.
        if (channel == null || !channel.isAvailableAt(getPlaybackPosition())) {
            return;
        }

        boolean doSeek = true;
        long stepMs;

        // The first press starts from the real position. Later presses build on the pending
        // target, and both branches clear reachedLive.
        if (seekPosition == null) {
            seekPosition = getPlaybackPosition();
            reachedLive = false;
        } else {
            reachedLive = false;
        }

        // Example: at 20:10:00 in a 20:00–21:00 program, a single forward press targets 20:10:10.
        // If the wall clock is only 20:10:05, the target is clamped to now, reachedLive is set and
        // doSeek stays false, so no new seekRunnable is posted and progress is not redrawn. A
        // forward target past the program's end is clamped to that end.
        if (largeStep && currentProgram != null) {
            stepMs = (currentProgram.getEndTime() - currentProgram.getStartTime()) / seekStepDivisor;
        } else {
            stepMs = 10000;
        }

        if (dir > 0) {
            long seekPositionPlusStepMs = seekPosition + stepMs;
            long now = ApplicationBase.getCurrentTimeMillis();

            if (seekPositionPlusStepMs > now) {
                seekPosition = now;
                reachedLive = true;
                doSeek = false;

            } else if (currentProgram != null) {
                if (seekPositionPlusStepMs > currentProgram.getEndTime()) {
                    seekPosition = currentProgram.getEndTime();
                } else {
                    seekPosition = seekPositionPlusStepMs;
                }
            } else {
                doSeek = false;
            }

            // Keeps focus on fast-forward, index 4 in the order set up by setupActions.
            primaryButtonPresenter.focusButton(4);
        } else {
            // Rewinding is clamped to the current program's start. Without a current program
            // neither direction seeks.
            long seekPositionMinusStepMs = seekPosition - stepMs;

            if (currentProgram != null) {
                if (seekPositionMinusStepMs < currentProgram.getStartTime()) {
                    seekPosition = currentProgram.getStartTime();
                } else {
                    seekPosition = seekPositionMinusStepMs;
                }
            } else {
                doSeek = false;
            }

            // Keeps focus on rewind, index 2 in the same order.
            primaryButtonPresenter.focusButton(2);
        }

        if (doSeek) {
            // Reposting replaces any pending runnable, so only the last target within seekDelayMs
            // is applied. updateProgress shows that target at once, because getPlaybackPosition
            // now returns it.
            seekHandler.removeCallbacks(seekRunnable);
            seekHandler.postDelayed(seekRunnable, seekDelayMs);
            updateProgress();
            updateLiveButton();

        }

        restartHideTimer();
    }

    // Applies the pending seek position: back to live or playback from the chosen time
    Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isAdded()) {
                return;
            }

            if (seekPosition != null) {
                ActivityMain mainActivity = (ActivityMain)getActivity();
                PlaylistManager playlistManager = PlaylistManager.getInstance(mainActivity);

                // Returning to live clears the time override, replays the current channel and
                // refocuses play/pause. Otherwise the override is set to the target and playback
                // is requested from that time. seekPosition stays set until refresh clears it.
                if (reachedLive) {
                    playlistManager.clearTimeOverride();
                    mainActivity.playChannel(playlistManager.getCurrent(), false);

                    controlsHandler.post(playPauseFocusRunnable);
                } else {
                    playlistManager.setTimeOverride(seekPosition);
                    mainActivity.requestPlayback(playlistManager.getCurrent(), seekPosition, false);


                }

                seekEnabled = false;
            }
        }
    };

    /**
     * Always plays the given program from its start time on the current channel.
     */
    public void playProgram(EpgEvent program) {
        ActivityMain mainActivity = getMainActivity();
        PlaylistManager playlistManager = PlaylistManager.getInstance(mainActivity);

        mainActivity.requestPlayback(playlistManager.getCurrent(), program.getStartTime(), true);

    }

    /**
     * Applies to the container and each direct child, so hidden orbs cannot take D-pad focus while
     * faded out.
     */
    public void setOrbsFocusable(boolean focusable) {
        if (orbContainer != null) {
            orbContainer.setFocusable(focusable);

            for (int i = 0 ; i < orbContainer.getChildCount() ; i++) {
                orbContainer.getChildAt(i).setFocusable(focusable);
            }
        }
    }

    public void updateMuteAction() {
        if (muteAction != null) {
            muteAction.setIndex(
                    getMainActivity().getAudioController().isMuted() ? 0 : 1);

            notifySecondaryActionChanged(muteAction);
        }
    }

    /**
     * A neutral placeholder of 0 out of 100, used until a program with a real duration is known.
     */
    public void resetProgressBar() {
        controlsRow.setTotalTime(100);
        controlsRow.setCurrentTime(0);

    }

    public void hideProgramInfo() {
        descriptionPresenter.hideTimeLabels();
    }

    /**
     * refreshPlayback runs while seekPosition may still hold the applied target, so the EPG
     * selection uses that time. Only afterwards is seeking re-enabled and the target cleared. When
     * paused, the hide timer is cancelled so the overlay stays.
     */
    public void refresh() {
        refreshPlayback();

        seekEnabled = true;
        seekPosition = null;

        if (!isPlaying()) {
            cancelHideTimer();
        }
    }

    public void updatePlayPause() {
        if (isAdded() && controlsHandler != null) {
            controlsHandler.post(playPauseFocusRunnable);
        }
    }

    /**
     * A channel-specific aspect mode gets its icon tinted with the highlight colour. When there is
     * no such setting, or no icon for the mode, the untinted icon of the default mode is used.
     */
    public Drawable getAspectIcon() {
        FragmentActivity activity = getActivity();

        if (SettingsPrefs.hasAspectSetting(activity, channel)) {
            Integer aspectIcon = AspectMode.iconFor(
                    ActivityMain.resolveAspectMode(getActivity(), channel));

            if (aspectIcon != null) {
                return CommonUtils.tintDrawable(AppCompatResources.getDrawable(activity, aspectIcon),
                        getResources().getColor(R.color.base_highlight));
            }
        }

        return AppCompatResources.getDrawable(activity,
                AspectMode.iconFor(SettingsPrefs.getDefaultAspectMode(activity)));

    }

    /**
     * A per-channel player choice is shown tinted with the highlight colour. Otherwise the default
     * player's untinted icon is used.
     */
    public Drawable getDecoderIcon() {
        FragmentActivity activity = getActivity();

        if (SettingsPrefs.hasPlayerKey(activity, channel)) {
            return CommonUtils.tintDrawable(
                    AppCompatResources.getDrawable(activity, SettingsPrefs.getPlayer(activity, channel).getIconRes()),
                    getResources().getColor(R.color.base_highlight));
        }

        return AppCompatResources.getDrawable(activity, SettingsPrefs.getDefaultPlayer(activity).getIconRes());
    }

    /**
     * Scans indexes 0 to size-2 and returns the first button whose id is not -1, or null if none
     * is found. The key listener compares this result with the focused button to block D-pad left
     * at the row's edge.
     */
    public Action getFirstFocusableAction() {
        final int size = primaryActions.size();

        for (int i = 0 ; i < size - 1 ; i++) {
            Action action = (Action)primaryActions.get(i);

            if (action.getId() != -1) {
                return action;
            }
        }

        return null;
    }

    /**
     * Tinted with the highlight colour when the channel has an audio-track setting stored for the
     * active decoder type's name.
     */
    public Drawable getAudioTrackIcon() {
        ActivityMain mainActivity = getMainActivity();
        Drawable drawable = AppCompatResources.getDrawable(mainActivity, R.drawable.ic_player_audiotrack);

        if (SettingsPrefs.hasAudiotrackSetting(mainActivity, channel, mainActivity.getDecoderType().getName())) {
            drawable = CommonUtils.tintDrawable(drawable, getResources().getColor(R.color.base_highlight));
        }

        return drawable;
    }

    /**
     * Scans from the end and returns the last button whose id is not -1, or null when all are
     * disabled. It is used to block D-pad right at the row's edge.
     */
    public Action getLastFocusableAction() {
        final int size = primaryActions.size();

        for (int i = size - 1 ; i >= 0 ; i--) {
            Action action = (Action)primaryActions.get(i);

            if (action.getId() != -1) {
                return action;
            }
        }

        return null;
    }

    private Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isAdded()) {
                return;
            }

            // Hides with animation. The fade-out listener in onActivityCreated then removes the
            // controls and the orbs.
            hideControlsOverlay(true);
        }
    };
    /**
     * Last action the selection listener saw, or null when a non-action item has focus. The key
     * listener and the hide timer both depend on it.
     */
    Action focusedAction;

    /**
     * A plain MultiAction with a caller-chosen id. The custom buttons use its index to switch
     * between their drawables and labels.
     */
    private class ControlAction extends PlaybackControlsRow.MultiAction {
        public ControlAction(int id) {
            super(id);
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When the fade-out completes, the activity removes the controls and the orb container is
        // detached from rootView. This is skipped if the fragment has no activity by then.
        setFadeCompleteListener(new PlaybackSupportFragment.OnFadeCompleteListener() {
            @Override
            public void onFadeInComplete() {
            }

            @Override
            public void onFadeOutComplete() {
                ActivityMain mainActivity=getMainActivity();
                if(mainActivity!=null) {
                    mainActivity.removePlayerControls();
                    rootView.removeView(orbContainer);
                }

            }
        });
        // Auto-hide is enabled only while playing, matching restartHideTimer.
        setControlsOverlayAutoHideEnabled(isPlaying());
    }

    private ViewGroup rootView;

    public void animateOverlay() {
        // Orbs and title fade out and lose focusability once focus moves off the transport
        // buttons, unless keepOverlayVisible is set.
        if (!keepOverlayVisible && !transportFocused) {
            setOrbsFocusable(false);

            orbContainer.animate().alpha(0.0f).start();
            titleOverlayView.animate().alpha(0.0f).start();

        } else {
            setOrbsFocusable(true);

            orbContainer.animate().alpha(1.0f).start();
            titleOverlayView.animate().alpha(1.0f).start();

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity serves as context for the resource lookups below and for setupActions,
        // which also needs the handlers created here.
        context = getActivity();
        this.seekHandler = new Handler();
        this.progressHandler = new Handler();
        this.controlsHandler = new Handler();
        seekEnabled = true;
        seekPosition = null;
        context = getActivity();
        controlsBackgroundColor = ThemeUtils.resolveColor(getActivity(), R.attr.colorPlayerBackground, R.color.base_brand);
        descriptionBackgroundColor = context.getResources().getColor(R.color.base_brand_secondary);
        logoBackgroundColor = ThemeUtils.resolveColor(getActivity(), R.attr.colorLogoChannelBackground, R.color.base_brand);

        ThemeUtils.resolveColor(getActivity(), R.attr.colorPlayerNumberBackgroung, R.color.base_brand);
        ThemeUtils.resolveColor(getActivity(), R.attr.colorPlayerNumberText, R.color.base_brand);
        ThemeUtils.resolveColor(getActivity(), R.attr.colorPlayerTitleText, R.color.base_brand);
        ThemeUtils.resolveColor(getActivity(), R.attr.colorPlayerProgramText, R.color.base_brand);
        ThemeUtils.resolveColor(getActivity(), R.attr.colorPlayerTimeText, R.color.base_brand);
        ThemeUtils.resolveColor(getActivity(), R.attr.colorPlayerRestTimeText, R.color.base_brand);

        progressColor = ThemeUtils.resolveColor(getActivity(), R.attr.colorPlayerProgress, R.color.base_highlight);

        epgInfoTextSize = context.getResources().getDimensionPixelSize(R.dimen.player_epg_info_text);

        futureIcon = AppCompatResources.getDrawable(context, R.drawable.ic_controls_epg_future);
        archiveIcon = AppCompatResources.getDrawable(context, R.drawable.ic_controls_epg_archive);
        liveIcon = AppCompatResources.getDrawable(context, R.drawable.ic_controls_epg_live);

        channel = PlaylistManager.getInstance(context).getCurrent();

        // Must be set before setupPresenters, because setupActions picks the pause or stop
        // drawable from it.
        noTimeshift = !channel.isWithinArchive(0);

        // The loader covers only the current channel's uid. Its callback drives all EPG-dependent
        // state in this fragment.
        epgLoader = new EpgBuilder(context, OptionLabels.defaultLanguage, new long[]{channel.getUid()}, 1, 30000, new EpgBuilder.EpgListener() {
            @Override
            public void onEpgReady(long startTime, HashMap<String, ArrayList<EpgEvent>> epgData, long tookMs) {
                if (!isAdded()) {
                    return;
                }

                // Results are keyed by the channel uid as a string. The neighbour fields are
                // cleared first, so stale neighbours never survive a refresh.
                ArrayList<EpgEvent> programs = epgData.get(channel.getUid().toString());

                previousProgram = null;
                nextProgram = null;
                earlierProgram = null;
                laterProgram = null;

                // The first returned event becomes current. If it is not on air at the loader's
                // start time, an EpgEvent.forTime placeholder for that time is used instead.
                if (epgData != null && epgData.size() > 0) {
                    currentProgram = programs.get(0);

                    if (!currentProgram.isOnAir(startTime)) {
                        currentProgram = EpgEvent.forTime(startTime);
                    }

                } else {
                    currentProgram = EpgEvent.forTime(startTime);
                }

                // The orb at child index 3 is hidden when the current program has no title.
                if(currentProgram!=null){
                    View orbEpg=   orbContainer.getChildAt(3);
                    if(orbEpg!=null) {
                        boolean isEmpty=currentProgram.isTitleEmpty();
                        orbEpg.setVisibility(isEmpty?View.GONE:View.VISIBLE);
                    }
                }

                if (currentProgram != null) {
                    PlaylistManager pm = PlaylistManager.getInstance(context);

                    // Neighbours are looked up one millisecond across each boundary. For a
                    // 20:00–21:00 program, the later one is looked up at 21:00:00.001 and the
                    // earlier one at 19:59:59.999.
                    laterProgram = pm.programAt(channel, currentProgram.getEndTime() + 1);
                    earlierProgram = pm.programAt(channel, currentProgram.getStartTime() - 1);

                    if (laterProgram != null && channel != null && channel.isAvailableAt(laterProgram.getStartTime())) {
                        nextProgram = laterProgram;
                    }

                    if (earlierProgram != null && channel != null && channel.isAvailableAt(earlierProgram.getStartTime())) {
                        previousProgram = earlierProgram;
                    }
                }

                refreshControls();

                // The index advances only when nothing was removed, so consecutive overview and
                // list rows are all dropped while the controls row stays. The description row is
                // added only when there is description text, followed by settings rows and, if
                // enabled, extra rows.
                if (currentProgram != null && !currentProgram.isSameEvent(loadedProgram)) {
                    int i = 0;

                    while (i < rowsAdapter.size()) {
                        Object item = rowsAdapter.get(i);

                        if (item instanceof DetailsOverviewRow || item instanceof ListRow) {
                            rowsAdapter.removeItems(i, 1);
                        } else {
                            i++;
                        }
                    }

                    if (!TextUtils.isEmpty(currentProgram.getDescriptionText())) {
                        rowsAdapter.add(new DetailsOverviewRow(currentProgram));
                    }

                    ArrayList<ListRow> rows = ContentRowFactory.buildSettingsRows(getActivity(), currentProgram, cardPresenter);

                    if (rows != null) {
                        rowsAdapter.addAll(rowsAdapter.size(), rows);
                    }

                    if (PlayerFeatures.isExtraRowsEnabled()) {
                        rowsAdapter.addAll(rowsAdapter.size(), ContentRowFactory.buildDetailRows(getActivity(), cardPresenter));
                    }

                    updateProgramInfo();
                }

                loadedProgram = currentProgram;

                // Each EPG result restarts the progress loop. The loop continues only while
                // another update is scheduled.
                startProgressUpdates();
            }
        });

        setupPresenters();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         // The orbs and title overlay are attached to the fragment's own root, and
         // onFadeOutComplete later detaches the orbs from it.
         rootView = (ViewGroup)super.onCreateView(inflater, container, savedInstanceState);

        setupOrbLayout(rootView);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The EPG loader and the logo loader both stop with the fragment.
        epgLoader.stop();

        if (channelLogoLoader != null) {
            channelLogoLoader.stop();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (epgLoader != null) {
            // Cancelling the schedule also ends the progress loop at its next tick, because
            // progressUpdater reposts only while an update is scheduled.
            epgLoader.cancelScheduled();

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume re-syncs the EPG, the buttons and the option row with the player.
        refreshPlayback();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Play/pause takes focus each time the fragment becomes visible.
        controlsHandler.post(playPauseFocusRunnable);
    }

    public boolean handleDpadUp() {
        // D-pad up moves to the orbs only from the transport buttons. The caller handles the key
        // when this returns false.
        if (transportFocused && orbContainer != null) {
            orbContainer.requestFocus();

            return true;
        }

        return false;
    }

    /**
     * A side panel is shown only when its program exists, its views have been created and its
     * title is not empty. Otherwise it is hidden. The earlier panel puts the state icon on the
     * left of its subtitle and the next panel puts it on the right.
     */
    public void updateProgramInfo() {
        if (descriptionPresenter != null) {
            descriptionPresenter.updateDetails();
        }

        boolean check=false;
        if(earlierProgram !=null) {
            boolean isEmpty=earlierProgram.isTitleEmpty();
            check=earlierProgram !=null&&earlierTitleView!=null&&!isEmpty;
        }

        if (check) {
            earlierInfoLayout.setVisibility(View.VISIBLE);

            earlierTitleView.setText(earlierProgram.getTitleText());
            earlierDescriptionView.setText(earlierProgram.getSubtitle().getDefaultValue());
            earlierDescriptionView.setCompoundDrawablesWithIntrinsicBounds(getProgramStateIcon(earlierProgram), null, null, null);


        } else if (earlierInfoLayout != null) {
            earlierInfoLayout.setVisibility(View.GONE);

        }
        check=false;

        if(laterProgram !=null) {
            boolean isEmpty=laterProgram.isTitleEmpty();
            check=laterProgram != null && nextTitleView != null && !isEmpty;
        }

        if (check) {
            nextInfoLayout.setVisibility(View.VISIBLE);
            nextTitleView.setText(laterProgram.getTitleText());
            nextDescriptionView.setText(laterProgram.getSubtitle().getDefaultValue());
            nextDescriptionView.setCompoundDrawablesWithIntrinsicBounds(null, null, getProgramStateIcon(laterProgram), null);
        } else if (nextInfoLayout != null) {
            nextInfoLayout.setVisibility(View.GONE);

            }
        }

}
