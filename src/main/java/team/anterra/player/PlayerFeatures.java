/*
 * Answers the app's feature, visibility, permission and default-value questions through static
 * methods that keep no state, and most of them return constants, so changing an answer means
 * editing a return value here. Server, mail and contact settings are the exception: each call
 * reads a preference through SettingsPrefs, using the application context from ApplicationBase and
 * an empty string as the fallback. A few methods combine other answers. isEngineAllowed ANDs a
 * decoder family's module switch with that decoder's own switch. The two EPG screen checks AND a
 * build switch with the user's stored choice, and the connection checker depends on the status
 * address being non-empty. getUpdateUrls splits one stored setting into an array of servers.
 */
package team.anterra.player;

import android.content.Context;
import android.os.Build;

import media.player.engine.DecoderType;
import team.anterra.player.settings.menu.ChannelAction;
import team.anterra.player.settings.menu.DpadMode;
import team.anterra.player.settings.menu.EpgAction;
import team.anterra.player.settings.menu.MenuTransparency;
import team.anterra.player.settings.menu.ShowAction;
import team.anterra.player.util.DeviceInfo;
import team.anterra.player.util.PackageUtils;
import team.anterra.virtualmediaplayer.aspect.AspectMode;

/**
 * This build's configuration: which modules, sources, screens and settings it has, the defaults
 * of its settings, and where its servers are. Every module, source kind, screen and setting the
 * code has is on; test, developer-only and limiting switches are off.
 */
public class PlayerFeatures {

    /**
     * Server addresses and mail settings are preferences, empty until a run or a test sets them,
     * so no server is built in. Keys: the getter name without "get", in snake case.
     */
    private static String getSetting(String key) {
        // Every address and mail getter below goes through here. Each call therefore reads the
        // stored preference again rather than a cached copy, and a value saved at run time is seen
        // by the next call. The empty string is passed as the fallback value, and the empty checks
        // in getUpdateUrls and isCheckerEnabled compare against it.
        return SettingsPrefs.getString(ApplicationBase.getAppContext(), key, "");
    }

    /**
     * Each getter in this run maps to exactly one key by the snake-case rule above; for example,
     * getCloudChannelsParam reads "cloud_channels_param". A key spelled any other way would read a
     * different preference, and no error would be raised.
     */
    public static String getConfigUrl() { return getSetting("config_url"); }
    public static String getCloudChannelsParam() { return getSetting("cloud_channels_param"); }
    public static String getPlaylistUrl() { return getSetting("playlist_url"); }
    public static String getEpgSourcesUrl() { return getSetting("epg_sources_url"); }
    public static String getUpdateUrl() { return getSetting("update_url"); }
    public static String getSourcesListUrl() { return getSetting("sources_list_url"); }
    public static String getAnalyticsUrl() { return getSetting("analytics_url"); }
    public static String getSourcesUrl() { return getSetting("sources_url"); }
    public static String getLogsProxyUrl() { return getSetting("logs_proxy_url"); }
    public static String getAdsUrl() { return getSetting("ads_url"); }
    public static String getSupportUrl() { return getSetting("support_url"); }
    /**
     * isCheckerEnabled also reads the status address, and it treats any non-empty value as
     * switching the connection checker on. Because neither this getter nor that check trims, a
     * stored value of only spaces still counts as set. Clearing the preference turns the checker
     * off at its next call, with no restart.
     */
    public static String getStatusUrl() { return getSetting("status_url"); }
    /**
     * Like the other addresses, the time and mail hosts are returned as stored text. This class
     * holds no built-in fallback host, so with nothing stored the result is empty.
     */
    public static String getNtpHost() { return getSetting("ntp_host"); }
    public static String getSmtpHost() { return getSetting("smtp_host"); }
    /**
     * The port comes back as text, not as a number, and it is empty until stored, so any numeric
     * use must parse a string that may be empty.
     */
    public static String getLogsPort() { return getSetting("logs_port"); }
    public static String getLogsEmailAddress() { return getSetting("logs_email_address"); }
    public static String getLogsPassword() { return getSetting("logs_password"); }
    public static String getLogsSenderEmail() { return getSetting("logs_sender_email"); }
    /**
     * The support and contact values are also plain preference strings. They are read on each
     * call, returned without trimming, and empty when unset.
     */
    public static String getSupportEmail() { return getSetting("support_email"); }
    public static String getContactPhone() { return getSetting("contact_phone"); }
    public static String getContactEmail() { return getSetting("contact_email"); }

    // Update servers: one setting, addresses separated by spaces
    public static String[] getUpdateUrls() {
        // Trimming has to come before the split. Without it, leading spaces would make split
        // return an empty first element. For example, "  a   b " trims to "a   b", and splitting
        // on runs of whitespace gives the two entries "a" and "b".
        String urls = getSetting("update_urls").trim();
        // The empty check is needed because String.split on an empty string returns a one-element
        // array holding an empty string, which would look like one blank server. With the check,
        // an unset or all-space setting gives a zero-length array, so a loop over the servers does
        // nothing.
        return urls.isEmpty() ? new String[0] : urls.split("\\s+");
    }

    // URLs read from lists and JSON are used as they are, trimmed; null stays null
    public static String resolveUrl(String url) {
        // Only surrounding whitespace is removed, and nothing inside the string is checked or
        // rewritten. So " a " becomes "a", an empty string stays empty, and a string of only
        // spaces becomes empty.
        return url != null ? url.trim() : null;
    }

    // Build identity
    public static String getBrandName() { return "Sample"; }
    /**
     * The mode is returned as a fixed string, next to an empty limited-country value. Neither
     * depends on the device or on stored preferences.
     */
    public static String getWorldwideMode() { return "worldwide"; }
    public static String getLimitedCountry() { return ""; }

    // Source type codes of cloud (operator) and manual (user) playlists
    public static String getPoCode() { return "PO"; }
    /**
     * "P" is a prefix of "PO", so a startsWith test against the manual code would also match cloud
     * sources. Only a whole-string comparison tells the two codes apart.
     */
    public static String getPCode() { return "P"; }

    // Nothing is excluded: all catch-up modes, all file types in the web browser
    public static String[] getCatchupExclusions() { return new String[0]; }
    /**
     * Both lists are zero-length arrays rather than null, so a caller can loop over them or search
     * them without a null check. Each call builds a new array, so altering one result does not
     * affect the next.
     */
    public static String[] getExcludedWebBrowserMimeTypes() { return new String[0]; }

