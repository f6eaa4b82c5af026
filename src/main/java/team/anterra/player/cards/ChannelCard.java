/*
 * Renders one channel as a card: a logo loaded by a PosterRotator, the channel name, a row of
 * feature icons chosen by SettingsPrefs, and the first EPG entry with a progress bar, time texts
 * and an optional age-limit view. The constructor computes pixel sizes and creates both
 * AutoFitText helpers before calling initViews, which uses those sizes and attaches the helpers to
 * the name and program views. bindChannel may run again on the same card; it keeps the logo loader
 * for an unchanged channel and hides the program area when no EPG entry is found.
 */
package team.anterra.player.cards;

import android.content.Context;
import android.os.Handler;
import androidx.leanback.widget.BaseCardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class ChannelCard extends BaseCardView {

    private ImageView logo;
    private ProgressBar progressBar;
    private TextView channelName;
    private TextView channelProgram;
    private ImageView hasSubtitle;
    private ImageView hasTeletext;
    private TextView epgLeft;
    private TextView epgTime;
    private View hasCatchup;
    private View hasAudioTrack;
    private View hasParentControl;
    private ImageView hasAction;
    private ImageView hasAds;

    /**
     * Kept between binds so the logo of an unchanged channel is not loaded again.
     */
    PosterRotator logoLoader;
    Handler handler;

    AutoFitText channelFocusHelper;
    AutoFitText programFocusHelper;
    private View epgTimeContainer;
    private View epgProgramContainer;
    private FrameLayout epgAgeLimitContainer;

    int unfocusedColor;
    int focusedColor;

    int subtitleHeight;
    int logoWidth;
    int logoHeight;

    private ViewGroup detailContainer;

    /**
     * Field initializers run before the constructor body, so this listener exists when initViews
     * registers it; it needs both helpers and detailContainer, which are all set by the end of
     * initViews.
     */
    OnFocusChangeListener focusListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {

            if (hasFocus) {
                channelFocusHelper.onFocusGained();
                programFocusHelper.onFocusGained();
                detailContainer.setBackgroundColor(focusedColor);
            } else {
                channelFocusHelper.onFocusLost();
                programFocusHelper.onFocusLost();
                detailContainer.setBackgroundColor(unfocusedColor);
            }
        }
    };

    public ChannelCard(Context context, Handler h) {
        super(context);
        setFocusable(true);
        handler = h;

        unfocusedColor = ThemeUtils.resolveColor(context,
                R.attr.colorCardChannelShortDetailsBackground, R.color.base_brand_additional);
        focusedColor = ThemeUtils.resolveColor(context,
                R.attr.colorCardChannelShortDetailsSelectedBackground, R.color.base_brand_selected);

        ThemeUtils.resolveColor(context,
                R.attr.colorSplittedText, R.color.base_highlight);
        ThemeUtils.resolveColor(context,
                R.attr.colorNotSplittedText, R.color.white_soft);

        subtitleHeight = context.getResources().getDimensionPixelOffset(R.dimen.card_base_subtitle);

        logoWidth = context.getResources().getDimensionPixelOffset(R.dimen.base_logo_width);
        // Height follows from width by a fixed ratio; a width of 200 px gives 200 / 1.7391304 =
        // 115 px once the cast drops the fraction.
        logoHeight = (int) (logoWidth / 1.7391304f);

        // Created before initViews, which attaches them to the name and program text views.
        channelFocusHelper = new AutoFitText();
        programFocusHelper = new AutoFitText();

        initViews();
    }

    private void showProgram(EpgEvent epg, Long time) {
        // The bar's maximum is the event length and its progress is the time elapsed since the
        // start, both in the units of the EPG times; for an event from 1000 to 4600 seen at 2800,
        // the maximum is 3600 and the progress 1800, half full.
        int start = (int)(epg.getEndTime() - epg.getStartTime());
        int current = (int)(time - epg.getStartTime());
        progressBar.setMax(start);
        progressBar.setProgress(current);
        epgTimeContainer.setVisibility(VISIBLE);
        epgTime.setText(TimeFormatter.formatTime(epg.getStartTime()));
        epgLeft.setText(TimeFormatter.formatTimeRange(epg.getStartTime(), epg.getEndTime()));
        progressBar.setVisibility(VISIBLE);
        epgProgramContainer.setVisibility(VISIBLE);
        channelProgram.setText(epg.getDisplayTitle());

        // The age-limit view is built again on every call, and the container is emptied first so a
        // reused card never stacks views from earlier binds. When the event yields no view, the
        // container is hidden.
        View view = epg.createView(getContext(), epgAgeLimitContainer, subtitleHeight);
        epgAgeLimitContainer.removeAllViews();
        if (view != null) {
            epgAgeLimitContainer.setVisibility(VISIBLE);
            epgAgeLimitContainer.addView(view);
        } else {
            epgAgeLimitContainer.setVisibility(GONE);
        }

        epgAgeLimitContainer.requestLayout();
    }

    private void hideProgram() {
        // INVISIBLE rather than GONE keeps the space of these views, so the card keeps its height
        // whether or not a program is shown.
        progressBar.setVisibility(INVISIBLE);
        channelProgram.setText("");
        epgTimeContainer.setVisibility(INVISIBLE);
        epgProgramContainer.setVisibility(INVISIBLE);
    }

    public void initViews() {
        setCardType(BaseCardView.CARD_TYPE_MAIN_ONLY);
        LayoutInflater.from(getContext()).inflate(R.layout.card_virtual_channel_short, this);

        setOnFocusChangeListener(focusListener);

        logo = (ImageView) findViewById(R.id.logo);
        // The width is logoWidth plus logoHeight and the height is logoHeight, both computed in
        // the constructor before this runs.
        logo.setLayoutParams(new LinearLayout.LayoutParams(logoWidth + logoHeight, logoHeight));
        detailContainer = (ViewGroup) findViewById(R.id.detail_container);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        channelName = (TextView) findViewById(R.id.channel_name);
        epgTimeContainer = findViewById(R.id.epg_time_container);
        epgTime = (TextView) findViewById(R.id.epg_time);
        epgLeft = (TextView) findViewById(R.id.epg_left);
        epgProgramContainer = findViewById(R.id.epg_program_container);
        epgAgeLimitContainer = (FrameLayout) findViewById(R.id.epg_agelimit_container);
        channelProgram = (TextView) findViewById(R.id.channel_program);
        hasCatchup = findViewById(R.id.has_catchup);
        hasAudioTrack = findViewById(R.id.has_audiotrack);
        hasParentControl = findViewById(R.id.has_parentcontrol);
        hasSubtitle = (ImageView) findViewById(R.id.has_subtitle);
        hasTeletext = (ImageView) findViewById(R.id.has_teletext);
        hasAction = (ImageView) findViewById(R.id.has_action);
        hasAds = (ImageView) findViewById(R.id.has_ads);
        channelFocusHelper.attach(channelName);
        programFocusHelper.attach(channelProgram);
        ViewUtils.applyFont(this);
    }

    public void bindChannel(ChannelItem2 channel, EpgBuilder epgBuilder) {
        Context context = getContext();

        ProgramItem program = channel.getChannel();

        // logo
        if (logoLoader == null ||
            (logoLoader != null && !logoLoader.getSource().isSameAs(program))) {
            // Reached only when there is no loader or its source is a different program; a rebind
            // to the same channel keeps the old loader and the logo it shows.
            logoLoader = new PosterRotator(context, handler, logo,
                LogoRenderer.LogoStyle.logo_complex_icon_channel, logoWidth);
            logoLoader.setSource(program);
        }
        channelName.setText(program.getName());
        // Each icon is shown, or removed from layout, by its own SettingsPrefs check for this
        // program.
        hasCatchup.setVisibility(SettingsPrefs.isShowCatchupIconFor(context, program) ? VISIBLE : GONE);
        hasAudioTrack.setVisibility(SettingsPrefs.isShowAudiotrackIconFor(context, program) ? VISIBLE : GONE);
        hasParentControl.setVisibility(SettingsPrefs.isShowParentControlIconFor(context, program) ? VISIBLE : GONE);
        hasSubtitle.setVisibility(SettingsPrefs.isShowSubtitleIconFor(context, program) ? VISIBLE : GONE);
        hasTeletext.setVisibility(SettingsPrefs.isShowTeletextIconFor(context, program) ? VISIBLE : GONE);
        hasAction.setVisibility(SettingsPrefs.isShowActionIconFor(context, program) ? VISIBLE : GONE);
        hasAds.setVisibility(SettingsPrefs.isShowAdsIconFor(context, program) ? VISIBLE : GONE);

        ArrayList<EpgEvent> epgs = null;
        if (epgBuilder != null) {
            // Entries are looked up by the program's uid as a string; a null builder counts as no
            // entries.
            epgs = epgBuilder.getEntries(program.getUid().toString());
        }
        if (epgs != null && epgs.size() > 0) {
            // Only the first entry is shown, measured against the channel selector's time;
            // epgBuilder is non-null here because epgs can only be non-null when it is.
            showProgram(epgs.get(0), epgBuilder.getChannelSelector().getTime());
        } else {
            hideProgram();
        }
    }
}
