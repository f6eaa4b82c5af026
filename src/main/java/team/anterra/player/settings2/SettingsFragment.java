/*
 * Builds the Leanback settings screens of the player. One top-level screen shows a different
 * section of rows depending on a mode code passed in its arguments. Nested static screens cover
 * remote keys, menu transparency, EPG screens, the web browser, date and time, EPG depth, fonts
 * and info icons. Every screen starts its list with the version row and then adds only the rows
 * whose PlayerFeatures flag is on. A click maps the row id to a ChoiceFragment, an input dialog or
 * a child screen pushed with add(). Choice callbacks write straight to SettingsPrefs, and most
 * screens rewrite their row descriptions from SettingsPrefs in onResume.
 */
package team.anterra.player.settings2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidanceStylist.Guidance;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedAction.Builder;
import androidx.leanback.widget.GuidedActionsStylist;
import androidx.appcompat.content.res.AppCompatResources;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Patterns;

import java.util.List;

import media.player.engine.DecoderType;
import team.anterra.player.ActivityMain;
import team.anterra.player.ApplicationBase;
import team.anterra.player.OptionLabels;
import team.anterra.player.PlayerFeatures;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.ThemeUtils;
import team.anterra.player.settings.menu.ChannelAction;
import team.anterra.player.settings.menu.DpadMode;
import team.anterra.player.settings.menu.EpgAction;
import team.anterra.player.settings.menu.MenuTransparency;
import team.anterra.player.settings.menu.ShowAction;
import team.anterra.player.epgcard.ChoiceFragment;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.DeviceInfo;
import team.anterra.player.util.DialogHelper;
import team.anterra.player.util.StringUtils;
import team.anterra.player.util.ToastUtils;
import team.anterra.player.overlay.AgeRating;
import team.anterra.player.overlay.ChevronActionsStylist;
import team.anterra.virtualmediaplayer.aspect.AspectMode;
import team.halva.android.stb.home.tvplayerplus.release.R;

/**
 * Top-level settings screen. The int stored under "mode" picks which section of rows
 * onCreateActions builds, and which title, breadcrumb, icon and content description the guidance
 * and onStart show. Create it with newInstance so that the arguments bundle exists, because every
 * helper below reads getArguments() without a null check.
 */
public class SettingsFragment extends BaseGuidedFragment {
    /**
     * Section codes stored under the "mode" argument. BASE is also the fallback when the key is
     * missing, and every switch sends any value not listed here to the BASE branch. 105 and 106
     * are not used, so passing either of them shows the base section.
     */
    private static final int BASE = 100;
    private static final int INTERFACE = 101;
    private static final int PLAYER = 102;
    private static final int NAVIGATION = 103;
    private static final int REGION = 104;
    private static final int DATA = 107;

    /**
     * Row ids for the top-level screen. They become GuidedAction ids and are read back by casting
     * getId() to int, so each must be unique within a screen. The country row uses ACTION_TIMEZONE
     * + 26 = 44, so 44 has to stay free if a new id is added here.
     */
    private static final int ACTION_THEME = 1;
    private static final int ACTION_LANG = 25;
    private static final int ACTION_VOICE_PREFFER = 6;
    private static final int ACTION_WEB_BROWSER = 8;
    private static final int ACTION_EPG_LANG = 10;

    /**
     * The numbering does not follow declaration order (11, 2, 19, 12, ...). Only uniqueness
     * matters, because rows are found by id through findActionById and never by their value.
     */
    private static final int ACTION_RETURNTOGROUPLIST = 11;
    private static final int ACTION_DECODER = 2;
    private static final int ACTION_REMOTECNTROL = 19;
    private static final int ACTION_ASPECT = 12;
    private static final int ACTION_MERGECHANNELS = 13;
    private static final int ACTION_PLAYERSCREENSHOOT = 14;
    private static final int ACTION_PLAYLASTCHANNEL = 15;
    private static final int ACTION_BLACKSCREEN = 20;
    private static final int ACTION_TIMEZONE = 18;

    /**
     * Ids 21 to 24 mix sections: the age limit row is built under REGION, the navigation bar and
     * start-on-boot rows under BASE, and the HTTP timeout row under BASE with a chevron instead of
     * a next arrow.
     */
    private static final int ACTION_AGELIMIT_SYSTEM = 21;
    private static final int ACTION_HIDE_NAVIGATIONBAR = 24;
    private static final int ACTION_HTTP_TIMEOUT = 22;
    private static final int ACTION_START_ON_BOOT = 23;

    /**
     * Each INTERFACE-section id opens a nested screen from onGuidedActionClicked instead of a
     * choice dialog. The DATA ids 28 to 31 work the same way with their own child fragments.
     */
    private static final int ACTION_INTERFACE_INFOICON = 37;
    private static final int ACTION_INTERFACE_FONTS = 33;
    private static final int ACTION_INTERFACE_SCREENS = 41;
    private static final int ACTION_INTERFACE_TRANSPARENT = 42;
    private static final int ACTION_INTERFACE_DEPTH_EPG = 43;
    private static final int ACTION_INTERFACE_DATETIME = 40;
    private static final int ACTION_DATA_REFRESHING = 28;
    private static final int ACTION_DATA_PARSER = 31;
    private static final int ACTION_DATA_CLEAR = 29;
    private static final int ACTION_DATA_CLEAR_CACHE = 30;
    private static final int ACTION_SOFT_AUDIO = 34;
    private static final int ACTION_USER_AGENT = 38;

    /**
     * Email row id. onGuidedActionClicked opens a validated email dialog for it, and onResume
     * fills its description through getEmailText. onCreateActions adds no row with this id in any
     * mode, so findActionById returns null for it on this screen.
     */
    private static final int ACTION_DEBUG_EMAIL = 39;

    /**
     * Ten row ids handed unchanged to the base class through setActionIds at the end of every
     * onResume. The array mixes ids from the BASE, REGION, PLAYER and NAVIGATION sections, so in
     * any one mode some of these ids have no row.
     */
    private int[] actionIds = new int[]{ACTION_START_ON_BOOT, ACTION_HIDE_NAVIGATIONBAR, ACTION_VOICE_PREFFER, ACTION_MERGECHANNELS, ACTION_EPG_LANG, ACTION_PLAYLASTCHANNEL, ACTION_SOFT_AUDIO, ACTION_PLAYERSCREENSHOOT, ACTION_BLACKSCREEN, ACTION_RETURNTOGROUPLIST,};

    /**
     * Display names for the app-language setting, loaded in onCreateActions from
     * R.array.set_language. Index i must match languageValues[i] and languageIcons[i], because
     * onResume turns the stored language into an index in languageValues and then reads the label
     * at that index here.
     */
    String[] languageNames;

    /**
     * Five icon resources for the language list, in the same order as the language arrays; the
     * icon-list choice dialog pairs them with the labels by position.
     */
    int[] languageIcons;
    /**
     * Stored language codes from R.array.set_language_values. SettingsPrefs.getLang is matched
     * against this array case-insensitively, and a choice saves languageValues[position].
     */
    String[] languageValues;
    /**
     * Age-limit choices: first holds the values written to SettingsPrefs and second holds the
     * labels shown to the user, paired by index. The dialog lists second and saves
     * first[position].
     */
    Pair<String[], String[]> ageLimitOptions;
    /**
     * Parallel blackscreen arrays, six entries each in the same order. For example, a stored value
     * of 3 is found at index 2, so the row shows the sec3 title; a stored 0 is found at index 5
     * and shows the off title. All four are filled in onCreateActions and read later by the click
     * handler and onResume.
     */
    int[] blackscreenValues;
    String[] blackscreenDescriptions;
    String[] blackscreenTitles;
    int[] blackscreenIcons;

    /**
     * Stores the section code under "mode" before the fragment is attached, so that every
     * mode-dependent helper below can read it. Any int is accepted, and codes that are not
     * sections fall back to the base screen.
     */
    public static SettingsFragment newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt("mode", type);
        SettingsFragment mf = new SettingsFragment();
        mf.setArguments(args);

