/*
 * Stores and reads the player's settings in the app's default SharedPreferences through static
 * helpers. Each helper pairs a fixed or derived key with a default taken from PlayerFeatures or a
 * literal. Reads go through getString, getInt, getLong and getBoolean. Writes go through the put
 * methods, which commit synchronously and drop the commit result. Per-channel settings derive
 * their keys from a ProgramItem, and enum settings are stored by name and parsed back with
 * fromName. Some setters also schedule background checks or raise an in-memory refresh flag, which
 * the UI reads with isRefreshRequested and clears with clearRefreshRequest.
 */
package team.anterra.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.progdvb.engine.beta.l;

import java.util.Calendar;
import java.util.TimeZone;

import media.player.engine.DecoderType;
import team.anterra.player.settings.ProgramItem;
import team.anterra.player.settings.menu.ChannelAction;
import team.anterra.player.settings.menu.DpadMode;
import team.anterra.player.settings.menu.EpgAction;
import team.anterra.player.settings.menu.MenuTransparency;
import team.anterra.player.settings.menu.ShowAction;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.DeviceInfo;
import team.anterra.player.util.TimeFormatter;
import team.anterra.player.util.ToastUtils;
import team.anterra.player.works.EpgCheckerWork;
import team.anterra.player.works.PlaylistCheckerWork;
import team.anterra.virtualmediaplayer.aspect.AspectMode;
import team.halva.android.stb.home.tvplayerplus.release.R;

/**
 * Holds no instance state; apart from the preferences themselves, the only shared state is the
 * static refresh flag and the three mutable EPG key fields.
 */
public class SettingsPrefs {
   /**
    * The three EPG key fields are public and not final, so reassigning one changes where both the
    * getter and the setter for that setting read and write from then on.
    */
   public static String depthPastKey = "depth_epg_past";
   public static String depthFutureKey = "depth_epg_future";
   public static String emptySecKey = "empty_epg_sec";
   /**
    * Set by flagRefreshNeeded() and cleared only by clearRefreshRequest(); it lives in memory only,
    * so it starts false after a process restart.
    */
   private static boolean refreshPending;

   /**
    * Reports whether any value is stored under key, whatever its type and even if it is an empty
    * string; the has-methods use it to tell a stored value apart from the default a getter would
    * return.
    */
   public static boolean containsKey(Context context, String key) {
      return PreferenceManager.getDefaultSharedPreferences(context).contains(key);
   }

   public static String getAgeLimitSystem(Context context) {
      return getString(context, "agelimit_system", PlayerFeatures.getAgeLimitSystemDefault());
   }

   /**
    * Aspect and user-agent keys use getUid() while player and audiotrack keys use buildKey(), so
    * the same item is stored under different identifiers. A null item throws here.
    */
   public static String getAspectKey(ProgramItem programItem) {
      return "aspect_" + programItem.getUid();
   }

   /**
    * Returns -1 when no aspect is stored; since -1 could also be stored, hasAspectSetting is the
    * way to tell the two cases apart.
    */
   public static int getSavedAspect(Context context, ProgramItem programItem) {
      return getInt(context, getAspectKey(programItem), -1);
   }

   /**
    * The key holds the decoder name and the item's buildKey, as in
    * "audiotrack_<decoderName>_<key>". Null inputs give "", so the read, has and set calls all hit
    * the shared empty key.
    */
   public static String getAudiotrackKey(ProgramItem programItem, String decoderName) {
      if (programItem == null || decoderName == null) {
         return "";
      }
      return "audiotrack_".concat(decoderName).concat("_").concat(programItem.buildKey());
   }

   /**
    * Returns -1 when nothing is stored under the derived key, which includes the case where the
    * item or decoder name is null and the shared empty key is read.
    */
   public static int getSavedAudioTrack(Context context, ProgramItem programItem, String decoderName) {
      return getInt(context, getAudiotrackKey(programItem, decoderName), -1);
   }

   public static int getBlackscreen(Context context) {
      return getInt(context, "blackscreen", PlayerFeatures.getDefaultBlackScreen());
   }

   /**
    * Reads the stored engine name, or PlayerFeatures.getAmpMode() when none is stored, and parses
    * it with DecoderType.fromName. A name that PlayerFeatures.isEngineAllowed rejects is replaced
    * by getPreferredEngine, so the check happens on every read rather than when setDefPlayer
    * writes.
    */
   public static DecoderType getDefaultPlayer(Context context) {
      DecoderType decoderTypeFromName = DecoderType.fromName(getString(context, "def_player", PlayerFeatures.getAmpMode()));
      if (PlayerFeatures.isEngineAllowed(decoderTypeFromName)) {
         return decoderTypeFromName;
      }
      return PlayerFeatures.getPreferredEngine();
   }

