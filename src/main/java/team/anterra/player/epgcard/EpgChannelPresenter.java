/*
 * Shows one EPG programme as a full-width Leanback details row with a rebuilt title bar, a channel
 * header carrying the logo and orb menu, and a collapsible description. createRowViewHolder has to
 * run first, because it finds and stores every view that bindEpgItem, setExpanded, onKey and the
 * posted line check use later. bindEpgItem fills in the texts and markers, then posts
 * linesCheckTask, which measures the description and decides whether the arrow and more button
 * stay visible. Toggling expansion fades the action grid and arrow, then resizes the details frame
 * and the description's line limit under a bounds transition. Row state changes slide the channel
 * header away and back and animate the logo's top margin.
 */
package team.anterra.player.epgcard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import androidx.leanback.widget.DetailsOverviewLogoPresenter;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowPresenter;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.appcompat.content.res.AppCompatResources;
import android.text.Layout;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import team.anterra.player.ApplicationBase;
import team.anterra.player.PlayerFeatures;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.ThemeUtils;
import team.anterra.player.epg.EpgEvent;
import team.anterra.player.overlay.AutoFitText;
import team.anterra.player.overlay.LogoRenderer;
import team.anterra.player.overlay.OrbLayout;
import team.anterra.player.overlay.PosterRotator;
import team.anterra.player.overlay.ViewBuilder;
import team.anterra.player.settings.ProgramItem;
import team.anterra.player.ui.activities.ActivityEpgChannel;
import team.anterra.player.ui.activities.ActivityEpgChannelDescription;
import team.anterra.player.util.CaseUtils;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.DeviceInfo;
import team.anterra.player.util.StringUtils;
import team.anterra.player.util.ViewUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

/**
 * The view fields hold references from the most recent createRowViewHolder call, and the line
 * counters build up on the instance, so the texts, heights and focus reflect that one row.
 */
public class EpgChannelPresenter extends FullWidthDetailsOverviewRowPresenter {



    private FragmentActivity activity;
    private ProgramItem channel;
    private TextView titleText;
    private TextView subtitleText;
    private TextView subtitle2Text;
    private TextView subtitle3Text;
    private TextView descriptionText;

    ViewGroup detailsFrame;
    private FrameLayout ageLimitContainer;

    private ViewGroup actionsBackground;
    private ViewGroup orbMenu;
    private Button moreButton;
    private LinearLayout actionsContainer;
    private int horizontalPadding;
    private View typeSerialView;
    private View typeLiveView;
    private View typeNewView;
    private View channelInfoView;
    /**
     * Screen height in pixels, used as the frame height when the card is expanded or has an
     * extended description.
     */
    private int fullHeight;

    private View arrowView;
    private int titleBackgroundColor;
    private int titleBackgroundSelectedColor;

    /**
     * Starts from a resource value. bindEpgItem adds one for each empty subtitle line, and
     * setExtendedDescription adds five, so collapsed text gets the room the hidden lines free up.
     */
    private int maxDescriptionLines;
    /**
     * Set in onStateChanged after the row leaves the full state, and read there to decide whether
     * the channel header must slide back down.
     */
    private boolean titleHidden =false;
    private boolean playerControlsEnabled;
    private boolean expanded;
    /**
     * True only while the row is in the half state (and before any state change); isLogoMoved
     * reports the opposite.
     */
    private boolean logoAtRest = true;

    private int titleIconBackgroundColor;
    private int titleIconBackgroundSelectedColor;

    private PosterRotator logoPresenter;
    private ImageView leftArrow;
    private ImageView arrowImage;
    private HorizontalGridView actionsGrid;
    private TextView arrowText;
    /**
     * Half the screen width in pixels, used as the vertical distance the channel header slides in
     * onStateChanged.
     */
    private int halfScreenSize;
    private int shortHeight;
    /**
     * Counts the info lines shown above the description; linesCheckTask compares the description's
     * line count against six minus this value.
     */
    private int visibleInfoLines;
    private boolean extendedDescription;
    /**
     * Starts true so that isDescriptionOverflowing reports overflow until linesCheckTask has
     * measured a real layout.
     */
    private boolean descriptionOverflows;
    private int cardBackgroundColor;
    private FrameLayout guidanceBackground;