    // Periods in seconds
    public static int getCacheSeconds() { return 86400; }
    /**
     * 86400 seconds is 24 × 60 × 60, one day, the same value that getCacheSeconds returns.
     */
    public static int getRetrySeconds() { return 86400; }
    /**
     * 3600 seconds is 60 × 60, one hour.
     */
    public static int getAdsPeriodSec() { return 3600; }

    // Decoders: the standard Android player first
    public static String getAmpMode() { return DecoderType.MEDIAPLAYER.getName(); }
    /**
     * getAmpMode returns the name of this same decoder as text, while this method returns the enum
     * constant. If one is changed without the other, the text and the enum no longer name the same
     * decoder.
     */
    public static DecoderType getPreferredEngine() { return DecoderType.MEDIAPLAYER; }

    /**
     * A decoder is allowed when its module and its own switch are on; no decoder (null) never is.
     */
    public static boolean isEngineAllowed(DecoderType type) {
        // Null is handled before the switch because a Java switch on a null enum reference throws
        // NullPointerException instead of reaching default.
        if (type == null) {
            return false;
        }
        // Each case ANDs the switch of the decoder's family module with the decoder's own switch.
        // Turning a family module off therefore refuses all of its decoders at once, whatever
        // their own switches say. For example, ENGINE_FFMPEG checks isDecodersEngineModuleEnabled
        // (true) and isFfmpegEngineEnabled (true), so it is allowed.
        switch (type) {
            // MEDIAPLAYER and EXOPLAYER belong to the standard module. The five ENGINE_ cases
            // below belong to the engine module.
            case MEDIAPLAYER:
                return isDecodersStandardModuleEnabled() && isMediaPlayerDecoderEnabled();
            case EXOPLAYER:
                return isDecodersStandardModuleEnabled() && isExoPlayerDecoderEnabled();
            case ENGINE_OPENMAX:
                return isDecodersEngineModuleEnabled() && isOpenMaxEngineEnabled();
            case ENGINE_FFMPEG:
                return isDecodersEngineModuleEnabled() && isFfmpegEngineEnabled();
            case ENGINE_AMCODEC:
                return isDecodersEngineModuleEnabled() && isAmcodecEngineEnabled();
            case ENGINE_MEDIACODEC:
                return isDecodersEngineModuleEnabled() && isMediaCodecEngineEnabled();
            case ENGINE_MEDIAPLAYERPLUS:
                return isDecodersEngineModuleEnabled() && isMediaPlayerPlusEngineEnabled();
            // Any DecoderType constant without a case above is refused, so a decoder needs its own
            // case here before this method allows it.
            default:
                return false;
        }
    }

    // Catch-up template row, for cloud (PO) or manual sources
    public static boolean isTemplateAllowed(boolean isPo) {
        // isPo chooses by source kind: true reads the cloud template switch, and false reads the
        // manual one. Both switches currently return true, so in this build the result does not
        // depend on isPo.
        return isPo ? isCatchupCloudTemplateVisible() : isCatchupManualTemplateVisible();
    }

    // EPG screens follow the user's screen settings
    public static boolean isEpgListEnabled(Context context) {
        // Both conditions must hold: the build must offer the EPG list screen, and the user's
        // stored choice must have it on. The preference is read on every call, so a changed
        // setting takes effect at the next check.
        return isEpgListScreenEnabled() && SettingsPrefs.isEpgListScreen(context);
    }

    /**
     * Same pattern for the programme details screen: the build switch isEpgDetailsScreenEnabled
     * AND the stored isEpgDetails preference. If either is false, the screen is reported as off.
     */
    public static boolean isEpgDescriptionEnabled(Context context) {
        return isEpgDetailsScreenEnabled() && SettingsPrefs.isEpgDetails(context);
    }

    // Opens the channel's EPG list rather than the programme description
    public static boolean useNewEpgRule(Context context) {
        // Unlike isEpgListEnabled, this reads only the user's preference and skips the build
        // switch. The two give the same answer here only because isEpgListScreenEnabled returns
        // true.
        return SettingsPrefs.isEpgListScreen(context);
    }

    // Device checks
    public static boolean hasTvSettingsApp(Context context) {
        // Checks for one fixed package name through PackageUtils. The answer depends on what is
        // installed on the device at the moment of the call.
        return PackageUtils.isAppInstalled(context, "com.android.tv.settings");
    }