   /**
    * Looks up the per-item engine name and falls back to the name of getDefaultPlayer; the
    * per-item value is parsed and returned without the isEngineAllowed check that getDefaultPlayer
    * applies, and a null item reads the empty key.
    */
   public static DecoderType getPlayer(Context context, ProgramItem programItem) {
      return DecoderType.fromName(getString(context, getPlayerKey(programItem), getDefaultPlayer(context).getName()));
   }

   /**
    * The options handed to the player engine: the soft-audio and screenshot settings, under their
    * preference keys.
    */
   public static Bundle getPlayerOptions(Context context) {
      Bundle options = new Bundle();
      options.putBoolean("enable_ac3", isEnableAc3(context));
      options.putBoolean(l.c, isLibraryFlagEnabled(context));
      return options;
   }

   /**
    * The stored value is the name written by setDefaultAspectMode; with none stored,
    * PlayerFeatures.getAspectModeDefault() is parsed instead.
    */
   public static AspectMode getDefaultAspectMode(Context context) {
      return AspectMode.fromName(getString(context, "default_aspectmode", PlayerFeatures.getAspectModeDefault()));
   }

   /**
    * Compares in milliseconds: with a stored past depth of 86400 seconds and j of 3600000, the
    * result is max(86400000, 3600000) = 86400000.
    */
   public static long getEpgDepthAtLeast(Context context, long j) {
      return Math.max(getEpgDepthPast(context), j);
   }

   // Depths are stored in seconds and returned in milliseconds.
   public static long getEpgDepthFuture(Context context) {
      return getLong(context, depthFutureKey, PlayerFeatures.getDefaultEpgDepthFuture()) * 1000L;
   }

   public static long getEpgDepthPast(Context context) {
      return getLong(context, depthPastKey, PlayerFeatures.getDefaultEpgDepthPast()) * 1000L;
   }

   /**
    * The empty-slot setting is also kept in seconds, defaulting to getDefaultEpgSlicing; a stored
    * 600 comes back as 600000.
    */
   public static long getEpgEmptyMillis(Context context) {
      return getLong(context, emptySecKey, PlayerFeatures.getDefaultEpgSlicing()) * 1000L;
   }

   public static int getEpgsRefresh(Context context) {
      return getInt(context, "epgs_refresh", PlayerFeatures.getDefaultRefreshEpg());
   }

   public static int getPlaylistsRefresh(Context context) {
      return getInt(context, "playlists_refresh", PlayerFeatures.getPlaylistsRefreshDefault());
   }

   /**
    * getInt's int result is boxed, so this never returns null.
    */
   public static Integer getHttpTimeout(Context context) {
      return getInt(context, "http_timeout", PlayerFeatures.getHttpTimeoutDefault());
   }

   public static String getLang(Context context) {
      return getString(context, "lang", PlayerFeatures.getLangDefault());
   }

   /**
    * Finds the stored language code in set_language_values ignoring case and uses that position in
    * set_language to pick the display name, so the two arrays must stay in the same order and
    * length. Any exception, such as an index outside set_language, is printed and replaced by the
    * not_define string.
    */
   public static String getLanguageName(Context context) {
      try {
         String[] languageValues = context.getResources().getStringArray(R.array.set_language_values);
         return context.getResources().getStringArray(R.array.set_language)[CommonUtils.indexOfIgnoreCase(languageValues, getLang(context), 0)];
      } catch (Exception e) {
         e.printStackTrace();
         return context.getString(R.string.not_define);
      }
   }

