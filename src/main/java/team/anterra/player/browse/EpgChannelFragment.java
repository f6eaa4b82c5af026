/*
 * Shows one channel's programme guide as a leanback guided-step screen, with date headers and
 * programme rows on the right and a details panel for the focused programme on the left. Loading
 * runs in two passes. onCreateActions fetches the current programmes and builds rows without next
 * arrows. When the entry slide-in ends, refreshTask fetches again with the default language and
 * rebuilds the rows with details enabled, putting focus back on the last focused programme. Rows
 * are built on an AsyncTask worker that also replaces epgEvents, and binding, focus, clicks and
 * child navigation all use row ids as indexes into that list. Clicks reach the host activity
 * through ChannelActionListener, and openChildFragment swaps in a details fragment.
 */
package team.anterra.player.browse;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.DiffCallback;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;
import androidx.leanback.widget.VerticalGridView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.content.res.AppCompatResources;
import android.text.TextUtils;
import android.transition.TransitionInflater;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import team.anterra.player.ApplicationBase;
import team.anterra.player.OptionLabels;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.ThemeUtils;
import team.anterra.player.channel.PlaylistManager;
import team.anterra.player.epg.Award;
import team.anterra.player.epg.EpgEvent;
import team.anterra.player.epg.EpgProgramBuilder;
import team.anterra.player.epg.ListMultiKeyValue;
import team.anterra.player.overlay.AutoFitText;
import team.anterra.player.overlay.Badge;
import team.anterra.player.overlay.LogoRenderer;
import team.anterra.player.overlay.LogoRenderer2;
import team.anterra.player.overlay.PosterRotator;
import team.anterra.player.overlay.SharedElementTransition;
import team.anterra.player.settings.ChannelBase;
import team.anterra.player.settings.ProgramItem;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.DebugLog;
import team.anterra.player.util.DeviceInfo;
import team.anterra.player.util.ImageLoader;
import team.anterra.player.util.StringUtils;
import team.anterra.player.util.TimeFormatter;
import team.anterra.player.util.ViewUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class EpgChannelFragment extends GuidedStepSupportFragment {

    /**
     * Right-hand actions panel root, moved horizontally by actionWidth in the enter and exit
     * animations.
     */
    View actionFragmentRoot;

    /**
     * Animation lengths in ms taken from resources, lengthened by an extra resource value when the
     * screen is opened over playing content.
     */
    int exitDuration;
    int enterDuration;

    /**
     * Left-hand content panel, moved by slideDistance in the direction opposite to the actions
     * panel.
     */
    View contentView;
    /**
     * The host activity, cast in onAttach; it receives the channel, with or without a programme,
     * when a programme row is clicked.
     */
    ChannelActionListener listener;

    Drawable alertDrawable;
    Drawable liveDrawable;

    /**
     * True from the start of an enter or exit animation until 50 ms after that animation ends or
     * is cancelled; read through isAnimating.
     */
    boolean animating;


    /**
     * Created in onCreate, so tasks posted to it (clearAnimatingTask, refreshTask) run on the
     * thread that created the fragment.
     */
    Handler handler;
    /**
     * Set in onCreate and cleared in onCreateView, so only the first view built after creation
     * plays animateIn.
     */
    boolean pendingEntryAnimation;


    /**
     * The programme of the last row the user focused, not counting the first focus callback; the
     * second-pass build uses it to restore focus to the same time slot.
     */
    EpgEvent lastFocusedEvent = null;
    /**
     * Position in the action list, headers included, of the programme that contains the reference
     * time; the row at this position is drawn in liveColor. Starts at 1 until a build finds a
     * match.
     */
    int selectedIndex = 1;

    /**
     * Rotating channel logo in the list header; created in ChannelActionsStylist.onCreateView and
     * started and stopped with the fragment.
     */
    PosterRotator logoPresenter;

    int dateDelimiterColor;
    int titleColor;
    int descriptionColor;
    Drawable archiveDrawable;
    Drawable pastDrawable;
    int liveColor;

    /**
     * Distance the content panel travels, set to the screen width minus actionWidth; for example
     * 1920 - 400 = 1520 px.
     */
    int slideDistance;
    /**
     * Width of one action row: the leanback text width plus the start and end paddings, computed
     * in onCreateView.
     */
    int actionWidth;
    ProgramItem channel;

    /**
     * Programmes from the last completed build. A programme row's id is its index into this list,
     * and date headers use -1.
     */
    ArrayList<EpgEvent> epgEvents;

    /**
     * Large number overlay inflated into the background root in onCreateView; showNumber and
     * hideNumber need that to have run first.
     */
    TextView numberView;


    ChannelGuidanceStylist guidanceStylist;

    /**
     * Bounds-checked lookup. Negative ids, such as the -1 of date headers, return null, and so
     * does every id before any build has finished.
     */
    public EpgEvent getEventAt(int index) {
        if (epgEvents != null && index >= 0 && index < epgEvents.size()) {
            return epgEvents.get(index);
        }
        return null;
    }

    public void showNumber(String number) {
        numberView.setVisibility(View.VISIBLE);
        numberView.setText(number);
    }

    /**
     * Stores the Serializable channel under "virtchannel" and the playing flag under "id_playing";
     * onCreate, onCreateActions and openChildFragment read them back. The shared-element and fade
     * enter transitions are set only from Lollipop up.
     */
    public static EpgChannelFragment newInstance(Activity activity, ProgramItem channel, boolean isPlayingContent) {
        EpgChannelFragment f = new EpgChannelFragment();
        Bundle args = new Bundle();
        args.putSerializable("virtchannel", channel);
        args.putBoolean("id_playing", isPlayingContent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            f.setSharedElementEnterTransition(new SharedElementTransition());
            f.setEnterTransition(TransitionInflater.from(activity).inflateTransition(android.R.transition.fade));
        }

        f.setArguments(args);
        return f;
    }

    /**
     * True only after a build with shouldApply finishes, which is the second pass; until then
     * openChildFragment does nothing.
     */
    boolean hasLoadedActions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();

        handler = new Handler();

        pendingEntryAnimation = true;

        // With an enter value of 300 and an extra of 200, for example, the slide-in lasts 500 ms.
        if (getArguments().getBoolean("id_playing")) {
            int duration_additional = getResources().getInteger(R.integer.duration_epgchannel_isplaying_additional);
            enterDuration = getResources().getInteger(R.integer.duration_epgchannel_enter) + duration_additional;
            exitDuration = getResources().getInteger(R.integer.duration_epgchannel_exit) + duration_additional;
        } else {
            enterDuration = getResources().getInteger(R.integer.duration_epgchannel_enter);
            exitDuration = getResources().getInteger(R.integer.duration_epgchannel_exit);
        }

        animating = false;

        // Theme attributes with fallback colours; onBindViewHolder uses them for header text,
        // titles, descriptions and the highlighted row.
        dateDelimiterColor = ThemeUtils.resolveColor(activity, R.attr.colorEpgChoiceActionDateDelimeter, R.color.white_soft);
        titleColor = ThemeUtils.resolveColor(activity, R.attr.colorEpgChoiceActionTitle, R.color.white_soft);
        descriptionColor = ThemeUtils.resolveColor(activity, R.attr.colorEpgChoiceActionDescription, R.color.white_soft);
        liveColor = ThemeUtils.resolveColor(activity, R.attr.colorEpgChoiceActionLive, R.color.base_highlight);

        AppCompatResources.getDrawable(activity, R.drawable.ic_epg_archive);
        AppCompatResources.getDrawable(activity, R.drawable.ic_epg_live);
        // Status icons that loadActions assigns to rows. onBindViewHolder compares a row's icon by
        // identity with alertDrawable to dim programmes that have not started.
        liveDrawable = AppCompatResources.getDrawable(activity, R.drawable.ic_epg_live);
        alertDrawable = AppCompatResources.getDrawable(activity, R.drawable.ic_epg_alert);
        archiveDrawable = AppCompatResources.getDrawable(activity, R.drawable.ic_epg_archive);
        pastDrawable = AppCompatResources.getDrawable(activity, R.drawable.ic_epg_past);

        int chevronSize = getActivity().getResources().getDimensionPixelSize(R.dimen.epgchannel_chevron_size);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

        // Reset so that openChildFragment stays inert while the quick first-pass rows are shown.
        hasLoadedActions = false;

        // channel must be set before loadCurrentEpg, which passes it to the fetch.
        channel = (ProgramItem) getArguments().getSerializable("virtchannel");

        loadCurrentEpg();

    }

    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        // Supplies the custom row layout, a channel header above the list and per-programme
        // binding.
        return new ChannelActionsStylist();
    }


    @Override
    public View onCreateBackgroundView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guidance_setting_background, container, false);
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // Starts with empty texts and an empty icon; ChannelGuidanceStylist.bindEvent fills the
        // panel from the focused programme.
        return new GuidanceStylist.Guidance("", "", "", AppCompatResources.getDrawable(getActivity(), R.drawable.ic_empty));
    }

    @Override
    public GuidanceStylist onCreateGuidanceStylist() {
        // The same instance that getGuidanceStylist later returns; the focus handler casts it back
        // to call bindEvent.
        guidanceStylist = new ChannelGuidanceStylist();
        return guidanceStylist;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view must exist before the content and action panels that the animations move
        // can be looked up.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        this.contentView = view.findViewById(R.id.content_fragment);
        this.actionFragmentRoot = view.findViewById(R.id.action_fragment_root);

        actionWidth = getResources().getDimensionPixelSize(androidx.leanback.R.dimen.lb_guidedactions_item_text_width_no_icon) + getResources().getDimensionPixelSize(androidx.leanback.R.dimen.lb_guidedactions_item_start_padding) + getResources().getDimensionPixelSize(androidx.leanback.R.dimen.lb_guidedactions_item_end_padding);
        slideDistance = DeviceInfo.getScreenWidth() - actionWidth;

        // animateIn needs both panels, actionWidth and slideDistance, so it can only start after
        // they are set above. The flag is then cleared so the animation runs once.
        if (pendingEntryAnimation) {
            animateIn();
        }
        pendingEntryAnimation = false;

        FrameLayout root = view.findViewById(R.id.guidedstep_background_view_root);
        // Inflated directly into the background root with attach set to true, so numberView is
        // looked up from root afterwards.
        getActivity().getLayoutInflater().inflate(R.layout.activity_epgchannel_number, root, true);

        numberView = root.findViewById(R.id.number);
        ViewUtils.applyFont(numberView, ViewUtils.FontStyle.condenced_regular);

        return view;
    }

    public void hideNumber() {
        numberView.setVisibility(View.GONE);
    }

    /**
     * Reverses animateIn: the actions panel slides right by actionWidth, the content panel slides
     * left by slideDistance and the whole window root fades to 0. When goBack is true, the
     * activity finishes once the set ends or is cancelled. getActivity is checked for null because
     * the fragment may have been detached by then.
     */
    public void hideWithAnimation(final boolean goBack) {

        // The window's root view is faded, so the fade covers the background and the number
        // overlay as well.
        ViewGroup root = (ViewGroup) actionFragmentRoot.getRootView();

        ObjectAnimator animation = ObjectAnimator.ofFloat(actionFragmentRoot, View.TRANSLATION_X, 0, this.actionWidth);

        ObjectAnimator animation2 = ObjectAnimator.ofFloat(contentView, View.TRANSLATION_X, 0, -this.slideDistance);

        ObjectAnimator rootShow = ObjectAnimator.ofFloat(root, "alpha", 1f, 0f);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(animation, animation2, rootShow);
        set.setDuration(exitDuration);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (goBack) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }
                scheduleClearAnimating();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (goBack) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }
                scheduleClearAnimating();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                animating = true;
            }
        });
        set.start();
    }


    public boolean isAnimating() {
        return animating;
    }

    /**
     * Starts from the hidden positions that hideWithAnimation ends at, so both panels slide back
     * in from off screen while the root fades from 0 to 1. The root background is made transparent
     * first. Only a natural end posts refreshTask; a cancelled entry never starts the second load.
     */
    public void animateIn() {
        ViewGroup root = (ViewGroup) actionFragmentRoot.getRootView();
        root.setBackgroundColor(Color.TRANSPARENT);

        ObjectAnimator animation = ObjectAnimator.ofFloat(actionFragmentRoot, View.TRANSLATION_X, this.actionWidth, 0);
        ObjectAnimator animation2 = ObjectAnimator.ofFloat(contentView, View.TRANSLATION_X, -this.slideDistance, 0);
        ObjectAnimator rootShow = ObjectAnimator.ofFloat(root, "alpha", 0f, 1f);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(animation, animation2, rootShow);
        set.setDuration(enterDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                scheduleClearAnimating();

                // Starts the second, full load, so the rebuild happens only after the slide-in has
                // finished.
                handler.post(refreshTask);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                scheduleClearAnimating();

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                animating = true;
            }
        });
        set.start();
    }

    /**
     * Runs 50 ms after an animation ends, so isAnimating still returns true for that short time
     * after the end callback.
     */
    Runnable clearAnimatingTask = new Runnable() {
        @Override
        public void run() {
            animating = false;
        }
    };

    public void scheduleClearAnimating() {
        handler.postDelayed(clearAnimatingTask, 50);
    }


    /**
     * First pass: the fetchProgramsNow result is built with shouldApply false, so rows have no
     * next arrow and focus goes to selectedIndex.
     */
    public void loadCurrentEpg() {
        EpgProgramBuilder.fetchProgramsNow(channel, new EpgProgramBuilder.ProgramsCallback() {
            @Override
            public void onProgramsLoaded(Long currentTime, ArrayList<EpgEvent> events) {
                EpgChannelFragment.this.loadActions(false, currentTime, events);
            }
        });
    }


    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            loadEpgForNow();
        }
    };

    /**
     * Second pass: fetches with OptionLabels.defaultLanguage and builds with shouldApply true. It
     * is skipped when the posted task runs after the fragment has been removed.
     */
    public void loadEpgForNow() {
        if (!isAdded()) return;

        EpgProgramBuilder.fetchPrograms(channel, OptionLabels.defaultLanguage, new EpgProgramBuilder.ProgramsCallback() {
            @Override
            public void onProgramsLoaded(Long currentTime, ArrayList<EpgEvent> events) {
                EpgChannelFragment.this.loadActions(true, currentTime, events);
            }
        });
    }


    /**
     * The latest build task; onDestroy cancels it if it is still running.
     */
    AsyncTask<Void, Void, List<GuidedAction>> actionsTask;


    /**
     * Builds the rows off the UI thread and applies them on it. Each programme gets a row whose id
     * is its index in events, and a header with id -1 comes before each new formatted date. For
     * example, two programmes on day A and one on day B give header(0), A1(1), A2(2), header(3),
     * B1(4).
     */
    @SuppressLint("StaticFieldLeak")
    public void loadActions(final boolean shouldApply, final Long time, final ArrayList<EpgEvent> events) {

        if (!isAdded()) return;

        actionsTask = new AsyncTask<Void, Void, List<GuidedAction>>() {

            @Override
            protected List<GuidedAction> doInBackground(Void... aVoid) {
                FragmentActivity activity = getActivity();
                long curr = time;
                DebugLog log = new DebugLog("EPGACTIONS");
                ArrayList<GuidedAction> actions = new ArrayList<>();
                PlaylistManager pm = PlaylistManager.getInstance(activity);

                // Reference time for the highlight: the fetch time, or pm.getTime() when this
                // channel is the one PlaylistManager holds as current.
                long now = time;
                ChannelBase fact_current = pm.getCurrent();
                if (fact_current != null && channel.getUid().equals(fact_current.getUid())) {
                    now = pm.getTime();
                }
                log.log("Adding...");
                // Counts every row added, headers included, so its value equals the row's position
                // in actions when selectedIndex is taken from it.
                int rebuild_position = 0;
                // Starts empty, so the first programme gets a header whenever its formatted date
                // is non-empty.
                String lastDate = "";
                // Next arrows appear only in the second pass, and only when the EPG details
                // setting is on.
                boolean hasNext = SettingsPrefs.isEpgDetails(activity) && shouldApply;

                for (int i = 0; i < events.size(); i++) {

                    EpgEvent o = events.get(i);
                    String date = TimeFormatter.formatTime(o.getStartTime());
                    if (!lastDate.equals(date)) {
                        GuidedAction anAction = new GuidedAction.Builder(activity)
                                .id(-1)
                                .title(date)
                                .build();
                        actions.add(anAction);
                        rebuild_position++;
                    }
                    // The icon follows the fetch time, not pm.getTime(). A programme that has not
                    // started gets alertDrawable, and one in progress gets liveDrawable. An ended
                    // programme gets pastDrawable when o.isStartedAt(curr) is true and
                    // archiveDrawable otherwise; curr equals time here.
                    Drawable icon = alertDrawable;
                    if (time >= o.getStartTime()) {
                        if (time > o.getEndTime()) {
                            if (o.isStartedAt(curr)) {
                                icon = pastDrawable;
                            } else {
                                icon = archiveDrawable;
                            }
                        } else {
                            icon = liveDrawable;
                        }
                    }
                    // A later match overwrites an earlier one, so when ranges touch or overlap the
                    // last programme wins.
                    if (now >= o.getStartTime() && now <= o.getEndTime()) {
                        selectedIndex = rebuild_position;
                    }

                    // A programme without a title shows its time range as the title and gets no
                    // description and no next arrow.
                    String title = o.getTitleText();
                    if (!TextUtils.isEmpty(title)) {
                        GuidedAction anAction = new GuidedAction.Builder(activity)
                                .id(i)
                                .icon(icon)
                                .title(title)
                                .description(TimeFormatter.formatTimeRange(o.getStartTime(), o.getEndTime()))
                                .editable(false)
                                .hasNext(hasNext)
                                .build();
                        actions.add(anAction);
                    } else {
                        GuidedAction anAction = new GuidedAction.Builder(activity)
                                .id(i)
                                .icon(icon)
                                .title(TimeFormatter.formatTimeRange(o.getStartTime(), o.getEndTime()))
                                .editable(false)
                                .build();
                        actions.add(anAction);
                    }
                    lastDate = date;
                    rebuild_position++;
                }

                // Replaced on the worker thread before onPostExecute runs. Binding, clicks and
                // focus read this list, so row ids must index these same events.
                epgEvents = events;
                log.log("BUILD ACTIONS " + actions.size());
                return actions;
            }

            @Override
            protected void onPostExecute(final List<GuidedAction> actions) {
                // Results that arrive after the fragment has been removed are dropped.
                if (!isAdded()) return;
                try {
                    // Both checks return false, so no old row is matched to a new one. Every row
                    // is therefore rebound, and the colour and dimming rules in onBindViewHolder
                    // run again.
                    setActionsDiffCallback(new DiffCallback<GuidedAction>() {
                        @Override
                        public boolean areItemsTheSame(@NonNull GuidedAction oldItem, @NonNull GuidedAction newItem) {
                            return false;
                        }

                        @Override
                        public boolean areContentsTheSame(@NonNull GuidedAction oldItem, @NonNull GuidedAction newItem) {
                            return false;
                        }
                    });
                    setActions(actions);

                    // Restores focus to the last row whose programme range, inclusive at both
                    // ends, contains the start of lastFocusedEvent, skipping headers; with no
                    // match it falls back to selectedIndex. For example, a focused programme
                    // starting 20:30 maps to the new row for 20:00-21:00.
                    if (shouldApply && lastFocusedEvent != null) {
                        int result = selectedIndex;
                        for (int i = 0; i < actions.size(); i++) {
                            int index = (int) actions.get(i).getId();
                            if (index >= 0) {
                                EpgEvent o = events.get(index);
                                if (lastFocusedEvent.getStartTime() >= o.getStartTime() && lastFocusedEvent.getStartTime() <= o.getEndTime()) {
                                    result = i;
                                }
                            }
                        }
                        setSelectedActionPosition(result);
                    } else {
                        setSelectedActionPosition(selectedIndex);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.gc();
                // Set last, so openChildFragment acts only once the second-pass rows, which carry
                // next arrows, are in place.
                hasLoadedActions = shouldApply;
            }
        };

        actionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Opens the details of the selected programme, using the row id as an index into epgEvents,
     * but only after the full load and only if that row has a next arrow. From Lollipop up, the
     * guidance icon is shared under the name "share" and this fragment fades out; older versions
     * use a plain fade. The replace is added to the back stack, and commitAllowingStateLoss lets
     * it commit even after the state has been saved.
     */
    public void openChildFragment() {

        if (hasLoadedActions) {
            int currentPosition = getSelectedActionPosition();
            if (currentPosition >= 0 && currentPosition < getActions().size()) {
                GuidedAction action = getActions().get(currentPosition);

                if (action.hasNext()) {

                    int index = (int) action.getId();

                    Fragment nextFragment = ChannelDetailsFragment.newInstance(channel, epgEvents.get(index), getArguments().getBoolean("id_playing"));

                    FragmentTransaction transaction;

                    if (CommonUtils.hasLollipop()) {
                        setSharedElementReturnTransition(new SharedElementTransition());
                        setExitTransition(TransitionInflater.from(getActivity()).inflateTransition(android.R.transition.fade));

                        nextFragment.setSharedElementEnterTransition(new SharedElementTransition());
                        transaction = getFragmentManager().beginTransaction()
                                .replace(android.R.id.content, nextFragment)
                                .addToBackStack(null)
                                .addSharedElement(getGuidanceStylist().getIconView(), "share");

                    } else {
                        transaction = getFragmentManager().beginTransaction()
                                .replace(android.R.id.content, nextFragment)
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .addToBackStack(null);
                    }
                    transaction.commitAllowingStateLoss();
                }
            }
        }
    }

    /**
     * Only programme rows resolve to an event, so clicks on headers do nothing. Ended programmes
     * (when channel is set) and programmes airing now clear PlaylistManager's time override and go
     * back to the host; future programmes are ignored. The programme is passed along only when
     * channel.isWithinArchive accepts the offset from TimeFormatter.elapsed(now - end); otherwise
     * only the channel is returned.
     */
    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        long currentTime = ApplicationBase.getCurrentTimeMillis();
        EpgEvent event = getEventAt((int) action.getId());
        if (event != null) {
            if ((channel != null && currentTime > event.getEndTime()) || (currentTime > event.getStartTime() && currentTime < event.getEndTime())) {
                PlaylistManager.getInstance(getActivity()).clearTimeOverride();
                long offset = TimeFormatter.elapsed(currentTime - event.getEndTime());
                if (channel.isWithinArchive(offset)) {
                    listener.returnChannelWithProgram(channel, event);
                } else {
                    listener.returnChannel(channel);
                }
            }
        }
    }

    /**
     * Overridden with an empty body, so the base class installs none of its own transitions and
     * those set in newInstance and openChildFragment stay in effect.
     */
    @Override
    protected void onProvideFragmentTransitions() {
    }

    /**
     * Throws when the host does not implement ChannelActionListener, because clicks are delivered
     * only through that interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (ChannelActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentChannelControlActionListener");
        }
    }

    /**
     * Row stylist for the programme list: it adds a channel header above the rows, sizes the
     * chevrons, and colours, dims or highlights each row from its programme.
     */
    public class ChannelActionsStylist extends GuidedActionsStylist {
        int chevronSize;
        int titleTextSize;
        /**
         * The first focus callback does not record lastFocusedEvent; later callbacks do.
         */
        boolean firstFocusDone = false;
        AutoFitText titleMarquee;

        public ChannelActionsStylist() {
            super();
            chevronSize = CommonUtils.dpToPx(ApplicationBase.getAppContext(), 18.0F);
            titleMarquee = new AutoFitText();
        }

        public int onProvideItemLayoutId() {
            return R.layout.epg_channel_actionitem;
        }

        /**
         * Finds the programme from the list's selected position, not from the holder. Position 0,
         * positions outside the list and header rows return early. On focus gain, the guidance
         * panel is bound to that programme and the row title is auto-fitted; on focus loss the
         * title is reset.
         */
        public void onAnimateItemFocused(ViewHolder holder, boolean focused) {

            int currentPosition = getSelectedActionPosition();
            if (currentPosition <= 0 || currentPosition >= getActions().size()) {
                return;
            }
            GuidedAction currentAction = getActions().get(currentPosition);
            int index = (int) currentAction.getId();
            EpgEvent event = getEventAt(index);
            if (event == null) {
                return;
            }

            if (focused) {
                if (firstFocusDone) {
                    lastFocusedEvent = event;
                }
                firstFocusDone = true;
            }

            ChannelGuidanceStylist guidanceStylist = (ChannelGuidanceStylist) EpgChannelFragment.this.getGuidanceStylist();
            if (focused) guidanceStylist.bindEvent(event);

            // The one titleMarquee is attached again to whichever row's title the current callback
            // concerns.
            titleMarquee.attach((TextView) holder.itemView.findViewById(R.id.title_real));
            if (focused) titleMarquee.apply();
            else titleMarquee.reset();
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container) {
            // Text size passed to EpgEvent.createView for the age view in each row.
            titleTextSize = getResources().getDimensionPixelOffset(R.dimen.epgchannel_action_title_text);
            View epg = super.onCreateView(inflater, container);

            // The header is inflated into the actions view itself. The list's top padding is set
            // to the header height below, so the first rows start beneath the header.
            View header = getActivity().getLayoutInflater().inflate(R.layout.epgchannels_title_actions, (ViewGroup) epg, true);
            ImageView logoView = header.findViewById(R.id.logo);
            TextView channel_title = header.findViewById(R.id.channel_name);


            // Each channel feature icon is shown or hidden by its own per-channel setting.
            header.findViewById(R.id.has_catchup).setVisibility(SettingsPrefs.isShowCatchupIconFor(epg.getContext(), channel) ? View.VISIBLE : View.GONE);
            header.findViewById(R.id.has_audiotrack).setVisibility(SettingsPrefs.isShowAudiotrackIconFor(epg.getContext(), channel) ? View.VISIBLE : View.GONE);
            header.findViewById(R.id.has_parentcontrol).setVisibility(SettingsPrefs.isShowParentControlIconFor(epg.getContext(), channel) ? View.VISIBLE : View.GONE);
            header.findViewById(R.id.has_subtitle).setVisibility(SettingsPrefs.isShowSubtitleIconFor(epg.getContext(), channel) ? View.VISIBLE : View.GONE);
            header.findViewById(R.id.has_teletext).setVisibility(SettingsPrefs.isShowTeletextIconFor(epg.getContext(), channel) ? View.VISIBLE : View.GONE);
            header.findViewById(R.id.has_action).setVisibility(SettingsPrefs.isShowActionIconFor(epg.getContext(), channel) ? View.VISIBLE : View.GONE);
            header.findViewById(R.id.has_ads).setVisibility(SettingsPrefs.isShowAdsIconFor(epg.getContext(), channel) ? View.VISIBLE : View.GONE);

            VerticalGridView actionsList = epg.findViewById(R.id.guidedactions_list);
            int visionAlignmentOffset = getResources().getDimensionPixelSize(R.dimen.epgchannel_action_vertical_selection_offset);
            actionsList.setWindowAlignmentOffset(visionAlignmentOffset);
            int headerHeight = getResources().getDimensionPixelSize(R.dimen.epgchannel_action_header_height);
            actionsList.setPadding(actionsList.getPaddingLeft(), headerHeight, actionsList.getPaddingRight(), actionsList.getPaddingBottom());

            Context context = getActivity();
            // Created here with a new Handler; onStart and onStop only start or stop it once it
            // exists.
            logoPresenter = new PosterRotator(
                    context,
                    new Handler(),
                    logoView,
                    LogoRenderer.LogoStyle.logo_complex_icon_channel_shadow,
                    context.getResources().getDimensionPixelOffset(R.dimen.base_logo_width));
            logoPresenter.setSource(channel);
            logoPresenter.showCurrent();

            channel_title.setText(channel.getName());
            new AutoFitText(channel_title).apply();
            ViewUtils.applyFont(channel_title);

            return epg;
        }

        /**
         * Makes the chevron square at chevronSize, which is 18 dp converted to pixels.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            ViewHolder holder = super.onCreateViewHolder(parent);

            ImageView chevron = holder.getChevronView();
            ViewGroup.LayoutParams lp = chevron.getLayoutParams();
            lp.height = lp.width = chevronSize;

            return holder;
        }

        /**
         * Rows are recycled, so every flag, colour, alpha value, alignment and visibility is set
         * again on each bind. Ids: -2 is centred text, -1 is an underlined, centred date header,
         * and 0 or more is a programme in epgEvents.
         */
        @Override
        public void onBindViewHolder(ViewHolder viewHolder, GuidedAction action) {
            super.onBindViewHolder(viewHolder, action);

            FrameLayout ageView = viewHolder.itemView.findViewById(R.id.agelimit_container);
            TextView liveView = viewHolder.itemView.findViewById(R.id.guidedactions_live);
            TextView premiereView = viewHolder.itemView.findViewById(R.id.guidedactions_premiere);
            TextView serialView = viewHolder.itemView.findViewById(R.id.guidedactions_serial);
            View originalRegularView = viewHolder.itemView.findViewById(R.id.guidedactions_regular);
            ImageView icon = viewHolder.getIconView();
            TextView title = viewHolder.itemView.findViewById(R.id.title_real);
            TextView description = viewHolder.getDescriptionView();

            title.setSingleLine();
            title.setMaxLines(1);

            ImageView chevron = viewHolder.getChevronView();
            chevron.setImageDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable.ic_rigth_action));
            ViewGroup.LayoutParams lp = chevron.getLayoutParams();
            lp.height = lp.width = chevronSize;

            title.setAlpha(1);
            description.setAlpha(1);
            icon.setAlpha(1f);

            boolean show_live = false;
            boolean show_premiere = false;
            boolean show_regular = false;

            View regularView = null;
            boolean event_not_current = false;

            if (action.getId() == -2) {
                title.setPaintFlags(title.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                title.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            } else if (action.getId() == -1) {
                title.setPaintFlags(title.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                title.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                description.setGravity(Gravity.CENTER);
            } else {
                title.setPaintFlags(title.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                title.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                description.setGravity(Gravity.LEFT);
            }
            int current = (int) action.getId();
            if (current >= 0) {
                viewHolder.itemView.setFocusable(true);
                title.setTextColor(titleColor);
                description.setTextColor(descriptionColor);
                // Requires epgEvents to be the list these rows were built from.
                EpgEvent event = epgEvents.get(current);

                event_not_current = !event.isCurrent();

                // Returns null when there is nothing to show, and the age container is then hidden
                // below.
                regularView = event.createView(getActivity(), ageView, titleTextSize);
                // Each badge is shown only when its marker's default value is non-empty;
                // serialView is always hidden.
                show_live = !TextUtils.isEmpty(event.liveMarker.getDefaultValue());
                show_premiere = !TextUtils.isEmpty(event.newMarker.getDefaultValue());
                show_regular = !TextUtils.isEmpty(event.subGenre.getDefaultValue());
            } else {
                viewHolder.itemView.setFocusable(false);
                title.setTextColor(dateDelimiterColor);
                description.setTextColor(dateDelimiterColor);
            }

            //apply icons
            liveView.setVisibility(show_live ? View.VISIBLE : View.GONE);
            serialView.setVisibility(View.GONE);
            premiereView.setVisibility(show_premiere ? View.VISIBLE : View.GONE);
            originalRegularView.setVisibility(show_regular ? View.VISIBLE : View.GONE);

            ageView.removeAllViews();
            if (regularView != null) {
                ageView.addView(regularView);
                ageView.setVisibility(View.VISIBLE);

            } else {
                ageView.setVisibility(View.GONE);
            }

            // Enabled again first, because the same action object is bound many times.
            action.setEnabled(true);
            // The row whose id equals the id at selectedIndex is drawn in liveColor. Otherwise,
            // rows with the alert icon, or whose programme is not current, are faded to 0.45 and
            // disabled.
            if (selectedIndex < getActions().size() && action.getId() == getActions().get(selectedIndex).getId()) {
                title.setTextColor(liveColor);
                description.setTextColor(liveColor);
            } else if (action.getIcon() == alertDrawable || event_not_current) {
                title.setAlpha(0.45f);
                description.setAlpha(0.45f);
                icon.setAlpha(0.45f);
                action.setEnabled(false);
            }

            ViewUtils.applyFont(title);
            ViewUtils.applyFont(description, ViewUtils.FontStyle.wide_regular);

            ViewUtils.applyFont(premiereView, ViewUtils.FontStyle.condenced_regular);
            ViewUtils.applyFont(serialView, ViewUtils.FontStyle.condenced_regular);
            ViewUtils.applyFont(originalRegularView, ViewUtils.FontStyle.condenced_regular);

            // setLetterSpacing is available only from Lollipop up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                description.setLetterSpacing(0.1f);
            }
            title.setText(action.getTitle());
            description.setText(action.getDescription());
        }
    }

    /**
     * logoPresenter exists only after the actions view has been created.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (logoPresenter != null) logoPresenter.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (logoPresenter != null) logoPresenter.stop();
    }

    /**
     * Stops the logo and cancels an unfinished build; a cancelled AsyncTask does not call
     * onPostExecute.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (logoPresenter != null) logoPresenter.stop();
        if (actionsTask != null && actionsTask.getStatus() != AsyncTask.Status.FINISHED) {
            actionsTask.cancel(true);
        }
    }

    /**
     * Left-hand details panel for the focused programme, showing ratings, info text, subtitle,
     * awards, an age view and a logo drawn with the programme's badge. onCreateView looks up all
     * of these views and must run before bindEvent.
     */
    public class ChannelGuidanceStylist extends GuidanceStylist {

        TextView infoView;
        FrameLayout ageLimitContainer;
        LinearLayout awardsContainer;
        TextView subtitleView;
        TextView kinopoiskView, imdbView;
        ImageView kinopoiskLogo, imdbLogo;
        RatingBar ratingBar;

        ImageView guidanceIcon;

        /**
         * Logo rendered with no bitmap and no badge, shown while a new image loads.
         */
        Bitmap placeholderBitmap;

        AutoFitText titleMarquee;
        AutoFitText subtitleMarquee;

        /**
         * Cancels ImageLoader's current load and shows the placeholder first, so the previous
         * programme's logo does not stay up while the new one loads. On success the image is
         * rendered with the badge, but only while the fragment is still added; a failed load
         * leaves the placeholder. An empty url renders the badge over no bitmap straight away.
         */
        public void loadLogo(String url, final Badge badge) {
            ImageLoader.getInstance().cancel();

            guidanceIcon.setImageBitmap(placeholderBitmap);

            if (!TextUtils.isEmpty(url)) {
                ImageLoader.getInstance()
                        .loadImage(url,
                                new ImageLoader.ImageLoadListener() {
                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {
                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                                        if (isAdded()) {
                                            guidanceIcon.setImageBitmap(LogoRenderer2.renderLogo(getActivity(), LogoRenderer2.LogoStyle.logo_thumb_shadow, getResources().getDimensionPixelOffset(R.dimen.epgchannel_logo_size), bitmap, badge));
                                        }
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view) {
                                    }

                                });
            } else {
                guidanceIcon.setImageBitmap(LogoRenderer2.renderLogo(getActivity(), LogoRenderer2.LogoStyle.logo_thumb_shadow, getResources().getDimensionPixelOffset(R.dimen.epgchannel_logo_size), null, badge));
            }
        }

        /**
         * Called from onAnimateItemFocused on each focus gain. The age view is sized to the title
         * text, the breadcrumb gets the time info, the title gets the original line and the
         * description gets the genre info. The logo url is the default value of event.country.
         * Auto-fit runs again after the texts change.
         */
        public void bindEvent(EpgEvent event) {
            View agelimit = event.createView(getActivity(), ageLimitContainer, (int) this.getTitleView().getTextSize());
            ageLimitContainer.removeAllViews();
            if (agelimit != null) {
                ageLimitContainer.addView(agelimit);
                ageLimitContainer.setVisibility(View.VISIBLE);
            } else {
                ageLimitContainer.setVisibility(View.GONE);
            }

            this.getBreadcrumbView().setText(event.getTimeInfo());
            this.getTitleView().setText(event.getOriginalLine());
            this.getDescriptionView().setText(event.getGenreInfo());
            bindRatings(event);
            bindInfo(event);
            bindSubtitle(event);
            loadLogo(event.country.getDefaultValue(),event.getBadge());
            bindAwards(event);

            titleMarquee.apply();
            subtitleMarquee.apply();
        }

        /**
         * Walks the keys of event.cast in HashMap order, which is unordered. Each key with at
         * least one value counts, and at most five are considered: the post-increment check passes
         * for counts 0 to 4 and breaks at the sixth. Only keys that Award.findByName recognises
         * add a view, using the key's first value.
         */
        public void bindAwards(EpgEvent event) {

            awardsContainer.removeAllViews();
            int count = 0;
            HashMap<String, ListMultiKeyValue.ValueList> list = event.cast.getValues();

            for (String key : list.keySet()) {
                ListMultiKeyValue.ValueList values = list.get(key);
                if (values != null && values.size() > 0) {
                    if (count++ > 4) break;
                    String value = (String) values.get(0);
                    Award award = Award.findByName(key);
                    if (award != null) {
                        awardsContainer.addView(award.createView(getActivity(), value));
                    }
                }
            }
        }

        /**
         * Joins the four texts with newlines through StringUtils.join and shows the result in the
         * info view.
         */
        public void bindInfo(EpgEvent event) {
            String[] source = new String[]{
                    event.getDescriptionText(),
                    event.getInfoLine(),
                    event.cast.getDelimeterDefaultValue(),
                    event.tags.getDelimeterDefaultValue()
            };
            String info = StringUtils.join("\n", source);
            this.infoView.setText(info);
        }

        /**
         * Parses two ratings from the default values of backdropUrl and logoUrl, accepting a comma
         * as the decimal separator. A value that fails to parse throws and is skipped without
         * being counted, while a parsed 0 still counts. Each rating above 0 shows its text and
         * logo; otherwise both are set INVISIBLE, which keeps their space. The bar shows the sum
         * divided by 2 × count: 8,0 and 7,0 give 15 / 4 = 3.75, and a single 9.0 gives 4.5.
         */
        public void bindRatings(EpgEvent event) {
            float rating = 0;
            int ratings_count = 0;

            float kinopoiskRating = 0;
            try {
                kinopoiskRating = Float.parseFloat(event.backdropUrl.getDefaultValue().replace(",", "."));
                rating += kinopoiskRating;
                ratings_count++;
            } catch (Exception e) {

            }

            if (kinopoiskRating > 0) {
                kinopoiskView.setVisibility(View.VISIBLE);
                kinopoiskLogo.setVisibility(View.VISIBLE);
                kinopoiskView.setText(event.backdropUrl.getDefaultValue());
            } else {
                kinopoiskView.setVisibility(View.INVISIBLE);
                kinopoiskLogo.setVisibility(View.INVISIBLE);
            }

            float imdbRating = 0;

            try {
                imdbRating = Float.parseFloat(event.logoUrl.getDefaultValue().replace(",", "."));
                rating += imdbRating;
                ratings_count++;
            } catch (Exception e) {

            }
            if (imdbRating > 0) {
                imdbView.setVisibility(View.VISIBLE);
                imdbLogo.setVisibility(View.VISIBLE);
                imdbView.setText(event.logoUrl.getDefaultValue());
            } else {
                imdbView.setVisibility(View.INVISIBLE);
                imdbLogo.setVisibility(View.INVISIBLE);
            }


            if (ratings_count > 0) {
                rating /= 2 * ratings_count;
                ratingBar.setRating(rating);
            } else {
                ratingBar.setRating(0);
            }


        }

        /**
         * The subtitle line is hidden when getSeriesLabel returns an empty string.
         */
        public void bindSubtitle(EpgEvent event) {
            String message = event.getSeriesLabel(getActivity());
            if (!TextUtils.isEmpty(message)) {
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(message);
            } else {
                subtitleView.setVisibility(View.GONE);
            }
        }


        @Override
        public int onProvideLayoutId() {
            return R.layout.epg_channel_description;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Guidance guidance) {
            View root = super.onCreateView(inflater, container, guidance);

            // The placeholder is rendered each time the panel view is created.
            placeholderBitmap = LogoRenderer2.renderLogo(getActivity(), LogoRenderer2.LogoStyle.logo_thumb_shadow, getResources().getDimensionPixelOffset(R.dimen.epgchannel_logo_size), null, null);

            guidanceIcon = root.findViewById(R.id.guidance_icon);

            int logo_size = getResources().getDimensionPixelOffset(R.dimen.epgchannel_logo_size);

            guidanceIcon.setImageBitmap(placeholderBitmap);

            // Same transition name that openChildFragment uses for the shared element.
            if (CommonUtils.hasLollipop()) {
                guidanceIcon.setTransitionName("share");
            }
            this.ratingBar = root.findViewById(R.id.guidance_rating);
            this.kinopoiskLogo = root.findViewById(R.id.guidance_kinopoisk_logo);
            this.kinopoiskView = root.findViewById(R.id.guidance_kinopoisk);
            this.imdbLogo = root.findViewById(R.id.guidance_imdb_logo);
            this.imdbView = root.findViewById(R.id.guidance_imdb);
            this.infoView = root.findViewById(R.id.guidance_info);
            this.subtitleView = root.findViewById(R.id.guidance_subtitle);
            this.ageLimitContainer = root.findViewById(R.id.agelimit_container);
            this.awardsContainer = root.findViewById(R.id.awards_container);

            ViewUtils.applyFont(root, ViewUtils.FontStyle.light);
            ViewUtils.applyFont(this.getDescriptionView());

            // Wrap the title and subtitle views; bindEvent applies them again after each text
            // change.
            titleMarquee = new AutoFitText(this.getTitleView());
            subtitleMarquee = new AutoFitText(this.subtitleView);

            return root;
        }

    }
}