    /**
     * Subtracted from the logo's top margin in the full state to fine-tune where the logo sits.
     */
    private int logoVerticalCorrection;

    /**
     * Resolves sizes, line limits and theme colours once, with fallbacks when the theme lacks an
     * attribute. No views exist yet, so every view-based method has to wait for
     * createRowViewHolder.
     */
    public EpgChannelPresenter(FragmentActivity activity, ProgramItem channel,
                               Presenter actionsPresenter, DetailsOverviewLogoPresenter logoPresenter,
                               boolean playerControlsEnabled) {
        super(actionsPresenter, logoPresenter);
        this.activity = activity;
        this.channel = channel;
        this.playerControlsEnabled = playerControlsEnabled;

        // Twenty dp converted to pixels, for example 40px at a density of 2; it is used as both
        // the left and the top inset of the actions container.
        this.horizontalPadding = CommonUtils.dpToPx(activity, 20.0F);
        this.halfScreenSize = DeviceInfo.getScreenWidth() / 2;
        this.shortHeight = activity.getResources().getDimensionPixelOffset(R.dimen.epgchannel_description_short_height);
        this.fullHeight = DeviceInfo.getScreenHeight();
        this.maxDescriptionLines = this.activity.getResources().getInteger(R.integer.epg_description_lines);
        this.visibleInfoLines = 1; // title

        this.cardBackgroundColor = ThemeUtils.resolveColor(activity, R.attr.colorEpgCardBackground, R.color.base_brand_secondary);
        this.titleBackgroundColor = ThemeUtils.resolveColor(activity, R.attr.colorTitleBackground, R.color.base_brand);
        this.titleBackgroundSelectedColor = ThemeUtils.resolveColor(activity,R.attr.colorTitleBackgroundSelected, R.color.base_brand);
        this.titleIconBackgroundColor = ThemeUtils.resolveColor(activity,R.attr.colorTitleIconBackground, R.color.base_brand);
        this.titleIconBackgroundSelectedColor = ThemeUtils.resolveColor(activity,R.attr.colorTitleIconBackgroundSelected, R.color.base_brand);

        this.logoVerticalCorrection = this.activity.getResources().
                getDimensionPixelOffset(R.dimen.epgchannelcard_logo_vertical_correction);

        this.expanded = false;
        this.extendedDescription = false;
        this.descriptionOverflows = true;
    }


    /**
     * Picks the short height when hasLessInfo is true and the full screen height otherwise. It
     * needs detailsFrame, so it only works after createRowViewHolder.
     */
    private void setFrameHeight(boolean hasLessInfo) {
        ViewGroup.LayoutParams frameLayoutParams = detailsFrame.getLayoutParams();
        frameLayoutParams.height = (hasLessInfo) ? shortHeight : fullHeight;
        detailsFrame.setLayoutParams(frameLayoutParams);
    }