   /**
    * Passing a null default throws on unboxing before the preference is read. The same happens in
    * putLong with a null value.
    */
   public static Long getLong(Context context, String key, Long defVal) {
      return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defVal);
   }

   public static boolean getBoolean(Context context, String key, boolean defVal) {
      return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defVal);
   }

   /**
    * Each navigation getter parses the stored enum name with that enum's fromName, and the
    * matching setter writes getName, so stored values round-trip only while the enum names they
    * were written with still parse.
    */
   public static ShowAction getBackAction(Context context) {
      return ShowAction.fromName(getString(context, "navigation_back", PlayerFeatures.getPlayerControlsKey()));
   }

   public static DpadMode getDpadMode(Context context) {
      return DpadMode.fromName(getString(context, "navigation_leftright", PlayerFeatures.getVolumeControlsKey()));
   }

   public static ChannelAction getOkAction(Context context) {
      return ChannelAction.fromName(getString(context, "navigation_ok", PlayerFeatures.getChannelsListKey()));
   }

   public static EpgAction getNavigationMenu(Context context) {
      return EpgAction.fromName(getString(context, "navigation_menu", PlayerFeatures.getProgramsListKey()));
   }

   /**
    * A null item gives the empty key, so getPlayer, hasPlayerKey, setPlayer and removePlayer all
    * act on the shared "" entry instead of throwing.
    */
   public static String getPlayerKey(ProgramItem programItem) {
      if (programItem != null) {
         return "player_" + programItem.buildKey();
      }
      return "";
   }

   /**
    * Null and empty both count as unset here, so an empty stored user agent falls back to the
    * fixed literal agent string.
    */
   public static String getPlayerUserAgentOrDefault(Context context) {
      String playerUserAgent = getPlayerUserAgent(context);
      return !TextUtils.isEmpty(playerUserAgent) ? playerUserAgent : "Home.TVPlayerPlus";
   }

   public static String getMenuTransparentLabel(Context context) {
      return getMenuTransparentValue(context).getLabel(context);
   }

   /**
    * SharedPreferences.getInt throws ClassCastException when the key holds another type. The catch
    * swallows that and any other exception and returns the default, whereas getLong, getBoolean
    * and getString let such exceptions propagate.
    */
   public static int getInt(Context context, String key, int defVal) {
      SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
      try {
         defVal = defaultSharedPreferences.getInt(key, defVal);
      } catch (Exception ignored) {}
      return defVal;
   }

   public static String getPlayerUserAgent(Context context) {
      return getString(context, "player_useragent", PlayerFeatures.getPlayerUserAgentDefault());
   }

   public static String getString(Context context, String key, String defVal) {
      return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defVal);
   }

   public static String getTimeZone(Context context) {
      return getString(context, "time_timezone", PlayerFeatures.getTimeZoneDefault());
   }

   /**
    * An empty or null stored zone gives the def string. Otherwise the label is the zone's display
    * name, a space and the offset at the current moment, so a zone with daylight saving shows
    * different offsets across the year. An unknown ID is resolved to GMT by TimeZone.getTimeZone.
    */
   public static String getTimeZoneLabel(Context context) {
      String timeZone = getTimeZone(context);
      if (!TextUtils.isEmpty(timeZone)) {
         TimeZone timeZone2 = TimeZone.getTimeZone(timeZone);
         return timeZone2.getDisplayName().concat(" ")
                 .concat(TimeFormatter.formatOffset(timeZone2.getOffset(Calendar.getInstance().getTimeInMillis())));
      }
      return context.getString(R.string.def);
   }

   /**
    * Reads the per-item value under the useragent_ key built from getUid and returns an empty
    * string when none is stored; a null item throws inside getUserAgentKey.
    */
   public static String getOverriddenSourceName(Context context, ProgramItem programItem) {
      return getString(context, getUserAgentKey(programItem), "");
   }

   /**
    * Unlike getPlayerKey there is no null check, so a null item throws here and in every caller:
    * hasUserAgentSetting, setUserAgent, removeUserAgent and getOverriddenSourceName.
    */
   public static String getUserAgentKey(ProgramItem programItem) {
      return "useragent_" + programItem.getUid();
   }

   /**
    * A null or empty stored agent yields the by_build string, a label rather than an agent value;
    * getPlayerUserAgentOrDefault returns a usable agent in the same case.
    */
   public static String getUserAgentOrBuild(Context context) {
      String playerUserAgent = getPlayerUserAgent(context);
      return !TextUtils.isEmpty(playerUserAgent) ? playerUserAgent : context.getString(R.string.by_build);
   }

   /**
    * Same fallback pattern for the web browser agent: this variant falls back to the def label
    * string, the next one to the fixed literal agent.
    */
   public static String getWebBrowserUserAgentOrDefault(Context context) {
      String webBrowserUserAgentSetting = getWebBrowserUserAgent(context);
      return !TextUtils.isEmpty(webBrowserUserAgentSetting) ? webBrowserUserAgentSetting : context.getString(R.string.def);
   }

   public static String getWebBrowserUserAgentOrDefault2(Context context) {
      String webBrowserUserAgentSetting = getWebBrowserUserAgent(context);
      return !TextUtils.isEmpty(webBrowserUserAgentSetting) ? webBrowserUserAgentSetting : "Home.TVPlayerPlus";
   }

   public static String getWebBrowserUserAgent(Context context) {
      return getString(context, "webbrowser_useragent", PlayerFeatures.getWebBrowserUserAgentDefault());
   }

   /**
    * Tells an explicit per-item aspect, including a stored -1, apart from none; a null item throws
    * through getAspectKey.
    */
   public static boolean hasAspectSetting(Context context, ProgramItem programItem) {
      return containsKey(context, getAspectKey(programItem));
   }

   public static boolean hasAudiotrackSetting(Context context, ProgramItem programItem, String decoderName) {
      return containsKey(context, getAudiotrackKey(programItem, decoderName));
   }

   public static boolean hasPlayerKey(Context context, ProgramItem programItem) {
      return containsKey(context, getPlayerKey(programItem));
   }

   public static boolean hasUserAgentSetting(Context context, ProgramItem programItem) {
      return containsKey(context, getUserAgentKey(programItem));
   }

   /**
    * With no stored value the default depends on the device: it is whatever DeviceInfo.isNotTv()
    * returns.
    */
   public static boolean isDebugMessages(Context context) {
      return getBoolean(context, "debug_messages", DeviceInfo.isNotTv());
   }

   public static boolean isDescUpperCase(Context context) {
      return getBoolean(context, "desc_upper_case", PlayerFeatures.getDescUpperCaseDefault());
   }

   public static boolean isWideText(Context context) {
      return getBoolean(context, "wide_text", PlayerFeatures.getWideTextDefault());
   }

   public static boolean isDescWideText(Context context) {
      return getBoolean(context, "desc_wide_text", PlayerFeatures.getDescWideTextDefault());
   }

   public static boolean isEnableAc3(Context context) {
      return getBoolean(context, "enable_ac3", PlayerFeatures.getEnableAc3Default());
   }

   public static boolean isExternalBrowser(Context context) {
      return getBoolean(context, "external_browser", PlayerFeatures.getExternalBrowserDefault());
   }

   public static boolean isFocusFullList(Context context) {
      return getBoolean(context, "focus_fulllist", PlayerFeatures.getFocusFullListDefault());
   }

   public static boolean isHideNavigationBar(Context context) {
      return getBoolean(context, "hide_navigation_bar", PlayerFeatures.getHideNavigationBarDefault());
   }

   public static boolean isIgnoreEpgError(Context context) {
      return getBoolean(context, "ignore_epgerror", PlayerFeatures.getIgnoreEpgErrorDefault());
   }

   public static boolean isLocalEpg(Context context) {
      return getBoolean(context, "local_epg", PlayerFeatures.getLocalEpgDefault());
   }

   public static boolean isEpgDetails(Context context) {
      return getBoolean(context, "epg_details", PlayerFeatures.getEpgDetailsDefault());
   }

   public static boolean isEpgListScreen(Context context) {
      return getBoolean(context, "epg_list", PlayerFeatures.getEpgListDefault());
   }

   /**
    * One of the few toggles with a literal default instead of one from PlayerFeatures.
    */
   public static boolean isLogging(Context context) {
      return getBoolean(context, "is_logging", false);
   }

   public static boolean isPlayLastChannel(Context context) {
      return getBoolean(context, "play_last_channel", PlayerFeatures.getPlayLastChannelDefault());
   }

   public static boolean isShowActionIcon(Context context) {
      return getBoolean(context, "show_action_icon", PlayerFeatures.getShowActionIconDefault());
   }

   public static boolean isShowAdsIcon(Context context) {
      return getBoolean(context, "show_ads_icon", PlayerFeatures.getShowAdsIconDefault());
   }

   public static boolean isShowAudioIcon(Context context) {
      return getBoolean(context, "show_audiotrack_icon", PlayerFeatures.getShowAudiotrackIconDefault());
   }

   public static boolean isShowCatchupIcon(Context context) {
      return getBoolean(context, "show_catchup_icon", PlayerFeatures.getShowCatchupIconDefault());
   }

   public static boolean isShowExtendedTime(Context context) {
      return getBoolean(context, "show_extended_time", PlayerFeatures.getShowExtendedTimeDefault());
   }

   /**
    * Reads the preference under the key l.c, the same key that getPlayerOptions uses in its bundle
    * and that setLibraryFlagEnabled writes.
    */
   public static boolean isLibraryFlagEnabled(Context context) {
      return getBoolean(context, l.c, PlayerFeatures.getLibraryFlagEnabledDefault());
   }

   public static boolean isShowParentControl(Context context) {
      return getBoolean(context, "show_parentcontrol_icon", PlayerFeatures.getShowParentControlIconDefault());
   }

   public static boolean isShowPlayer(Context context) {
      return getBoolean(context, "show_player", PlayerFeatures.getShowPlayerDefault());
   }

   public static boolean isShowSubtitleIcon(Context context) {
      return getBoolean(context, "show_subtitle_icon", PlayerFeatures.getShowSubtitleIconDefault());
   }

   public static boolean isShowTeletextIcon(Context context) {
      return getBoolean(context, "show_teletext_icon", PlayerFeatures.getShowTeletextIconDefault());
   }

   public static boolean isStartBoot(Context context) {
      return getBoolean(context, "start_boot", PlayerFeatures.getStartBootDefault());
   }

   public static boolean isSplitPlaylist(Context context) {
      return getBoolean(context, "split_playlist", PlayerFeatures.getSplitPlaylistDefault());
   }

   public static boolean isUpperCase(Context context) {
      return getBoolean(context, "upper_case", PlayerFeatures.getUpperCaseDefault());
   }

   public static boolean isVoicePreferred(Context context) {
      return getBoolean(context, "voice_preffer", PlayerFeatures.getVoicePreferredDefault(context));
   }

   public static boolean isShowApp(Context context) {
      return getBoolean(context, "show_app", PlayerFeatures.getShowAppDefault());
   }

   /**
    * Reflects only flagRefreshNeeded calls made in this process since it started or since the last
    * clearRefreshRequest.
    */
   public static boolean isRefreshRequested() {
      return refreshPending;
   }

   /**
    * Returns commit()'s result, so false means the removal was not written.
    */
   public static boolean removeKey(Context context, String key) {
      return PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).commit();
   }

   /**
    * A null item throws in getAspectKey before anything is removed, whereas removePlayer with a
    * null item removes the "" entry.
    */
   public static boolean removeAspect(Context context, ProgramItem programItem) {
      return removeKey(context, getAspectKey(programItem));
   }

   public static boolean removePlayer(Context context, ProgramItem programItem) {
      return removeKey(context, getPlayerKey(programItem));
   }

   public static boolean removeUserAgent(Context context, ProgramItem programItem) {
      return removeKey(context, getUserAgentKey(programItem));
   }

   public static void setAgeLimitSystem(Context context, String str) {
      putString(context, "agelimit_system", str);
   }

   /**
    * The start time is committed synchronously before PlaylistCheckerWork.scheduleCheck() is
    * called, so the new value is already persisted when the check is requested.
    */
   public static void setAppStartTime(Context context, long j) {
      putLong(context, "time_app_start", Long.valueOf(j));
      PlaylistCheckerWork.scheduleCheck();
   }

   /**
    * Like the other put methods, this commits synchronously on the calling thread and discards the
    * boolean result, so callers get no signal of a failed write.
    */
   public static void putString(Context context, String key, String value) {
      PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
   }

   public static void putLong(Context context, String key, Long value) {
      PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).commit();
   }

   public static void putInt(Context context, String key, int value) {
      PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
   }

   public static void putBoolean(Context context, String key, boolean value) {
      PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
   }

   /**
    * A null item throws in getAspectKey; any int, including -1, is stored as given.
    */
   public static void setAspectValue(Context context, ProgramItem programItem, int i) {
      putInt(context, getAspectKey(programItem), i);
   }

   public static void saveAudioTrack(Context context, ProgramItem programItem, String decoderName, int i) {
      putInt(context, getAudiotrackKey(programItem, decoderName), i);
   }

   public static void setBlackscreen(Context context, int blackscreen) {
      putInt(context, "blackscreen", blackscreen);
   }

   /**
    * Makes two separate commits, time first and then id; getCrashReportText treats a stored time
    * of 0 as no report.
    */
   public static void setCrashReport(Context context, long time, String id) {
      putLong(context, "crashreport", time);
      putString(context, "crashreport_id", id);
   }

   /**
    * Posts the warning toast through the application context on every call, even when the flag was
    * already set, so several refresh-triggering changes in a row each show it.
    */
   public static void flagRefreshNeeded() {
      refreshPending = true;
      ToastUtils.postWarningRes(ApplicationBase.getAppContext(), R.string.toast_need_refresh_UI);
   }

   public static void setDebugMessages(Context context, boolean debugMessages) {
      putBoolean(context, "debug_messages", debugMessages);
   }

   public static void setDefaultAspectMode(Context context, AspectMode aspectMode) {
      putString(context, "default_aspectmode", aspectMode.getName());
   }

   /**
    * Any DecoderType name is stored; whether that engine is allowed is checked later, in
    * getDefaultPlayer.
    */
   public static void setDefPlayer(Context context, DecoderType decoderType) {
      putString(context, "def_player", decoderType.getName());
   }

   public static void setDescriptionFontUppercase(Context context, boolean upperCase) {
      putBoolean(context, "desc_upper_case", upperCase);
   }

   public static void setDescriptionFontStyleWide(Context context, boolean wideText) {
      putBoolean(context, "desc_wide_text", wideText);
   }

   public static void setEnableAc3(Context context, boolean enableAc3) {
      putBoolean(context, "enable_ac3", enableAc3);
   }

   /**
    * Takes seconds, matching the getter's multiplication by 1000: storing 7200 makes
    * getEpgDepthFuture return 7200000.
    */
   public static void setEpgDepthFuture(Context context, long epgDepthFuture) {
      putLong(context, depthFutureKey, epgDepthFuture);
   }

   public static void setEpgDepthPast(Context context, long epgDepthPast) {
      putLong(context, depthPastKey, epgDepthPast);
   }

   /**
    * Also in seconds; getEpgEmptyMillis multiplies the stored value by 1000.
    */
   public static void setEpgEmptySec(Context context, long epgEmptySec) {
      putLong(context, emptySecKey, epgEmptySec);
   }

   /**
    * Commits the interval before EpgCheckerWork.requestDelayedWork() is called.
    */
   public static void setEpgsRefresh(Context context, int epgsRefresh) {
      putInt(context, "epgs_refresh", epgsRefresh);
      EpgCheckerWork.requestDelayedWork();
   }

   public static void setExternalWebBrowser(Context context, boolean externalBrowser) {
      putBoolean(context, "external_browser", externalBrowser);
   }

   public static void setFocusFullList(Context context, boolean focusFullList) {
      putBoolean(context, "focus_fulllist", focusFullList);
   }

   public static void setHideNavigationBar(Context context, boolean hideNavigationBar) {
      putBoolean(context, "hide_navigation_bar", hideNavigationBar);
   }

   /**
    * A null httpTimeout throws NullPointerException when it is unboxed for putInt.
    */
   public static void setHttpTimeout(Context context, Integer httpTimeout) {
      putInt(context, "http_timeout", httpTimeout);
   }

   public static void setIgnoreEpgError(Context context, boolean ignoreEpgError) {
      putBoolean(context, "ignore_epgerror", ignoreEpgError);
   }

   public static void setLang(Context context, String lang) {
      putString(context, "lang", lang);
   }

   /**
    * Only the item's number is written under last_channel; with a null item nothing is written and
    * the earlier value stays.
    */
   public static void setChannelState(Context context, ProgramItem programItem, boolean z) {
      if (programItem != null) {
         putString(context, "last_channel", programItem.getNumber());
      }
   }

   /**
    * Writes the same key isLibraryFlagEnabled reads, then raises the refresh flag and its toast.
    */
   public static void setLibraryFlagEnabled(Context context, boolean libraryFlagEnabled) {
      putBoolean(context, l.c, libraryFlagEnabled);
      flagRefreshNeeded();
   }

   public static void setLocalEpg(Context context, boolean localEpg) {
      putBoolean(context, "local_epg", localEpg);
   }

   public static void setEpgDetailsScreen(Context context, boolean epgDetails) {
      putBoolean(context, "epg_details", epgDetails);
   }

   public static void setEpgListScreen(Context context, boolean epgDetails) {
      putBoolean(context, "epg_list", epgDetails);
   }

   public static void setLogging(Context context, boolean isLogging) {
      putBoolean(context, "is_logging", isLogging);
   }

   /**
    * Raises the refresh flag after storing, as setLibraryFlagEnabled, setShowApp,
    * setSplitPlaylist, setInterfaceFontUppercase and setInterfaceFontStyleWide do; the other
    * setters do not.
    */
   public static void setMenuTransparency(Context context, MenuTransparency menuTransparency) {
      putString(context, "menu_transparent", menuTransparency.getName());
      flagRefreshNeeded();
   }

   /**
    * Stores the enum name that getBackAction parses back; a null action throws on getName before
    * anything is written.
    */
   public static void setBackAction(Context context, ShowAction showAction) {
      putString(context, "navigation_back", showAction.getName());
   }

   public static void setDpadMode(Context context, DpadMode dpadMode) {
      putString(context, "navigation_leftright", dpadMode.getName());
   }

   public static void setMenuAction(Context context, EpgAction epgAction) {
      putString(context, "navigation_menu", epgAction.getName());
   }

   public static void setOkAction(Context context, ChannelAction channelAction) {
      putString(context, "navigation_ok", channelAction.getName());
   }

   public static void setPlayLastChannel(Context context, boolean z) {
      putBoolean(context, "play_last_channel", z);
   }

   /**
    * With a null item the name is stored under the empty key; a null decoderType throws before
    * writing.
    */
   public static void setPlayer(Context context, ProgramItem programItem, DecoderType decoderType) {
      putString(context, getPlayerKey(programItem), decoderType.getName());
   }

   public static void setPlayerUserAgent(Context context, String str) {
      putString(context, "player_useragent", str);
   }

   /**
    * Commits the interval, then makes the same scheduling call that setAppStartTime makes.
    */
   public static void setPlaylistsRefresh(Context context, int playlistsRefresh) {
      putInt(context, "playlists_refresh", playlistsRefresh);
      PlaylistCheckerWork.scheduleCheck();
   }

   public static void setPrevChannel(Context context, String str) {
      putString(context, "prev_channel", str);
   }

   public static void setShowActionIcon(Context context, boolean showActionIcon) {
      putBoolean(context, "show_action_icon", showActionIcon);
   }

   public static void setShowAdsIcon(Context context, boolean showAdsIcon) {
      putBoolean(context, "show_ads_icon", showAdsIcon);
   }

   public static void setShowApp(Context context, boolean showApp) {
      putBoolean(context, "show_app", showApp);
      flagRefreshNeeded();
   }

   public static void setShowAudioIcon(Context context, boolean showAudiotrackIcon) {
      putBoolean(context, "show_audiotrack_icon", showAudiotrackIcon);
   }

   public static void setShowCatchupIcon(Context context, boolean showCatchupIcon) {
      putBoolean(context, "show_catchup_icon", showCatchupIcon);
   }

   public static void setShowExtendedTime(Context context, boolean showExtendedTime) {
      putBoolean(context, "show_extended_time", showExtendedTime);
   }

   public static void setShowParentControl(Context context, boolean showParentControlIcon) {
      putBoolean(context, "show_parentcontrol_icon", showParentControlIcon);
   }

   /**
    * Writes show_player, the key isShowPlayer reads.
    */
   public static void setShowDecoderName(Context context, boolean showPlayer) {
      putBoolean(context, "show_player", showPlayer);
   }

   public static void setShowSubtitleIcon(Context context, boolean showSubtitleIcon) {
      putBoolean(context, "show_subtitle_icon", showSubtitleIcon);
   }

   public static void setShowTeletextIcon(Context context, boolean showTeletextIcon) {
      putBoolean(context, "show_teletext_icon", showTeletextIcon);
   }

   public static void setSplitPlaylist(Context context, boolean splitPlaylist) {
      putBoolean(context, "split_playlist", splitPlaylist);
      flagRefreshNeeded();
   }

   public static void setStartBoot(Context context, boolean startBoot) {
      putBoolean(context, "start_boot", startBoot);
   }

   public static void setInterfaceFontUppercase(Context context, boolean upperCase) {
      putBoolean(context, "upper_case", upperCase);
      flagRefreshNeeded();
   }

   public static void setUserAgent(Context context, ProgramItem programItem, String str) {
      putString(context, getUserAgentKey(programItem), str);
   }

   public static void setVoicePreferred(Context context, boolean voicePreferred) {
      putBoolean(context, "voice_preffer", voicePreferred);
   }

   public static void setWebBrowserUserAgent(Context context, String str) {
      putString(context, "webbrowser_useragent", str);
   }

   public static void setInterfaceFontStyleWide(Context context, boolean wideText) {
      putBoolean(context, "wide_text", wideText);
      flagRefreshNeeded();
   }

   public static void clearRefreshRequest() {
      refreshPending = false;
   }

   /**
    * resetTimeZone on the application instance runs before the new zone is committed, not after
    * it.
    */
   public static void setTimeZone(Context context, String str) {
      ApplicationBase.getInstance().resetTimeZone();
      putString(context, "time_timezone", str);
   }

   /**
    * Short-circuits: the preference is read only when the item is non-null and isFavorite() is
    * true, so a null item returns false without touching preferences. Each For-method below pairs
    * a different item check with one icon toggle in the same way.
    */
   public static boolean isShowActionIconFor(Context context, ProgramItem programItem) {
      return programItem != null && programItem.isFavorite() && isShowActionIcon(context);
   }

   /**
    * Pairs isPlaying() with the show_ads_icon toggle.
    */
   public static boolean isShowAdsIconFor(Context context, ProgramItem programItem) {
      return programItem != null && programItem.isPlaying() && isShowAdsIcon(context);
   }

   /**
    * Pairs hasArchive() with the show_audiotrack_icon toggle.
    */
   public static boolean isShowAudiotrackIconFor(Context context, ProgramItem programItem) {
      return programItem != null && programItem.hasArchive() && isShowAudioIcon(context);
   }

   /**
    * Pairs hasEpg() with the show_catchup_icon toggle.
    */
   public static boolean isShowCatchupIconFor(Context context, ProgramItem programItem) {
      return programItem != null && programItem.hasEpg() && isShowCatchupIcon(context);
   }

   /**
    * Pairs isHidden() with the show_parentcontrol_icon toggle.
    */
   public static boolean isShowParentControlIconFor(Context context, ProgramItem programItem) {
      return programItem != null && programItem.isHidden() && isShowParentControl(context);
   }

   /**
    * Pairs isLocked() with the show_subtitle_icon toggle.
    */
   public static boolean isShowSubtitleIconFor(Context context, ProgramItem programItem) {
      return programItem != null && programItem.isLocked() && isShowSubtitleIcon(context);
   }

   /**
    * Pairs isActive() with the show_teletext_icon toggle.
    */
   public static boolean isShowTeletextIconFor(Context context, ProgramItem programItem) {
      return programItem != null && programItem.isActive() && isShowTeletextIcon(context);
   }

   /**
    * True whenever the key exists, even if it holds an empty string; resetChannelState removes it.
    */
   public static boolean hasLastChannel(Context context) {
      return containsKey(context, "last_channel");
   }

   public static boolean hasPrevChannel(Context context) {
      return containsKey(context, "prev_channel");
   }

   /**
    * A stored time of 0, which is also the default when none is stored, gives the never string.
    * Otherwise, with time t and id "42", the text is the formatted t followed by " / #42"; a
    * missing id leaves a bare "#".
    */
   public static String getCrashReportText(Context context) {
      long j = getLong(context, "crashreport", 0L);
      String string2 = getString(context, "crashreport_id", "");
      if (j == 0) {
         return context.getResources().getString(R.string.never);
      }
      return TimeFormatter.formatTimestamp(j) + " / #" + string2;
   }

   /**
    * Returns the number written by setChannelState, or "" once resetChannelState has removed it.
    */
   public static String getCurrentChannelNumber(Context context) {
      return getString(context, "last_channel", "");
   }

   /**
    * Copies last_channel into prev_channel only when an item is given, last_channel is non-empty,
    * and it differs from both the stored prev_channel and the item's number. With last "5", prev
    * "3" and item number "7", prev becomes "5". With item number "5", or with prev already "5",
    * prev stays as it was.
    */
   public static void resetChannelState(Context context, ProgramItem programItem) {
      String lastChannel = getCurrentChannelNumber(context);
      String prevChannel = getPrevChannel(context);
      if (programItem != null && !TextUtils.isEmpty(lastChannel) && !lastChannel.equals(prevChannel) && !programItem.getNumber().equals(lastChannel)) {
         setPrevChannel(context, lastChannel);
      }
      // last_channel is always removed, even when programItem is null, so hasLastChannel() is
      // false until setChannelState() runs again.
      removeKey(context, "last_channel");
   }

   /**
    * The default comes from PlayerFeatures.getOffMode(); the stored name is written by
    * setMenuTransparency.
    */
   public static MenuTransparency getMenuTransparentValue(Context context) {
      return MenuTransparency.fromName(getString(context, "menu_transparent", PlayerFeatures.getOffMode()));
   }

   /**
    * Returns "" when no previous channel is stored; hasPrevChannel tells that case apart from a
    * stored empty string.
    */
   public static String getPrevChannel(Context context) {
      return getString(context, "prev_channel", "");
   }
}