    public static boolean isSamsungDevice(Context context) {
        // The decision rests on the manufacturer string from android.os.Build alone. Calling
        // equalsIgnoreCase on the literal means a value in different case still matches, and a
        // null manufacturer gives false instead of throwing.
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    // Defaults of the settings
    public static boolean getVoicePreferredDefault(Context context) {
        // Unlike the fixed defaults around it, this default depends on the device: voice input is
        // preferred by default only where DeviceInfo reports a speech recognizer.
        return DeviceInfo.hasSpeechRecognizer(context);
    }

    /**
     * These text defaults are empty strings rather than null, so they can be compared or stored
     * without a null check.
     */
    public static String getAgeLimitSystemDefault() { return ""; }
    public static String getDefaultAgeLimit() { return ""; }
    /**
     * Defaults taken from enums are returned as each constant's getName() text, so they can be
     * compared with values stored by name. Changing what a constant's getName() returns changes
     * the default too.
     */
    public static String getAspectModeDefault() { return AspectMode.MODE_NONE.getName(); }
    public static String getLangDefault() { return ""; }
    public static String getTimeZoneDefault() { return ""; }
    public static String getPlayerUserAgentDefault() { return ""; }
    public static String getWebBrowserUserAgentDefault() { return ""; }
    public static String getOffMode() { return MenuTransparency.off.getName(); }
    /**
     * Each remote-key action appears twice with the same value. getChannelsListKey and
     * getDefaultOkAction both return the channel-list name, and the same holds for the pairs that
     * follow for Back, Menu and left/right.
     */
    public static String getChannelsListKey() { return ChannelAction.channelslist.getName(); }
    public static String getDefaultOkAction() { return ChannelAction.channelslist.getName(); }
    public static String getPlayerControlsKey() { return ShowAction.playercontrols.getName(); }
    public static String getDefaultBackAction() { return ShowAction.playercontrols.getName(); }
    public static String getProgramsListKey() { return EpgAction.programslist.getName(); }
    public static String getDefaultMenuAction() { return EpgAction.programslist.getName(); }
    public static String getVolumeControlsKey() { return DpadMode.volumecontrols.getName(); }
    public static String getDefaultDpadLeftRightAction() { return DpadMode.volumecontrols.getName(); }
    public static int getDefaultBlackScreen() { return 0; }
    /**
     * getHttpTimeoutDefault and getDefaultHttpTimeout both return 30. The playlist refresh default
     * also appears twice as 86400, the same number that getCacheSeconds returns.
     */
    public static int getHttpTimeoutDefault() { return 30; }
    public static int getDefaultHttpTimeout() { return 30; }
    public static int getPlaylistsRefreshDefault() { return 86400; }
    public static int getDefaultRefreshPlaylist() { return 86400; }
    public static int getDefaultRefreshEpg() { return 86400; }
    /**
     * The past depth starts at zero, while the future depth and slicing reuse the numbers of the
     * one-day and one-hour periods above.
     */
    public static long getDefaultEpgDepthPast() { return 0; }
    public static long getDefaultEpgDepthFuture() { return 86400; }
    public static long getDefaultEpgSlicing() { return 3600; }

    // Build info: modules and decoders
    public static boolean isAccountModuleEnabled() { return true; }
    public static boolean isActivationKeysModuleEnabled() { return true; }
    public static boolean isAdsModuleEnabled() { return true; }
    /**
     * The decoder switches in this group, together with the two decoder module switches, are the
     * inputs of isEngineAllowed. Setting one to false refuses only that decoder.
     */
    public static boolean isAmcodecEngineEnabled() { return true; }
    public static boolean isAppsModuleEnabled() { return true; }
    public static boolean isAutoUpdateModuleEnabled() { return true; }
    public static boolean isCatchupModuleEnabled() { return true; }
    public static boolean isChannelsModuleEnabled() { return true; }
    public static boolean isConnectionCheckerModuleEnabled() { return true; }
    /**
     * Crash reporting has two module switches here, one by report service and one by email, and
     * both are on. The crash-report group further down has its own switches, which are also on.
     */
    public static boolean isCrashByCrashlyticsModuleEnabled() { return true; }
    public static boolean isCrashByEmailModuleEnabled() { return true; }
    public static boolean isDealsModuleEnabled() { return true; }
    /**
     * Turning this off makes isEngineAllowed refuse every ENGINE_ decoder. The standard module
     * switch below does the same for MEDIAPLAYER and EXOPLAYER.
     */
    public static boolean isDecodersEngineModuleEnabled() { return true; }
    public static boolean isDecodersStandardModuleEnabled() { return true; }
    /**
     * The only module switch in this group that returns false.
     */
    public static boolean isEpgExtendedModuleEnabled() { return false; }
    public static boolean isEpgModuleEnabled() { return true; }
    public static boolean isExoPlayerDecoderEnabled() { return true; }
    public static boolean isFfmpegEngineEnabled() { return true; }
    public static boolean isLimitsModuleEnabled() { return true; }
    public static boolean isMediaCodecEngineEnabled() { return true; }
    public static boolean isMediaPlayerDecoderEnabled() { return true; }
    public static boolean isMediaPlayerPlusEngineEnabled() { return true; }
    public static boolean isOpenMaxEngineEnabled() { return true; }
    public static boolean isSendByEmailModuleEnabled() { return true; }
    public static boolean isSubBrandingModuleEnabled() { return true; }
    public static boolean isSubtitlesModuleEnabled() { return true; }
    public static boolean isWebBrowserDownloadModuleEnabled() { return true; }
    public static boolean isWhiteLabelModuleEnabled() { return true; }

    // Build info: sources and services activated
    public static boolean isAccountMessagesBlockBaseEnabled() { return true; }
    /**
     * Account messages have two source switches, base and middleware, matched further down by
     * isBaseMessagesEnabled and isMiddlewareMessagesEnabled. All of them return true.
     */
    public static boolean isAccountMessagesBlockMiddlewareEnabled() { return true; }
    public static boolean isAccountRequestEnabled() { return true; }
    public static boolean isAppsCloudSourceEnabled() { return true; }
    public static boolean isAppsInternalSourceEnabled() { return true; }
    public static boolean isAppsManualSourceEnabled() { return true; }
    public static boolean isCatchupCloudSourceEnabled() { return true; }
    public static boolean isCatchupManualSourceEnabled() { return true; }
    public static boolean isChannelsCloudSourceEnabled() { return true; }
    public static boolean isChannelsManualSourceEnabled() { return true; }
    public static boolean isConnectionCheckerCloudSourceEnabled() { return true; }
    public static boolean isConnectionCheckerManualSourceEnabled() { return true; }
    public static boolean isDealsCloudSourceEnabled() { return true; }
    public static boolean isDealsManualSourceEnabled() { return true; }
    public static boolean isEpgCloudSourceEnabled() { return true; }
    public static boolean isEpgDvbSourceEnabled() { return true; }
    public static boolean isEpgManualSourceEnabled() { return true; }
    public static boolean isLimitsCloudSourceEnabled() { return true; }
    public static boolean isLimitsManualSourceEnabled() { return true; }

    // Build info: change and sort permissions
    public static boolean canChangeAppsCloudActiveSource() { return true; }
    public static boolean canChangeAppsCloudSources() { return true; }
    public static boolean canChangeAppsInternalActiveSource() { return true; }
    public static boolean canChangeAppsInternalSources() { return true; }
    public static boolean canChangeAppsManualActiveSource() { return true; }
    public static boolean canChangeAppsManualSources() { return true; }
    public static boolean canChangeCatchupCloudActiveSource() { return true; }
    public static boolean canChangeCatchupCloudSources() { return true; }
    public static boolean canChangeCatchupManualActiveSource() { return true; }
    public static boolean canChangeCatchupManualSources() { return true; }
    public static boolean canChangeChannelsCloudActiveSource() { return true; }
    public static boolean canChangeChannelsCloudSources() { return true; }
    public static boolean canChangeChannelsManualActiveSource() { return true; }
    public static boolean canChangeChannelsManualSources() { return true; }
    public static boolean canChangeDealsCloudActiveSource() { return true; }
    public static boolean canChangeDealsCloudSources() { return true; }
    public static boolean canChangeDealsManualActiveSource() { return true; }
    public static boolean canChangeDealsManualSources() { return true; }
    public static boolean canChangeEpgCloudActiveSource() { return true; }
    public static boolean canChangeEpgCloudSources() { return true; }
    public static boolean canChangeEpgDvbActiveSource() { return true; }
    public static boolean canChangeEpgDvbSources() { return true; }
    public static boolean canChangeEpgManualActiveSource() { return true; }
    public static boolean canChangeEpgManualSources() { return true; }
    public static boolean canSelectCatchupCloudChannel() { return true; }
    public static boolean canSelectCatchupManualChannel() { return true; }
    public static boolean canSortAppsCloud() { return true; }
    public static boolean canSortAppsManual() { return true; }
    public static boolean canSortChannelsCloud() { return true; }
    public static boolean canSortChannelsManual() { return true; }
    public static boolean canSortDealsCloud() { return true; }
    public static boolean canSortDealsManual() { return true; }
    public static boolean canSortEpgChannelsCloud() { return true; }
    public static boolean canSortEpgChannelsUser() { return true; }
    public static boolean canSortEpgCloud() { return true; }
    public static boolean canSortEpgDvb() { return true; }
    public static boolean canSortEpgManual() { return true; }

    // Build info: setting defaults
    public static boolean isAppsInternalDefault() { return true; }
    /**
     * These is…Default values return true: isAppsInternalDefault, the EPG details, DVB and list
     * defaults, isPlayLastChannelDefault, isStartOnBootDefault and every isShow…Default. The rest
     * of the group, including this one, return false.
     */
    public static boolean isDateTimeDefault() { return false; }
    public static boolean isDescriptionStyleWideDefault() { return false; }
    public static boolean isDescriptionUppercaseDefault() { return false; }
    public static boolean isEpgDetailsDefault() { return true; }
    public static boolean isEpgDvbDefault() { return true; }
    public static boolean isEpgLanguageFilterDefault() { return false; }
    public static boolean isEpgListDefault() { return true; }
    public static boolean isExternalWebBrowserDefault() { return false; }
    public static boolean isFocusGenreListDefault() { return false; }
    public static boolean isHideNavigationBarDefault() { return false; }
    public static boolean isIgnoreEpgErrorDefault() { return false; }
    public static boolean isInterfaceStyleWideDefault() { return false; }
    public static boolean isInterfaceUppercaseDefault() { return false; }
    public static boolean isMergeChannelsDefault() { return false; }
    public static boolean isPlayerScreenshotDefault() { return false; }
    public static boolean isPlayLastChannelDefault() { return true; }
    public static boolean isShowActionIconDefault() { return true; }
    public static boolean isShowAdsIconDefault() { return true; }
    public static boolean isShowAudioIconDefault() { return true; }
    public static boolean isShowCatchupIconDefault() { return true; }
    public static boolean isShowDecoderNameDefault() { return true; }
    public static boolean isShowParentControlDefault() { return true; }
    public static boolean isShowSubtitleIconDefault() { return true; }
    public static boolean isShowTeletextIconDefault() { return true; }
    public static boolean isSoftAudioDefault() { return false; }
    public static boolean isStartOnBootDefault() { return true; }

    // Build info: screens and settings shown
    public static boolean isAccountSettingsVisible() { return true; }
    /**
     * Every visibility switch in this group returns true except isDevSettingVisible and
     * isTestAdsSettingVisible, which are the only two that answer false.
     */
    public static boolean isActionIconSettingVisible() { return true; }
    public static boolean isAdsIconSettingVisible() { return true; }
    public static boolean isAgeLimitSettingVisible() { return true; }
    public static boolean isAppLanguageSettingVisible() { return true; }
    public static boolean isAppsCloudAuthSettingsVisible() { return true; }
    public static boolean isAppsCloudEnableSettingVisible() { return true; }
    public static boolean isAppsCloudInfoVisible() { return true; }
    public static boolean isAppsCloudSourceVisible() { return true; }
    public static boolean isAppsInternalEnableSettingVisible() { return true; }
    public static boolean isAppsInternalSourceVisible() { return true; }
    public static boolean isAppsManualAuthSettingsVisible() { return true; }
    public static boolean isAppsManualEnableSettingVisible() { return true; }
    public static boolean isAppsManualInfoVisible() { return true; }
    public static boolean isAppsManualSourceVisible() { return true; }
    public static boolean isAppsSourcesSettingsVisible() { return true; }
    public static boolean isAudioIconSettingVisible() { return true; }
    public static boolean isBackButtonSettingVisible() { return true; }
    public static boolean isBaseSettingsVisible() { return true; }
    public static boolean isBlackScreenSettingVisible() { return true; }
    public static boolean isBuildInfoSettingVisible() { return true; }
    public static boolean isCatchupCloudEnableSettingVisible() { return true; }
    public static boolean isCatchupCloudInfoVisible() { return true; }
    public static boolean isCatchupCloudSourceVisible() { return true; }
    /**
     * isTemplateAllowed reads this switch for cloud sources. Its manual counterpart is
     * isCatchupManualTemplateVisible.
     */
    public static boolean isCatchupCloudTemplateVisible() { return true; }
    public static boolean isCatchupIconSettingVisible() { return true; }
    public static boolean isCatchupManualEnableSettingVisible() { return true; }
    public static boolean isCatchupManualInfoVisible() { return true; }
    public static boolean isCatchupManualSourceVisible() { return true; }
    public static boolean isCatchupManualTemplateVisible() { return true; }
    public static boolean isCatchupSourcesSettingsVisible() { return true; }
    public static boolean isChannelsCloudAuthSettingsVisible() { return true; }
    public static boolean isChannelsCloudEnableSettingVisible() { return true; }
    public static boolean isChannelsCloudInfoVisible() { return true; }
    public static boolean isChannelsCloudSourceVisible() { return true; }
    public static boolean isChannelsCloudUserAgentSettingVisible() { return true; }
    public static boolean isChannelsManualAuthSettingsVisible() { return true; }
    public static boolean isChannelsManualEnableSettingVisible() { return true; }
    public static boolean isChannelsManualInfoVisible() { return true; }
    public static boolean isChannelsManualSourceVisible() { return true; }
    public static boolean isChannelsManualUserAgentSettingVisible() { return true; }
    public static boolean isChannelsSourcesSettingsVisible() { return true; }
    public static boolean isCheckConnectionSettingVisible() { return true; }
    public static boolean isClearAllSettingVisible() { return true; }
    public static boolean isClearAppDataSettingVisible() { return true; }
    public static boolean isClearAspectSettingVisible() { return true; }
    public static boolean isClearCacheSettingVisible() { return true; }
    public static boolean isClearDecoderSettingVisible() { return true; }
    public static boolean isClearDownloadedSettingVisible() { return true; }
    public static boolean isClearEpgSettingVisible() { return true; }
    public static boolean isClearSettingsVisible() { return true; }
    public static boolean isClearTracksSettingVisible() { return true; }
    public static boolean isDataSettingsVisible() { return true; }
    public static boolean isDateTimeSettingsVisible() { return true; }
    public static boolean isDealsCloudAuthSettingsVisible() { return true; }
    public static boolean isDealsCloudEnableSettingVisible() { return true; }
    public static boolean isDealsCloudInfoVisible() { return true; }
    public static boolean isDealsManualAuthSettingsVisible() { return true; }
    public static boolean isDealsManualEnableSettingVisible() { return true; }
    public static boolean isDealsManualInfoVisible() { return true; }
    public static boolean isDealsManualSourceVisible() { return true; }
    public static boolean isDealsSourcesSettingsVisible() { return true; }
    public static boolean isDebugSettingVisible() { return true; }
    public static boolean isDecoderNameSettingVisible() { return true; }
    public static boolean isDecoderSwitchVisible() { return true; }
    public static boolean isDefaultAspectSettingVisible() { return true; }
    public static boolean isDefaultPlayerSettingVisible() { return true; }
    public static boolean isDeleteSettingsVisible() { return true; }
    public static boolean isDescriptionStyleWideSettingVisible() { return true; }
    public static boolean isDescriptionUppercaseSettingVisible() { return true; }
    /**
     * False, one of the two hidden rows in this group. The test-ads switch further down is the
     * other.
     */
    public static boolean isDevSettingVisible() { return false; }
    public static boolean isDpadLeftRightSettingVisible() { return true; }
    public static boolean isEpgCloudAuthSettingsVisible() { return true; }
    public static boolean isEpgCloudEnableSettingVisible() { return true; }
    public static boolean isEpgCloudInfoVisible() { return true; }
    public static boolean isEpgCloudSourceVisible() { return true; }
    public static boolean isEpgDepthFutureSettingVisible() { return true; }
    public static boolean isEpgDepthPastSettingVisible() { return true; }
    public static boolean isEpgDepthSettingsVisible() { return true; }
    public static boolean isEpgDetailsSettingVisible() { return true; }
    public static boolean isEpgDvbEnableSettingVisible() { return true; }
    public static boolean isEpgDvbSourceVisible() { return true; }
    public static boolean isEpgLanguageSettingVisible() { return true; }
    public static boolean isEpgListChangeAllowed() { return true; }
    public static boolean isEpgListSettingVisible() { return true; }
    public static boolean isEpgManualAuthSettingsVisible() { return true; }
    public static boolean isEpgManualEnableSettingVisible() { return true; }
    public static boolean isEpgManualInfoVisible() { return true; }
    public static boolean isEpgManualSourceVisible() { return true; }
    public static boolean isEpgSlicingSettingVisible() { return true; }
    public static boolean isEpgSourcesSettingsVisible() { return true; }
    public static boolean isExtendedTimeSettingVisible() { return true; }
    public static boolean isExternalWebBrowserSettingVisible() { return true; }
    public static boolean isFocusGenreListSettingVisible() { return true; }
    public static boolean isFontsSettingsVisible() { return true; }
    public static boolean isHeadersSettingVisible() { return true; }
    public static boolean isHideNavigationBarSettingVisible() { return true; }
    public static boolean isHttpTimeoutSettingVisible() { return true; }
    public static boolean isIgnoreEpgErrorSettingVisible() { return true; }
    public static boolean isInfoIconSettingsVisible() { return true; }
    public static boolean isInfoSettingsVisible() { return true; }
    public static boolean isInterfaceSettingsVisible() { return true; }
    public static boolean isInterfaceStyleWideSettingVisible() { return true; }
    public static boolean isInterfaceUppercaseSettingVisible() { return true; }
    public static boolean isLogcatEmailSettingVisible() { return true; }
    public static boolean isMenuButtonSettingVisible() { return true; }
    public static boolean isMergeChannelsSettingVisible() { return true; }
    public static boolean isNavigationSettingsVisible() { return true; }
    public static boolean isNtpTimeSettingVisible() { return true; }
    public static boolean isOkButtonSettingVisible() { return true; }
    public static boolean isParentControlSettingVisible() { return true; }
    public static boolean isParserSettingsVisible() { return true; }
    public static boolean isPlayerScreenshotSettingVisible() { return true; }
    public static boolean isPlayerSettingsVisible() { return true; }
    public static boolean isPlayerUserAgentSettingVisible() { return true; }
    public static boolean isPlayLastChannelSettingVisible() { return true; }
    public static boolean isRefreshAllSourcesSettingVisible() { return true; }
    public static boolean isRefreshConnectionSettingVisible() { return true; }
    public static boolean isRefreshEpgChangeAllowed() { return true; }
    public static boolean isRefreshEpgSettingVisible() { return true; }
    public static boolean isRefreshingDealsSettingVisible() { return true; }
    public static boolean isRefreshingEpgSettingVisible() { return true; }
    public static boolean isRefreshingPlaylistSettingVisible() { return true; }
    public static boolean isRefreshingRecommendedAppsSettingVisible() { return true; }
    public static boolean isRefreshingSettingsVisible() { return true; }
    public static boolean isRefreshPlaylistChangeAllowed() { return true; }
    public static boolean isRefreshPlaylistSettingVisible() { return true; }
    public static boolean isRegionSettingsVisible() { return true; }
    public static boolean isRemoteSettingsVisible() { return true; }
    public static boolean isScreensSettingsVisible() { return true; }
    public static boolean isSettingsScreenVisible() { return true; }
    public static boolean isSoftAudioSettingVisible() { return true; }
    public static boolean isSourcesSettingsVisible() { return true; }
    public static boolean isStartOnBootSettingVisible() { return true; }
    public static boolean isSubtitleIconSettingVisible() { return true; }
    /**
     * Unlike hasTvSettingsApp, these Context-taking checks return true without asking the device
     * anything.
     */
    public static boolean isSystemHomeVisible(Context context) { return true; }
    public static boolean isSystemScreenVisible(Context context) { return true; }
    public static boolean isSystemSettingsVisible() { return true; }
    public static boolean isSystemTimeSettingVisible() { return true; }
    public static boolean isTeletextIconSettingVisible() { return true; }
    public static boolean isTestAdsSettingVisible() { return false; }
    public static boolean isTestWebBrowserSettingVisible() { return true; }
    public static boolean isTimeZoneSettingVisible() { return true; }
    public static boolean isTransparencySettingsVisible() { return true; }
    public static boolean isTransparentMenuSettingVisible() { return true; }
    public static boolean isVirtualMetadataUrlVisible() { return true; }
    public static boolean isVoicePreferSettingVisible() { return true; }
    public static boolean isWebBrowserSettingsVisible() { return true; }
    public static boolean isWebBrowserUserAgentSettingVisible() { return true; }

    // App sources screen
    public static boolean canAddUserSources() { return true; }
    public static boolean canShowOperatorSources() { return true; }
    public static boolean isEnableActionAllowed() { return true; }
    public static boolean isInternalAllowed() { return true; }
    public static boolean isInternalItemEnabled() { return true; }
    public static boolean isInternalSourceAvailable() { return true; }
    public static boolean isOperatorAllowed() { return true; }
    public static boolean isOperatorAuthAllowed() { return true; }
    public static boolean isOperatorEnableActive() { return true; }
    public static boolean isOperatorEnableAllowed() { return true; }
    public static boolean isOperatorItemEnabled() { return true; }
    public static boolean isOperatorSelectable() { return true; }
    public static boolean isOperatorUrlShown() { return true; }
    public static boolean isUserAllowed() { return true; }
    public static boolean isUserAuthAllowed() { return true; }
    public static boolean isUserEnableAllowed() { return true; }
    public static boolean isUserItemEnabled() { return true; }
    public static boolean isUserSelectable() { return true; }
    public static boolean isUserUrlShown() { return true; }

    // Defaults of the settings (SettingsPrefs)
    public static boolean getDescUpperCaseDefault() { return false; }
    /**
     * Where the names match, these values mirror the is…Default group above; for example,
     * getEpgListDefault and isEpgListDefault both return true. The two groups are separate
     * methods, so changing one of a pair leaves the other as it was.
     */
    public static boolean getDescWideTextDefault() { return false; }
    public static boolean getEnableAc3Default() { return false; }
    public static boolean getEpgDetailsDefault() { return true; }
    public static boolean getEpgListDefault() { return true; }
    public static boolean getExternalBrowserDefault() { return false; }
    public static boolean getFocusFullListDefault() { return false; }
    public static boolean getHideNavigationBarDefault() { return false; }
    public static boolean getIgnoreEpgErrorDefault() { return false; }
    public static boolean getLibraryFlagEnabledDefault() { return false; }
    public static boolean getLocalEpgDefault() { return false; }
    public static boolean getPlayLastChannelDefault() { return true; }
    public static boolean getShowActionIconDefault() { return true; }
    public static boolean getShowAdsIconDefault() { return true; }
    public static boolean getShowAppDefault() { return true; }
    public static boolean getShowAudiotrackIconDefault() { return true; }
    public static boolean getShowCatchupIconDefault() { return true; }
    public static boolean getShowExtendedTimeDefault() { return false; }
    public static boolean getShowParentControlIconDefault() { return true; }
    public static boolean getShowPlayerDefault() { return true; }
    public static boolean getShowSubtitleIconDefault() { return true; }
    public static boolean getShowTeletextIconDefault() { return true; }
    public static boolean getSplitPlaylistDefault() { return false; }
    public static boolean getStartBootDefault() { return true; }
    public static boolean getUpperCaseDefault() { return false; }
    public static boolean getWideTextDefault() { return false; }

    // Account
    public static boolean hasAccountList() { return true; }
    public static boolean hasAccountSource() { return true; }
    public static boolean isAccountEnabled() { return true; }

    // Connection check: which sources it checks
    public static boolean hasAppInternal() { return true; }
    /**
     * Every switch here returns true, so the connection check leaves out none of the listed source
     * kinds.
     */
    public static boolean hasAppOperators() { return true; }
    public static boolean hasAppUsers() { return true; }
    public static boolean hasArchiveCloud() { return true; }
    public static boolean hasArchiveManual() { return true; }
    public static boolean hasDealsOperators() { return true; }
    public static boolean hasDealsUsers() { return true; }
    public static boolean hasDvbEpg() { return true; }
    public static boolean hasEpgOperators() { return true; }
    public static boolean hasEpgUsers() { return true; }
    public static boolean hasPlaylistOperators() { return true; }
    public static boolean hasPlaylistUsers() { return true; }
    public static boolean isAccountsEnabled() { return true; }
    public static boolean isAppEnabled() { return true; }
    public static boolean isCatchupEnabled() { return true; }
    public static boolean isConnectionEnabled() { return true; }
    public static boolean isEpgEnabled() { return true; }
    public static boolean isLimitsEnabled() { return true; }
    public static boolean isPlaylistsEnabled() { return true; }
    public static boolean isSubBrandingEnabled() { return true; }
    public static boolean isUpdatesEnabled() { return true; }

    // Sources menu
    public static boolean hasAppsFeature() { return true; }
    public static boolean hasArchiveFeature() { return true; }
    public static boolean hasDealsFeature() { return true; }
    public static boolean hasEpgFeature() { return true; }
    public static boolean hasPlaylistFeature() { return true; }
    public static boolean isAppSourcesEnabled() { return true; }
    /**
     * The P and PO in these names are the source type codes from getPCode and getPoCode. Catch-up
     * sources are enabled for both kinds.
     */
    public static boolean isArchiveForTypePEnabled() { return true; }
    public static boolean isArchiveForTypePOEnabled() { return true; }
    public static boolean isArchiveSourcesEnabled() { return true; }
    public static boolean isDealsSourcesEnabled() { return true; }
    public static boolean isEpgSourcesEnabled() { return true; }
    public static boolean isPlaylistSourcesEnabled() { return true; }

    // Playlist sources screen
    public static boolean hasOperatorPlaylists() { return true; }
    public static boolean hasUserPlaylists() { return true; }
    public static boolean isOperatorEditEnabled() { return true; }
    public static boolean isOperatorSortEnabled() { return true; }
    public static boolean isUserEditEnabled() { return true; }
    public static boolean isUserSortEnabled() { return true; }
    public static boolean showOperatorAgentOption() { return true; }
    public static boolean showOperatorAuthOption() { return true; }
    public static boolean showOperatorEnableOption() { return true; }
    public static boolean showOperatorPlaylists() { return true; }
    public static boolean showOperatorUrl() { return true; }
    public static boolean showUserAuthOption() { return true; }
    public static boolean showUserEnableOption() { return true; }
    public static boolean showUserPlaylistAgentOption() { return true; }
    public static boolean showUserPlaylists() { return true; }
    public static boolean showUserUrl() { return true; }

    // Main menu rows
    public static boolean hasSettings() { return true; }
    public static boolean hasSystemSettings(Context context) { return true; }
    public static boolean isAppsEnabled() { return true; }
    public static boolean isAppsRowEnabled() { return true; }
    public static boolean isBrandLogoEnabled() { return true; }
    public static boolean isDealsRowEnabled() { return true; }
    public static boolean isSettingsRowEnabled() { return true; }
    public static boolean isSystemRowEnabled() { return true; }

    // System row
    public static boolean hasSystemSettingsApp(Context context) { return true; }
    public static boolean isExitSettingEnabled() { return true; }
    /**
     * Returns true on every device, because no device property is read.
     */
    public static boolean isSafeDevice(Context context) { return true; }

    // Settings row of the main menu
    public static boolean isAccountSettingsEnabled() { return true; }
    public static boolean isBaseSettingsEnabled() { return true; }
    public static boolean isDataSettingsEnabled() { return true; }
    public static boolean isInfoSettingsEnabled() { return true; }
    public static boolean isInterfaceSettingsEnabled() { return true; }
    public static boolean isNavigationSettingsEnabled() { return true; }
    public static boolean isPlayerSettingsEnabled() { return true; }
    public static boolean isRegionSettingsEnabled() { return true; }
    public static boolean isSourcesSettingsEnabled() { return true; }

    // Ads
    public static boolean isAdsAllowed() { return true; }

    // Settings screens: which rows exist
    public static boolean isAgeLimitEnabled() { return true; }
    public static boolean isAppLanguageEnabled() { return true; }
    public static boolean isAspectDefaultEnabled() { return true; }
    public static boolean isBlackscreenEnabled() { return true; }
    public static boolean isCountryEnabled() { return true; }
    public static boolean isDataClearEnabled() { return true; }
    public static boolean isDataDeleteEnabled() { return true; }
    public static boolean isDataParserEnabled() { return true; }
    public static boolean isDataRefreshingEnabled() { return true; }
    public static boolean isDefaultDecoderEnabled() { return true; }
    public static boolean isDepthEpgFutureEnabled() { return true; }
    public static boolean isDepthEpgPastEnabled() { return true; }
    public static boolean isDescriptionFontStyleWideEnabled() { return true; }
    public static boolean isDescriptionFontUppercaseEnabled() { return true; }
    public static boolean isEpgDetailsScreenAvailable() { return true; }
    /**
     * The build half of isEpgDescriptionEnabled. The user's stored preference is the other half.
     */
    public static boolean isEpgDetailsScreenEnabled() { return true; }
    public static boolean isEpgLanguageEnabled() { return true; }
    public static boolean isEpgListScreenAvailable() { return true; }
    /**
     * The build half of isEpgListEnabled. useNewEpgRule does not consult it.
     */
    public static boolean isEpgListScreenEnabled() { return true; }
    public static boolean isEpgSlicingEnabled() { return true; }
    public static boolean isExternalWebBrowserEnabled() { return true; }
    public static boolean isExtraInfoIconsEnabled() { return true; }
    public static boolean isFocusGenreListEnabled() { return true; }
    public static boolean isHideNavigationBarEnabled() { return true; }
    public static boolean isHttpTimeoutEnabled() { return true; }
    public static boolean isInterfaceDateTimeEnabled() { return true; }
    public static boolean isInterfaceDepthEpgEnabled() { return true; }
    public static boolean isInterfaceFontsEnabled() { return true; }
    public static boolean isInterfaceFontStyleWideEnabled() { return true; }
    public static boolean isInterfaceFontUppercaseEnabled() { return true; }
    public static boolean isInterfaceInfoIconEnabled() { return true; }
    public static boolean isInterfaceScreensEnabled() { return true; }
    public static boolean isInterfaceTransparentEnabled() { return true; }
    public static boolean isMergeChannelsEnabled() { return true; }
    public static boolean isPlayerScreenshotEnabled() { return true; }
    public static boolean isPlayerUserAgentEnabled() { return true; }
    public static boolean isPlayLastChannelEnabled() { return true; }
    public static boolean isRemoteBackEnabled() { return true; }
    public static boolean isRemoteLeftRightEnabled() { return true; }
    public static boolean isRemoteMenuEnabled() { return true; }
    public static boolean isRemoteNavigationEnabled() { return true; }
    public static boolean isRemoteOkEnabled() { return true; }
    public static boolean isScreenshotSupported() { return true; }
    public static boolean isShowAudioIconEnabled() { return true; }
    public static boolean isShowCatchupIconEnabled() { return true; }
    public static boolean isShowDecoderNameEnabled() { return true; }
    public static boolean isShowExtendedTimeEnabled() { return true; }
    public static boolean isShowParentControlEnabled() { return true; }
    public static boolean isSoftAudioEnabled() { return true; }
    public static boolean isStartOnBootEnabled() { return true; }
    public static boolean isTimezoneEnabled() { return true; }
    public static boolean isTransparentMenuEnabled() { return true; }
    public static boolean isVoicePreferEnabled() { return true; }
    public static boolean isWebBrowserEnabled() { return true; }
    public static boolean isWebBrowserUserAgentEnabled() { return true; }

    // Refresh screen
    public static boolean isAllSourcesRefreshEnabled() { return true; }
    /**
     * Every refresh switch returns true. Apps, connection, deals, EPG and playlists each have
     * Enabled and Supported forms, and EPG and playlists also have interval switches.
     */
    public static boolean isAppsRefreshEnabled() { return true; }
    public static boolean isAppsRefreshSupported() { return true; }
    public static boolean isConnectionRefreshEnabled() { return true; }
    public static boolean isConnectionRefreshSupported() { return true; }
    public static boolean isDealsRefreshEnabled() { return true; }
    public static boolean isDealsRefreshSupported() { return true; }
    public static boolean isEpgIntervalEnabled() { return true; }
    public static boolean isEpgIntervalVisible() { return true; }
    public static boolean isEpgRefreshEnabled() { return true; }
    public static boolean isEpgRefreshSupported() { return true; }
    public static boolean isPlaylistIntervalEnabled() { return true; }
    public static boolean isPlaylistIntervalVisible() { return true; }
    public static boolean isPlaylistRefreshEnabled() { return true; }
    public static boolean isPlaylistRefreshSupported() { return true; }

    // Crash reports
    public static boolean isAnrWatchdogEnabled() { return true; }
    public static boolean isCrashlyticsEnabled() { return true; }

    // Content loading
    public static boolean isAppRecommendedEnabled() { return true; }
    /**
     * Deals are switched on here, by the deals module switch, the deals row, both deals source
     * kinds and isDealsSupported. All of them return true.
     */
    public static boolean isDealsEnabled() { return true; }
    public static boolean isEpgSourcesListEnabled() { return true; }
    public static boolean isEpgSourcesUrlEnabled() { return true; }

    // Catch-up sources screen
    public static boolean isArchiveEnableAllowed() { return true; }
    public static boolean isArchiveEnableAllowedForNew() { return true; }
    public static boolean isArchiveEnabledItem() { return true; }
    public static boolean isArchiveEnabledItemNew() { return true; }
    public static boolean isCloudArchiveAllowed() { return true; }
    public static boolean isCloudArchiveOn() { return true; }
    public static boolean isCloudDescriptionShown() { return true; }
    public static boolean isCloudItemEnabled() { return true; }
    public static boolean isManualArchiveAllowed() { return true; }
    public static boolean isManualArchiveOn() { return true; }
    public static boolean isManualDescriptionShown() { return true; }
    public static boolean isManualItemEnabled() { return true; }
    public static boolean isPCodeEnabled() { return true; }
    public static boolean isPoEnabled() { return true; }

    // Archive window of EPG sources: the archive-only mode is off
    public static boolean isArchiveModeEnabled() { return true; }
    /**
     * Archive mode and archive-only mode are separate constants here, so either can be changed
     * without touching the other.
     */
    public static boolean isArchiveOnlyModeEnabled() { return false; }

    // EPG card
    public static boolean isArrowAlwaysShown() { return false; }

    // EPG sources screen
    public static boolean isAuthVisible() { return true; }
    public static boolean isDvbActionEnabled() { return true; }
    /**
     * DVB EPG appears in several switches, including isEpgDvbSourceEnabled, hasDvbEpg,
     * isDvbEpgAllowed and isDvbEnabled. Each returns true.
     */
    public static boolean isDvbEpgAllowed() { return true; }
    public static boolean isDvbSourcesVisible() { return true; }
    public static boolean isOperatorActionEnabled() { return true; }
    public static boolean isOperatorEditable() { return true; }
    public static boolean isOperatorEpgAllowed() { return true; }
    public static boolean isOperatorPlaylistAllowed() { return true; }
    public static boolean isOperatorsEnabled() { return true; }
    public static boolean isOperatorSourcesVisible() { return true; }
    public static boolean isOperatorToggleable() { return true; }
    public static boolean isUserActionEnabled() { return true; }
    public static boolean isUserEpgAllowed() { return true; }
    public static boolean isUserPlaylistAllowed() { return true; }
    public static boolean isUsersEnabled() { return true; }
    public static boolean isUserSourceEditable() { return true; }
    public static boolean isUserSourcesVisible() { return true; }
    public static boolean isUserToggleable() { return true; }

    // Account messages
    public static boolean isBaseMessagesEnabled() { return true; }
    public static boolean isMiddlewareMessagesEnabled() { return true; }

    // Branding
    public static boolean isBrandingEnabled() { return true; }

    // Info screen
    public static boolean isBuildInfoEnabled() { return true; }
    public static boolean isConnectionCheckEnabled() { return true; }
    public static boolean isDebugSettingsEnabled() { return true; }
    public static boolean isHeadersEnabled() { return true; }
    public static boolean isNtpTimeEnabled() { return true; }
    public static boolean isSystemTimeEnabled() { return true; }
    /**
     * The update switches here and elsewhere in the class all return true. The servers themselves
     * come from getUpdateUrl and getUpdateUrls, which stay empty until stored.
     */
    public static boolean isUpdateCheckEnabled() { return true; }

    // Limits
    public static boolean isBundledLimitsDisabled() { return false; }
    public static boolean isLimitWorkEnabled() { return true; }
    /**
     * Like isBundledLimitsDisabled, this is phrased as a negative: false means remote limits are
     * not switched off, and true would switch them off. With isLimitWorkEnabled and
     * isLimitsModuleEnabled both true, no switch in this class turns limits off.
     */
    public static boolean isRemoteLimitsDisabled() { return false; }

    // Connection checker: only with a checker address
    public static boolean isCheckerEnabled() { return !getStatusUrl().isEmpty(); }

    // Archive playlist picker
    public static boolean isCloudUrlAllowed() { return true; }
    public static boolean isManualUrlAllowed() { return true; }

    // Deals
    public static boolean isDealsSupported() { return true; }

    // Player controls
    public static boolean isDecoderSwitchEnabled() { return true; }
    /**
     * Only the decoder switch is on among the player controls. The extra rows return false.
     */
    public static boolean isExtraRowsEnabled() { return false; }

    // Debug screen: the test ads and developer rows are off
    public static boolean isDevInfoEnabled() { return false; }
    /**
     * In the debug group, developer info and test ads are off, while the engine log, report
     * sending and the web browser test stay on.
     */
    public static boolean isEngineLogEnabled() { return true; }
    public static boolean isReportSendingEnabled() { return true; }
    public static boolean isTestAdsEnabled() { return false; }
    public static boolean isWebBrowserTestEnabled() { return true; }

    // Web browser
    public static boolean isDownloadEnabled() { return true; }

    // DVB EPG
    public static boolean isDvbEnabled() { return true; }

    // Player
    public static boolean isEpgSaveEnabled() { return true; }

    // Sample detail rows (trailers) stay off
    public static boolean isExtendedDetailsEnabled() { return false; }

    // Parser screen
    public static boolean isIgnoreEpgErrorAvailable() { return true; }

    // Installed apps
    public static boolean isInstalledAppsEnabled() { return true; }

    // No playback limits
    public static boolean isLimitedPlaybackEnabled() { return false; }

    // Deals sources screen
    public static boolean isOperatorAuthVisible() { return true; }
    public static boolean isOperatorDealsEditable() { return true; }
    public static boolean isOperatorDealsEnabled() { return true; }
    public static boolean isOperatorDealsListVisible() { return true; }
    public static boolean isOperatorEnableEditable() { return true; }
    public static boolean isOperatorEnableVisible() { return true; }
    public static boolean isOperatorSortIncluded() { return true; }
    public static boolean isOperatorUrlVisible() { return true; }
    public static boolean isUserAuthVisible() { return true; }
    public static boolean isUserDealsEditable() { return true; }
    public static boolean isUserDealsEnabled() { return true; }
    public static boolean isUserDealsListVisible() { return true; }
    public static boolean isUserEnableEditable() { return true; }
    public static boolean isUserEnableVisible() { return true; }
    public static boolean isUserSortIncluded() { return true; }
    public static boolean isUserUrlVisible() { return true; }

    // Playlist parsing
    public static boolean isPEnabled() { return true; }
    /**
     * All three parsing switches return true, so both source type codes, P and PO, are enabled.
     */
    public static boolean isTypePEnabled() { return true; }
    public static boolean isTypePoEnabled() { return true; }

    // Updates
    public static boolean isUpdateEnabled() { return true; }

    // Sleep mode starts enabled
    public static boolean isSleepModeUnknownAtStart() { return false; }
}