        return mf;
    }

    /**
     * Returns the accessibility string resource for the current section. onStart passes it to
     * setContentDescription, so it runs each time the screen becomes visible.
     */
    private int getContentDescriptionRes() {
        int type = getArguments().getInt("mode", BASE);
        switch (type) {
            case INTERFACE:
                return R.string.setting_interface_content_description;
            case NAVIGATION:
                return R.string.setting_navigation_content_description_;
            case REGION:
                return R.string.setting_region_content_description;
            case PLAYER:
                return R.string.setting_player_content_description;
            case DATA:
                return R.string.setting_data_content_description;
            case BASE:
            default:
                return R.string.setting_base_content_description;
        }
    }

    /**
     * Resolves the header icon for the current section through AppCompatResources, which needs a
     * Context. It uses getActivity(), so it is only meaningful while the fragment is attached, as
     * it is when onCreateGuidance calls it.
     */
    private Drawable getIconDrawable() {
        Context context = this.getActivity();
        int type = getArguments().getInt("mode", BASE);
        int iconId;
        switch (type) {
            case INTERFACE:
                iconId = R.drawable.ic_settings_interface;
                break;
            case NAVIGATION:
                iconId = R.drawable.ic_settings_navigation;
                break;
            case REGION:
                iconId = R.drawable.ic_settings_region;
                break;
            case PLAYER:
                iconId = R.drawable.ic_settings_player;
                break;
            case DATA:
                iconId = R.drawable.ic_settings_data;
                break;
            case BASE:
            default:
                iconId = R.drawable.ic_settings_base;
        }
        return AppCompatResources.getDrawable(context, iconId);
    }

    /**
     * Returns the section-specific string that onCreateGuidance shows as the breadcrumb. Unknown
     * mode codes get the base section's text.
     */
    private String getTitleDescription() {
        Context context = this.getActivity();
        int type = getArguments().getInt("mode", BASE);
        int titleId;

        switch (type) {
            case INTERFACE:
                titleId = R.string.setting_interface_title_description;
                break;
            case NAVIGATION:
                titleId = R.string.setting_navigation_title_description;
                break;
            case REGION:
                titleId = R.string.setting_region_title_description;
                break;
            case PLAYER:
                titleId = R.string.setting_player_title_description;
                break;
            case DATA:
                titleId = R.string.setting_data_title_description;
                break;
            case BASE:
            default:
                titleId = R.string.setting_base_title_description;
        }
        return context.getResources().getString(titleId);
    }

    /**
     * Returns the section title for the guidance header, using the same mode switch as the other
     * helpers so that the title always matches the rows built.
     */
    private String getTitleText() {
        Context context = this.getActivity();
        int type = getArguments().getInt("mode", BASE);
        int titleId;
        switch (type) {
            case INTERFACE:
                titleId = R.string.setting_interface_title;
                break;
            case NAVIGATION:
                titleId = R.string.setting_navigation_title;
                break;
            case REGION:
                titleId = R.string.setting_region_title;
                break;
            case PLAYER:
                titleId = R.string.setting_player_title;
                break;
            case DATA:
                titleId = R.string.setting_data_title;
                break;

            case BASE:
            default:
                titleId = R.string.setting_base_title;
        }
        return context.getResources().getString(titleId);
    }

    /**
     * Reads the stored "email" preference and substitutes the not_define string when it is empty,
     * so the email row never shows a blank description. Both onResume and the email dialog's
     * accept callback use it.
     */
    public String getEmailText() {
        String res = SettingsPrefs.getString(getActivity(), "email", "");
        if (TextUtils.isEmpty(res)) {
            res = getActivity().getResources().getString(R.string.not_define);
        }
        return res;
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        final Context context = getActivity();
        // The cast depends on onCreateActionsStylist below returning a ChevronActionsStylist;
        // changing that stylist type would make this line throw.
        ChevronActionsStylist stylist = (ChevronActionsStylist) getGuidedActionsStylist();
        // Ids 22 and 38 are ACTION_HTTP_TIMEOUT and ACTION_USER_AGENT. Both rows open an input
        // dialog and are built without hasNext, so they get chevron style 1 here instead.
        stylist.setChevronForIds(1, new int[]{22, 38});

        // The off value 0 comes last, so the off option is the last row in the dialog. The icons,
        // titles and descriptions below must keep this order: index 5 pairs value 0 with the _off
        // icon, the off title and the secOff description.
        blackscreenValues = new int[]{1, 2, 3, 4, 5, 0};

        blackscreenIcons = new int[]{R.drawable.ic_guideaction_blackscreen_1, R.drawable.ic_guideaction_blackscreen_2, R.drawable.ic_guideaction_blackscreen_3, R.drawable.ic_guideaction_blackscreen_4, R.drawable.ic_guideaction_blackscreen_5, R.drawable.ic_guideaction_blackscreen_off};

        blackscreenTitles = new String[]{getResources().getString(R.string.sec1), getResources().getString(R.string.sec2), getResources().getString(R.string.sec3), getResources().getString(R.string.sec4), getResources().getString(R.string.sec5), getResources().getString(R.string.off)};

        blackscreenDescriptions = new String[]{getResources().getString(R.string.blackscreen_sec1_description), getResources().getString(R.string.blackscreen_sec2_description), getResources().getString(R.string.blackscreen_sec3_description), getResources().getString(R.string.blackscreen_sec4_description), getResources().getString(R.string.blackscreen_sec5_description), getResources().getString(R.string.blackscreen_secOff_description)};

        // The pair is rebuilt every time actions are created, so the labels follow the current
        // context's resources.
        ageLimitOptions = AgeRating.getLabelOptions(context);
        languageNames = getResources().getStringArray(R.array.set_language);
        // Five icons are listed; the language arrays loaded from resources are expected to have
        // the same number of entries, because the dialog and onResume match them by position.
        languageIcons = new int[]{R.drawable.ic_guideaction_lang_def, R.drawable.ic_guideaction_lang_eng, R.drawable.ic_guideaction_lang_rus, R.drawable.ic_guideaction_lang_ukr, R.drawable.ic_guideaction_lang_bul};
        languageValues = getResources().getStringArray(R.array.set_language_values);

        // Every screen in this class begins its list with the row built by
        // ApplicationBase.createVersionAction. No click case here handles that row's id.
        actions.add(ApplicationBase.createVersionAction(context));

        // The section read here decides which rows exist. A missing key gives BASE, and an unknown
        // code falls through to the default branch, which is the same as BASE.
        int type = getArguments().getInt("mode", BASE);
        switch (type) {
            case INTERFACE:
                // INTERFACE rows all use hasNext(true) and open nested screens. Each row appears
                // only when its own feature flag is on, so the section can be empty apart from the
                // version row.
                if (PlayerFeatures.isInterfaceScreensEnabled()) {
                    actions.add(new Builder(context).id(ACTION_INTERFACE_SCREENS).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_screens)).title(getResources().getString(R.string.setting_interface_screens_title)).description(getResources().getString(R.string.setting_interface_screens_title_description)).hasNext(true).build());
                }

                if (PlayerFeatures.isInterfaceTransparentEnabled()) {
                    actions.add(new Builder(context).id(ACTION_INTERFACE_TRANSPARENT).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_transparent)).title(getString(R.string.setting_interface_transparent_title)).description(getString(R.string.setting_interface_transparent_title_description)).hasNext(true).build());
                }

                if (PlayerFeatures.isInterfaceDepthEpgEnabled()) {
                    actions.add(new Builder(context).id(ACTION_INTERFACE_DEPTH_EPG).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_depth_epg)).title(getString(R.string.setting_interface_depthepg_title)).description(getString(R.string.setting_interface_depthepg_title_description)).hasNext(true).build());
                }


                if (PlayerFeatures.isInterfaceDateTimeEnabled()) {
                    actions.add(new Builder(context).id(ACTION_INTERFACE_DATETIME).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_datetime)).title(getString(R.string.setting_interface_datetime_title)).description(getString(R.string.setting_interface_datetime_title_description)).hasNext(true).build());
                }


                if (PlayerFeatures.isInterfaceFontsEnabled()) {
                    actions.add(new Builder(context).id(ACTION_INTERFACE_FONTS).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_fonts)).title(getString(R.string.setting_interface_fonts_title)).description(getString(R.string.setting_interface_fonts_title_description)).hasNext(true).build());
                }

                if (PlayerFeatures.isInterfaceInfoIconEnabled()) {
                    actions.add(new Builder(context).id(ACTION_INTERFACE_INFOICON).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_interface_icons)).title(getString(R.string.setting_interface_infoicon_title)).description(getString(R.string.setting_interface_infoicon_title_description)).hasNext(true).build());
                }

                break;
            case DATA:
                // DATA rows open the refresh, parser, clear-data and clear-cache child fragments.
                // Each is gated by its own flag; the clear-cache row is gated by
                // isDataDeleteEnabled.
                if (PlayerFeatures.isDataRefreshingEnabled()) {
                    actions.add(new Builder(context).id(ACTION_DATA_REFRESHING).icon(AppCompatResources.getDrawable(context, R.drawable.ic_settings_refresh)).title(getResources().getString(R.string.setting_data_refreshing_title)).description(getResources().getString(R.string.setting_data_refreshing_title_description)).hasNext(true).build());
                }

                if (PlayerFeatures.isDataParserEnabled()) {
                    actions.add(new Builder(context).id(ACTION_DATA_PARSER).icon(AppCompatResources.getDrawable(context, R.drawable.ic_settings_parsing)).title(getResources().getString(R.string.setting_data_parser_title)).description(getResources().getString(R.string.setting_data_parser_title_description)).hasNext(true).build());
                }

                if (PlayerFeatures.isDataClearEnabled()) {
                    actions.add(new Builder(context).id(ACTION_DATA_CLEAR).icon(AppCompatResources.getDrawable(context, R.drawable.ic_settings_clear)).title(getResources().getString(R.string.setting_data_clear_title)).description(getResources().getString(R.string.setting_data_clear_title_description)).hasNext(true).build());
                }
                if (PlayerFeatures.isDataDeleteEnabled()) {
                    actions.add(new Builder(context).id(ACTION_DATA_CLEAR_CACHE).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_clear_cache)).title(getResources().getString(R.string.setting_data_delete_title)).description(getResources().getString(R.string.setting_data_delete_title_description)).hasNext(true).build());
                }

                break;
            case PLAYER:
                // PLAYER rows. Most set no description here; onResume fills them from
                // SettingsPrefs so that they reflect the current value each time the screen is
                // shown.
                if (PlayerFeatures.isPlayLastChannelEnabled())
                    actions.add(new Builder(context).id(ACTION_PLAYLASTCHANNEL).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_autolanchchannel)).title(getResources().getString(R.string.setting_player_playlastchannel_title)).hasNext(true).editable(false).build());

                if (PlayerFeatures.isDefaultDecoderEnabled())
                    actions.add(new Builder(context).id(ACTION_DECODER).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_decoder)).title(getResources().getString(R.string.setting_player_default_title)).editable(false).hasNext(true).build());
                if (PlayerFeatures.isSoftAudioEnabled())
                    actions.add(new Builder(context).id(ACTION_SOFT_AUDIO).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_ac3)).title(getResources().getString(R.string.setting_info_softaudio_title)).description(getResources().getString(R.string.setting_info_softaudio_title_description)).hasNext(true).build());
                if (PlayerFeatures.isAspectDefaultEnabled())
                    actions.add(new Builder(context).id(ACTION_ASPECT).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_aspectratio)).title(getResources().getString(R.string.setting_player_aspectdefault_title)).editable(false).hasNext(true).build());
                // The screenshot row needs both the feature flag and the support check; if either
                // is false the row is not added, and onResume skips it because findActionById
                // returns null.
                if (PlayerFeatures.isPlayerScreenshotEnabled() && PlayerFeatures.isScreenshotSupported())
                    actions.add(new Builder(context).id(ACTION_PLAYERSCREENSHOOT).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_playerscreenshoot)).title(getResources().getString(R.string.setting_player_playerscreenshoot_title)).hasNext(true).editable(false).build());

                if (PlayerFeatures.isBlackscreenEnabled())
                    actions.add(new Builder(context).id(ACTION_BLACKSCREEN).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_blackscreen)).title(getResources().getString(R.string.setting_player_blackscreen_title)).hasNext(true).editable(false).build());
                // This row has no hasNext, so it shows the chevron set above. Its description is
                // left empty here and set in onResume from SettingsPrefs.getUserAgentOrBuild.
                if (PlayerFeatures.isPlayerUserAgentEnabled()) {
                    actions.add(new Builder(context).id(ACTION_USER_AGENT).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_useragent)).title(getResources().getString(R.string.setting_player_useragent_title)).editable(false).build());
                }
                break;

            case REGION:
                if (PlayerFeatures.isCountryEnabled()) {
                    // The country row gets id 44 (18 + 26) and is built disabled.
                    // onGuidedActionClicked has no case for 44, so the row only displays the label
                    // for PlayerFeatures.getWorldwideMode().
                    actions.add(new Builder(context).id(ACTION_TIMEZONE + 26).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_country)).title(getResources().getString(R.string.setting_region_country_title)).description(StringUtils.getWorldwideModeLabel(PlayerFeatures.getWorldwideMode())).enabled(false).build());
                }

                // This builder takes this.getActivity() rather than the local context; both refer
                // to the same activity here.
                if (PlayerFeatures.isAppLanguageEnabled())
                    actions.add(new Builder(this.getActivity()).id(ACTION_LANG).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_language)).title(getResources().getString(R.string.setting_region_applanguage_title)).hasNext(true).build());

                if (PlayerFeatures.isTimezoneEnabled()) {
                    // The timezone label is set at build time and again in onResume, so a zone
                    // chosen in TimezoneFragment shows once this screen resumes.
                    actions.add(new Builder(context).id(ACTION_TIMEZONE).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_timezone)).title(getResources().getString(R.string.setting_region_timezone_title)).description(SettingsPrefs.getTimeZoneLabel(context)).hasNext(true).build());
                }

                if (PlayerFeatures.isAgeLimitEnabled())
                    actions.add(new Builder(context).id(ACTION_AGELIMIT_SYSTEM).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_agelimitsystem)).title(getResources().getString(R.string.setting_region_agelimit_title)).hasNext(true).build());

                if (PlayerFeatures.isEpgLanguageEnabled())
                    actions.add(new Builder(context).id(ACTION_EPG_LANG).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_epglanguage)).title(getResources().getString(R.string.setting_region_epglanguage_title)).hasNext(true).editable(false).build());
                break;

            case NAVIGATION:
                if (PlayerFeatures.isFocusGenreListEnabled())
                    actions.add(new Builder(context).id(ACTION_RETURNTOGROUPLIST).icon(AppCompatResources.getDrawable(context, R.drawable.ic_settings_returntogrouplist)).title(getResources().getString(R.string.setting_interface_focusgenrelist_title)).hasNext(true).editable(false).build());
                if (PlayerFeatures.isRemoteNavigationEnabled()) {
                    actions.add(new Builder(context).id(ACTION_REMOTECNTROL).icon(AppCompatResources.getDrawable(context, R.drawable.ic_settings_remote)).title(getResources().getString(R.string.setting_navigation_remote_title)).description(getResources().getString(R.string.setting_navigation_remote_title_description)).editable(false).hasNext(true).build());
                }
                break;

            case BASE:
            default:
                if (PlayerFeatures.isStartOnBootEnabled())
                    actions.add(new Builder(context).id(ACTION_START_ON_BOOT).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_startonboot)).title(getResources().getString(R.string.setting_base_startonboot_title)).hasNext(true).editable(false).build());

                if (PlayerFeatures.isHideNavigationBarEnabled())
                    actions.add(new Builder(context).id(ACTION_HIDE_NAVIGATIONBAR).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_navbar)).title(getResources().getString(R.string.setting_interface_hidenavigationbar_title)).hasNext(true).build());

                // The voice row needs both the feature flag and a speech recognizer on the device;
                // on devices without one, the row is missing and its onResume update is skipped.
                if (PlayerFeatures.isVoicePreferEnabled() && DeviceInfo.hasSpeechRecognizer(context)) {
                    actions.add(new Builder(context).id(ACTION_VOICE_PREFFER).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_voicesearch)).title(getResources().getString(R.string.setting_base_voicepreffer_title)).hasNext(true).editable(false).build());
                }

                if (PlayerFeatures.isWebBrowserEnabled()) {
                    actions.add(new Builder(context).id(ACTION_WEB_BROWSER).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_webbrowser)).title(getResources().getString(R.string.setting_base_webbrowser_title)).description(getResources().getString(R.string.setting_base_webbrowser_title_description)).hasNext(true).editable(false).build());
                }

                if (PlayerFeatures.isMergeChannelsEnabled())
                    actions.add(new Builder(context).id(ACTION_MERGECHANNELS).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_mergechannels)).title(getResources().getString(R.string.setting_base_mergechannels_title)).hasNext(true).editable(false).build());

                // The row shows the stored timeout through toString() and has no hasNext; it uses
                // the chevron set at the top of this method, and the dialog callback updates its
                // description after a save.
                if (PlayerFeatures.isHttpTimeoutEnabled())
                    actions.add(new Builder(context).id(ACTION_HTTP_TIMEOUT).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_timeout)).title(getResources().getString(R.string.setting_base_httptimeout_title)).description(SettingsPrefs.getHttpTimeout(context).toString()).editable(false).build());

                break;
        }
    }

    @Override
    public GuidedActionsStylist onCreateActionsStylist() {

        ChevronActionsStylist mStylist = new ChevronActionsStylist();
        // The single wide id is a long far below the int range, so it cannot equal any of the int
        // action ids declared in this class.
        mStylist.addWideIds(new Long[]{-9223372036854775806L});
        return mStylist;
    }

    @Override
    public Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = getTitleText();
        String breadcrumb = getTitleDescription();
        String description = getString(R.string.setting_title);
        Drawable icon = getIconDrawable();

        return new GuidanceStylist.Guidance(title, breadcrumb, description, icon);
    }

    @Override
    public void onGuidedActionClicked(final GuidedAction action) {
        final Context context = this.getActivity();

        ChoiceFragment choiceFragment;

        int actionId = (int) action.getId();

        switch (actionId) {
            case ACTION_THEME:
                // Theme list: the current theme index from ThemeUtils.getTheme() is preselected,
                // and the chosen position goes straight to ThemeUtils.setTheme. This relies on
                // list positions matching the indices used by ThemeUtils.
                choiceFragment = ChoiceFragment.newListInstance(getResources().getString(R.string.setting_interface_title), getResources().getString(R.string.setting_interface_theme_title), getResources().getString(R.string.setting_interface_theme_title_description), getResources().getString(R.string.setting_interface_theme_content_description), R.drawable.ic_settings_base, null, ThemeUtils.getThemeNames(), ThemeUtils.getTheme(), null);
                choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                    @Override
                    public void onChoiceSelected(int position, Bundle extras) {
                        ThemeUtils.setTheme(position);
                    }
                });
                add(getFragmentManager(), choiceFragment);
                break;

            case ACTION_LANG:
                // A negative match index is replaced by 0 before being used as the preselection,
                // so an unknown stored language preselects the first entry.
                int currentLangIndex = CommonUtils.indexOfIgnoreCase(languageValues, SettingsPrefs.getLang(context), 0);
                // The labels and descriptions are re-read from resources here, while the icons
                // come from languageIcons. All three arrays are paired by position with
                // languageValues.
                choiceFragment = ChoiceFragment.newIconListInstance(getString(R.string.setting_region_title), getString(R.string.setting_region_applanguage_title), getString(R.string.setting_region_applanguage_title_description), getString(R.string.setting_region_applanguage_content_description), R.drawable.ic_guideaction_language, null, getResources().getStringArray(R.array.set_language), getResources().getStringArray(R.array.set_language_description), languageIcons, currentLangIndex > 0 ? currentLangIndex : 0, null);
                choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                    @Override
                    public void onChoiceSelected(int position, Bundle extras) {
                        // The language is saved before the restart, so the restarted app reads the
                        // new value. The position indexes languageValues, which must therefore
                        // have at least as many entries as the label array shown.
                        SettingsPrefs.setLang(context, languageValues[position]);
                        DeviceInfo.restartApp(getActivity());
                    }
                });
                add(getFragmentManager(), choiceFragment);
                break;

            case ACTION_HIDE_NAVIGATIONBAR:
                // Toggle dialogs are built with the current boolean. Position 0 is taken as on,
                // which matches onResume reading index 0 of the on/off labels when the flag is
                // true.
                choiceFragment = ChoiceFragment.newToggleInstance(getResources().getString(R.string.setting_base_title), getResources().getString(R.string.setting_interface_hidenavigationbar_title), getResources().getString(R.string.setting_interface_hidenavigationbar_title_description), getResources().getString(R.string.setting_interface_hidenavigationbar_content_description), R.drawable.ic_guideaction_navbar, null, SettingsPrefs.isHideNavigationBar(context), null);
                choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                    @Override
                    public void onChoiceSelected(int position, Bundle extras) {
                        SettingsPrefs.setHideNavigationBar(context, position == 0);
                    }
                });
                add(getFragmentManager(), choiceFragment);
                break;
            case ACTION_DATA_REFRESHING:
                // The DATA cases push child fragments without any listener, so this screen keeps
                // no state about what they change.
                add(getFragmentManager(), RefreshSettingsFragment.newInstance());
                break;

            case ACTION_DATA_PARSER:
                add(getFragmentManager(), ParserSettingsFragment.newInstance());
                break;

            case ACTION_DATA_CLEAR:
                add(getFragmentManager(), ClearDataFragment.newInstance());
                break;
            case ACTION_DATA_CLEAR_CACHE:
                add(getFragmentManager(), ClearCacheFragment.newInstance());
                break;
            case ACTION_AGELIMIT_SYSTEM:
                // The stored age-limit value is matched case-insensitively in
                // ageLimitOptions.first, and that index preselects a label in second. Both halves
                // of the pair must stay the same length for this to line up.
                choiceFragment = ChoiceFragment.newListInstance(getResources().getString(R.string.setting_region_title), getResources().getString(R.string.setting_region_agelimit_title), getResources().getString(R.string.setting_region_agelimit_title_description), getResources().getString(R.string.setting_region_agelimit_content_description), R.drawable.ic_guideaction_agelimitsystem, null, ageLimitOptions.second, CommonUtils.indexOfIgnoreCase(ageLimitOptions.first, SettingsPrefs.getAgeLimitSystem(context), 0), null);
                choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                    @Override
                    public void onChoiceSelected(int position, Bundle extras) {
                        // Saves the value, not the label: for position 1 it writes
                        // ageLimitOptions.first[1], whatever text second[1] showed.
                        SettingsPrefs.setAgeLimitSystem(context, ageLimitOptions.first[position]);
                    }
                });
                add(getFragmentManager(), choiceFragment);
                break;

            case ACTION_BLACKSCREEN:
                // The saved blackscreen value is turned into a list index through
                // blackscreenValues. A saved 5 gives index 4, so the sec5 entry is preselected.
                choiceFragment = ChoiceFragment.newIconListInstance(getResources().getString(R.string.setting_player_title), getResources().getString(R.string.setting_player_blackscreen_title), getResources().getString(R.string.setting_player_blackscreen_title_description), getResources().getString(R.string.setting_player_blackscreen_content_description), R.drawable.ic_guideaction_blackscreen, null, blackscreenTitles, blackscreenDescriptions, blackscreenIcons, CommonUtils.indexOfInt(blackscreenValues, SettingsPrefs.getBlackscreen(context), 0), null);
                choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                    @Override
                    public void onChoiceSelected(int position, Bundle extras) {
                        // Maps the chosen position back through the same array; picking the last
                        // entry (position 5) saves 0.
                        SettingsPrefs.setBlackscreen(context, blackscreenValues[position]);
                    }
                });
                add(getFragmentManager(), choiceFragment);
                break;

            case ACTION_HTTP_TIMEOUT:
                // Number-keyboard dialog prefilled with the current timeout as text. The empty
                // fourth argument and the save and cancel labels are passed straight to
                // DialogHelper.
                DialogHelper.showSingleInputDialog(context, context.getString(R.string.setting_base_httptimeout_title), context.getString(R.string.setting_base_httptimeout_title_desctiption), "", context.getResources().getString(R.string.save), context.getResources().getString(R.string.cancel), SettingsPrefs.getHttpTimeout(this.getActivity()).toString(), InputType.TYPE_CLASS_NUMBER, new DialogHelper.InputCallback() {
                    @Override
                    public boolean validate(String input) {
                        return true;
                    }

                    @Override
                    public void accept(String input) {
                        // Integer.parseInt throws on empty or non-numeric text, and on digit
                        // strings beyond int range such as "99999999999". The catch prints the
                        // stack trace, and neither the preference nor the row description changes.
                        try {
                            int timeout = Integer.parseInt(input);
                            SettingsPrefs.setHttpTimeout(context, timeout);

                            // The description is read back from SettingsPrefs instead of using
                            // timeout directly, so the row shows whatever SettingsPrefs actually
                            // stored. notifyActionChanged then redraws that row by its position.
                            findActionById(ACTION_HTTP_TIMEOUT).setDescription(SettingsPrefs.getHttpTimeout(context).toString());
                            notifyActionChanged(findActionPositionById(ACTION_HTTP_TIMEOUT));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                break;

            case ACTION_WEB_BROWSER:
                // The web browser settings are a nested screen; it is created with its
                // constructor, which fills its own actionIds.
                add(getFragmentManager(), new WebBrowserFragment());
                break;

            case ACTION_START_ON_BOOT:
                // Start-on-boot uses the same toggle pattern: the current isStartBoot value is
                // preselected, and position 0 saves true.
                choiceFragment = ChoiceFragment.newToggleInstance(getResources().getString(R.string.setting_base_title), getResources().getString(R.string.setting_base_startonboot_title), getResources().getString(R.string.setting_base_startonboot_title_description), getResources().getString(R.string.setting_base_startonboot_content_description), R.drawable.ic_guideaction_startonboot, null, SettingsPrefs.isStartBoot(context), null);
                choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                    @Override
                    public void onChoiceSelected(int position, Bundle extras) {
                        SettingsPrefs.setStartBoot(context, position == 0);
                    }
                });
                add(getFragmentManager(), choiceFragment);
                break;


            case ACTION_VOICE_PREFFER:
                // Voice preference toggle; this row exists only when the device has a speech
                // recognizer, as checked in onCreateActions.
                choiceFragment = ChoiceFragment.newToggleInstance(getResources().getString(R.string.setting_base_title), getResources().getString(R.string.setting_base_voicepreffer_title), getResources().getString(R.string.setting_base_voicepreffer_title_description), getResources().getString(R.string.setting_base_voicepreffer_content_description), R.drawable.ic_guideaction_voicesearch, null, SettingsPrefs.isVoicePreferred(context), null);
                choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                    @Override
                    public void onChoiceSelected(int position, Bundle extras) {
                        SettingsPrefs.setVoicePreferred(context, position == 0);
                    }
                });
                add(getFragmentManager(), choiceFragment);

                break;

            case ACTION_EPG_LANG:
                // The EPG-language row is a toggle over SettingsPrefs.isLocalEpg; onResume shows
                // its on/off label.
                choiceFragment = ChoiceFragment.newToggleInstance(getResources().getString(R.string.setting_region_title), getResources().getString(R.string.setting_region_epglanguage_title), getResources().getString(R.string.setting_region_epglanguage_title_description), getResources().getString(R.string.setting_region_epglanguage_content_description), R.drawable.ic_guideaction_epglanguage, null, SettingsPrefs.isLocalEpg(context), null);
                choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                    @Override
                    public void onChoiceSelected(int position, Bundle extras) {
                        SettingsPrefs.setLocalEpg(context, position == 0);
                    }
                });
                add(getFragmentManager(), choiceFragment);
                break;

            case ACTION_RETURNTOGROUPLIST:
                // Despite the row name, the toggle reads isFocusFullList and writes
                // setFocusFullList with position 0 meaning true.
                choiceFragment = ChoiceFragment.newToggleInstance(getResources().getString(R.string.setting_interface_title), getResources().getString(R.string.setting_interface_focusgenrelist_title), getResources().getString(R.string.setting_interface_focusgenrelist_title_description), getResources().getString(R.string.setting_interface_focusgenrelist_content_description), R.drawable.ic_settings_returntogrouplist, null, SettingsPrefs.isFocusFullList(context), null);
                choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                    @Override
                    public void onChoiceSelected(int position, Bundle extras) {
                        SettingsPrefs.setFocusFullList(context, position == 0);
                    }
                });
                add(getFragmentManager(), choiceFragment);
                break;

            case ACTION_DECODER:
                // Only decoders that PlayerFeatures.isEngineAllowed accepts are offered. The list
                // positions therefore index this filtered array, not DecoderType's ordinals.
                final DecoderType[] values = DecoderType.filtered(new DecoderType.DecoderFilter() {
                    @Override
                    public boolean accept(DecoderType type) {
                        return PlayerFeatures.isEngineAllowed(type);
                    }
                });
                String[] labels = new String[values.length];
                String[] descriptions = new String[values.length];
                int[] icons = new int[values.length];

                // startIndex holds the saved decoder's enum ordinal. The loop fills the three
                // parallel arrays and records in i the filtered position of the entry with that
                // ordinal.
                int startIndex = SettingsPrefs.getDefaultPlayer(context).ordinal();
                int endIndex = 0;
                int i = 0;
                // For example, if the filtered decoders have ordinals 0, 2 and 3 and the saved one
                // has ordinal 2, i becomes 1. If the saved decoder was filtered out, i stays 0 and
                // the first allowed decoder is preselected.
                for (DecoderType dt : values) {
                    labels[endIndex] = dt.getDisplayName(context);
                    descriptions[endIndex] = dt.getDescription(context);
                    if (dt.ordinal() == startIndex)
                        i = endIndex;
                    icons[endIndex] = dt.getIconRes();
                    endIndex++;
                }

                choiceFragment = ChoiceFragment.newIconListInstance(getResources().getString(R.string.setting_player_title), getResources().getString(R.string.setting_player_default_title), getResources().getString(R.string.setting_player_default_title_description), getResources().getString(R.string.setting_player_default_content_description), R.drawable.ic_guideaction_decoder, null, labels, descriptions, icons, i, null);
                choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                    @Override
                    public void onChoiceSelected(int position, Bundle extras) {
                        // values[position] is used because a list position is not an ordinal once
                        // entries are filtered out. The save must come before the reset broadcast
                        // so that the player rebuild picks up the new default.
                        SettingsPrefs.setDefPlayer(context, values[position]);
                        ActivityMain.sendResetPlayerBroadcast(context);
                    }
                });
                add(getFragmentManager(), choiceFragment);

                break;

            case ACTION_ASPECT:
                // The saved aspect mode's ordinal is used as the preselected position, and the
                // selection is converted back with fromOrdinalOrDefault. This assumes AspectMode's
                // label, description and icon arrays are in ordinal order.
                choiceFragment = ChoiceFragment.newIconListInstance(getResources().getString(R.string.setting_player_title), getResources().getString(R.string.setting_player_aspectdefault_title), getResources().getString(R.string.setting_player_aspectdefault_title_description), getResources().getString(R.string.setting_player_aspectdefault_content_description), R.drawable.ic_guideaction_aspectratio, null, AspectMode.getLabelStrings(context), AspectMode.getDescriptionStrings(context), AspectMode.getIconIds(), SettingsPrefs.getDefaultAspectMode(context).ordinal(), null);
                choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                    @Override
                    public void onChoiceSelected(int position, Bundle extras) {
                        SettingsPrefs.setDefaultAspectMode(context, AspectMode.fromOrdinalOrDefault(position));
                        // This broadcast is sent with getActivity() from inside the listener,
                        // after the new aspect mode has been saved.
                        ActivityMain.sendAspectBroadcast(getActivity());
                    }
                });
                add(getFragmentManager(), choiceFragment);
                break;

            case ACTION_MERGECHANNELS:
                // The merge-channels toggle reads isSplitPlaylist and writes setSplitPlaylist;
                // onResume uses the same getter for its label.
                choiceFragment = ChoiceFragment.newToggleInstance(getResources().getString(R.string.setting_base_title), getResources().getString(R.string.setting_base_mergechannels_title), getResources().getString(R.string.setting_base_mergechannels_title_description), getResources().getString(R.string.setting_base_mergechannels_content_description), R.drawable.ic_guideaction_mergechannels, null, SettingsPrefs.isSplitPlaylist(context), null);
                choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                    @Override
                    public void onChoiceSelected(int position, Bundle extras) {
                        SettingsPrefs.setSplitPlaylist(context, position == 0);
                    }
                });
                add(getFragmentManager(), choiceFragment);
                break;

            case ACTION_PLAYERSCREENSHOOT:
                // The screenshot toggle is stored through isLibraryFlagEnabled and
                // setLibraryFlagEnabled; onResume reads the same flag for its on/off label.
                choiceFragment = ChoiceFragment.newToggleInstance(getResources().getString(R.string.setting_player_title), getResources().getString(R.string.setting_player_playerscreenshoot_title), getResources().getString(R.string.setting_player_playerscreenshoot_title_description), getResources().getString(R.string.setting_player_playerscreenshoot_content_description), R.drawable.ic_guideaction_playerscreenshoot, null, SettingsPrefs.isLibraryFlagEnabled(context), null);
                choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                    @Override
                    public void onChoiceSelected(int position, Bundle extras) {
                        SettingsPrefs.setLibraryFlagEnabled(context, position == 0);
                    }
                });
                add(getFragmentManager(), choiceFragment);
                break;

            case ACTION_PLAYLASTCHANNEL:
                // Play-last-channel toggle; position 0 saves true, and onResume shows the label
                // for the stored value.
                choiceFragment = ChoiceFragment.newToggleInstance(getResources().getString(R.string.setting_player_title), getResources().getString(R.string.setting_player_playlastchannel_title), getResources().getString(R.string.setting_player_playlastchannel_title_description), getResources().getString(R.string.setting_player_playlastchannel_content_description), R.drawable.ic_guideaction_autolanchchannel, null, SettingsPrefs.isPlayLastChannel(context), null);
                choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                    @Override
                    public void onChoiceSelected(int position, Bundle extras) {
                        SettingsPrefs.setPlayLastChannel(context, position == 0);
                    }
                });
                add(getFragmentManager(), choiceFragment);
                break;

            case ACTION_TIMEZONE:
                // The zone is captured when the row is clicked, before the picker opens, so the
                // listener compares against the value in effect at that moment.
                final String previousZone = SettingsPrefs.getTimeZone(context);
                TimezoneFragment timezoneFragment = TimezoneFragment.newInstance();
                timezoneFragment.setListener(new TimezoneFragment.TimezoneSelectListener() {
                    @Override
                    public void onZoneSelected(String newZone) {
                        // The chosen zone is saved every time; the refresh flag is raised only
                        // when it differs. Picking the same zone again saves it but does not flag
                        // a refresh.
                        SettingsPrefs.setTimeZone(getActivity(), newZone);
                        if (!previousZone.equals(newZone)) {
                            SettingsPrefs.flagRefreshNeeded();
                        }
                    }
                });
                add(getFragmentManager(), timezoneFragment);
                break;

            case ACTION_REMOTECNTROL:
                // The remote-key screen is a nested fragment defined below; its rows and dialogs
                // are independent of this screen's arrays.
                add(getFragmentManager(), new RemoteNavigationFragment());
                break;

            case ACTION_INTERFACE_SCREENS:
                // INTERFACE child screens are pushed with plain constructors; each builds its own
                // rows from PlayerFeatures flags.
                add(getFragmentManager(), new EpgFragment());
                break;

            case ACTION_INTERFACE_TRANSPARENT:
                add(getFragmentManager(), new TransparentMenuFragment());
                break;
            case ACTION_INTERFACE_INFOICON:
                add(getFragmentManager(), new InfoIconFragment());
                break;
            case ACTION_INTERFACE_FONTS:
                add(getFragmentManager(), new FontsFragment());
                break;

            case ACTION_INTERFACE_DATETIME:
                add(getFragmentManager(), new DateTimeFragment());
                break;
            case ACTION_INTERFACE_DEPTH_EPG:
                add(getFragmentManager(), new DepthEpgFragment());
                break;
            case ACTION_USER_AGENT:
                // Text dialog prefilled with the stored player user agent; validate accepts
                // everything, including an empty string.
                DialogHelper.showSingleInputDialog(context, context.getString(R.string.setting_player_useragent_title), context.getString(R.string.setting_player_useragent_title_description), "", context.getResources().getString(R.string.save), context.getResources().getString(R.string.cancel), SettingsPrefs.getPlayerUserAgent(getActivity()), InputType.TYPE_CLASS_TEXT, new DialogHelper.InputCallback() {
                    @Override
                    public boolean validate(String input) {
                        return true;
                    }

                    @Override
                    public void accept(String input) {
                        // The input is saved and then read back. An empty stored value makes the
                        // row show the def string instead of a blank.
                        SettingsPrefs.setPlayerUserAgent(getActivity(), input);
                        String res = SettingsPrefs.getPlayerUserAgent(getActivity());
                        if (TextUtils.isEmpty(res)) {
                            res = getString(R.string.def);
                        }
                        // The captured action parameter is updated directly here, instead of being
                        // looked up again with findActionById.
                        action.setDescription(res);
                        notifyActionChanged(findActionPositionById(ACTION_USER_AGENT));
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                break;
            case ACTION_SOFT_AUDIO:
                // AC3 soft-audio toggle: isEnableAc3 gives the preselection, and position 0 saves
                // true.
                choiceFragment = ChoiceFragment.newToggleInstance(getResources().getString(R.string.setting_player_title), getResources().getString(R.string.setting_info_softaudio_title), getResources().getString(R.string.setting_info_softaudio_title_description), getResources().getString(R.string.setting_info_softaudio_content_description), R.drawable.ic_guideaction_ac3, null, SettingsPrefs.isEnableAc3(context), null);
                choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                    @Override
                    public void onChoiceSelected(int position, Bundle extras) {
                        SettingsPrefs.setEnableAc3(context, position == 0);
                    }
                });
                add(getFragmentManager(), choiceFragment);
                break;
            case ACTION_DEBUG_EMAIL:
                // The dialog is prefilled with the raw "email" preference rather than
                // getEmailText, so an unset address starts as an empty field instead of the
                // not_define text.
                DialogHelper.showSingleInputDialog(context, context.getString(R.string.setting_debug_emaillogcat_email_title), context.getString(R.string.setting_emaillogcat_email_description), "", context.getResources().getString(R.string.ok), context.getResources().getString(R.string.cancel), SettingsPrefs.getString(getActivity(), "email", ""), InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT, new DialogHelper.InputCallback() {
                    @Override
                    public boolean validate(String input) {
                        boolean result = false;
                        // Input is valid only if it is non-empty and fully matches
                        // Patterns.EMAIL_ADDRESS. Any failure shows the error toast and returns
                        // false.
                        if (TextUtils.isEmpty(input) || !Patterns.EMAIL_ADDRESS.matcher(input).matches()) {
                            result = false;
                        } else
                            result = true;
                        if (!result) {
                            ToastUtils.showErrorRes(context, R.string.toast_notvalid_email);
                        }
                        return result;
                    }

                    @Override
                    public void accept(String input) {
                        // The address is stored unmodified under "email". The row description then
                        // goes through getEmailText, which would show not_define for an empty
                        // value.
                        SettingsPrefs.putString(getActivity(), "email", input);
                        findActionById(ACTION_DEBUG_EMAIL).setDescription(getEmailText());
                        notifyActionChanged(findActionPositionById(ACTION_DEBUG_EMAIL));
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = this.getActivity();

        // The match index is used directly into languageNames here, so both language arrays must
        // have the same order and length.
        if (findActionById(ACTION_LANG) != null) {
            int langIndex = CommonUtils.indexOfIgnoreCase(languageValues, SettingsPrefs.getLang(context), 0);
            findActionById(ACTION_LANG).setDescription(languageNames[langIndex]);
            notifyActionChanged(findActionPositionById(ACTION_LANG));
        }

        GuidedAction action = findActionById(ACTION_VOICE_PREFFER);
        if (action != null) {
            // Index 0 of the on/off labels is shown for true and index 1 for false; the same
            // convention is used by every toggle block below.
            action.setDescription(OptionLabels.getOnOffLabels()[SettingsPrefs.isVoicePreferred(context) ? 0 : 1]);
            notifyActionChanged(findActionPositionById(ACTION_VOICE_PREFFER));
        }

        action = findActionById(ACTION_EPG_LANG);
        if (action != null) {
            action.setDescription(OptionLabels.getOnOffLabels()[SettingsPrefs.isLocalEpg(context) ? 0 : 1]);
            notifyActionChanged(findActionPositionById(ACTION_EPG_LANG));
        }

        if ((action = findActionById(ACTION_BLACKSCREEN)) != null) {
            // Shows the title of the matching blackscreen option; a stored 0 resolves to index 5,
            // which is the off title.
            int index = CommonUtils.indexOfInt(blackscreenValues, SettingsPrefs.getBlackscreen(context), 0);
            action.setDescription(blackscreenTitles[index]);
            notifyActionChanged(findActionPositionById(ACTION_BLACKSCREEN));
        }

        if ((action = findActionById(ACTION_RETURNTOGROUPLIST)) != null) {
            action.setDescription(OptionLabels.getOnOffLabels()[SettingsPrefs.isFocusFullList(context) ? 0 : 1]);
            notifyActionChanged(findActionPositionById(ACTION_RETURNTOGROUPLIST));
        }

        GuidedAction action1 = findActionById(ACTION_DECODER);
        if (action1 != null) {
            // The description is the saved decoder's display name, which may name a decoder that
            // the click dialog filters out.
            action1.setDescription(SettingsPrefs.getDefaultPlayer(context).getDisplayName(context));
            notifyActionChanged(findActionPositionById(ACTION_DECODER));
        }

        GuidedAction action22 = findActionById(ACTION_ASPECT);
        if (action22 != null) {
            // The aspect label is looked up from the saved mode, not from a list position.
            action22.setDescription(AspectMode.getLabel(context, SettingsPrefs.getDefaultAspectMode(context)));
            notifyActionChanged(findActionPositionById(ACTION_ASPECT));
        }

        GuidedAction action2 = findActionById(ACTION_MERGECHANNELS);
        if (action2 != null) {
            // The extra flag check means that, even if the row exists, its description only
            // changes while the merge-channels feature is enabled.
            if (PlayerFeatures.isMergeChannelsEnabled()) {
                action2.setDescription(OptionLabels.getOnOffLabels()[SettingsPrefs.isSplitPlaylist(context) ? 0 : 1]);
                notifyActionChanged(findActionPositionById(ACTION_MERGECHANNELS));
            }
        }

        GuidedAction action3 = findActionById(ACTION_PLAYERSCREENSHOOT);
        if (action3 != null) {
            action3.setDescription(OptionLabels.getOnOffLabels()[SettingsPrefs.isLibraryFlagEnabled(context) ? 0 : 1]);
            notifyActionChanged(findActionPositionById(ACTION_PLAYERSCREENSHOOT));
        }

        GuidedAction action4 = findActionById(ACTION_PLAYLASTCHANNEL);
        if (action4 != null) {
            action4.setDescription(OptionLabels.getOnOffLabels()[SettingsPrefs.isPlayLastChannel(context) ? 0 : 1]);
            notifyActionChanged(findActionPositionById(ACTION_PLAYLASTCHANNEL));
        }

        if ((action = findActionById(ACTION_HIDE_NAVIGATIONBAR)) != null) {
            action.setDescription(OptionLabels.getOnOffLabels()[SettingsPrefs.isHideNavigationBar(context) ? 0 : 1]);
            notifyActionChanged(findActionPositionById(ACTION_HIDE_NAVIGATIONBAR));
        }

        if ((action = findActionById(ACTION_TIMEZONE)) != null) {
            // Updates the timezone row after a return from TimezoneFragment, whose listener saved
            // the new zone.
            action.setDescription(SettingsPrefs.getTimeZoneLabel(context));
            notifyActionChanged(findActionPositionById(ACTION_TIMEZONE));
        }

        if ((action = findActionById(ACTION_AGELIMIT_SYSTEM)) != null) {
            // The stored age-limit value is matched in first, and the label at the same index in
            // second is shown.
            int langIndex = CommonUtils.indexOfIgnoreCase(ageLimitOptions.first, SettingsPrefs.getAgeLimitSystem(context), 0);
            action.setDescription(ageLimitOptions.second[langIndex]);
            notifyActionChanged(findActionPositionById(ACTION_AGELIMIT_SYSTEM));
        }

        if ((action = findActionById(ACTION_START_ON_BOOT)) != null) {
            action.setDescription(OptionLabels.getOnOffLabels()[SettingsPrefs.isStartBoot(context) ? 0 : 1]);
            notifyActionChanged(findActionPositionById(ACTION_START_ON_BOOT));
        }

        if ((action = findActionById(ACTION_SOFT_AUDIO)) != null) {
            action.setDescription(OptionLabels.getOnOffLabels()[SettingsPrefs.isEnableAc3(context) ? 0 : 1]);
            notifyActionChanged(findActionPositionById(ACTION_SOFT_AUDIO));
        }

        if ((action = findActionById(ACTION_USER_AGENT)) != null) {
            // On resume the description comes from getUserAgentOrBuild, while the dialog's accept
            // callback falls back to the def string, so the two paths can show different text for
            // the same empty value.
            action.setDescription(SettingsPrefs.getUserAgentOrBuild(context));
            notifyActionChanged(findActionPositionById(ACTION_USER_AGENT));
        }

        if ((action = findActionById(ACTION_DEBUG_EMAIL)) != null) {
            // getEmailText supplies the not_define fallback when no address is saved.
            action.setDescription(getEmailText());
            notifyActionChanged(findActionPositionById(ACTION_DEBUG_EMAIL));
        }

        // Called after all descriptions are set, on each resume, with the same fixed ten-id array.
        setActionIds(actionIds);
    }

    @Override
    public void onStart() {
        super.onStart();
        setContentDescription(getContentDescriptionRes());
    }

    /**
     * Nested screen with four rows that each choose what a remote key does, using enum-backed
     * lists. Each list preselects the stored enum's ordinal and saves the enum for the chosen
     * position.
     */
    public static class RemoteNavigationFragment extends BaseGuidedFragment {

        private static final int ACTION_OK_FULLSCREEN = 1;
        private static final int ACTION_BACK_FULLSCREEN = 2;
        private static final int ACTION_MENU_FULLSCREEN = 3;
        private static final int ACTION_LEFTRIGHT_SEARCH_UPDATE_MODE = 4;

        /**
         * Ids passed to setActionIds in this screen's onResume; they are local to this screen and
         * overlap the parent's numbers without conflict, since each screen finds rows only in its
         * own list.
         */
        private int[] actionIds = new int[]{ACTION_OK_FULLSCREEN, ACTION_BACK_FULLSCREEN, ACTION_MENU_FULLSCREEN, ACTION_LEFTRIGHT_SEARCH_UPDATE_MODE,};

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            Context context = this.getActivity();

            actions.add(ApplicationBase.createVersionAction(context));

            // Each key row is gated by its own PlayerFeatures flag, so any of them may be missing,
            // and onResume checks each one for null.
            if (PlayerFeatures.isRemoteOkEnabled())
                actions.add(new Builder(context).id(ACTION_OK_FULLSCREEN).icon(AppCompatResources.getDrawable(context, R.drawable.ic_setings_remote_ok)).title(getResources().getString(R.string.setting_navigation_ok_title)).editable(false).hasNext(true).build());

            if (PlayerFeatures.isRemoteBackEnabled())
                actions.add(new Builder(context).id(ACTION_BACK_FULLSCREEN).icon(AppCompatResources.getDrawable(context, R.drawable.ic_setings_remote_back)).title(getResources().getString(R.string.setting_navigation_back_title)).hasNext(true).editable(false).build());

            if (PlayerFeatures.isRemoteMenuEnabled())
                actions.add(new Builder(context).id(ACTION_MENU_FULLSCREEN).icon(AppCompatResources.getDrawable(context, R.drawable.ic_setings_remote_menu)).title(getResources().getString(R.string.setting_navigation_menu_title)).hasNext(true).editable(false).build());

            // This is the only row here without editable(false); as in the other screens, its
            // description is filled in onResume.
            if (PlayerFeatures.isRemoteLeftRightEnabled())
                actions.add(new Builder(context).id(ACTION_LEFTRIGHT_SEARCH_UPDATE_MODE).icon(AppCompatResources.getDrawable(context, R.drawable.ic_setings_remote_leftright)).title(getResources().getString(R.string.setting_navigation_dpadleftright_title)).hasNext(true).build());

        }

        @NonNull
        @Override
        public Guidance onCreateGuidance(Bundle savedInstanceState) {
            // The header uses the remote strings as title and breadcrumb, and the navigation
            // section title as the description line.
            String title = getString(R.string.setting_navigation_remote_title);
            String breadcrumb = getString(R.string.setting_navigation_remote_title_description);
            String description = getString(R.string.setting_navigation_title);
            Drawable icon = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_settings_remote);

            return new GuidanceStylist.Guidance(title, breadcrumb, description, icon);
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            final Context context = this.getActivity();

            ChoiceFragment choiceFragment;

            int actionId = (int) action.getId();

            switch (actionId) {

                case ACTION_OK_FULLSCREEN:
                    // The labels come from ChannelAction.getLabelIds() and the preselection is the
                    // stored ChannelAction's ordinal, so the label array must be in ordinal order.
                    choiceFragment = ChoiceFragment.newListInstance(getResources().getString(R.string.setting_navigation_title), getResources().getString(R.string.setting_navigation_ok_title), getResources().getString(R.string.setting_navigation_ok_title_description), getResources().getString(R.string.setting_navigation_ok_content_description), R.drawable.ic_setings_remote_ok, null, StringUtils.getStrings(context, ChannelAction.getLabelIds()), SettingsPrefs.getOkAction(context).ordinal(), null);
                    choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                        @Override
                        public void onChoiceSelected(int position, Bundle extras) {
                            // The position is converted with fromOrdinal, the inverse of the
                            // ordinal used for the preselection.
                            SettingsPrefs.setOkAction(context, ChannelAction.fromOrdinal(position));
                        }
                    });
                    add(getFragmentManager(), choiceFragment);

                    break;

                case ACTION_BACK_FULLSCREEN:
                    // Back-key list backed by ShowAction, using the same ordinal convention as the
                    // OK-key list.
                    choiceFragment = ChoiceFragment.newListInstance(getResources().getString(R.string.setting_navigation_title), getResources().getString(R.string.setting_navigation_back_title), getResources().getString(R.string.setting_navigation_back_title_description), getResources().getString(R.string.setting_navigation_back_content_description), R.drawable.ic_setings_remote_back, null, StringUtils.getStrings(context, ShowAction.getLabelIds()), SettingsPrefs.getBackAction(context).ordinal(), null);
                    choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                        @Override
                        public void onChoiceSelected(int position, Bundle extras) {
                            SettingsPrefs.setBackAction(context, ShowAction.fromOrdinal(position));
                        }
                    });
                    add(getFragmentManager(), choiceFragment);

                    break;

                case ACTION_MENU_FULLSCREEN:
                    // The stored value is read with getNavigationMenu and written with
                    // setMenuAction; both handle EpgAction values.
                    choiceFragment = ChoiceFragment.newListInstance(getResources().getString(R.string.setting_navigation_title), getResources().getString(R.string.setting_navigation_menu_title), getResources().getString(R.string.setting_navigation_menu_title_description), getResources().getString(R.string.setting_navigation_menu_content_description), R.drawable.ic_setings_remote_menu, null, StringUtils.getStrings(context, EpgAction.getLabelIds()), SettingsPrefs.getNavigationMenu(context).ordinal(), null);
                    choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                        @Override
                        public void onChoiceSelected(int position, Bundle extras) {
                            SettingsPrefs.setMenuAction(context, EpgAction.fromOrdinal(position));
                        }
                    });
                    add(getFragmentManager(), choiceFragment);

                    break;

                case ACTION_LEFTRIGHT_SEARCH_UPDATE_MODE:
                    // The left/right list is backed by DpadMode; the stored mode's ordinal picks
                    // the initial row.
                    choiceFragment = ChoiceFragment.newListInstance(getResources().getString(R.string.setting_navigation_title), getResources().getString(R.string.setting_navigation_dpadleftright_title), getResources().getString(R.string.setting_navigation_dpadleftright_title_description), getResources().getString(R.string.setting_navigation_dpadleftright_content_description), R.drawable.ic_setings_remote_leftright, null, StringUtils.getStrings(context, DpadMode.getLabelIds()), SettingsPrefs.getDpadMode(context).ordinal(), null);
                    choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                        @Override
                        public void onChoiceSelected(int position, Bundle extras) {
                            SettingsPrefs.setDpadMode(context, DpadMode.fromOrdinal(position));
                        }
                    });
                    add(getFragmentManager(), choiceFragment);

                    break;
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            Context context = this.getActivity();

            // Each present row shows the stored enum's own label through getLabel.
            if (findActionById(ACTION_OK_FULLSCREEN) != null) {
                findActionById(ACTION_OK_FULLSCREEN).setDescription(SettingsPrefs.getOkAction(context).getLabel(context));
                notifyActionChanged(findActionPositionById(ACTION_OK_FULLSCREEN));
            }

            if (findActionById(ACTION_BACK_FULLSCREEN) != null) {
                findActionById(ACTION_BACK_FULLSCREEN).setDescription(SettingsPrefs.getBackAction(context).getLabel(context));
                notifyActionChanged(findActionPositionById(ACTION_BACK_FULLSCREEN));
            }

            if (findActionById(ACTION_MENU_FULLSCREEN) != null) {
                findActionById(ACTION_MENU_FULLSCREEN).setDescription(SettingsPrefs.getNavigationMenu(context).getLabel(context));
                notifyActionChanged(findActionPositionById(ACTION_MENU_FULLSCREEN));
            }

            if (findActionById(ACTION_LEFTRIGHT_SEARCH_UPDATE_MODE) != null) {
                findActionById(ACTION_LEFTRIGHT_SEARCH_UPDATE_MODE).setDescription(SettingsPrefs.getDpadMode(context).getLabel(context));
                notifyActionChanged(findActionPositionById(ACTION_LEFTRIGHT_SEARCH_UPDATE_MODE));
            }

            // Descriptions are refreshed first and the ids are handed to the base class last, as
            // in the parent screen.
            setActionIds(actionIds);
        }

        @Override
        public void onStart() {
            super.onStart();
            setContentDescription(R.string.setting_navigation_remote_content_description);
        }
    }

    /**
     * Single-row screen for menu transparency. The row opens an icon list backed by
     * MenuTransparency, and onResume shows the stored value's label.
     */
    public static class TransparentMenuFragment extends BaseGuidedFragment {

        private static final int ACTION_TRANSPARENT_MENU = 1;

        /**
         * Left empty by the constructor, so this screen's onResume passes a zero-length array to
         * setActionIds.
         */
        private int[] actionIds;

        @Override
        public void onStart() {
            super.onStart();

            setContentDescription(R.string.setting_interface_screens_content_description);
        }

        /**
         * Fields are set in the constructor instead of onCreateActions; the array keeps its zero
         * length for the life of the instance.
         */
        public TransparentMenuFragment() {
            actionIds = new int[0];
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            Context context = this.getActivity();

            actions.add(ApplicationBase.createVersionAction(context));

            // Without the flag, the screen shows only the version row, and onResume skips the
            // description update.
            if (PlayerFeatures.isTransparentMenuEnabled()) {
                actions.add(new Builder(context).id(ACTION_TRANSPARENT_MENU).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_transparentmenu)).title(getResources().getString(R.string.setting_interface_transparentmenu_title)).editable(false).hasNext(true).build());
            }
        }

        @NonNull
        @Override
        public Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.setting_interface_transparent_title);
            String breadcrumb = getString(R.string.setting_interface_transparent_title_description);
            String description = getString(R.string.setting_interface_title);
            Drawable icon = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_guideaction_transparent);

            return new GuidanceStylist.Guidance(title, breadcrumb, description, icon);
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            final Context context = this.getActivity();

            ChoiceFragment choiceFragment;

            int actionId = (int) action.getId();

            switch (actionId) {
                case ACTION_TRANSPARENT_MENU:
                    // The descriptions argument is null, so the list shows labels and icons only.
                    // The stored MenuTransparency ordinal is the preselected position.
                    choiceFragment = ChoiceFragment.newIconListInstance(getResources().getString(R.string.setting_interface_transparent_title), getResources().getString(R.string.setting_interface_transparentmenu_title), getResources().getString(R.string.setting_interface_transparentmenu_title_description), getResources().getString(R.string.setting_interface_transparentmenu_content_description), R.drawable.ic_guideaction_transparentmenu, null, StringUtils.getStrings(context, MenuTransparency.getLabelIds()), null, MenuTransparency.getIconIds(), SettingsPrefs.getMenuTransparentValue(context).ordinal(), null);

                    choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                        @Override
                        public void onChoiceSelected(int i, Bundle extras) {
                            // fromOrdinal maps the chosen position back to the enum before saving.
                            SettingsPrefs.setMenuTransparency(context, MenuTransparency.fromOrdinal(i));
                        }
                    });
                    add(getFragmentManager(), choiceFragment);
                    break;
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            Context context = this.getActivity();

            if (findActionById(ACTION_TRANSPARENT_MENU) != null) {
                // The description is the stored transparency value's label, refreshed whenever the
                // screen resumes.
                findActionById(ACTION_TRANSPARENT_MENU).setDescription(SettingsPrefs.getMenuTransparentValue(context).getLabel(context));
                notifyActionChanged(findActionPositionById(ACTION_TRANSPARENT_MENU));
            }
            setActionIds(actionIds);
        }
    }

    /**
     * Screen with two toggles that choose whether the EPG list and EPG details screens are used.
     * Each row is shown only when its feature flag is on and can be clicked only when the matching
     * screen is available.
     */
    public static class EpgFragment extends BaseGuidedFragment {

        private static final int ACTION_EPGDETAILS = 2;
        private static final int ACTION_EPGLIST = 3;

        private int[] actionIds;

        public EpgFragment() {
            // Both toggle ids are handed to setActionIds in onResume.
            actionIds = new int[]{ACTION_EPGDETAILS, ACTION_EPGLIST,};
        }

        @Override
        public void onStart() {
            super.onStart();

            setContentDescription(R.string.setting_interface_screens_content_description);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            Context context = this.getActivity();

            actions.add(ApplicationBase.createVersionAction(context));

            if (PlayerFeatures.isEpgListScreenEnabled()) {
                boolean isEnabled = PlayerFeatures.isEpgListScreenAvailable();
                // hasNext and enabled both follow availability, so an unavailable screen is shown
                // greyed out without a next arrow.
                actions.add(new Builder(context).id(ACTION_EPGLIST).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_listchannels)).title(getResources().getString(R.string.setting_interface_epglist_title)).hasNext(isEnabled).enabled(isEnabled).build());
            }

            // The details row is added after the list row, so the list row appears first even
            // though its id (3) is higher.
            if (PlayerFeatures.isEpgDetailsScreenEnabled()) {
                boolean isEnabled = PlayerFeatures.isEpgDetailsScreenAvailable();
                actions.add(new Builder(context).id(ACTION_EPGDETAILS).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_cardchannels)).title(getResources().getString(R.string.setting_interface_epgdetails_title)).hasNext(isEnabled).enabled(isEnabled).build());
            }
        }

        @NonNull
        @Override
        public Guidance onCreateGuidance(Bundle savedInstanceState) {
            // The header reuses the screens strings from the parent's INTERFACE row, so the title
            // matches the row the user clicked.
            String title = getString(R.string.setting_interface_screens_title);
            String breadcrumb = getString(R.string.setting_interface_screens_title_description);
            String description = getString(R.string.setting_interface_title);
            Drawable icon = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_guideaction_screens);

            return new GuidanceStylist.Guidance(title, breadcrumb, description, icon);
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            final Context context = this.getActivity();

            ChoiceFragment choiceFragment;

            int actionId = (int) action.getId();

            switch (actionId) {
                case ACTION_EPGDETAILS:
                    // Details toggle: preselects isEpgDetails and saves through
                    // setEpgDetailsScreen, with position 0 meaning true.
                    choiceFragment = ChoiceFragment.newToggleInstance(getResources().getString(R.string.setting_interface_screens_title), getResources().getString(R.string.setting_interface_epgdetails_title), getResources().getString(R.string.setting_interface_epgdetails_title_description), getResources().getString(R.string.setting_interface_epgdetails_content_description), R.drawable.ic_guideaction_cardchannels, null, SettingsPrefs.isEpgDetails(context), null);

                    choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                        @Override
                        public void onChoiceSelected(int i, Bundle extras) {
                            SettingsPrefs.setEpgDetailsScreen(context, i == 0);
                        }
                    });
                    add(getFragmentManager(), choiceFragment);
                    break;

                case ACTION_EPGLIST:
                    // List toggle: preselects isEpgListScreen and saves through setEpgListScreen.
                    choiceFragment = ChoiceFragment.newToggleInstance(getResources().getString(R.string.setting_interface_screens_title), getResources().getString(R.string.setting_interface_epglist_title), getResources().getString(R.string.setting_interface_epglist_title_description), getResources().getString(R.string.setting_interface_epglist_content_description), R.drawable.ic_guideaction_listchannels, null, SettingsPrefs.isEpgListScreen(context), null);

                    choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                        @Override
                        public void onChoiceSelected(int i, Bundle extras) {
                            SettingsPrefs.setEpgListScreen(context, i == 0);
                        }
                    });
                    add(getFragmentManager(), choiceFragment);
                    break;
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            Context context = this.getActivity();

            GuidedAction act;

            // Both descriptions use the on/off labels with index 0 for true, matching the toggles
            // above.
            if ((act = findActionById(ACTION_EPGLIST)) != null) {
                act.setDescription(OptionLabels.getOnOffLabels()[SettingsPrefs.isEpgListScreen(context) ? 0 : 1]);
                notifyActionChanged(findActionPositionById(ACTION_EPGLIST));
            }

            if ((act = findActionById(ACTION_EPGDETAILS)) != null) {
                act.setDescription(OptionLabels.getOnOffLabels()[SettingsPrefs.isEpgDetails(context) ? 0 : 1]);
                notifyActionChanged(findActionPositionById(ACTION_EPGDETAILS));
            }

            setActionIds(actionIds);
        }
    }

    /**
     * Web browser settings: an external-browser toggle and a user-agent text entry. The user-agent
     * row uses a chevron instead of hasNext, and its text falls back to resource strings when
     * empty.
     */
    public static class WebBrowserFragment extends BaseGuidedFragment {

        private static final int ACTION_WEB_BROWSER_EXTERNAL = 1;
        private static final int ACTION_WEB_BROWSER_USERAGENT = 2;

        private int[] actionIds;

        public WebBrowserFragment() {
            // Only the external-browser id is handed to setActionIds; the user-agent id is not in
            // this array.
            actionIds = new int[]{ACTION_WEB_BROWSER_EXTERNAL};
        }

        @Override
        public void onStart() {
            super.onStart();

            setContentDescription(R.string.setting_base_webbrowser_content_description);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            Context context = this.getActivity();
            ChevronActionsStylist stylist = (ChevronActionsStylist) getGuidedActionsStylist();
            // The user-agent row is built without hasNext, so it is given chevron style 1 here,
            // the same treatment as the parent's HTTP-timeout and user-agent rows.
            stylist.setChevronForIds(1, new int[]{ACTION_WEB_BROWSER_USERAGENT});

            actions.add(ApplicationBase.createVersionAction(context));


            // Each row depends on its own flag; with both off, only the version row remains.
            if (PlayerFeatures.isExternalWebBrowserEnabled())
                actions.add(new Builder(context).id(ACTION_WEB_BROWSER_EXTERNAL).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_webbrowser_external)).title(getResources().getString(R.string.setting_base_externalwebbrowser_title)).hasNext(true).build());

            if (PlayerFeatures.isWebBrowserUserAgentEnabled())
                actions.add(new Builder(context).id(ACTION_WEB_BROWSER_USERAGENT).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_webbrowser_useragent)).title(getResources().getString(R.string.setting_base_webbrowseruseragent_title)).build());
        }

        @NonNull
        @Override
        public Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.setting_base_webbrowser_title);
            String breadcrumb = getString(R.string.setting_base_webbrowser_title_description);
            String description = getString(R.string.setting_base_title);
            Drawable icon = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_guideaction_webbrowser);

            return new GuidanceStylist.Guidance(title, breadcrumb, description, icon);
        }

        @Override
        public void onGuidedActionClicked(final GuidedAction action) {
            final Context context = this.getActivity();

            ChoiceFragment choiceFragment;

            int actionId = (int) action.getId();

            switch (actionId) {

                case ACTION_WEB_BROWSER_EXTERNAL:
                    // External-browser toggle: the stored isExternalBrowser value is preselected,
                    // and position 0 saves true.
                    choiceFragment = ChoiceFragment.newToggleInstance(getResources().getString(R.string.setting_base_webbrowser_title), getResources().getString(R.string.setting_base_externalwebbrowser_title), getResources().getString(R.string.setting_base_externalwebbrowser_title_description), getResources().getString(R.string.setting_base_externalwebbrowser_content_description), R.drawable.ic_guideaction_webbrowser_external, null, SettingsPrefs.isExternalBrowser(context), null);
                    choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                        @Override
                        public void onChoiceSelected(int position, Bundle extras) {
                            SettingsPrefs.setExternalWebBrowser(context, position == 0);
                        }
                    });
                    add(getFragmentManager(), choiceFragment);
                    break;


                case ACTION_WEB_BROWSER_USERAGENT:
                    // Text dialog prefilled with the stored web-browser user agent; validate
                    // accepts any input, including an empty string.
                    DialogHelper.showSingleInputDialog(context, context.getString(R.string.setting_base_webbrowseruseragent_title), context.getString(R.string.setting_base_webbrowseruseragent_title_description), "", context.getResources().getString(R.string.save), context.getResources().getString(R.string.cancel), SettingsPrefs.getWebBrowserUserAgent(this.getActivity()), InputType.TYPE_CLASS_TEXT, new DialogHelper.InputCallback() {
                        @Override
                        public boolean validate(String input) {
                            return true;
                        }

                        @Override
                        public void accept(String input) {
                            // WebBrowserFragment.this is spelled out because this code runs inside
                            // the anonymous callback.
                            SettingsPrefs.setWebBrowserUserAgent(WebBrowserFragment.this.getActivity(), input);
                            // The value is read back after saving, and an empty result shows the
                            // def string.
                            String res = SettingsPrefs.getWebBrowserUserAgent(WebBrowserFragment.this.getActivity());
                            if (TextUtils.isEmpty(res)) {
                                res = getString(R.string.def);
                            }
                            action.setDescription(res);
                            notifyActionChanged(findActionPositionById(ACTION_WEB_BROWSER_USERAGENT));
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    break;
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            Context context = this.getActivity();

            GuidedAction action;
            if ((action = findActionById(ACTION_WEB_BROWSER_EXTERNAL)) != null) {
                action.setDescription(OptionLabels.getOnOffLabels()[SettingsPrefs.isExternalBrowser(context) ? 0 : 1]);
                notifyActionChanged(findActionPositionById(ACTION_WEB_BROWSER_EXTERNAL));
            }

            // On resume an empty user agent shows by_build, while the dialog callback shows def,
            // so the label differs depending on which path set it last.
            if ((action = findActionById(ACTION_WEB_BROWSER_USERAGENT)) != null) {
                String res = SettingsPrefs.getWebBrowserUserAgent(WebBrowserFragment.this.getActivity());
                if (TextUtils.isEmpty(res)) {
                    res = getString(R.string.by_build);
                }
                action.setDescription(res);
                notifyActionChanged(findActionPositionById(ACTION_WEB_BROWSER_USERAGENT));
            }
            setActionIds(actionIds);
        }
    }

    /**
     * Single-toggle screen for the extended-time display, following the same toggle pattern as the
     * other screens.
     */
    public static class DateTimeFragment extends BaseGuidedFragment {

        private static final int ACTION_INTERFACE_SHOWEXTENDEDTIME = 1;

        private int[] actionIds;

        public DateTimeFragment() {
            // The one id is handed to setActionIds on every resume.
            actionIds = new int[]{ACTION_INTERFACE_SHOWEXTENDEDTIME};
        }

        @Override
        public void onStart() {
            super.onStart();

            setContentDescription(R.string.setting_interface_datetime_content_description);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            Context context = this.getActivity();

            actions.add(ApplicationBase.createVersionAction(context));

            // The row sets a fixed description at build time; onResume replaces it with the on/off
            // label.
            if (PlayerFeatures.isShowExtendedTimeEnabled()) {
                actions.add(new Builder(context).id(ACTION_INTERFACE_SHOWEXTENDEDTIME).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_datetime_showdate)).title(getString(R.string.setting_interface_showextendedtime_title)).description(getString(R.string.setting_interface_showextendedtime_title_description)).hasNext(true).build());
            }
        }

        @NonNull
        @Override
        public Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.setting_interface_datetime_title);
            String breadcrumb = getString(R.string.setting_interface_datetime_title_description);
            String description = getString(R.string.setting_interface_title);
            Drawable icon = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_guideaction_datetime);

            return new GuidanceStylist.Guidance(title, breadcrumb, description, icon);
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            final Context context = this.getActivity();

            ChoiceFragment choiceFragment;

            int actionId = (int) action.getId();

            switch (actionId) {
                case ACTION_INTERFACE_SHOWEXTENDEDTIME:
                    // Toggle preselected from isShowExtendedTime; position 0 saves true.
                    choiceFragment = ChoiceFragment.newToggleInstance(getResources().getString(R.string.setting_interface_datetime_title), getResources().getString(R.string.setting_interface_showextendedtime_title), getResources().getString(R.string.setting_interface_showextendedtime_title_description), getResources().getString(R.string.setting_interface_showextendedtime_content_description), R.drawable.ic_guideaction_datetime_showdate, null, SettingsPrefs.isShowExtendedTime(context), null);

                    choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                        @Override
                        public void onChoiceSelected(int i, Bundle extras) {
                            SettingsPrefs.setShowExtendedTime(context, i == 0);
                        }
                    });
                    add(getFragmentManager(), choiceFragment);
                    break;
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            Context context = this.getActivity();

            GuidedAction act = findActionById(ACTION_INTERFACE_SHOWEXTENDEDTIME);
            if (act != null) {
                // The description shows on or off for the stored value, with label index 0 meaning
                // true.
                act.setDescription(OptionLabels.getOnOffLabels()[SettingsPrefs.isShowExtendedTime(context) ? 0 : 1]);
                notifyActionChanged(findActionPositionById(ACTION_INTERFACE_SHOWEXTENDEDTIME));
            }

            setActionIds(actionIds);
        }
    }

    /**
     * Three number-entry rows for EPG past depth, future depth and slicing. Values are shown as
     * whole hours or minutes and saved after parsing. refreshDescriptions is shared by onResume
     * and every save callback, so the rows always show the value read back from SettingsPrefs.
     */
    public static class DepthEpgFragment extends BaseGuidedFragment {

        private static final int ACTION_EPG_DEPTH_PAST = 1;
        private static final int ACTION_EPG_DEPTH_FUTURE = 2;
        private static final int ACTION_EPG_SLICING = 3;

        /**
         * The stored values are divided by 3,600,000 for hours and 60,000 for minutes using
         * integer division, which truncates. For example, 5,400,000 shows as 1 hour, and 150,000
         * shows as 2 minutes.
         */
        public void refreshDescriptions() {
            Context context = this.getActivity();

            GuidedAction action = findActionById(ACTION_EPG_DEPTH_PAST);

            if (action != null) {
                // Shows the past depth in whole hours; 86,400,000 from the getter displays as 24.
                action.setDescription(String.valueOf(SettingsPrefs.getEpgDepthPast(context) / (60 * 60 * 1000)));
                notifyActionChanged(findActionPositionById(ACTION_EPG_DEPTH_PAST));
            }

            if ((action = findActionById(ACTION_EPG_DEPTH_FUTURE)) != null) {
                action.setDescription(String.valueOf(SettingsPrefs.getEpgDepthFuture(context) / (60 * 60 * 1000)));
                notifyActionChanged(findActionPositionById(ACTION_EPG_DEPTH_FUTURE));
            }

            if ((action = findActionById(ACTION_EPG_SLICING)) != null) {
                // Slicing is shown in minutes; 300,000 from getEpgEmptyMillis displays as 5.
                action.setDescription(String.valueOf(SettingsPrefs.getEpgEmptyMillis(context) / (60 * 1000)));
                notifyActionChanged(findActionPositionById(ACTION_EPG_SLICING));
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            setContentDescription(R.string.setting_interface_depthepg_content_description);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            Context context = this.getActivity();
            ChevronActionsStylist stylist = (ChevronActionsStylist) getGuidedActionsStylist();
            // Default chevron 1 applies to every row here, since none of them is built with
            // hasNext.
            stylist.setDefaultChevron(1);
            actions.add(ApplicationBase.createVersionAction(context));

            // Each depth row is gated by its own flag; missing rows are skipped by the null checks
            // in refreshDescriptions.
            if (PlayerFeatures.isDepthEpgPastEnabled()) {
                actions.add(new Builder(context).id(ACTION_EPG_DEPTH_PAST).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_depth_epg_past)).title(getResources().getString(R.string.setting_interface_depthepgpast_title)).build());
            }

            if (PlayerFeatures.isDepthEpgFutureEnabled()) {
                actions.add(new Builder(context).id(ACTION_EPG_DEPTH_FUTURE).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_depth_epg_future)).title(getResources().getString(R.string.setting_interface_depthepgfuture_title)).build());
            }

            if (PlayerFeatures.isEpgSlicingEnabled()) {
                actions.add(new Builder(context).id(ACTION_EPG_SLICING).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_epg_slicing)).title(getResources().getString(R.string.setting_interface_epgslicing_title)).build());
            }
        }

        @NonNull
        @Override
        public Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.setting_interface_depthepg_title);
            String breadcrumb = getString(R.string.setting_interface_depthepg_title_description);
            String description = getString(R.string.setting_interface_title);
            Drawable icon = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_guideaction_depth_epg);

            return new GuidanceStylist.Guidance(title, breadcrumb, description, icon);
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            final Context context = this.getActivity();

            int actionId = (int) action.getId();

            switch (actionId) {
                case ACTION_EPG_DEPTH_PAST:
                    // The dialog is prefilled with the same whole-hour figure that the row shows,
                    // computed with the same division as refreshDescriptions.
                    DialogHelper.showSingleInputDialog(context, context.getString(R.string.setting_interface_depthepgpast_title), context.getString(R.string.setting_interface_depthepgpast_title_description), "", context.getResources().getString(R.string.save), context.getResources().getString(R.string.cancel), String.valueOf(SettingsPrefs.getEpgDepthPast(context) / (60 * 60 * 1000)), InputType.TYPE_CLASS_NUMBER, new DialogHelper.InputCallback() {
                        @Override
                        public boolean validate(String input) {
                            return true;
                        }

                        @Override
                        public void accept(String input) {
                            try {
                                // Long.parseLong keeps the product in long arithmetic. The value
                                // passed is hours × 3600, so an input of 24 saves 86,400. Empty or
                                // non-numeric input throws, is caught and printed, and leaves the
                                // setting unchanged.
                                long depth = Long.parseLong(input);
                                SettingsPrefs.setEpgDepthPast(context, depth * 60 * 60 * 1000 / 1000);

                                // Refreshing after the save makes the row show the value read back
                                // from SettingsPrefs.
                                refreshDescriptions();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });


                    break;

                case ACTION_EPG_DEPTH_FUTURE:
                    // Future depth uses the same hour conversion as past depth: the prefill
                    // divides by 3,600,000 and the save multiplies by 3600.
                    DialogHelper.showSingleInputDialog(context, context.getString(R.string.setting_interface_depthepgfuture_title), context.getString(R.string.setting_interface_depthepgfuture_title_description), "", context.getResources().getString(R.string.save), context.getResources().getString(R.string.cancel), String.valueOf(SettingsPrefs.getEpgDepthFuture(context) / (60 * 60 * 1000)), InputType.TYPE_CLASS_NUMBER, new DialogHelper.InputCallback() {
                        @Override
                        public boolean validate(String input) {
                            return true;
                        }

                        @Override
                        public void accept(String input) {
                            try {
                                long depth = Long.parseLong(input);
                                // An input of 48 passes 172,800 to setEpgDepthFuture.
                                SettingsPrefs.setEpgDepthFuture(context, depth * 60 * 60 * 1000 / 1000);

                                refreshDescriptions();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    break;
                case ACTION_EPG_SLICING:
                    // The prefill is the stored slicing value in whole minutes, computed with the
                    // same division as the row description.
                    DialogHelper.showSingleInputDialog(context, context.getString(R.string.setting_interface_epgslicing_title), context.getString(R.string.setting_interface_epgslicing_title_description), "", context.getResources().getString(R.string.save), context.getResources().getString(R.string.cancel), String.valueOf(SettingsPrefs.getEpgEmptyMillis(context) / (60 * 1000)), InputType.TYPE_CLASS_NUMBER, new DialogHelper.InputCallback() {
                        @Override
                        public boolean validate(String input) {
                            return true;
                        }

                        @Override
                        public void accept(String input) {
                            try {
                                long minutes = Long.parseLong(input);
                                // The value saved is minutes * 60. For example, an input of 5
                                // saves 300.
                                SettingsPrefs.setEpgEmptySec(context, minutes * 60 * 1000 / 1000);

                                refreshDescriptions();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    break;
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            Context context = this.getActivity();
            // This screen refreshes through refreshDescriptions and calls no setActionIds.
            refreshDescriptions();
        }
    }

    /**
     * Two-level font settings. This screen offers an interface-font row and a description-font
     * row, and each opens a child screen with uppercase and wide-style toggles.
     */
    public static class FontsFragment extends BaseGuidedFragment {

        private static final int ACTION_INTERFACE_FONTS_INTERFACE = 1;
        private static final int ACTION_INTERFACE_FONTS_DESCRIPTION = 2;

        @Override
        public void onStart() {
            super.onStart();
            setContentDescription(R.string.setting_interface_fonts_content_description);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            Context context = this.getActivity();

            actions.add(ApplicationBase.createVersionAction(context));
            // A row appears when either of its two sub-features is enabled; the child screen then
            // shows only the enabled toggles.
            if (PlayerFeatures.isInterfaceFontUppercaseEnabled() || PlayerFeatures.isInterfaceFontStyleWideEnabled()) {
                actions.add(new Builder(context).id(ACTION_INTERFACE_FONTS_INTERFACE).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_fonts_interface)).title(getResources().getString(R.string.setting_interface_fonts_interface_title)).description(getResources().getString(R.string.setting_interface_fonts_interface_title_description)).hasNext(true).build());
            }
            if (PlayerFeatures.isDescriptionFontStyleWideEnabled() || PlayerFeatures.isDescriptionFontUppercaseEnabled()) {
                actions.add(new Builder(context).id(ACTION_INTERFACE_FONTS_DESCRIPTION).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_fonts_description)).title(getResources().getString(R.string.setting_interface_fonts_description_title)).description(getResources().getString(R.string.setting_interface_fonts_description_title_description)).hasNext(true).build());
            }
        }

        @NonNull
        @Override
        public Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.setting_interface_fonts_title);
            String breadcrumb = getString(R.string.setting_interface_fonts_title_description);
            String description = getString(R.string.setting_interface_title);
            Drawable icon = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_guideaction_fonts);

            return new GuidanceStylist.Guidance(title, breadcrumb, description, icon);
        }

        /**
         * Chooses the child screen by id; any other id, such as the version row, returns before
         * add is reached.
         */
        @Override
        public void onGuidedActionClicked(final GuidedAction action) {
            BaseGuidedFragment baseGuidedFragment;

            int actionId = (int) action.getId();

            switch (actionId) {
                case ACTION_INTERFACE_FONTS_INTERFACE:
                    baseGuidedFragment = new InterfaceFontFragment();
                    break;
                case ACTION_INTERFACE_FONTS_DESCRIPTION:
                    baseGuidedFragment = new FontDescriptionFragment();
                    break;

                default:
                    return;
            }

            // A single push after the switch serves both cases, because every non-matching id
            // returned earlier.
            add(getFragmentManager(), baseGuidedFragment);
        }

        /**
         * Toggles for description text: uppercase and wide style, each stored as a boolean in
         * SettingsPrefs.
         */
        public static class FontDescriptionFragment extends BaseGuidedFragment {

            /**
             * Ids 10 and 11 are local to this screen and are matched only against its own rows.
             */
            private static final int ACTION_INTERFACE_FONTS_DESCRIPTION_UPPERCASE = 10;
            private static final int ACTION_INTERFACE_FONTS_DESCRIPTION_STYLE_WIDE = 11;

            private int[] actionIds;

            public FontDescriptionFragment() {
                actionIds = new int[]{ACTION_INTERFACE_FONTS_DESCRIPTION_UPPERCASE, ACTION_INTERFACE_FONTS_DESCRIPTION_STYLE_WIDE,};
            }

            @Override
            public void onStart() {
                super.onStart();
                setContentDescription(R.string.setting_interface_fonts_description_content_description);
            }

            @Override
            public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
                Context context = this.getActivity();

                actions.add(ApplicationBase.createVersionAction(context));
                if (PlayerFeatures.isDescriptionFontUppercaseEnabled()) {
                    // Each toggle row is gated by its own flag, so the screen can show one or both
                    // of them.
                    actions.add(new Builder(context).id(ACTION_INTERFACE_FONTS_DESCRIPTION_UPPERCASE).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_fonts_caps)).title(getResources().getString(R.string.setting_interface_fonts_descriptionuppercase_title)).hasNext(true).build());
                }
                if (PlayerFeatures.isDescriptionFontStyleWideEnabled()) {
                    actions.add(new Builder(context).id(ACTION_INTERFACE_FONTS_DESCRIPTION_STYLE_WIDE).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_fonts_register)).title(getResources().getString(R.string.setting_interface_fonts_descriptionstylewide_title)).hasNext(true).build());
                }
            }

            @NonNull
            @Override
            public Guidance onCreateGuidance(Bundle savedInstanceState) {
                String title = getString(R.string.setting_interface_fonts_description_title);
                String breadcrumb = getString(R.string.setting_interface_fonts_description_title_description);
                String description = getString(R.string.setting_interface_fonts_title);
                Drawable icon = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_guideaction_fonts_description);

                return new GuidanceStylist.Guidance(title, breadcrumb, description, icon);
            }

            @Override
            public void onGuidedActionClicked(GuidedAction action) {
                final Context context = this.getActivity();

                ChoiceFragment choiceFragment;
                int actionId = (int) action.getId();

                switch (actionId) {
                    case ACTION_INTERFACE_FONTS_DESCRIPTION_UPPERCASE:
                        // Uppercase toggle: preselects isDescUpperCase and saves through
                        // setDescriptionFontUppercase, with position 0 meaning true.
                        choiceFragment = ChoiceFragment.newToggleInstance(getResources().getString(R.string.setting_interface_fonts_description_title), getResources().getString(R.string.setting_interface_fonts_descriptionuppercase_title), getResources().getString(R.string.setting_interface_fonts_descriptionuppercase_title_description), getResources().getString(R.string.setting_interface_fonts_descriptionuppercase_content_description), R.drawable.ic_guideaction_fonts_caps, null, SettingsPrefs.isDescUpperCase(context), null);
                        choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                            @Override
                            public void onChoiceSelected(int i, Bundle extras) {
                                SettingsPrefs.setDescriptionFontUppercase(context, i == 0);
                            }
                        });
                        add(getFragmentManager(), choiceFragment);
                        break;
                    case ACTION_INTERFACE_FONTS_DESCRIPTION_STYLE_WIDE:
                        // Wide-style toggle: preselects isDescWideText and saves through
                        // setDescriptionFontStyleWide.
                        choiceFragment = ChoiceFragment.newToggleInstance(getResources().getString(R.string.setting_interface_fonts_description_title), getResources().getString(R.string.setting_interface_fonts_descriptionstylewide_title), getResources().getString(R.string.setting_interface_fonts_descriptionstylewide_title_description), getResources().getString(R.string.setting_interface_fonts_descriptionstylewide_content_description), R.drawable.ic_guideaction_fonts_register, null, SettingsPrefs.isDescWideText(context), null);
                        choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                            @Override
                            public void onChoiceSelected(int i, Bundle extras) {
                                SettingsPrefs.setDescriptionFontStyleWide(context, i == 0);
                            }
                        });
                        add(getFragmentManager(), choiceFragment);
                        break;
                }

            }

            @Override
            public void onResume() {
                super.onResume();
                Context context = this.getActivity();

                // Rows that were not built are skipped, as on the other screens.
                GuidedAction action;
                if ((action = findActionById(ACTION_INTERFACE_FONTS_DESCRIPTION_UPPERCASE)) != null) {
                    action.setDescription(OptionLabels.getOnOffLabels()[SettingsPrefs.isDescUpperCase(context) ? 0 : 1]);
                    notifyActionChanged(findActionPositionById(ACTION_INTERFACE_FONTS_DESCRIPTION_UPPERCASE));
                }

                if ((action = findActionById(ACTION_INTERFACE_FONTS_DESCRIPTION_STYLE_WIDE)) != null) {
                    action.setDescription(OptionLabels.getOnOffLabels()[SettingsPrefs.isDescWideText(context) ? 0 : 1]);
                    notifyActionChanged(findActionPositionById(ACTION_INTERFACE_FONTS_DESCRIPTION_STYLE_WIDE));
                }

                // Both ids are handed to setActionIds whether or not both rows were built.
                setActionIds(actionIds);
            }
        }

        /**
         * Toggles for interface text: uppercase and wide style, built the same way as the
         * description-font screen but backed by different preferences.
         */
        public static class InterfaceFontFragment extends BaseGuidedFragment {

            private static final int ACTION_INTERFACE_FONTS_INTERFACE_UPPERCASE = 10;
            private static final int ACTION_INTERFACE_FONTS_INTERFACE_STYLE_WIDE = 11;

            private int[] actionIds;

            public InterfaceFontFragment() {
                actionIds = new int[]{ACTION_INTERFACE_FONTS_INTERFACE_UPPERCASE, ACTION_INTERFACE_FONTS_INTERFACE_STYLE_WIDE,};
            }

            @Override
            public void onStart() {
                super.onStart();
                setContentDescription(R.string.setting_interface_fonts_interface_content_description);
            }

            @Override
            public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
                Context context = this.getActivity();

                actions.add(ApplicationBase.createVersionAction(context));
                if (PlayerFeatures.isInterfaceFontUppercaseEnabled()) {
                    // The rows are gated by the interface-font flags, which are the same flags the
                    // parent checks when deciding whether to show its entry row.
                    actions.add(new Builder(context).id(ACTION_INTERFACE_FONTS_INTERFACE_UPPERCASE).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_fonts_caps)).title(getResources().getString(R.string.setting_interface_fonts_interfaceuppercase_title)).hasNext(true).build());
                }
                if (PlayerFeatures.isInterfaceFontStyleWideEnabled()) {
                    actions.add(new Builder(context).id(ACTION_INTERFACE_FONTS_INTERFACE_STYLE_WIDE).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_fonts_register)).title(getResources().getString(R.string.setting_interface_fonts_interfacestylewide_title)).hasNext(true).build());
                }
            }

            @NonNull
            @Override
            public Guidance onCreateGuidance(Bundle savedInstanceState) {
                String title = getString(R.string.setting_interface_fonts_interface_title);
                String breadcrumb = getString(R.string.setting_interface_fonts_interface_title_description);
                String description = getString(R.string.setting_interface_fonts_title);
                Drawable icon = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_guideaction_fonts_interface);

                return new GuidanceStylist.Guidance(title, breadcrumb, description, icon);
            }

            @Override
            public void onGuidedActionClicked(GuidedAction action) {
                final Context context = this.getActivity();
                ChoiceFragment choiceFragment;

                int actionId = (int) action.getId();

                switch (actionId) {
                    case ACTION_INTERFACE_FONTS_INTERFACE_UPPERCASE:
                        // Uppercase toggle: preselects isUpperCase and saves through
                        // setInterfaceFontUppercase.
                        choiceFragment = ChoiceFragment.newToggleInstance(getResources().getString(R.string.setting_interface_fonts_interface_title), getResources().getString(R.string.setting_interface_fonts_interfaceuppercase_title), getResources().getString(R.string.setting_interface_fonts_interfaceuppercase_title_description), getResources().getString(R.string.setting_interface_fonts_interfaceuppercase_content_description), R.drawable.ic_guideaction_fonts_caps, null, SettingsPrefs.isUpperCase(context), null);
                        choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                            @Override
                            public void onChoiceSelected(int option, Bundle extras) {
                                SettingsPrefs.setInterfaceFontUppercase(context, option == 0);
                            }
                        });
                        add(getFragmentManager(), choiceFragment);
                        break;
                    case ACTION_INTERFACE_FONTS_INTERFACE_STYLE_WIDE:
                        // Wide-style toggle: preselects isWideText and saves through
                        // setInterfaceFontStyleWide.
                        choiceFragment = ChoiceFragment.newToggleInstance(getResources().getString(R.string.setting_interface_fonts_interface_title), getResources().getString(R.string.setting_interface_fonts_interfacestylewide_title), getResources().getString(R.string.setting_interface_fonts_interfacestylewide_title_description), getResources().getString(R.string.setting_interface_fonts_interfacestylewide_content_description), R.drawable.ic_guideaction_fonts_register, null, SettingsPrefs.isWideText(context), null);
                        choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                            @Override
                            public void onChoiceSelected(int option, Bundle extras) {
                                SettingsPrefs.setInterfaceFontStyleWide(context, option == 0);
                            }
                        });
                        add(getFragmentManager(), choiceFragment);
                        break;

                }
            }

            @Override
            public void onResume() {
                super.onResume();
                Context context = this.getActivity();

                GuidedAction action;
                if ((action = findActionById(ACTION_INTERFACE_FONTS_INTERFACE_UPPERCASE)) != null) {
                    // On/off label index 0 stands for true, matching the toggles'
                    // position-0-means-on rule.
                    action.setDescription(OptionLabels.getOnOffLabels()[SettingsPrefs.isUpperCase(context) ? 0 : 1]);
                    notifyActionChanged(findActionPositionById(ACTION_INTERFACE_FONTS_INTERFACE_UPPERCASE));
                }

                if ((action = findActionById(ACTION_INTERFACE_FONTS_INTERFACE_STYLE_WIDE)) != null) {
                    action.setDescription(OptionLabels.getOnOffLabels()[SettingsPrefs.isWideText(context) ? 0 : 1]);
                    notifyActionChanged(findActionPositionById(ACTION_INTERFACE_FONTS_INTERFACE_STYLE_WIDE));
                }

                setActionIds(actionIds);
            }
        }
    }

    /**
     * Toggles for which info icons are shown. Four rows have their own feature flags, and four
     * more share one flag. Each row opens an on/off dialog, and onResume shows the stored state.
     */
    public static class InfoIconFragment extends BaseGuidedFragment {

        private static final int ACTION_INFOICON_DECODERNAME = 1;
        private static final int ACTION_INFOICON_CATCHUP = 2;
        private static final int ACTION_INFOICON_AUDIO = 3;
        private static final int ACTION_INFOICON_PARENTCONTROL = 4;
        private static final int ACTION_INFOICON_SUBTITLE = 5;
        private static final int ACTION_INFOICON_TELETEXT = 6;
        private static final int ACTION_INFOICON_ACTION_ICON = 7;
        private static final int ACTION_INFOICON_ADS = 8;

        private int[] actionIds;

        public InfoIconFragment() {
            // Only the first four ids (1 to 4) are handed to setActionIds; ids 5 to 8 are not in
            // this array.
            actionIds = new int[]{ACTION_INFOICON_DECODERNAME, ACTION_INFOICON_CATCHUP, ACTION_INFOICON_AUDIO, ACTION_INFOICON_PARENTCONTROL,};
        }

        @Override
        public void onStart() {
            super.onStart();
            setContentDescription(R.string.setting_interface_infoicon_content_description);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            Context context = this.getActivity();

            actions.add(ApplicationBase.createVersionAction(context));
            if (PlayerFeatures.isShowDecoderNameEnabled()) {
                actions.add(new Builder(context).id(ACTION_INFOICON_DECODERNAME).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_showdecoder)).title(getString(R.string.setting_interface_showdecodername_title)).description(getString(R.string.setting_interface_showdecodername_title_description)).hasNext(true).build());
            }

            if (PlayerFeatures.isShowCatchupIconEnabled()) {
                actions.add(new Builder(context).id(ACTION_INFOICON_CATCHUP).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_showcatchup)).title(getString(R.string.setting_interface_showcatchupicon_title)).description(getString(R.string.setting_interface_showcatchupicon_title_description)).hasNext(true).build());
            }

            if (PlayerFeatures.isShowAudioIconEnabled()) {
                actions.add(new Builder(context).id(ACTION_INFOICON_AUDIO).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_showaudio)).title(getString(R.string.setting_interface_showaudioicon_title)).description(getString(R.string.setting_interface_showaudioicon_title_description)).hasNext(true).build());
            }

            if (PlayerFeatures.isShowParentControlEnabled()) {
                actions.add(new Builder(context).id(ACTION_INFOICON_PARENTCONTROL).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_showparentcontrol)).title(getString(R.string.setting_interface_showparentcontrol_title)).description(getString(R.string.setting_interface_showparentcontrol_title_description)).hasNext(true).build());
            }
            // The subtitle, teletext, action and ads rows all depend on the single
            // isExtraInfoIconsEnabled flag, so they appear or disappear together.
            if (PlayerFeatures.isExtraInfoIconsEnabled()) {
                actions.add(new Builder(context).id(ACTION_INFOICON_SUBTITLE).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_showsubtitle)).title(getString(R.string.setting_interface_showsubtitleicon_title)).description(getString(R.string.setting_interface_showsubtitleicon_title_description)).hasNext(true).build());
            }
            if (PlayerFeatures.isExtraInfoIconsEnabled()) {
                actions.add(new Builder(context).id(ACTION_INFOICON_TELETEXT).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_showteletext)).title(getString(R.string.setting_interface_showteletexticon_title)).description(getString(R.string.setting_interface_showteletexticon_title_description)).hasNext(true).build());
            }
            if (PlayerFeatures.isExtraInfoIconsEnabled()) {
                actions.add(new Builder(context).id(ACTION_INFOICON_ACTION_ICON).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_showaction)).title(getString(R.string.setting_interface_showactionicon_title)).description(getString(R.string.setting_interface_showactionicon_title_description)).hasNext(true).build());
            }

            if (PlayerFeatures.isExtraInfoIconsEnabled()) {
                actions.add(new Builder(context).id(ACTION_INFOICON_ADS).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_showads)).title(getString(R.string.setting_interface_showadsicon_title)).description(getString(R.string.setting_interface_showadsicon_title_description)).hasNext(true).build());
            }
        }

        @NonNull
        @Override
        public Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.setting_interface_infoicon_title);
            String breadcrumb = getString(R.string.setting_interface_infoicon_title_description);
            String description = getString(R.string.setting_interface_title);
            Drawable icon = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_guideaction_interface_icons);

            return new GuidanceStylist.Guidance(title, breadcrumb, description, icon);
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            final Context context = this.getActivity();

            ChoiceFragment choiceFragment;

            int actionId = (int) action.getId();

            switch (actionId) {
                case ACTION_INFOICON_DECODERNAME:
                    // The decoder-name toggle reads isShowPlayer for its preselection and saves
                    // through setShowDecoderName; onResume reads isShowPlayer as well.
                    choiceFragment = ChoiceFragment.newToggleInstance(getResources().getString(R.string.setting_interface_infoicon_title), getResources().getString(R.string.setting_interface_showdecodername_title), getResources().getString(R.string.setting_interface_showdecodername_title_description), getResources().getString(R.string.setting_interface_showdecodername_content_description), R.drawable.ic_guideaction_showdecoder, null, SettingsPrefs.isShowPlayer(context), null);

                    choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                        @Override
                        public void onChoiceSelected(int i, Bundle extras) {
                            SettingsPrefs.setShowDecoderName(context, i == 0);
                        }
                    });
                    add(getFragmentManager(), choiceFragment);
                    break;

                case ACTION_INFOICON_CATCHUP:
                    choiceFragment = ChoiceFragment.newToggleInstance(getResources().getString(R.string.setting_interface_infoicon_title), getResources().getString(R.string.setting_interface_showcatchupicon_title), getResources().getString(R.string.setting_interface_showcatchupicon_title_description), getResources().getString(R.string.setting_interface_showcatchupicon_content_description), R.drawable.ic_guideaction_showcatchup, null, SettingsPrefs.isShowCatchupIcon(context), null);

                    choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                        @Override
                        public void onChoiceSelected(int i, Bundle extras) {
                            SettingsPrefs.setShowCatchupIcon(context, i == 0);
                        }
                    });
                    add(getFragmentManager(), choiceFragment);
                    break;

                case ACTION_INFOICON_AUDIO:
                    choiceFragment = ChoiceFragment.newToggleInstance(getResources().getString(R.string.setting_interface_infoicon_title), getResources().getString(R.string.setting_interface_showaudioicon_title), getResources().getString(R.string.setting_interface_showaudioicon_title_description), getResources().getString(R.string.setting_interface_showaudioicon_content_description), R.drawable.ic_guideaction_showaudio, null, SettingsPrefs.isShowAudioIcon(context), null);

                    choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                        @Override
                        public void onChoiceSelected(int i, Bundle extras) {
                            SettingsPrefs.setShowAudioIcon(context, i == 0);
                        }
                    });
                    add(getFragmentManager(), choiceFragment);
                    break;

                case ACTION_INFOICON_PARENTCONTROL:
                    choiceFragment = ChoiceFragment.newToggleInstance(getResources().getString(R.string.setting_interface_infoicon_title), getResources().getString(R.string.setting_interface_showparentcontrol_title), getResources().getString(R.string.setting_interface_showparentcontrol_title_description), getResources().getString(R.string.setting_interface_showparentcontrol_content_description), R.drawable.ic_guideaction_showparentcontrol, null, SettingsPrefs.isShowParentControl(context), null);

                    choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                        @Override
                        public void onChoiceSelected(int i, Bundle extras) {
                            SettingsPrefs.setShowParentControl(context, i == 0);
                        }
                    });
                    add(getFragmentManager(), choiceFragment);
                    break;

                case ACTION_INFOICON_SUBTITLE:
                    // The four extra-icon toggles follow the same pattern: preselect the stored
                    // boolean and save position 0 as true.
                    choiceFragment = ChoiceFragment.newToggleInstance(getResources().getString(R.string.setting_interface_infoicon_title), getResources().getString(R.string.setting_interface_showsubtitleicon_title), getResources().getString(R.string.setting_interface_showsubtitleicon_title_description), getResources().getString(R.string.setting_interface_showsubtitleicon_content_description), R.drawable.ic_guideaction_showsubtitle, null, SettingsPrefs.isShowSubtitleIcon(context), null);
                    choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                        @Override
                        public void onChoiceSelected(int i, Bundle extras) {
                            SettingsPrefs.setShowSubtitleIcon(context, i == 0);
                        }
                    });
                    add(getFragmentManager(), choiceFragment);
                    break;

                case ACTION_INFOICON_TELETEXT:
                    choiceFragment = ChoiceFragment.newToggleInstance(getResources().getString(R.string.setting_interface_infoicon_title), getResources().getString(R.string.setting_interface_showteletexticon_title), getResources().getString(R.string.setting_interface_showteletexticon_title_description), getResources().getString(R.string.setting_interface_showteletexticon_content_description), R.drawable.ic_guideaction_showteletext, null, SettingsPrefs.isShowTeletextIcon(context), null);
                    choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                        @Override
                        public void onChoiceSelected(int i, Bundle extras) {
                            SettingsPrefs.setShowTeletextIcon(context, i == 0);
                        }
                    });
                    add(getFragmentManager(), choiceFragment);
                    break;

                case ACTION_INFOICON_ACTION_ICON:
                    choiceFragment = ChoiceFragment.newToggleInstance(getResources().getString(R.string.setting_interface_infoicon_title), getResources().getString(R.string.setting_interface_showactionicon_title), getResources().getString(R.string.setting_interface_showactionicon_title_description), getResources().getString(R.string.setting_interface_showactionicon_content_description), R.drawable.ic_guideaction_showaction, null, SettingsPrefs.isShowActionIcon(context), null);
                    choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                        @Override
                        public void onChoiceSelected(int i, Bundle extras) {
                            SettingsPrefs.setShowActionIcon(context, i == 0);
                        }
                    });
                    add(getFragmentManager(), choiceFragment);
                    break;

                case ACTION_INFOICON_ADS:
                    choiceFragment = ChoiceFragment.newToggleInstance(getResources().getString(R.string.setting_interface_infoicon_title), getResources().getString(R.string.setting_interface_showadsicon_title), getResources().getString(R.string.setting_interface_showadsicon_title_description), getResources().getString(R.string.setting_interface_showadsicon_content_description), R.drawable.ic_guideaction_showads, null, SettingsPrefs.isShowAdsIcon(context), null);
                    choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                        @Override
                        public void onChoiceSelected(int i, Bundle extras) {
                            SettingsPrefs.setShowAdsIcon(context, i == 0);
                        }
                    });
                    add(getFragmentManager(), choiceFragment);
                    break;

            }
        }

        @Override
        public void onResume() {
            // Refreshes all eight possible rows; rows hidden by their flags return null from
            // findActionById and are skipped.
            super.onResume();

            Context context = this.getActivity();
            GuidedAction action;

            if ((action = findActionById(ACTION_INFOICON_DECODERNAME)) != null) {
                action.setDescription(OptionLabels.getOnOffLabels()[SettingsPrefs.isShowPlayer(context) ? 0 : 1]);
                notifyActionChanged(findActionPositionById(ACTION_INFOICON_DECODERNAME));
            }

            if ((action = findActionById(ACTION_INFOICON_CATCHUP)) != null) {
                action.setDescription(OptionLabels.getOnOffLabels()[SettingsPrefs.isShowCatchupIcon(context) ? 0 : 1]);
                notifyActionChanged(findActionPositionById(ACTION_INFOICON_CATCHUP));
            }

            if ((action = findActionById(ACTION_INFOICON_AUDIO)) != null) {
                action.setDescription(OptionLabels.getOnOffLabels()[SettingsPrefs.isShowAudioIcon(context) ? 0 : 1]);
                notifyActionChanged(findActionPositionById(ACTION_INFOICON_AUDIO));
            }

            if ((action = findActionById(ACTION_INFOICON_PARENTCONTROL)) != null) {
                action.setDescription(OptionLabels.getOnOffLabels()[SettingsPrefs.isShowParentControl(context) ? 0 : 1]);
                notifyActionChanged(findActionPositionById(ACTION_INFOICON_PARENTCONTROL));
            }

            if ((action = findActionById(ACTION_INFOICON_SUBTITLE)) != null) {
                action.setDescription(OptionLabels.getOnOffLabels()[SettingsPrefs.isShowSubtitleIcon(context) ? 0 : 1]);
                notifyActionChanged(findActionPositionById(ACTION_INFOICON_SUBTITLE));
            }

            if ((action = findActionById(ACTION_INFOICON_TELETEXT)) != null) {
                action.setDescription(OptionLabels.getOnOffLabels()[SettingsPrefs.isShowTeletextIcon(context) ? 0 : 1]);
                notifyActionChanged(findActionPositionById(ACTION_INFOICON_TELETEXT));
            }

            if ((action = findActionById(ACTION_INFOICON_ACTION_ICON)) != null) {
                action.setDescription(OptionLabels.getOnOffLabels()[SettingsPrefs.isShowActionIcon(context) ? 0 : 1]);
                notifyActionChanged(findActionPositionById(ACTION_INFOICON_ACTION_ICON));
            }

            if ((action = findActionById(ACTION_INFOICON_ADS)) != null) {
                action.setDescription(OptionLabels.getOnOffLabels()[SettingsPrefs.isShowAdsIcon(context) ? 0 : 1]);
                notifyActionChanged(findActionPositionById(ACTION_INFOICON_ADS));
            }

            // The four-id array is handed over after every description update.
            setActionIds(actionIds);
        }
    }
}
