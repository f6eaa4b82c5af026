/*
 * A leanback card that shows one channel: its number, name and logo, the current EPG event with
 * start, end, day, time left and a progress bar, and a row of feature icons. bindChannel stores
 * the channel and EPG source in one reused Runnable and posts it to the handler passed to the
 * constructor, so the views change only when that handler runs it. The logo falls back to a
 * placeholder only when a different channel is bound. Focus changes start and stop the text
 * fitting of the name and EPG title. Every constructor overwrites the static text sizes shared by
 * all instances.
 */
package team.anterra.player.cards;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import androidx.leanback.widget.BaseCardView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import team.anterra.player.SettingsPrefs;
import team.anterra.player.ThemeUtils;
import team.anterra.player.epg.EpgBuilder;
import team.anterra.player.epg.EpgEvent;
import team.anterra.player.overlay.AutoFitText;
import team.anterra.player.overlay.LogoRenderer;
import team.anterra.player.overlay.PosterRotator;
import team.anterra.player.settings.ProgramItem;
import team.anterra.player.util.TimeFormatter;
import team.anterra.player.util.ViewUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class ChannelCard2 extends BaseCardView {
    /**
     * Static, so all cards share these sizes and the last card constructed sets them; run()
     * applies channelNameTextSize to the number text in pixels.
     */
    static int subtitleTextSize;
    static int channelNameTextSize;
    /**
     * One binder per card, reused on every bind; posting it again reruns it with whatever data
     * setData stored last.
     */
    ChannelBinder binder = new ChannelBinder();
    /**
     * These two helpers are replaced in initView by ones tied to the name and EPG title views.
     */
    AutoFitText channelNameMarquee = new AutoFitText();
    AutoFitText epgTitleMarquee = new AutoFitText();
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean z) {
            AutoFitText marquee = ChannelCard2.this.channelNameMarquee;
            if (z) {
                marquee.onFocusGained();
                ChannelCard2.this.epgTitleMarquee.onFocusGained();
                return;
            }
            marquee.onFocusLost();
            ChannelCard2.this.epgTitleMarquee.onFocusLost();
        }
    };
    private TextView channelNumber;
    private TextView channelName;
    private ImageView channelLogo;
    private ImageView catchupIcon;
    private ImageView audioIcon;
    private ImageView parentalIcon;
    private ImageView subtitleIcon;
    private ImageView teletextIcon;
    private ImageView actionIcon;
    private ImageView adsIcon;
    private LinearLayout epgContainer;
    private LinearLayout epgTimeContainer;
    private TextView epgTitle;
    private TextView epgStart;
    private TextView epgEnd;
    private TextView epgLeft;
    private TextView epgDay;
    private ProgressBar progress;
    private View epgList;
    private FrameLayout ageLimitContainer;
    private PosterRotator logoLoader;
    private Handler handler;
    /**
     * Colour for the channel number when the program has multiple sources; the other field is used
     * when it has one.
     */
    int splittedTextColor;
    int notSplittedTextColor;

    public ChannelCard2(Context context, Handler handler) {
        super(context);
        this.splittedTextColor = ThemeUtils.resolveColor(context, R.attr.colorSplittedText, R.color.base_highlight);
        this.notSplittedTextColor = ThemeUtils.resolveColor(context, R.attr.colorNotSplittedText, R.color.white_soft);
        setFocusable(true);
        // The handler must be set before initView, because the logo loader is built there with
        // this handler.
        this.handler = handler;
        initView();
        Resources resources = context.getResources();
        // For example, a logo height of 52 px gives a channel number text size of 52 / 2.6 = 20 px
        // after truncation to int.
        subtitleTextSize = resources.getDimensionPixelOffset(R.dimen.card_base_subtitle);
        // Number text size is derived from the logo height
        channelNameTextSize = (int) ((((float) resources.getDimensionPixelSize(R.dimen.card_base_logo_height)) / 2.6f));
    }

    /**
     * Progress is measured in milliseconds from the event start, and the remaining time is in
     * whole seconds. For example, an event from 10:00 to 11:00 with now at 10:15 gives max
     * 3,600,000, progress 900,000 and (3,600,000 - 900,000) / 1000 = 2700 seconds left.
     */
    private void bindEpg(EpgEvent epgEvent, Long now) {
        epgContainer.setVisibility(View.VISIBLE);
        epgTimeContainer.setVisibility(View.VISIBLE);
        epgTitle.setText(epgEvent.getDisplayTitle());
        epgStart.setText(TimeFormatter.formatTime(epgEvent.getStartTime().longValue()));
        epgEnd.setText(TimeFormatter.formatTime(epgEvent.getEndTime().longValue()));
        epgDay.setText(TimeFormatter.formatDay(epgEvent.getStartTime().longValue()) + " \u2022");
        int ms = (int) (epgEvent.getEndTime() - epgEvent.getStartTime());
        int progressMs = (int) (now - epgEvent.getStartTime());
        long rem_s = (ms - progressMs) / 1000L;
        progress.setMax(ms);
        progress.setProgress(progressMs);
        epgLeft.setText(TimeFormatter.formatDuration(Long.valueOf(rem_s)));
        // The age-limit view is built first and the container is then cleared, so a badge left
        // from the previously bound event never stays; a null view hides the container.
        View ageLimitView = epgEvent.createView(getContext(), ageLimitContainer, subtitleTextSize);
        ageLimitContainer.removeAllViews();
        if (ageLimitView != null) {
            ageLimitContainer.setVisibility(VISIBLE);
            ageLimitContainer.addView(ageLimitView);
        } else {
            ageLimitContainer.setVisibility(GONE);
        }
        ageLimitContainer.requestLayout();
    }

    /**
     * The age-limit container is hidden too, so a badge from an earlier event does not stay
     * visible without its EPG block.
     */
    private void hideEpg() {
        ageLimitContainer.setVisibility(GONE);
        epgContainer.setVisibility(View.GONE);
        epgTimeContainer.setVisibility(View.GONE);
    }

    public void initView() {
        setCardType(CARD_TYPE_MAIN_ONLY);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.card_virtual_channel, this);
        setOnFocusChangeListener(this.focusListener);
        this.channelNumber = findViewById(R.id.channel_number);
        this.channelName = findViewById(R.id.channel_name);
        this.channelLogo = findViewById(R.id.channel_logo);
        this.catchupIcon = findViewById(R.id.has_catchup);
        this.audioIcon = findViewById(R.id.has_audiotrack);
        this.parentalIcon = findViewById(R.id.has_parentcontrol);
        this.subtitleIcon = findViewById(R.id.has_subtitle);
        this.teletextIcon = findViewById(R.id.has_teletext);
        this.actionIcon = findViewById(R.id.has_action);
        this.adsIcon = findViewById(R.id.has_ads);
        this.epgContainer = findViewById(R.id.epg_container);
        this.epgTimeContainer = findViewById(R.id.epg_time_container);
        this.epgTitle = findViewById(R.id.epg_title);
        this.epgStart = findViewById(R.id.epg_start);
        this.epgEnd = findViewById(R.id.epg_end);
        this.epgLeft = findViewById(R.id.epg_left);
        this.progress = findViewById(R.id.progress);
        this.epgDay = findViewById(R.id.epg_day);
        this.epgList = findViewById(R.id.epg_list);
        this.ageLimitContainer = findViewById(R.id.epg_agelimit_container);
        // Replaces the field defaults so the fitting helpers act on the views just found in the
        // inflated layout.
        this.channelNameMarquee = new AutoFitText(this.channelName);
        this.epgTitleMarquee = new AutoFitText(this.epgTitle);
        this.logoLoader = new PosterRotator(getContext(), this.handler, this.channelLogo, LogoRenderer.LogoStyle.logo_icon, getContext().getResources().getDimensionPixelOffset(R.dimen.base_logo_width));
        ViewUtils.applyFont(view);
    }

    /**
     * The logo reset runs at once on the caller's thread, but the text, EPG and icons update only
     * when the handler runs the binder. If bound twice before that, both posted runs show the
     * second channel.
     */
    public void bindChannel(ChannelItem channelItem, EpgBuilder epgBuilder) {
        // An exception thrown while comparing channels is printed, and the binding still goes on.
        try {
            // Reset the logo only when a different channel gets bound
            if (this.binder == null || this.binder.channel == null || !this.binder.channel.getChannel().isSameAs(channelItem.getChannel())) {
                logoLoader.showPlaceholder();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        binder.setData(channelItem, epgBuilder);
        handler.post(binder);
    }

    /**
     * Acts on the card passed in, not on this one: it clears the logo animation and stops that
     * card's logo loader.
     */
    public void recycle(ChannelCard2 card) {
        if(card != null) {
            card.channelLogo.clearAnimation();
            if (card.logoLoader!=null) card.logoLoader.stop();
        }
    }

    /**
     * setData and run share the channel and epgRepository fields; run reads them on the handler's
     * thread whenever the posted task executes.
     */
    private class ChannelBinder implements Runnable {
        public ChannelItem channel;
        EpgBuilder epgRepository;

        public synchronized void setData(ChannelItem i, EpgBuilder repo) {
            channel = i;
            epgRepository = repo;
        }

        @Override
        public void run() {
            // The logo source is set on every run, even when the placeholder was not shown because
            // the channel is unchanged.
            ProgramItem program = channel.getChannel();
            Context ctx = catchupIcon.getContext();
            logoLoader.setSource(program);
            channelNumber.setText(program.getNumber());
            channelNumber.setTextColor(program.hasMultipleSources() ?  splittedTextColor : notSplittedTextColor);
            channelName.setText(program.getName());
            channelNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, channelNameTextSize);
            // With no EPG source the entries stay null, and the card takes the same path as an
            // empty list.
            ArrayList<EpgEvent> entries = null;
            if(epgRepository != null)
                entries = epgRepository.getEntries(program.getUid().toString());
            // Only the first entry is shown as the current event; it is also stored on the item,
            // and a null or empty list hides the EPG block and clears that event.
            if (entries != null && entries.size() > 0) {
                EpgEvent epgEvent = entries.get(0);
                bindEpg(epgEvent, epgRepository.getChannelSelector().getTime());
                channel.currentEvent = epgEvent;
            } else {
                hideEpg();
                channel.currentEvent = null;
            }
            // Each indicator is shown or hidden on every run, so a recycled card keeps nothing
            // from the channel it showed before.
            epgList.setVisibility(channel.hasPrograms() ? View.VISIBLE : View.GONE);
            catchupIcon.setVisibility(SettingsPrefs.isShowCatchupIconFor(ctx, program) ? View.VISIBLE : View.GONE);
            audioIcon.setVisibility(SettingsPrefs.isShowAudiotrackIconFor(ctx, program) ? View.VISIBLE : View.GONE);
            parentalIcon.setVisibility(SettingsPrefs.isShowParentControlIconFor(ctx, program) ? View.VISIBLE : View.GONE);
            subtitleIcon.setVisibility(SettingsPrefs.isShowSubtitleIconFor(ctx, program) ? View.VISIBLE : View.GONE);
            teletextIcon.setVisibility(SettingsPrefs.isShowTeletextIconFor(ctx, program) ? View.VISIBLE : View.GONE);
            actionIcon.setVisibility(SettingsPrefs.isShowActionIconFor(ctx, program) ? View.VISIBLE : View.GONE);
            adsIcon.setVisibility(SettingsPrefs.isShowAdsIconFor(ctx, program) ? View.VISIBLE : View.GONE);
        }
    }
}