    /**
     * Builds on Leanback's row view, then rebuilds the action bar, adds the rating container and
     * guidance background, and attaches the channel header next to the row. It also looks up the
     * title, subtitle and description views and fixes the starting frame height, which depends on
     * extendedDescription as it stands at this moment.
     */
    @Override
    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {

        RowPresenter.ViewHolder rowVH = super.createRowViewHolder(parent);

        Context context = parent.getContext();

        actionsBackground = rowVH.
                view.findViewById(R.id.details_overview_actions_background);

        actionsGrid = (HorizontalGridView) rowVH.
                view.findViewById(R.id.details_overview_actions);

        // Adjust action_frame row size
        actionsBackground.setBackgroundColor(titleBackgroundColor);
        // Emptying the background also detaches actionsGrid from it. Without this, adding the grid
        // to the new RelativeLayout would throw, because a view cannot have two parents.
        actionsBackground.removeAllViews();

        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.addView(actionsGrid);
        actionsBackground.addView(relativeLayout);

        View arrowBackView = ViewBuilder.createArrowBackView(context);
        RelativeLayout.LayoutParams backLayoutParams = ViewBuilder.createTitleLayoutParamsEnd(context);
        arrowBackView.setLayoutParams(backLayoutParams);
        relativeLayout.addView(arrowBackView);

        leftArrow = arrowBackView.findViewById(R.id.arrow_left);

        LinearLayout horizontalLayout = new LinearLayout(activity);
        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
        horizontalLayout.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams layoutParams = ViewBuilder.createTitleLayoutParams(context);
        // Pins the group holding the type markers and arrow text to the right edge, centred
        // vertically in the bar.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        horizontalLayout.setLayoutParams(layoutParams);
        relativeLayout.addView(horizontalLayout);

        arrowView = ViewBuilder.createArrowTextView(context);
        horizontalLayout.addView(arrowView);

        arrowImage = arrowView.findViewById(R.id.arrow);
        arrowText = arrowView.findViewById(R.id.arrow_text);

        View markersFrame = activity.getLayoutInflater().inflate(R.layout.include_epg_type, null, false);
        markersFrame.setPadding(0, 0, activity.getResources().getDimensionPixelSize(R.dimen.base_internal_padding_big), 0);
        // Index 0 puts the markers before the arrow text in the horizontal row, with extra padding
        // on their right.
        horizontalLayout.addView(markersFrame, 0);
        typeSerialView = markersFrame.findViewById(R.id.type_serial);
        typeLiveView = markersFrame.findViewById(R.id.type_live);
        typeNewView = markersFrame.findViewById(R.id.type_new);

        RelativeLayout.LayoutParams actionsLayoutParams = (RelativeLayout.LayoutParams) actionsGrid.getLayoutParams();
        actionsLayoutParams.addRule(RelativeLayout.LEFT_OF, arrowImage.getId());

        detailsFrame = rowVH.view.findViewById(R.id.details_frame);
        detailsFrame.setBackgroundColor(cardBackgroundColor);

        guidanceBackground = (FrameLayout) LayoutInflater.from(context).
                inflate(R.layout.guidance_setting_background, null, false);
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout
                .LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayoutParams.gravity = Gravity.BOTTOM;
        guidanceBackground.setLayoutParams(frameLayoutParams);
        // Index 0 draws the guidance background behind the frame's other children, and bottom
        // gravity keeps it at the lower edge. linesCheckTask hides it when the description fits.
        detailsFrame.addView(guidanceBackground, 0);

        actionsContainer = new LinearLayout(context);
        actionsContainer.setOrientation(LinearLayout.VERTICAL);
        int top = activity.getResources().getDimensionPixelOffset(R.dimen.lb_details_v2_actions_height);
        // The top inset is the padding plus the Leanback actions height, so the rating view starts
        // below the title bar. For example, 40px plus a 56px actions height gives 96px.
        actionsContainer.setPadding(horizontalPadding,horizontalPadding + top,0,0);
        detailsFrame.addView(actionsContainer);

        ViewGroup root =(ViewGroup) detailsFrame.getRootView();
        // Turns off clipping at the window root so that views such as the sliding header and the
        // moving logo can draw beyond their parents' bounds.
        root.setClipChildren(false);
        root.setClipToPadding(false);

        // With a null parent the attach flag has no effect, so the header is detached here and
        // added to the row's grandparent further down.
        channelInfoView = activity.getLayoutInflater().inflate(R.layout.epgchannels_description_title, null, true);
        TextView channelName = channelInfoView.findViewById(R.id.channel_name);
        channelName.setText(channel.getName());
        new AutoFitText(channelName).apply();

        // Each status icon stays visible only when SettingsPrefs allows it for this channel;
        // otherwise it is GONE and takes no space.
        channelInfoView.findViewById(R.id.has_catchup).setVisibility(SettingsPrefs.isShowCatchupIconFor(activity,channel) ?
                View.VISIBLE : View.GONE);
        channelInfoView.findViewById(R.id.has_audiotrack).setVisibility(SettingsPrefs.isShowAudiotrackIconFor(activity, channel) ?
                View.VISIBLE : View.GONE);
        channelInfoView.findViewById(R.id.has_parentcontrol).setVisibility(SettingsPrefs.isShowParentControlIconFor(activity, channel) ?
                View.VISIBLE : View.GONE);
        channelInfoView.findViewById(R.id.has_subtitle).setVisibility(SettingsPrefs.isShowSubtitleIconFor(activity, channel) ?
                View.VISIBLE : View.GONE);
        channelInfoView.findViewById(R.id.has_teletext).setVisibility(SettingsPrefs.isShowTeletextIconFor(activity, channel) ?
                View.VISIBLE : View.GONE);
        channelInfoView.findViewById(R.id.has_action).setVisibility(SettingsPrefs.isShowActionIconFor(activity, channel) ?
                View.VISIBLE : View.GONE);
        channelInfoView.findViewById(R.id.has_ads).setVisibility(SettingsPrefs.isShowAdsIconFor(activity, channel) ?
                View.VISIBLE : View.GONE);

        setupOrbMenu(channelInfoView.findViewById(R.id.orb_complex));

        // The rotator draws the channel's logo into the header's logo view on a Handler for the
        // current thread; startLogo and stopLogo drive it later.
        logoPresenter = new PosterRotator(context, new Handler(),
                        channelInfoView.findViewById(R.id.logo), LogoRenderer.LogoStyle.logo_complex_icon_channel_shadow,
                context.getResources().getDimensionPixelOffset(R.dimen.base_logo_width));

        logoPresenter.setSource(channel);

        ViewUtils.applyFont(channelInfoView, ViewUtils.FontStyle.light);
        ViewUtils.applyFont((View) channelInfoView.findViewById(R.id.channel_name));
        ViewUtils.applyFont(channelInfoView.findViewById(androidx.work.R.id.time), ViewUtils.FontStyle.wide_light);

        ((ViewGroup) parent.getParent()).addView(channelInfoView);

        titleHidden = false;

        // These views are found from the window root rather than the row view, so the lookup
        // covers the whole view tree.
        ageLimitContainer = root.findViewById(R.id.agelimit_container);

        titleText = root.findViewById(androidx.work.R.id.title);
        this.moreButton = root.findViewById(R.id.more);

        subtitleText = root.findViewById(R.id.subtitle);
        subtitle2Text = root.findViewById(R.id.subtitle2);
        subtitle3Text = root.findViewById(R.id.subtitle_3);
        descriptionText = root.findViewById(R.id.description);
        // The scrollbar stays off until an expand transition ends; applyExpandedState turns it on
        // and off.
        descriptionText.setVerticalScrollBarEnabled(false);

        ViewUtils.applyFont(root.findViewById(R.id.title_container), ViewUtils.FontStyle.light);
        ViewUtils.applyFont(subtitleText, ViewUtils.FontStyle.light) ;
        ViewUtils.applyFont(subtitle2Text, ViewUtils.FontStyle.light) ;
        ViewUtils.applyFont(subtitle3Text, ViewUtils.FontStyle.light) ;
        ViewUtils.applyFont(descriptionText);
        ViewUtils.applyFont((View) moreButton);


        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpanded(!expanded);
            }
        });

        // The frame starts short unless setExtendedDescription(true) was called before this view
        // holder was created.
        setFrameHeight(!extendedDescription);
        updateExpandIcon();

        return rowVH;
    }

    /**
     * Stays true until linesCheckTask has run against a laid-out description.
     */
    public boolean isDescriptionOverflowing() {
        return descriptionOverflows;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isLogoMoved() {
        return !logoAtRest;
    }


    /**
     * Requires createRowViewHolder to have built orbMenu; before that the call throws a
     * NullPointerException.
     */
    public void requestOrbFocus() {
        orbMenu.requestFocus();
    }

    /**
     * Returns the index of the orb that currently holds focus, or -1 if none does.
     */
    public int getFocusedOrbIndex() {
        // The null check lets callers ask before the orb menu exists; they get -1. The index is a
        // child position, not an orb code.
        if (orbMenu != null) {
            for (int i = 0; i < orbMenu.getChildCount(); i++) {
                if (orbMenu.getChildAt(i).hasFocus()) {
                    return i;
                }
            }
        }
        return -1;
    }


    /**
     * Chooses the less or more icon from the current expanded flag. applyExpandedState calls it
     * when the transition starts, so the icon changes as the resize begins.
     */
    public void updateExpandIcon() {
        Context context = moreButton.getContext();
        Drawable icon = AppCompatResources.getDrawable(
                context, expanded ? R.drawable.ic_less : R.drawable.ic_more);
        moreButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

    }


    /**
     * Orbs are added in a fixed order, search then channel list, then the third orb only when
     * PlayerFeatures' device check passes, and the player controls orb only when enabled. Child
     * indices therefore differ from codes. For example, without the third orb, the player controls
     * orb sits at index 2 but has code 4.
     */
    public void setupOrbMenu(final ViewGroup root) {

        int orbColor = ThemeUtils.resolveColor(activity,R.attr.colorOrb, R.color.base_brand_secondary);
        int colorAccent = ApplicationBase.getAccentColor(activity);

        List<OrbLayout.Orb> orbs = new ArrayList<>();

        // The orb codes below are the values given to onOrbClicked; each code maps to the result set
        // on the activity.
        orbs.add(new OrbLayout.Orb(1, colorAccent,
                AppCompatResources.getDrawable(activity, R.drawable.orb_search)));

        orbs.add(new OrbLayout.Orb(2, orbColor,
                AppCompatResources.getDrawable(activity, R.drawable.orb_listchannels)));

        if (PlayerFeatures.isSamsungDevice(activity)) {
            orbs.add(new OrbLayout.Orb(3, orbColor,
                    AppCompatResources.getDrawable(activity, R.drawable.orb_epg_list)));

        }

        if (playerControlsEnabled) {
            orbs.add(new OrbLayout.Orb(4, orbColor,
                    AppCompatResources.getDrawable(activity, R.drawable.orb_playercontrols)));
        }

        // OrbLayout builds the menu inside root from the array, and clicks come back as codes.
        // Only onOrbClicked does any work; the other callbacks are empty.
        orbMenu = OrbLayout.create(activity, root,
                orbs.toArray(new OrbLayout.Orb[0]),
                new OrbLayout.OrbListener() {
                    @Override
                    public void onShow() {

                    }

                    @Override
                    public void onOrbClicked(int code) {

                        // Codes 1, 2 and 4 each set a fixed result on the activity and finish it.
                        // Code 3 pops the fragment back stack in ActivityEpgChannel, sets a result
                        // and finishes in ActivityEpgChannelDescription, and does nothing in any
                        // other activity. Unknown codes are ignored.
                        switch (code) {
                            case 1:
                                activity.setResult(1008);
                                activity.finish();
                                break;
                            case 2:
                                activity.setResult(1001);
                                activity.finish();
                                break;
                            case 3:

                                if (activity instanceof ActivityEpgChannel) {

                                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                                    fragmentManager.popBackStack();

                                } else if (activity instanceof ActivityEpgChannelDescription){

                                    activity.setResult(1007);
                                    activity.finish();

                                }
                                break;
                            case 4:
                                activity.setResult(1006);
                                activity.finish();
                                break;

                        }
                    }

                    @Override
                    public void onOrbFocusChanged(int orbId, boolean hasFocus) {

                    }

                    @Override
                    public void onHide() {

                    }

                    @Override
                    public void onDismiss() {

                    }
                });

        // Making the menu focusable, in touch mode too, lets requestOrbFocus move focus onto it.
        orbMenu.setFocusable(true);
        orbMenu.setFocusableInTouchMode(true);
    }

   /**
    * Does nothing until createRowViewHolder has created the rotator.
    */
   public void startLogo() {
        if (logoPresenter != null) logoPresenter.start();
    }

    public void stopLogo() {
        if (logoPresenter != null) logoPresenter.stop();
    }

    /**
     * Fills the card from one event and must follow createRowViewHolder. The counters are never
     * reset here, so each call adds to visibleInfoLines and maxDescriptionLines on top of earlier
     * calls.
     */
    public void bindEpgItem(EpgEvent event) {

        Context context = titleText.getContext();
        int titleSize = titleText.getContext().getResources().getDimensionPixelOffset(R.dimen.epgchannel_title_textsize);

        // The icon is built at the title text size so the age badge matches the title. With no
        // icon the container is GONE and takes no space.
        View iconView = event.createView(context, ageLimitContainer, titleSize);
        if (iconView != null) {
            ageLimitContainer.setVisibility(View.VISIBLE);
            ageLimitContainer.addView(iconView);
        } else {
            ageLimitContainer.setVisibility(View.GONE);
        }

        String line2 = event.getSeriesLabel(context);
        String line3 = event.getFullInfo();
        // Ratings and reviews are joined with a bullet; the result decides whether the third
        // subtitle line is shown.
        String line4 = StringUtils.join(" \u2022 ", new String[]{
                 event.ratings.getDelimeterDefaultValue(),
                 event.reviews.getDelimeterDefaultValue()
        });

        titleText.setText(CaseUtils.toDisplayCaseStrict(context,event.getOriginalLine()));

        // Each present line is shown and counted in visibleInfoLines; each empty line is hidden
        // and gives its row to the description instead. For example, with a resource limit of 3,
        // the title and only line2 present: visibleInfoLines becomes 2 and maxDescriptionLines
        // becomes 5.
        if (!TextUtils.isEmpty(line2)) {
            subtitleText.setVisibility(View.VISIBLE);
            subtitleText.setText(line2);
            visibleInfoLines = visibleInfoLines + 1;
        } else {
            subtitleText.setVisibility(View.GONE);
            maxDescriptionLines = maxDescriptionLines + 1;
        }

        if (!TextUtils.isEmpty(line3)) {
            subtitle2Text.setVisibility(View.VISIBLE);
            subtitle2Text.setText(line3);
            visibleInfoLines = visibleInfoLines + 1;
        } else {
            subtitle2Text.setVisibility(View.GONE);
            maxDescriptionLines = maxDescriptionLines + 1;
        }

        if (!TextUtils.isEmpty(line4)) {
            subtitle3Text.setVisibility(View.VISIBLE);
            subtitle3Text.setText(line4);
            visibleInfoLines = visibleInfoLines + 1;
        } else {
            subtitle3Text.setVisibility(View.GONE);
            maxDescriptionLines = maxDescriptionLines + 1;
        }


        descriptionText.setText(event.getMetaLine());
        arrowText.setText(event.getTimeInfo());

        // The title is forced onto one line before auto-fitting, so long titles never wrap into
        // the subtitle area.
        titleText.setSingleLine();
        (new AutoFitText(titleText)).apply();
        (new AutoFitText(subtitleText)).apply();
        (new AutoFitText(subtitle2Text)).apply();
        (new AutoFitText(subtitle3Text)).apply();
        // Applied after all three subtitle checks, so the limit includes every line freed by empty
        // subtitles.
        descriptionText.setMaxLines(maxDescriptionLines);

        ViewGroup container = getActionsContainer();

        // Clearing first means rebinding replaces the rating view instead of stacking another one.
        container.removeAllViews();
        container.addView(ViewBuilder.createRatingView(context, event));

        // Each type marker shows only when its event field has a non-empty default value.
        typeLiveView.setVisibility(!TextUtils.isEmpty(event.liveMarker.getDefaultValue()) ? View.VISIBLE : View.GONE);
        typeNewView.setVisibility(!TextUtils.isEmpty(event.newMarker.getDefaultValue()) ? View.VISIBLE : View.GONE);
        typeSerialView.setVisibility(!TextUtils.isEmpty(event.subGenre.getDefaultValue()) ? View.VISIBLE : View.GONE);

        // Posted so it runs after the next layout pass, when getLayout reflects the new text and
        // line limit; run at once, it could see a null or stale layout.
        descriptionText.post(linesCheckTask);


    }

    /**
     * The flag is stored before animating because both the fade direction and applyExpandedState
     * read the field.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        animateExpandToggle();

    }

    /**
     * Returns false only for centre, enter, back and dpad left, leaving those keys to the caller.
     * Up and down scroll the description by 50px when it can move that way, and every other key,
     * including up and down, is consumed.
     */
    public boolean onKey(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BACK:
                return false;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return false;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (descriptionText.canScrollVertically(-1)) {
                    descriptionText.scrollBy(0, -50);
                } else {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (descriptionText.canScrollVertically(1)) {
                    descriptionText.scrollBy(0, 50);
                } else {
                    return true;
                }
                break;
        }
        return true;
    }

    /**
     * When expanding, fadeOut is 1, so the action grid and arrow go from alpha 1 to 0; collapsing
     * runs 0 to 1. The layout change waits for the fade to end. Below KitKat there is no fade and
     * the state is applied at once.
     */
    private void animateExpandToggle() {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {

            int fadeOut = expanded ? 1 : 0;

            ObjectAnimator animatorActions = ObjectAnimator.ofFloat(actionsGrid, View.ALPHA, fadeOut, 1 - fadeOut);
            ObjectAnimator animatorArrow = ObjectAnimator.ofFloat(arrowImage, View.ALPHA, fadeOut, 1 - fadeOut);

            ArrayList<Animator> animators = new ArrayList<>();
            animators.add(animatorActions);
            animators.add(animatorArrow);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(animators);
            animatorSet.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    applyExpandedState();
                }
            });
            animatorSet.start();
        } else {
            applyExpandedState();
        }
    }

    /**
     * beginDelayedTransition has to come before the height and line changes below, so ChangeBounds
     * can record the start bounds and animate to the new ones over 350ms. Below KitKat the change
     * is instant.
     */
    private void applyExpandedState() {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            Transition descriptionTransition = new TransitionSet()
                    .addTransition(new ChangeBounds())
                    .setDuration(350)
                    .setInterpolator(new FastOutSlowInInterpolator())
                    .addListener(new Transition.TransitionListener() {
                        @Override
                        public void onTransitionStart(Transition transition) {
                            updateExpandIcon();
                        }

                        @Override
                        public void onTransitionEnd(Transition transition) {
                            if (expanded) {
                                descriptionText.setVerticalScrollBarEnabled(true);
                                descriptionText.setScrollbarFadingEnabled(false);
                                descriptionText.invalidate();
                            }
                        }

                        @Override
                        public void onTransitionCancel(Transition transition) {

                        }

                        @Override
                        public void onTransitionPause(Transition transition) {

                        }

                        @Override
                        public void onTransitionResume(Transition transition) {

                        }
                    });

            ViewGroup root = (ViewGroup) detailsFrame.getRootView();
            TransitionManager.beginDelayedTransition(root, descriptionTransition);
        }

        // Expanded always uses the full screen height. Collapsed uses the full height with an
        // extended description and the short height otherwise.
        int frameHeight =  fullHeight;

        if (expanded) {
            // Unlimited lines plus a scrolling movement method let the whole text lay out and
            // scroll inside its bounds, which onKey relies on for up and down.
            descriptionText.setMaxLines(Integer.MAX_VALUE);
            descriptionText.setMovementMethod(new ScrollingMovementMethod());
            moreButton.setText(R.string.less);
            actionsBackground.setBackgroundColor(titleBackgroundSelectedColor);

            leftArrow.setBackgroundColor(titleIconBackgroundSelectedColor);
            arrowImage.setBackgroundColor(titleIconBackgroundSelectedColor);
        } else {
            frameHeight = extendedDescription ? fullHeight :shortHeight;
            descriptionText.setMaxLines(maxDescriptionLines);
            // Removing the movement method and scrollbar returns the text to a plain, clipped
            // block at the collapsed line limit.
            descriptionText.setMovementMethod(null);
            descriptionText.setVerticalScrollBarEnabled(false);
            descriptionText.setScrollbarFadingEnabled(true);

            moreButton.setText(R.string.more);
            actionsBackground.setBackgroundColor(titleBackgroundColor);

            leftArrow.setBackgroundColor(titleIconBackgroundColor);
            arrowImage.setBackgroundColor(titleIconBackgroundColor);
        }

        ViewGroup.LayoutParams frameLayoutParams = detailsFrame.getLayoutParams();

        frameLayoutParams.height = frameHeight;
        detailsFrame.setLayoutParams(frameLayoutParams);
    }

    public LinearLayout getActionsContainer() {
        return actionsContainer;
    }

    /**
     * Each call with true adds five lines; false clears the flag without lowering the limit. The
     * frame height changes only at the next createRowViewHolder or applyExpandedState.
     */
    public void setExtendedDescription(boolean value) {
        this.extendedDescription = value;
        if (this.extendedDescription) this.maxDescriptionLines = maxDescriptionLines + 5;
    }

    /**
     * Counts the laid-out description lines and calls it overflowing above six minus
     * visibleInfoLines. For example, the title plus two subtitles gives 3, so four lines overflow.
     * INVISIBLE keeps the arrow's space. When the last line has no ellipsis the whole text fits,
     * so the more button and guidance background are hidden; nothing here shows them again.
     */
    Runnable linesCheckTask  = new Runnable() {
        @Override
        public void run() {
            Layout layout = descriptionText.getLayout();

            if (layout != null) {
                int lines = layout.getLineCount();

                descriptionOverflows = (lines > 6 - visibleInfoLines);
                arrowImage.setVisibility(descriptionOverflows || PlayerFeatures.isArrowAlwaysShown() ?
                        View.VISIBLE : View.INVISIBLE);

                if (lines > 0) {
                    if (layout.getEllipsisCount(lines - 1) == 0) {
                        moreButton.setVisibility(View.GONE);
                        guidanceBackground.setVisibility(View.GONE);
                    }
                }
            }
        }
    };

    /**
     * Places the logo by animating its top margin over 300ms from the current value to a target
     * set by the row state. Small gives 0. Full centres the logo's height on the blank area's
     * lower edge, less the correction; for example, 200 − 100/2 − 10 = 140. Half places it below
     * the blank area, actions bar and description margin.
     */
    @Override
    protected void onLayoutLogo(ViewHolder viewHolder, int oldState, boolean logoChanged) {

        final View logoView = viewHolder.getLogoViewHolder().view;

        final ViewGroup.MarginLayoutParams marginLayoutParams =
                (ViewGroup.MarginLayoutParams) logoView.getLayoutParams();
        marginLayoutParams.setMarginStart(logoView.getResources().
                getDimensionPixelSize(R.dimen.epgchannel_logo_margin_left));

        int targetTopMargin;

        switch (viewHolder.getState()) {
            case FullWidthDetailsOverviewRowPresenter.STATE_SMALL:
                targetTopMargin = 0;
                break;
            case FullWidthDetailsOverviewRowPresenter.STATE_FULL:
            default:
                targetTopMargin = logoView.getResources().getDimensionPixelSize(R.dimen.lb_details_v2_blank_height) -
                        marginLayoutParams.height / 2 - logoVerticalCorrection;
                break;
            case FullWidthDetailsOverviewRowPresenter.STATE_HALF:
                targetTopMargin = logoView.getResources().getDimensionPixelSize(R.dimen.lb_details_v2_blank_height) +
                        logoView.getResources().getDimensionPixelSize(R.dimen.lb_details_v2_actions_height) +
                        logoView.getResources().getDimensionPixelSize(R.dimen.lb_details_v2_description_margin_top);
                break;
        }

        // Each frame writes into the same layout params object and sets it again so the view is
        // laid out anew with the changed margin.
        ValueAnimator logoTransition = ValueAnimator.ofInt(marginLayoutParams.topMargin, targetTopMargin);
        logoTransition.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                marginLayoutParams.topMargin = (int) animation.getAnimatedValue();
                logoView.setLayoutParams(marginLayoutParams);
            }
        });
        logoTransition.setInterpolator(new AccelerateInterpolator());
        logoTransition.setDuration(300);

        logoTransition.start();

    }

    /**
     * Leaving the full state fades the channel header out and slides it up by halfScreenSize over
     * 200ms, with the arrow pointing up. Any other change slides it back only if it was hidden.
     * The translations are relative, so each up is undone by exactly one down. clearAnimation runs
     * before a new slide starts.
     */
    @Override
    protected void onStateChanged(ViewHolder viewHolder, int oldState) {
        super.onStateChanged(viewHolder, oldState);
        channelInfoView.clearAnimation();
        if (oldState == FullWidthDetailsOverviewRowPresenter.STATE_FULL) {
            channelInfoView.animate()
                    .alpha(0)
                    .translationYBy(-halfScreenSize)
                    .setStartDelay(0)
                    .setDuration(200)
                    .start();
            arrowImage.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.ic_arrow_up));
        } else {
            if (titleHidden) {
                channelInfoView.animate()
                        .alpha(1)
                        .translationYBy(halfScreenSize)
                        .setStartDelay(0)
                        .setDuration(200)
                        .start();
            }
            arrowImage.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.ic_arrow_down));
        }

        // Tracks whether the channel info is currently slid up, so it slides back down only once.
        titleHidden = oldState == FullWidthDetailsOverviewRowPresenter.STATE_FULL;
        // Read through isLogoMoved, which is true whenever the row is not in the half state.
        logoAtRest = viewHolder.getState() == FullWidthDetailsOverviewRowPresenter.STATE_HALF;
    }


}
