/*
 * Builds a read-only report of build flags, module switches, screen visibility rules and default
 * settings, and shows it as HTML in the guided-step description area. The action list has one
 * entry per report section plus one for everything. A click picks a collector by action id. The
 * collector turns PlayerFeatures, SettingsPrefs, DeviceInfo and resource values into InfoRow lines
 * through the small row builders, and renderRows joins those lines into bold HTML. Every append
 * posts a snapshot of the shared htmlBuffer to handler, which sets it as the description text only
 * while the fragment is added; the collectors read getActivity(), so they need an attached
 * fragment.
 */
package team.anterra.player.settings2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.content.res.AppCompatResources;
import android.text.Html;

import java.util.ArrayList;
import java.util.List;

import media.player.engine.DecoderType;
import team.anterra.player.ApplicationBase;
import team.anterra.player.PlayerFeatures;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.overlay.AgeRating;
import team.anterra.player.overlay.ChevronActionsStylist;
import team.anterra.player.util.DeviceInfo;
import team.anterra.player.util.StringUtils;
import team.anterra.virtualmediaplayer.aspect.AspectMode;
import team.halva.android.stb.home.tvplayerplus.release.R;

/**
 * Holds one report at a time. Each click rebuilds htmlBuffer from scratch, so choosing another
 * action replaces the previous text instead of adding to it, and nothing from an earlier report
 * survives into the next one.
 */
public class BuildInfoFragment
        extends BaseGuidedFragment {
    /**
     * Accumulates the HTML of the report being rendered. It stays null until renderRows first
     * assigns a new builder. appendBreak and appendHtml dereference it without a check, so they
     * may only run from inside renderRows, after that assignment.
     */
    StringBuilder htmlBuffer;

    /**
     * Created with no Looper argument, so it binds to the looper of the thread that constructs the
     * fragment. Messages posted by the appenders are delivered there one at a time, in the order
     * they were sent, on a later pass of that loop.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Skips the update once the fragment is no longer added. Messages queued before a
            // detach can still be delivered afterwards, and this check keeps them from touching
            // the description once the fragment has no host.
            if (isAdded()) {
                // Only obj is read; what, arg1 and arg2 are ignored. obj holds the whole buffer
                // text at send time, so each message replaces the description with the full report
                // so far rather than adding a piece. The last message of a render therefore leaves
                // the complete report on screen.
                Object obj = msg.obj;
                if (obj != null) {
                    setDescriptionText(Html.fromHtml(obj.toString()));
                }
            }
            // Returning true marks the message as handled, so the Handler does not go on to call
            // its own handleMessage.
            return true;
        }
    });

    /**
     * Adds a single HTML line break and publishes the buffer. Called right after appendLine, it
     * produces the empty line that separates one row from the next.
     */
    private void appendBreak() {
        htmlBuffer.append("<br>");
        // toString takes a new String snapshot of the builder, so text appended later does not
        // change what an already queued message will show.
        handler.sendMessage(handler.obtainMessage(1, 0, 0, htmlBuffer.toString()));
    }

    /**
     * Appends the given HTML, optionally ends the line with a <br>, then posts a snapshot. Because
     * every call posts, a report of n rows sends 2n messages through renderRows, each holding all
     * text up to that point, and the description is rewritten that many times.
     */
    private void appendHtml(String html, boolean endLine) {
        htmlBuffer.append(html);
        if (endLine) {
            htmlBuffer.append("<br>");
        }
        handler.sendMessage(handler.obtainMessage(1, 0, 0, htmlBuffer.toString()));
    }

    /**
     * Appends html followed by exactly one <br>, then posts the buffer.
     */
    private void appendLine(String html) {
        appendHtml(html, true);
    }

    /**
     * Wraps text in bold tags; for example boldText("# A") returns "<b># A</b>". renderRows
     * applies it to every line, so the whole report is bold.
     */
    private String boldText(String text) {
        return "<b>" + text + "</b>";
    }

    /**
     * Builds a font tag with a named color; colorText("On", "green") returns "<font
     * color='green'>On</font>". The text goes in without escaping, so any HTML inside it stays
     * markup. This is what lets a yellow placeholder be passed as a row value and keep its color.
     */
    private String colorText(String text, String color) {
        return "<font color='" + color + "'>" + text + "</font>";
    }

    /**
     * Produces a three-hash row for a module. The label is upper-cased but the state word is not.
     * For a label "Ads" and activated true the text is "### ADS: " followed by the activate string
     * in green. For false it ends with the deactivate string in red.
     */
    private InfoRow createActivationHeaderRow(Context context, int labelRes, boolean activated) {
        if (activated) {
            return new InfoRow(RowType.text, "### " + context.getString(labelRes).toUpperCase() + ": " + greenText(context.getString(R.string.activate)));
        }
        return new InfoRow(RowType.text, "### " + context.getString(labelRes).toUpperCase() + ": " + redText(context.getString(R.string.deactivate)));
    }

    /**
     * Same layout as createActivationHeaderRow but with a single hash. collectBranding uses it for
     * the sources listed under a module header, giving for example "# CLOUD: " plus the green or
     * red state word.
     */
    private InfoRow createActivationRow(Context context, int labelRes, boolean activated) {
        if (activated) {
            return new InfoRow(RowType.text, "# " + context.getString(labelRes).toUpperCase() + ": " + greenText(context.getString(R.string.activate)));
        }
        return new InfoRow(RowType.text, "# " + context.getString(labelRes).toUpperCase() + ": " + redText(context.getString(R.string.deactivate)));
    }

    /**
     * Unlike the activation rows, this keeps the label's own case. true appends the allowed string
     * in green and false appends the forbidden string in red, giving "# Label: " plus the colored
     * word.
     */
    private InfoRow createAllowedRow(Context context, int labelRes, boolean allowed) {
        String str = "# " + context.getString(labelRes);
        if (allowed) {
            return new InfoRow(RowType.text, str + ": " + greenText(context.getString(R.string.allowed)));
        }
        return new InfoRow(RowType.text, str + ": " + redText(context.getString(R.string.forbidden)));
    }

    /**
     * Looks up a string resource, then delegates to createUpperHashRow. hashCount is the number of
     * '#' characters.
     */
    private InfoRow createHashRow(Context context, int labelRes, int hashCount) {
        // Upper-casing happens in createUpperHashRow, so the label always comes out in capitals;
        // hashCount 4 with label "Playback" gives "#### PLAYBACK", with hashes on the left only.
        return createUpperHashRow(context, context.getString(labelRes), hashCount);
    }

    /**
     * Puts the text between two runs of hashCount hashes. When upperCase is true the whole
     * result is upper-cased, which makes no difference to the hashes. For example, ("Data", 4,
     * false) gives "#### Data ####".
     */
    private InfoRow createHashTextRow(String text, int hashCount, boolean upperCase) {
        // StringUtils.repeat builds the run of hashes once. The same string is used before and
        // after the text, so both sides always carry the same count.
        String str = StringUtils.repeat("#", hashCount);
        str = str + " " + text + " " + str;
        text = str;
        if (upperCase) {
            text = str.toUpperCase();
        }
        return new InfoRow(RowType.text, text);
    }

    /**
     * Title row that keeps the caller's casing. Callers that want capitals either upper-case the
     * text first or use createHashUpperTitleRow. For example ("Data", 5) gives "##### Data #####".
     */
    private InfoRow createHashTitleRow(String text, int hashCount) {
        return createHashTextRow(text, hashCount, false);
    }

    /**
     * The heading level (hashCount) sets how many hashes go before the label. visible
     * chooses green "show_on" or red "show_off", and upperCase upper-cases the label. For
     * example, (res, 3, true, true) gives "### LABEL: <green show_on>". These rows are for
     * visibility switches, unlike the on/off rows.
     */
    private InfoRow createHashToggleRow(Context context, int labelRes, int hashCount, boolean visible, boolean upperCase) {
        // The label is read from resources here, so unlike createHashTitleRow this builder takes a
        // resource id rather than ready text.
        String str = StringUtils.repeat("#", hashCount) + " " + context.getString(labelRes);
        String label = str;
        if (upperCase) {
            label = str.toUpperCase();
        }
        if (visible) {
            return new InfoRow(RowType.text, label + ": " + greenText(context.getString(R.string.show_on)));
        }
        return new InfoRow(RowType.text, label + ": " + redText(context.getString(R.string.show_off)));
    }

    /**
     * Upper-cased counterpart of createHashTitleRow; ("Channels", 4) gives "#### CHANNELS ####".
     */
    private InfoRow createHashUpperTitleRow(String text, int hashCount) {
        return createHashTextRow(text, hashCount, true);
    }

    /**
     * The value is inserted without any coloring, so the caller decides its markup.
     * collectBuildParamRows passes either a plain comma-joined list or a placeholder that is
     * already wrapped in yellow.
     */
    private InfoRow createLabelValueRow(Context context, int labelRes, String value) {
        String label = "# " + context.getString(labelRes);
        return new InfoRow(RowType.text, label + ": " + value);
    }

    /**
     * Wraps any value in green, including numbers converted with String.valueOf and texts read
     * from SettingsPrefs. A value "30" gives "# Label: <font color='green'>30</font>". Only the
     * value is colored; the label keeps its case.
     */
    private InfoRow createLabeledRow(Context context, int labelRes, String value) {
        String label = "# " + context.getString(labelRes);
        return new InfoRow(RowType.text, label + ": " + greenText(value));
    }

    /**
     * Fixed-level wrappers around createHashToggleRow. All four upper-case the label and differ
     * only in hash count: 2, 3, 4 or 6. collectScreenRows uses 6 for a screen's own entry, 4 for
     * settings groups, and 3 or 2 for entries listed inside them.
     */
    private InfoRow createLevel2SwitchRow(Context context, int labelRes, boolean visible) {
        return createHashToggleRow(context, labelRes, 2, visible, true);
    }

    private InfoRow createLevel3Row(Context context, int labelRes, boolean visible) {
        return createHashToggleRow(context, labelRes, 3, visible, true);
    }

    private InfoRow createLevel4Row(Context context, int labelRes, boolean visible) {
        return createHashToggleRow(context, labelRes, 4, visible, true);
    }

    /**
     * Six hashes, used for the entry of a whole screen such as the settings or system screen.
     */
    private InfoRow createLevel6Row(Context context, int labelRes, boolean visible) {
        return createHashToggleRow(context, labelRes, 6, visible, true);
    }

    /**
     * Plain "label: value" with no hash prefix and no color. Used for build-name facts whose
     * values come straight from DeviceInfo, ApplicationBase, PlayerFeatures or literals.
     */
    private InfoRow createPairRow(String label, String value) {
        return new InfoRow(RowType.text, label + ": " + value);
    }

    /**
     * Resolves the label from resources, then builds a one-hash on/off row that keeps the label's
     * case.
     */
    private InfoRow createStringSwitchRow(Context context, int labelRes, boolean on) {
        return createSwitchTextRow(context, context.getString(labelRes), on);
    }

    /**
     * One-hash toggle row without upper-casing, for single settings under a group; it gives "#
     * Label: " plus green show_on or red show_off.
     */
    private InfoRow createSwitchRow(Context context, int labelRes, boolean visible) {
        return createHashToggleRow(context, labelRes, 1, visible, false);
    }

    /**
     * Builds "# label: " followed by the on string in green or the off string in red. It reports a
     * value, on or off, where the toggle rows report visibility with show_on and show_off.
     */
    private InfoRow createSwitchTextRow(Context context, String label, boolean on) {
        String str = "# " + label;
        if (on) {
            return new InfoRow(RowType.text, str + ": " + greenText(context.getString(R.string.on)));
        }
        return new InfoRow(RowType.text, str + ": " + redText(context.getString(R.string.off)));
    }

    /**
     * Same as createSwitchTextRow without the "# " prefix, so the row has the same shape as the
     * plain pairs in collectBuildNameRows.
     */
    private InfoRow createTextSwitchRow(Context context, String label, boolean on) {
        if (on) {
            return new InfoRow(RowType.text, label + ": " + greenText(context.getString(R.string.on)));
        }
        return new InfoRow(RowType.text, label + ": " + redText(context.getString(R.string.off)));
    }

    /**
     * Upper-cases only the text and puts hashes on the left only, e.g. ("Info", 4) gives "####
     * INFO". toUpperCase without a Locale uses the device's default locale.
     */
    private InfoRow createUpperHashRow(Context context, String text, int hashCount) {
        return new InfoRow(RowType.text, StringUtils.repeat("#", hashCount) + " " + text.toUpperCase());
    }

    /**
     * Builds the menu. The ids set here are the keys onGuidedActionClicked switches on, so
     * changing an id or adding an entry needs a matching case there. The order of the list, not
     * the id, sets the order on screen.
     */
    private List<GuidedAction> buildActionList() {

        // getActivity is null when the fragment is not attached, and the resource calls below
        // would then fail, so this must run while the fragment is attached.
        Context context = getActivity();
        // One drawable instance is shared by the nine section actions; only the all-sections
        // action loads its own icon.
        Drawable icon = AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_build_info);

        context.getString(R.string.notallow_source);

        List<GuidedAction> actions = new ArrayList<>();

        // The version entry comes first and is built by ApplicationBase. Whatever id it carries,
        // onGuidedActionClicked treats any id outside 1 to 9 as a request for the combined report.
        actions.add(ApplicationBase.createVersionAction(context));

        // Listed second but carrying id 9, which shows the build-name facts from
        // collectBuildNameRows.
        actions.add(new GuidedAction.Builder(context)
                .id(9)
                .icon(icon)
                .title(context.getString(R.string.buildinfo_customerbuild))
                .build());

        // Id 1 shows the module activation rows from collectModuleRows.
        actions.add(new GuidedAction.Builder(context)
                .id(1)
                .icon(icon)
                .title(context.getString(R.string.buildinfo_basis))
                .build());

        // Id 2 shows the build parameters from collectBuildParamRows.
        actions.add(new GuidedAction.Builder(context)
                .id(2)
                .icon(icon)
                .title(context.getString(R.string.buildinfo_basisoptions))
                .build());

        // Id 3 shows the module and source activation rows from collectBrandingRows.
        actions.add(new GuidedAction.Builder(context)
                .id(3)
                .icon(icon)
                .title(context.getString(R.string.buildinfo_modules))
                .build());

        // Id 4 shows the sorting permissions and account contacts from collectAccountRows.
        actions.add(new GuidedAction.Builder(context)
                .id(4)
                .icon(icon)
                .title(context.getString(R.string.buildinfo_options))
                .build());

        // Id 6 shows the visibility rows from collectScreenRows.
        actions.add(new GuidedAction.Builder(context)
                .id(6)
                .icon(icon)
                .title(context.getString(R.string.buildinfo_hiding))
                .build());

        // Id 7 shows the allowed and forbidden change options from collectSettingsRows.
        actions.add(new GuidedAction.Builder(context)
                .id(7)
                .icon(icon)
                .title(context.getString(R.string.buildinfo_changing))
                .build());

        // Listed after ids 6 and 7 but carrying id 5, which shows the default values from
        // collectSettingsSummaryRows.
        actions.add(new GuidedAction.Builder(context)
                .id(5)
                .icon(icon)
                .title(context.getString(R.string.buildinfo_defaultparams))
                .build());

        // Id 8 shows the two brand colors from collectColorRows.
        actions.add(new GuidedAction.Builder(context)
                .id(8)
                .icon(icon)
                .title(context.getString(R.string.buildinfo_custom))
                .build());

        // Id 20 has no case of its own in onGuidedActionClicked, so it reaches the default branch
        // and renders collectAllRows.
        actions.add(new GuidedAction.Builder(context)
                .id(20)
                .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_build_info_all))
                .title(context.getString(R.string.checkconnection_check_all))
                .build());

        return actions;
    }

    /**
     * Factory with no arguments bundle. Everything the fragment shows is read at click time from
     * static feature flags and the attached activity, so no state needs to be passed in.
     */
    public static BuildInfoFragment newInstance() {
        return new BuildInfoFragment();
    }

    /**
     * Red marks a deactivated, forbidden, hidden or off state in the row builders.
     */
    private String redText(String text) {
        return colorText(text, "red");
    }

    /**
     * Turns rows into HTML and shows them. A fresh builder replaces the old one first, so the new
     * report never mixes with the previous click's text.
     */
    private void renderRows(ArrayList<InfoRow> rows) {
        htmlBuffer = new StringBuilder();
        for (InfoRow row : rows) {
            String str;
            // Every builder in this class creates text rows whose text is already fully formatted,
            // so that branch passes it through. Title and subtitle rows would be decorated here: a
            // title "Data" becomes "### DATA ###" and a subtitle "Data" becomes "# DATA".
            switch (row.type) {
                case title:
                    str = "### " + row.text.toUpperCase() + " ###";
                    break;
                case subtitle:
                    str = "# " + row.text.toUpperCase();
                    break;
                case text:
                    str = row.text;
                    break;
                default:
                    continue;
            }
            // Each row becomes its bold text, a <br>, then a second <br>, i.e.
            // "<b>text</b><br><br>", which leaves an empty line between rows. Each of the two
            // calls posts its own snapshot.
            appendLine(boldText(str));
            appendBreak();
        }
        // Called once, after every row has been queued. sendMessage only enqueues, so when this
        // runs on the handler's looper thread the queued description updates are applied after
        // this method returns.
        onDescriptionUpdated();
    }

    private String greenText(String text) {
        return colorText(text, "green");
    }

    private String yellowText(String text) {
        return colorText(text, "yellow");
    }

    @Override
    protected boolean isSecondaryTitle() {
        return true;
    }

    /**
     * Report for the all-sections action. It concatenates six collectors in a fixed order:
     * modules, branding, default values, screen visibility, account sorting, colors.
     * collectBuildParamRows, collectSettingsRows and collectBuildNameRows are reached only through
     * their own actions.
     */
    public ArrayList collectAllRows() {
        ArrayList rows = new ArrayList();
        rows.addAll(collectModuleRows());
        rows.addAll(collectBrandingRows());
        rows.addAll(collectSettingsSummaryRows());
        rows.addAll(collectScreenRows());
        rows.addAll(collectAccountRows());
        rows.addAll(collectColorRows());
        return rows;
    }

    /**
     * Eleven three-hash rows, one per optional module, each showing green activate or red
     * deactivate from its PlayerFeatures flag. Unlike collectBrandingRows it lists no sources
     * under the modules.
     */
    public ArrayList collectModuleRows() {
        FragmentActivity activity = getActivity();
        ArrayList rows = new ArrayList();
        rows.add(createActivationHeaderRow(activity, R.string.module_decoders_standart, PlayerFeatures.isDecodersStandardModuleEnabled()));
        rows.add(createActivationHeaderRow(activity, R.string.module_decoders_engine, PlayerFeatures.isDecodersEngineModuleEnabled()));
        rows.add(createActivationHeaderRow(activity, R.string.module_epg_extended, PlayerFeatures.isEpgExtendedModuleEnabled()));
        rows.add(createActivationHeaderRow(activity, R.string.module_subtitles, PlayerFeatures.isSubtitlesModuleEnabled()));
        rows.add(createActivationHeaderRow(activity, R.string.module_sendbyemail, PlayerFeatures.isSendByEmailModuleEnabled()));
        rows.add(createActivationHeaderRow(activity, R.string.module_crashbyemail, PlayerFeatures.isCrashByEmailModuleEnabled()));
        rows.add(createActivationHeaderRow(activity, R.string.module_crashbycrashlytics, PlayerFeatures.isCrashByCrashlyticsModuleEnabled()));
        rows.add(createActivationHeaderRow(activity, R.string.module_whitelabel, PlayerFeatures.isWhiteLabelModuleEnabled()));
        rows.add(createActivationHeaderRow(activity, R.string.module_webbrowserdownload, PlayerFeatures.isWebBrowserDownloadModuleEnabled()));
        rows.add(createActivationHeaderRow(activity, R.string.module_ads, PlayerFeatures.isAdsModuleEnabled()));
        rows.add(createActivationHeaderRow(activity, R.string.module_actiovationkeys, PlayerFeatures.isActivationKeysModuleEnabled()));
        return rows;
    }

    /**
     * Build-time parameters. Rows that depend on a module or on the device type are added only
     * when that condition holds, so the number of rows differs from build to build and device to
     * device.
     */
    public ArrayList collectBuildParamRows() {
        Context context = getActivity();
        ArrayList rows = new ArrayList();
        rows.add(createLabeledRow(context, R.string.setting_info_ntptime_title, PlayerFeatures.getNtpHost()));
        // Starts with a yellow placeholder and switches to the joined list only when the array has
        // elements: {"a/b", "c/d"} gives "a/b, c/d", and an empty array keeps the placeholder.
        // createLabelValueRow adds no color, so the placeholder stays yellow and the list stays
        // uncolored.
        String excludedMimeTypes = yellowText(context.getString(R.string.not_define));
        if (PlayerFeatures.getExcludedWebBrowserMimeTypes().length > 0) {
            excludedMimeTypes = StringUtils.join(", ", PlayerFeatures.getExcludedWebBrowserMimeTypes());
        }
        rows.add(createLabelValueRow(context, R.string.build_param_exclude_internalwebbrowser_mimetypes, excludedMimeTypes));
        // The period row appears only for builds with the ads module, showing the number from
        // getAdsPeriodSec in green.
        if (PlayerFeatures.isAdsModuleEnabled()) {
            rows.add(createLabeledRow(context, R.string.build_param_ads_period_sec, String.valueOf(PlayerFeatures.getAdsPeriodSec())));
        }
        // Each decoder module block starts with a four-hash upper-case title, then one on/off row
        // per decoder. The rows are labeled with the DecoderType display name rather than a string
        // resource.
        if (PlayerFeatures.isDecodersStandardModuleEnabled()) {
            rows.add(createHashUpperTitleRow(context.getString(R.string.module_decoders_standart), 4));
            rows.add(createSwitchTextRow(context, DecoderType.MEDIAPLAYER.getDisplayName(context), PlayerFeatures.isMediaPlayerDecoderEnabled()));
            rows.add(createSwitchTextRow(context, DecoderType.EXOPLAYER.getDisplayName(context), PlayerFeatures.isExoPlayerDecoderEnabled()));
        }
        if (PlayerFeatures.isDecodersEngineModuleEnabled()) {
            rows.add(createHashUpperTitleRow(context.getString(R.string.module_decoders_engine), 4));
            rows.add(createSwitchTextRow(context, DecoderType.ENGINE_OPENMAX.getDisplayName(context), PlayerFeatures.isOpenMaxEngineEnabled()));
            rows.add(createSwitchTextRow(context, DecoderType.ENGINE_FFMPEG.getDisplayName(context), PlayerFeatures.isFfmpegEngineEnabled()));
            rows.add(createSwitchTextRow(context, DecoderType.ENGINE_AMCODEC.getDisplayName(context), PlayerFeatures.isAmcodecEngineEnabled()));
            rows.add(createSwitchTextRow(context, DecoderType.ENGINE_MEDIACODEC.getDisplayName(context), PlayerFeatures.isMediaCodecEngineEnabled()));
            rows.add(createSwitchTextRow(context, DecoderType.ENGINE_MEDIAPLAYERPLUS.getDisplayName(context), PlayerFeatures.isMediaPlayerPlusEngineEnabled()));
        }
        // The mail block is listed only when DeviceInfo.isNotTv() is true. The password row always
        // shows a fixed mask of five asterisks; no password value is read here.
        if (DeviceInfo.isNotTv()) {
            rows.add(createHashUpperTitleRow(context.getString(R.string.build_crashbyemail_group), 4));
            rows.add(createLabeledRow(context, R.string.build_crashbyemail_smtp, PlayerFeatures.getSmtpHost()));
            rows.add(createLabeledRow(context, R.string.build_crashbyemail_port, PlayerFeatures.getLogsPort()));
            rows.add(createLabeledRow(context, R.string.build_crashbyemail_login, PlayerFeatures.getLogsEmailAddress()));
            rows.add(createLabeledRow(context, R.string.build_crashbyemail_password, "*****"));
            rows.add(createLabeledRow(context, R.string.build_crashbyemail_targetemail, PlayerFeatures.getSupportEmail()));
            rows.add(createLabeledRow(context, R.string.build_crashbyemail_replyto, PlayerFeatures.getLogsSenderEmail()));
        }
        return rows;
    }

    /**
     * Which source options the user may change, as allowed or forbidden rows grouped by module and
     * source. Blocks depend on PlayerFeatures flags, so disabled modules or sources contribute no
     * rows.
     */
    public ArrayList collectSettingsRows() {
        Context context = getActivity();
        ArrayList<InfoRow> rows = new ArrayList();

        // Интерфейс
        rows.add(createHashTitleRow(context.getString(R.string.setting_interface_title), 4));
        rows.add(createHashTitleRow(context.getString(R.string.setting_interface_screens_title), 5));
        rows.add(createAllowedRow(context, R.string.setting_interface_epglist_title, PlayerFeatures.isEpgListChangeAllowed()));
        rows.add(createAllowedRow(context, R.string.setting_interface_epgdetails_title, PlayerFeatures.isEpgDetailsSettingVisible()));

        // Источники
        rows.add(createHashTitleRow(context.getString(R.string.setting_sources_title).toUpperCase(), 3));

        // Каналы
        if (PlayerFeatures.isChannelsModuleEnabled() && PlayerFeatures.isChannelsCloudSourceEnabled()) {
            // The channels header and both source blocks sit inside a test that also needs the
            // cloud source. A build with only a manual channel source therefore shows no channel
            // rows here. The apps and deals blocks follow the same rule, while EPG and catch-up
            // need only their module flag.
            rows.add(createHashUpperTitleRow(context.getString(R.string.module_channels), 4));

            if (PlayerFeatures.isChannelsCloudSourceEnabled()) {
                rows.add(createHashTitleRow(context.getString(R.string.module_channels_cloud), 5));
                rows.add(createAllowedRow(context, R.string.build_param_option_change_sources, PlayerFeatures.canChangeChannelsCloudSources()));
                rows.add(createAllowedRow(context, R.string.build_param_option_change_activesource, PlayerFeatures.canChangeChannelsCloudActiveSource()));
            }

            if (PlayerFeatures.isChannelsManualSourceEnabled()) {
                rows.add(createHashTitleRow(context.getString(R.string.module_channels_manual), 5));
                rows.add(createAllowedRow(context, R.string.build_param_option_change_sources, PlayerFeatures.canChangeChannelsManualSources()));
                rows.add(createAllowedRow(context, R.string.build_param_option_change_activesource, PlayerFeatures.canChangeChannelsManualActiveSource()));
            }
        }

        // EPG
        if (PlayerFeatures.isEpgModuleEnabled()) {
            // EPG lists up to three sources. Each enabled source gets a five-hash title and two
            // allowed rows: one for changing the source list and one for changing the active
            // source.
            rows.add(createHashUpperTitleRow(context.getString(R.string.module_epg), 4));

            if (PlayerFeatures.isEpgCloudSourceEnabled()) {
                rows.add(createHashTitleRow(context.getString(R.string.module_epg_cloud), 5));
                rows.add(createAllowedRow(context, R.string.build_param_option_change_sources, PlayerFeatures.canChangeEpgCloudSources()));
                rows.add(createAllowedRow(context, R.string.build_param_option_change_activesource, PlayerFeatures.canChangeEpgCloudActiveSource()));
            }

            if (PlayerFeatures.isEpgManualSourceEnabled()) {
                rows.add(createHashTitleRow(context.getString(R.string.module_epg_manual), 5));
                rows.add(createAllowedRow(context, R.string.build_param_option_change_sources, PlayerFeatures.canChangeEpgManualSources()));
                rows.add(createAllowedRow(context, R.string.build_param_option_change_activesource, PlayerFeatures.canChangeEpgManualActiveSource()));
            }

            if (PlayerFeatures.isEpgDvbSourceEnabled()) {
                rows.add(createHashTitleRow(context.getString(R.string.module_epg_dvb), 5));
                rows.add(createAllowedRow(context, R.string.build_param_option_change_sources, PlayerFeatures.canChangeEpgDvbSources()));
                rows.add(createAllowedRow(context, R.string.build_param_option_change_activesource, PlayerFeatures.canChangeEpgDvbActiveSource()));
            }
        }

        // CatchUp
        if (PlayerFeatures.isCatchupModuleEnabled()) {
            // Catch-up has no four-hash heading of its own here, so its source titles follow
            // directly after the EPG rows.
            if (PlayerFeatures.isCatchupCloudSourceEnabled()) {
                rows.add(createHashTitleRow(context.getString(R.string.module_catchup_cloud), 5));
                rows.add(createAllowedRow(context, R.string.build_param_option_change_sources, PlayerFeatures.canChangeCatchupCloudSources()));
                rows.add(createAllowedRow(context, R.string.build_param_option_change_activesource, PlayerFeatures.canChangeCatchupCloudActiveSource()));
            }

            if (PlayerFeatures.isCatchupManualSourceEnabled()) {
                rows.add(createHashTitleRow(context.getString(R.string.module_catchup_manual), 5));
                rows.add(createAllowedRow(context, R.string.build_param_option_change_sources, PlayerFeatures.canChangeCatchupManualSources()));
                rows.add(createAllowedRow(context, R.string.build_param_option_change_activesource, PlayerFeatures.canChangeCatchupManualActiveSource()));
            }
        }

        // Приложения
        if (PlayerFeatures.isAppsModuleEnabled() && PlayerFeatures.isAppsCloudSourceEnabled()) {
            rows.add(createHashUpperTitleRow(context.getString(R.string.module_app), 4));

            if (PlayerFeatures.isAppsCloudSourceEnabled()) {
                rows.add(createHashTitleRow(context.getString(R.string.module_app_cloud), 5));
                rows.add(createAllowedRow(context, R.string.build_param_option_change_sources, PlayerFeatures.canChangeAppsCloudSources()));
                rows.add(createAllowedRow(context, R.string.build_param_option_change_activesource, PlayerFeatures.canChangeAppsCloudActiveSource()));
            }

            if (PlayerFeatures.isAppsManualSourceEnabled()) {
                rows.add(createHashTitleRow(context.getString(R.string.module_app_manual), 5));
                rows.add(createAllowedRow(context, R.string.build_param_option_change_sources, PlayerFeatures.canChangeAppsManualSources()));
                rows.add(createAllowedRow(context, R.string.build_param_option_change_activesource, PlayerFeatures.canChangeAppsManualActiveSource()));
            }

            if (PlayerFeatures.isAppsInternalSourceEnabled()) {
                rows.add(createHashTitleRow(context.getString(R.string.module_app_internal), 5));
                rows.add(createAllowedRow(context, R.string.build_param_option_change_sources, PlayerFeatures.canChangeAppsInternalSources()));
                rows.add(createAllowedRow(context, R.string.build_param_option_change_activesource, PlayerFeatures.canChangeAppsInternalActiveSource()));
            }
        }

        // Предложения
        if (PlayerFeatures.isDealsModuleEnabled() && PlayerFeatures.isDealsCloudSourceEnabled()) {
            rows.add(createHashUpperTitleRow(context.getString(R.string.module_deal), 4));
            if (PlayerFeatures.isDealsCloudSourceEnabled()) {
                rows.add(createHashTitleRow(context.getString(R.string.module_deals_cloud), 5));
                rows.add(createAllowedRow(context, R.string.build_param_option_change_sources, PlayerFeatures.canChangeDealsCloudSources()));
                rows.add(createAllowedRow(context, R.string.build_param_option_change_activesource, PlayerFeatures.canChangeDealsCloudActiveSource()));
            }

            if (PlayerFeatures.isDealsManualSourceEnabled()) {
                rows.add(createHashTitleRow(context.getString(R.string.module_deals_manual), 5));
                rows.add(createAllowedRow(context, R.string.build_param_option_change_sources, PlayerFeatures.canChangeDealsManualSources()));
                rows.add(createAllowedRow(context, R.string.build_param_option_change_activesource, PlayerFeatures.canChangeDealsManualActiveSource()));
            }
        }

        // Данные
        rows.add(createHashTitleRow(context.getString(R.string.setting_data_title), 4));
        // The refresh permissions close the report and are listed for every build, regardless of
        // module flags.
        rows.add(createHashTitleRow(context.getString(R.string.setting_data_refreshing_title), 5));
        rows.add(createAllowedRow(context, R.string.setting_base_refreshplaylist_title, PlayerFeatures.isRefreshPlaylistChangeAllowed()));
        rows.add(createAllowedRow(context, R.string.setting_base_refreshepg_title, PlayerFeatures.isRefreshEpgChangeAllowed()));

        return rows;
    }

    /**
     * Shows two brand colors as hex. String.format with "%x" prints the packed ARGB int in hex,
     * and substring(2) drops the first two digits. For an opaque color 0xFF3366CC this gives
     * "ff3366cc" and then "3366cc", shown in green.
     */
    public ArrayList collectColorRows() {
        Context context = getActivity();
        ArrayList rows = new ArrayList();

        // getResources, like getActivity above, needs the fragment attached to a host.
        Resources resources = getResources();

        String hexColorSearch = String.format("%x", resources.getColor(R.color.base_brand_orb_search));
        rows.add(createLabeledRow(context, R.string.build_param_color_search, hexColorSearch.substring(2)));

        String hexColorContact = String.format("%x", resources.getColor(R.color.orb_account_icon_background_focused));
        rows.add(createLabeledRow(context, R.string.build_param_color_contact, hexColorContact.substring(2)));

        return rows;
    }

    /**
     * Identity of the build as plain pairs. Package name, brand, mode, product and build type are
     * fixed literals in this method, while file name, app name and brand name are read at runtime.
     * "release".toUpperCase() yields "RELEASE".
     */
    public ArrayList collectBuildNameRows() {
        Context context = getActivity();
        ArrayList rows = new ArrayList();
        rows.add(createPairRow(context.getString(R.string.checkbuild_appfilename), DeviceInfo.getApkFileName()));
        rows.add(createPairRow(context.getString(R.string.checkbuild_appname), ApplicationBase.getAppName()));
        rows.add(createPairRow(context.getString(R.string.checkbuild_packagename), "team.sample.android.stb.home.tvplayerplus.release"));
        rows.add(createPairRow(context.getString(R.string.checkbuild_payername), PlayerFeatures.getBrandName()));
        rows.add(createPairRow(context.getString(R.string.checkbuild_brand), "Sample"));
        rows.add(createPairRow(context.getString(R.string.checkbuild_appmode), "STB"));
        rows.add(createPairRow(context.getString(R.string.checkbuild_product), "Home.TVPlayerPlus"));
        rows.add(createPairRow(context.getString(R.string.checkbuild_typeversion), "release".toUpperCase()));
        // The last two rows use on/off without hashes: whether the app is the default launcher,
        // and whether the decoder engine module is enabled.
        rows.add(createTextSwitchRow(context, context.getString(R.string.checkbuild_launcher), DeviceInfo.isDefaultLauncher(context)));
        rows.add(createTextSwitchRow(context, context.getString(R.string.checkbuild_engine), PlayerFeatures.isDecodersEngineModuleEnabled()));
        return rows;
    }

    /**
     * Which settings entries are shown to users, as show_on or show_off rows. Group rows use
     * createLevel4Row and single entries use createSwitchRow, so the hash count shows where an
     * entry sits. Each screen opens with a seven-hash upper-case title.
     */
    public ArrayList collectScreenRows() {
        Context context = getActivity();
        ArrayList rows = new ArrayList();

        // Настройки
        rows.add(createHashUpperTitleRow(context.getString(R.string.build_param_screen_settings), 7));

        // Six hashes for the settings screen entry itself, in capitals.
        rows.add(createLevel6Row(context, R.string.setting_title, PlayerFeatures.isSettingsScreenVisible()));

        // Базовые настройки
        rows.add(createLevel4Row(context, R.string.setting_base_title, PlayerFeatures.isBaseSettingsVisible()));
        rows.add(createSwitchRow(context, R.string.setting_base_startonboot_title, PlayerFeatures.isStartOnBootSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_interface_hidenavigationbar_title, PlayerFeatures.isHideNavigationBarSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_base_voicepreffer_title, PlayerFeatures.isVoicePreferSettingVisible()));
        rows.add(createLevel2SwitchRow(context, R.string.setting_base_webbrowser_title, PlayerFeatures.isWebBrowserSettingsVisible()));
        rows.add(createSwitchRow(context, R.string.setting_base_externalwebbrowser_title, PlayerFeatures.isExternalWebBrowserSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_base_webbrowseruseragent_title, PlayerFeatures.isWebBrowserUserAgentSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_base_mergechannels_title, PlayerFeatures.isMergeChannelsSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_base_httptimeout_title, PlayerFeatures.isHttpTimeoutSettingVisible()));

        // Регион
        rows.add(createLevel4Row(context, R.string.setting_region_title, PlayerFeatures.isRegionSettingsVisible()));
        rows.add(createSwitchRow(context, R.string.setting_region_applanguage_title, PlayerFeatures.isAppLanguageSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_region_timezone_title, PlayerFeatures.isTimeZoneSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_region_agelimit_title, PlayerFeatures.isAgeLimitSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_region_epglanguage_title, PlayerFeatures.isEpgLanguageSettingVisible()));

        // Интерфейс
        rows.add(createLevel4Row(context, R.string.setting_interface_title, PlayerFeatures.isInterfaceSettingsVisible()));
        rows.add(createLevel3Row(context, R.string.setting_interface_screens_title, PlayerFeatures.isScreensSettingsVisible()));
        rows.add(createSwitchRow(context, R.string.setting_interface_epglist_title, PlayerFeatures.isEpgListSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_interface_epgdetails_title, PlayerFeatures.isEpgDetailsSettingVisible()));

        rows.add(createLevel3Row(context, R.string.setting_interface_transparent_title, PlayerFeatures.isTransparencySettingsVisible()));
        rows.add(createSwitchRow(context, R.string.setting_interface_transparentmenu_title, PlayerFeatures.isTransparentMenuSettingVisible()));

        rows.add(createLevel3Row(context, R.string.setting_interface_depthepg_title, PlayerFeatures.isEpgDepthSettingsVisible()));
        rows.add(createSwitchRow(context, R.string.setting_interface_depthepgpast_title, PlayerFeatures.isEpgDepthPastSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_interface_depthepgfuture_title, PlayerFeatures.isEpgDepthFutureSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_interface_epgslicing_title, PlayerFeatures.isEpgSlicingSettingVisible()));

        rows.add(createLevel3Row(context, R.string.setting_interface_datetime_title, PlayerFeatures.isDateTimeSettingsVisible()));
        rows.add(createSwitchRow(context, R.string.setting_interface_showextendedtime_title, PlayerFeatures.isExtendedTimeSettingVisible()));

        rows.add(createLevel3Row(context, R.string.setting_interface_fonts_title, PlayerFeatures.isFontsSettingsVisible()));
        rows.add(createSwitchRow(context, R.string.setting_interface_fonts_interfaceuppercase_title, PlayerFeatures.isInterfaceUppercaseSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_interface_fonts_interfacestylewide_title, PlayerFeatures.isInterfaceStyleWideSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_interface_fonts_descriptionuppercase_title, PlayerFeatures.isDescriptionUppercaseSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_interface_fonts_descriptionstylewide_title, PlayerFeatures.isDescriptionStyleWideSettingVisible()));

        rows.add(createLevel3Row(context, R.string.setting_interface_infoicon_title, PlayerFeatures.isInfoIconSettingsVisible()));
        rows.add(createSwitchRow(context, R.string.setting_interface_showdecodername_title, PlayerFeatures.isDecoderNameSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_interface_showaudioicon_title, PlayerFeatures.isAudioIconSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_interface_showsubtitleicon_title, PlayerFeatures.isSubtitleIconSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_interface_showteletexticon_title, PlayerFeatures.isTeletextIconSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_interface_showcatchupicon_title, PlayerFeatures.isCatchupIconSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_interface_showparentcontrol_title, PlayerFeatures.isParentControlSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_interface_showactionicon_title, PlayerFeatures.isActionIconSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_interface_showadsicon_title, PlayerFeatures.isAdsIconSettingVisible()));

        // Плеер
        rows.add(createLevel4Row(context, R.string.setting_player_title, PlayerFeatures.isPlayerSettingsVisible()));
        rows.add(createSwitchRow(context, R.string.setting_player_playlastchannel_title, PlayerFeatures.isPlayLastChannelSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_player_default_title, PlayerFeatures.isDefaultPlayerSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_info_softaudio_title, PlayerFeatures.isSoftAudioSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_player_aspectdefault_title, PlayerFeatures.isDefaultAspectSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_player_playerscreenshoot_title, PlayerFeatures.isPlayerScreenshotSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_player_blackscreen_title, PlayerFeatures.isBlackScreenSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_player_useragent_title, PlayerFeatures.isPlayerUserAgentSettingVisible()));

        // Навигация
        rows.add(createLevel4Row(context, R.string.setting_navigation_title, PlayerFeatures.isNavigationSettingsVisible()));
        rows.add(createSwitchRow(context, R.string.setting_interface_focusgenrelist_title, PlayerFeatures.isFocusGenreListSettingVisible()));
        rows.add(createLevel2SwitchRow(context, R.string.setting_navigation_remote_title, PlayerFeatures.isRemoteSettingsVisible()));
        rows.add(createSwitchRow(context, R.string.setting_navigation_ok_title, PlayerFeatures.isOkButtonSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_navigation_back_title, PlayerFeatures.isBackButtonSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_navigation_menu_title, PlayerFeatures.isMenuButtonSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_navigation_dpadleftright_title, PlayerFeatures.isDpadLeftRightSettingVisible()));

        // Источники
        rows.add(createLevel4Row(context, R.string.setting_sources_title, PlayerFeatures.isSourcesSettingsVisible()));
        // The sources group row just above is always listed, but the rows for its modules appear
        // only when the group is visible. A hidden sources group therefore shows a red header and
        // nothing beneath it.
        if (PlayerFeatures.isSourcesSettingsVisible()) {
            // Channels
            if (PlayerFeatures.isChannelsModuleEnabled()) {
                // Within sources, each enabled module adds a three-hash row for its own
                // visibility. For each enabled source it then adds a two-hash row plus one-hash
                // option rows, and disabled sources add nothing.
                rows.add(createLevel3Row(context, R.string.module_channels, PlayerFeatures.isChannelsSourcesSettingsVisible()));

                if (PlayerFeatures.isChannelsCloudSourceEnabled()) {
                    rows.add(createLevel2SwitchRow(context, R.string.module_channels_cloud, PlayerFeatures.isChannelsCloudSourceVisible()));
                    rows.add(createSwitchRow(context, R.string.setting_sources_playlist_enable_title, PlayerFeatures.isChannelsCloudEnableSettingVisible()));
                    rows.add(createSwitchRow(context, R.string.build_param_showvisibleinfo, PlayerFeatures.isChannelsCloudInfoVisible()));
                    rows.add(createSwitchRow(context, R.string.setting_sources_playlist_useragent_title, PlayerFeatures.isChannelsCloudUserAgentSettingVisible()));
                    rows.add(createSwitchRow(context, R.string.setting_auth_group, PlayerFeatures.isChannelsCloudAuthSettingsVisible()));
                }

                if (PlayerFeatures.isChannelsManualSourceEnabled()) {
                    rows.add(createLevel2SwitchRow(context, R.string.module_channels_manual, PlayerFeatures.isChannelsManualSourceVisible()));
                    rows.add(createSwitchRow(context, R.string.setting_sources_playlist_enable_title, PlayerFeatures.isChannelsManualEnableSettingVisible()));
                    rows.add(createSwitchRow(context, R.string.build_param_showvisibleinfo, PlayerFeatures.isChannelsManualInfoVisible()));
                    rows.add(createSwitchRow(context, R.string.setting_sources_playlist_useragent_title, PlayerFeatures.isChannelsManualUserAgentSettingVisible()));
                    rows.add(createSwitchRow(context, R.string.setting_auth_group, PlayerFeatures.isChannelsManualAuthSettingsVisible()));
                }
            }

            // EPG
            if (PlayerFeatures.isEpgModuleEnabled()) {
                rows.add(createLevel3Row(context, R.string.module_epg, PlayerFeatures.isEpgSourcesSettingsVisible()));

                if (PlayerFeatures.isEpgCloudSourceEnabled()) {
                    rows.add(createLevel2SwitchRow(context, R.string.module_epg_cloud, PlayerFeatures.isEpgCloudSourceVisible()));
                    rows.add(createSwitchRow(context, R.string.setting_sources_epg_enable_title, PlayerFeatures.isEpgCloudEnableSettingVisible()));
                    rows.add(createSwitchRow(context, R.string.build_param_showvisibleinfo, PlayerFeatures.isEpgCloudInfoVisible()));
                    rows.add(createSwitchRow(context, R.string.setting_auth_group, PlayerFeatures.isEpgCloudAuthSettingsVisible()));
                }

                if (PlayerFeatures.isEpgManualSourceEnabled()) {
                    rows.add(createLevel2SwitchRow(context, R.string.module_epg_manual, PlayerFeatures.isEpgManualSourceVisible()));
                    rows.add(createSwitchRow(context, R.string.setting_sources_epg_enable_title, PlayerFeatures.isEpgManualEnableSettingVisible()));
                    rows.add(createSwitchRow(context, R.string.build_param_showvisibleinfo, PlayerFeatures.isEpgManualInfoVisible()));
                    rows.add(createSwitchRow(context, R.string.setting_auth_group, PlayerFeatures.isEpgManualAuthSettingsVisible()));
                }

                if (PlayerFeatures.isEpgDvbSourceEnabled()) {
                    rows.add(createLevel2SwitchRow(context, R.string.module_epg_dvb, PlayerFeatures.isEpgDvbSourceVisible()));
                    rows.add(createSwitchRow(context, R.string.setting_sources_epg_enable_title, PlayerFeatures.isEpgDvbEnableSettingVisible()));
                }
            }

            // CatchUp
            if (PlayerFeatures.isCatchupModuleEnabled()) {
                // The catch-up module entry uses two hashes, where the channels, EPG, apps and
                // deals entries use three.
                rows.add(createLevel2SwitchRow(context, R.string.module_catchup, PlayerFeatures.isCatchupSourcesSettingsVisible()));

                if (PlayerFeatures.isCatchupCloudSourceEnabled()) {
                    rows.add(createLevel2SwitchRow(context, R.string.module_catchup_cloud, PlayerFeatures.isCatchupCloudSourceVisible()));
                    rows.add(createSwitchRow(context, R.string.build_param_showvisibleinfo, PlayerFeatures.isCatchupCloudInfoVisible()));
                    rows.add(createSwitchRow(context, R.string.setting_sources_playlist_enable_title, PlayerFeatures.isCatchupCloudEnableSettingVisible()));
                    rows.add(createSwitchRow(context, R.string.build_param_showtemplate, PlayerFeatures.isCatchupCloudTemplateVisible()));
                }

                if (PlayerFeatures.isCatchupManualSourceEnabled()) {
                    rows.add(createLevel2SwitchRow(context, R.string.module_catchup_manual, PlayerFeatures.isCatchupManualSourceVisible()));
                    rows.add(createSwitchRow(context, R.string.build_param_showvisibleinfo, PlayerFeatures.isCatchupManualInfoVisible()));
                    rows.add(createSwitchRow(context, R.string.setting_sources_playlist_enable_title, PlayerFeatures.isCatchupManualEnableSettingVisible()));
                    rows.add(createSwitchRow(context, R.string.build_param_showtemplate, PlayerFeatures.isCatchupManualTemplateVisible()));
                }
            }

            // Apps
            if (PlayerFeatures.isAppsModuleEnabled()) {
                rows.add(createLevel3Row(context, R.string.module_app, PlayerFeatures.isAppsSourcesSettingsVisible()));

                if (PlayerFeatures.isAppsCloudSourceEnabled()) {
                    rows.add(createLevel2SwitchRow(context, R.string.module_app_cloud, PlayerFeatures.isAppsCloudSourceVisible()));
                    rows.add(createSwitchRow(context, R.string.setting_sources_app_enable_title, PlayerFeatures.isAppsCloudEnableSettingVisible()));
                    rows.add(createSwitchRow(context, R.string.build_param_showvisibleinfo, PlayerFeatures.isAppsCloudInfoVisible()));
                    rows.add(createSwitchRow(context, R.string.setting_auth_group, PlayerFeatures.isAppsCloudAuthSettingsVisible()));
                }

                if (PlayerFeatures.isAppsManualSourceEnabled()) {
                    rows.add(createLevel2SwitchRow(context, R.string.module_app_manual, PlayerFeatures.isAppsManualSourceVisible()));
                    rows.add(createSwitchRow(context, R.string.setting_sources_app_enable_title, PlayerFeatures.isAppsManualEnableSettingVisible()));
                    rows.add(createSwitchRow(context, R.string.build_param_showvisibleinfo, PlayerFeatures.isAppsManualInfoVisible()));
                    rows.add(createSwitchRow(context, R.string.setting_auth_group, PlayerFeatures.isAppsManualAuthSettingsVisible()));
                }

                if (PlayerFeatures.isAppsInternalSourceEnabled()) {
                    rows.add(createLevel2SwitchRow(context, R.string.module_app_internal, PlayerFeatures.isAppsInternalSourceVisible()));
                    rows.add(createSwitchRow(context, R.string.setting_sources_app_enable_title, PlayerFeatures.isAppsInternalEnableSettingVisible()));
                }
            }

            // Deals
            if (PlayerFeatures.isDealsModuleEnabled()) {
                rows.add(createLevel3Row(context, R.string.module_deal, PlayerFeatures.isDealsSourcesSettingsVisible()));

                if (PlayerFeatures.isDealsCloudSourceEnabled()) {
                    rows.add(createLevel2SwitchRow(context, R.string.module_deals_cloud, PlayerFeatures.isAppsCloudSourceVisible()));
                    rows.add(createSwitchRow(context, R.string.setting_sources_deals_enable_title, PlayerFeatures.isDealsCloudEnableSettingVisible()));
                    rows.add(createSwitchRow(context, R.string.build_param_showvisibleinfo, PlayerFeatures.isDealsCloudInfoVisible()));
                    rows.add(createSwitchRow(context, R.string.setting_auth_group, PlayerFeatures.isDealsCloudAuthSettingsVisible()));
                }

                if (PlayerFeatures.isDealsManualSourceEnabled()) {
                    rows.add(createLevel2SwitchRow(context, R.string.module_deals_manual, PlayerFeatures.isDealsManualSourceVisible()));
                    rows.add(createSwitchRow(context, R.string.setting_sources_deals_enable_title, PlayerFeatures.isDealsManualEnableSettingVisible()));
                    rows.add(createSwitchRow(context, R.string.build_param_showvisibleinfo, PlayerFeatures.isDealsManualInfoVisible()));
                    rows.add(createSwitchRow(context, R.string.setting_auth_group, PlayerFeatures.isDealsManualAuthSettingsVisible()));
                }
            }
        }

        // Данные
        rows.add(createLevel4Row(context, R.string.setting_data_title, PlayerFeatures.isDataSettingsVisible()));

        // From here to the end of the settings screen, the data, account, info and debug rows are
        // listed for every build, independent of module flags.
        rows.add(createLevel3Row(context, R.string.setting_data_refreshing_title, PlayerFeatures.isRefreshingSettingsVisible()));
        rows.add(createSwitchRow(context, R.string.setting_refreshingplaylist_title, PlayerFeatures.isRefreshingPlaylistSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_refreshingepg_title, PlayerFeatures.isRefreshingEpgSettingVisible()));
        rows.add(createSwitchRow(context, R.string.seting_refreshingrecomendedapps_title, PlayerFeatures.isRefreshingRecommendedAppsSettingVisible()));
        rows.add(createSwitchRow(context, R.string.seting_refreshingdeals_title, PlayerFeatures.isRefreshingDealsSettingVisible()));
        rows.add(createSwitchRow(context, R.string.seting_refreshconnection_title, PlayerFeatures.isRefreshConnectionSettingVisible()));
        rows.add(createSwitchRow(context, R.string.seting_refreshallsources_title, PlayerFeatures.isRefreshAllSourcesSettingVisible()));

        rows.add(createSwitchRow(context, R.string.setting_base_refreshplaylist_title, PlayerFeatures.isRefreshPlaylistSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_base_refreshepg_title, PlayerFeatures.isRefreshEpgSettingVisible()));

        rows.add(createLevel3Row(context, R.string.setting_data_parser_title, PlayerFeatures.isParserSettingsVisible()));
        rows.add(createSwitchRow(context, R.string.setting_data_parser_ignoreepgerror_title, PlayerFeatures.isIgnoreEpgErrorSettingVisible()));

        rows.add(createLevel3Row(context, R.string.setting_data_clear_title, PlayerFeatures.isClearSettingsVisible()));
        rows.add(createSwitchRow(context, R.string.setting_clear_decoder_title, PlayerFeatures.isClearDecoderSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_clear_aspect_title, PlayerFeatures.isClearAspectSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_clear_tracks_title, PlayerFeatures.isClearTracksSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_clear_all_title, PlayerFeatures.isClearAllSettingVisible()));

        rows.add(createLevel3Row(context, R.string.setting_data_delete_title, PlayerFeatures.isDeleteSettingsVisible()));
        rows.add(createSwitchRow(context, R.string.setting_clear_cache_title, PlayerFeatures.isClearCacheSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_clear_epg_title, PlayerFeatures.isClearEpgSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_clear_downloaded_title, PlayerFeatures.isClearDownloadedSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_clear_appdata_title, PlayerFeatures.isClearAppDataSettingVisible()));

        // Аккаунт
        rows.add(createLevel4Row(context, R.string.account, PlayerFeatures.isAccountSettingsVisible()));
        rows.add(createSwitchRow(context, R.string.setting_debug_emaillogcat_email_title, PlayerFeatures.isLogcatEmailSettingVisible()));

        // Информация
        rows.add(createLevel4Row(context, R.string.info, PlayerFeatures.isInfoSettingsVisible()));
        rows.add(createSwitchRow(context, R.string.checkconnection_title, PlayerFeatures.isCheckConnectionSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_info_ntptime_title, PlayerFeatures.isNtpTimeSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_info_systemtime_title, PlayerFeatures.isSystemTimeSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_info_buildinfo_title, PlayerFeatures.isBuildInfoSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_info_headers_title, PlayerFeatures.isHeadersSettingVisible()));

        // Отладка
        rows.add(createSwitchRow(context, R.string.setting_debug_title, PlayerFeatures.isDebugSettingVisible()));
        // The debug group's state comes from the device type, not a feature flag: show_on when
        // DeviceInfo.isNotTv() is true, show_off otherwise.
        rows.add(createLevel4Row(context, R.string.setting_debug_title, DeviceInfo.isNotTv()));
        rows.add(createSwitchRow(context, R.string.setting_debug_dev_title, PlayerFeatures.isDevSettingVisible()));
        rows.add(createSwitchRow(context, R.string.setting_debug_testwebbrowser_title, PlayerFeatures.isTestWebBrowserSettingVisible()));

        rows.add(createSwitchRow(context, R.string.setting_info_testads_title, PlayerFeatures.isTestAdsSettingVisible()));

        // Система
        rows.add(createHashUpperTitleRow(context.getString(R.string.build_param_screen_system), 7));
        // System screen section. Several of its checks take the context, so their answer can
        // depend on the device the app runs on rather than on the build alone.
        rows.add(createLevel6Row(context, R.string.system, PlayerFeatures.isSystemScreenVisible(context)));

        rows.add(createLevel4Row(context, R.string.setting_system_settings_tv, PlayerFeatures.hasTvSettingsApp(context)));

        rows.add(createLevel4Row(context, R.string.setting_system_settings, PlayerFeatures.isSystemSettingsVisible()));

        rows.add(createLevel4Row(context, R.string.setting_system_home, PlayerFeatures.isSystemHomeVisible(context)));

        rows.add(createLevel4Row(context, R.string.setting_system_exit, PlayerFeatures.isSystemSettingsVisible()));

        // Плеер
        rows.add(createHashUpperTitleRow(context.getString(R.string.build_param_screen_player), 7));
        // createHashRow adds a label with no state at all, giving a four-hash heading for the
        // playback info entries that follow.
        rows.add(createHashRow(context, R.string.setting_playback_info_title, 4));
        // Calling createHashToggleRow with 1 and false gives the same row that createSwitchRow
        // would build.
        rows.add(createHashToggleRow(context, R.string.virtualmetadata_url_title, 1, PlayerFeatures.isVirtualMetadataUrlVisible(), false));
        rows.add(createLevel4Row(context, R.string.setting_decoder_switch_title, PlayerFeatures.isDecoderSwitchVisible()));

        return rows;
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // The cast holds because onCreateActionsStylist below returns a ChevronActionsStylist.
        // Replacing that stylist with another type would make this line throw ClassCastException.
        ChevronActionsStylist stylist = (ChevronActionsStylist) getGuidedActionsStylist();
        stylist.setDefaultChevron(3);
        actions.addAll(buildActionList());
    }

    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        // Returns the custom stylist that onCreateActions and onGuidedActionClicked later cast
        // back. Its wide-id list is given a single id.
        ChevronActionsStylist stylist = new ChevronActionsStylist();
        stylist.addWideIds(new Long[]{Long.valueOf(-9223372036854775806L)});
        return stylist;
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // Title, description and icon are read from resources; the breadcrumb is too, except on
        // non-TV devices.
        String title = getResources().getString(R.string.setting_info_buildinfo_title);
        String breadcrumb = "";

        // On non-TV devices the breadcrumb becomes the package name literal followed by a newline;
        // the empty initial breadcrumb adds nothing after it. On TV it is the checkconnection
        // title.
        if (DeviceInfo.isNotTv()) {
            breadcrumb = "team.sample.android.stb.home.tvplayerplus.release" + "\n" + breadcrumb;
        } else {
            breadcrumb = getResources().getString(R.string.checkconnection_title);
        }

        String description = getResources().getString(R.string.setting_info_title);
        Drawable icon = AppCompatResources.getDrawable(getActivity(), R.drawable.banner);
        return new GuidanceStylist.Guidance(title, breadcrumb, description, icon);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // The raw ArrayList holds InfoRow objects from the collectors and is handed to renderRows
        // as an unchecked conversion.
        ArrayList rows;
        // The long id is cast to int for the switch. Ids 1 to 9 each pick one collector; any other
        // id, such as 20, falls to the default and renders the combined report.
        switch ((int) action.getId()) {
            case (1):
                rows = collectModuleRows();
                break;
            case (2):
                rows = collectBuildParamRows();
                break;
            case (3):
                rows = collectBrandingRows();
                break;
            case (4):
                rows = collectAccountRows();
                break;
            case (5):
                rows = collectSettingsSummaryRows();
                break;
            case (6):
                rows = collectScreenRows();
                break;
            case (7):
                rows = collectSettingsRows();
                break;
            case (8):
                rows = collectColorRows();
                break;
            case (9):
                rows = collectBuildNameRows();
                break;
            default:
                rows = collectAllRows();
                break;
        }

        // renderRows runs on this thread before setSelectedAction; the description itself changes
        // only when the handler delivers the queued messages.
        renderRows(rows);

        ChevronActionsStylist stylist = (ChevronActionsStylist) getGuidedActionsStylist();
        // Reports the clicked id, together with this fragment, to the same stylist instance that
        // onCreateActions configured.
        stylist.setSelectedAction(action.getId(), this);
    }

    @Override
    public void onStart() {
        // The guidance views already exist by onStart, so getDescriptionView() can be used here.
        // setAllCaps(false) keeps the mixed-case HTML report as written instead of letting the
        // view force capitals.
        super.onStart();
        setContentDescription(R.string.setting_info_content_description);
        setTitleUppercase(false);
        getGuidanceStylist().getDescriptionView().setAllCaps(false);
    }

    /**
     * Sorting permissions per source, then the account request contacts. As in
     * collectSettingsRows, channels, apps and deals headers require the cloud source as well as
     * the module, while EPG and catch-up need only their module flag.
     */
    public ArrayList collectAccountRows() {
        Context context = getActivity();
        ArrayList rows = new ArrayList();

        // Каналы
        if (PlayerFeatures.isChannelsModuleEnabled() && PlayerFeatures.isChannelsCloudSourceEnabled()) {
            rows.add(createHashUpperTitleRow(context.getString(R.string.module_channels), 4));

            if (PlayerFeatures.isChannelsCloudSourceEnabled()) {
                rows.add(createHashTitleRow(context.getString(R.string.module_channels_cloud), 5));
                rows.add(createAllowedRow(context, R.string.build_param_allow_sort, PlayerFeatures.canSortChannelsCloud()));
            }

            if (PlayerFeatures.isChannelsManualSourceEnabled()) {
                rows.add(createHashTitleRow(context.getString(R.string.module_channels_manual), 5));
                rows.add(createAllowedRow(context, R.string.build_param_allow_sort, PlayerFeatures.canSortChannelsManual()));
            }
        }

        // EPG
        if (PlayerFeatures.isEpgModuleEnabled()) {
            rows.add(createHashUpperTitleRow(context.getString(R.string.module_epg), 4));

            if (PlayerFeatures.isEpgCloudSourceEnabled()) {
                rows.add(createHashTitleRow(context.getString(R.string.module_epg_cloud), 5));
                rows.add(createAllowedRow(context, R.string.build_param_allow_sort, PlayerFeatures.canSortEpgCloud()));

                // The cloud EPG source gets a second titled pair for sorting its channels. The
                // manual source has the same for user channels, while DVB has only one pair.
                rows.add(createHashTitleRow(context.getString(R.string.module_epg_channels_cloud), 5));
                rows.add(createAllowedRow(context, R.string.build_param_allow_sort, PlayerFeatures.canSortEpgChannelsCloud()));
            }

            if (PlayerFeatures.isEpgManualSourceEnabled()) {
                rows.add(createHashTitleRow(context.getString(R.string.module_epg_manual), 5));
                rows.add(createAllowedRow(context, R.string.build_param_allow_sort, PlayerFeatures.canSortEpgManual()));

                rows.add(createHashTitleRow(context.getString(R.string.module_epg_channels_user), 5));
                rows.add(createAllowedRow(context, R.string.build_param_allow_sort, PlayerFeatures.canSortEpgChannelsUser()));
            }

            if (PlayerFeatures.isEpgDvbSourceEnabled()) {
                rows.add(createHashTitleRow(context.getString(R.string.module_epg_dvb), 5));
                rows.add(createAllowedRow(context, R.string.build_param_allow_sort, PlayerFeatures.canSortEpgDvb()));
            }
        }

        // CatchUp
        if (PlayerFeatures.isCatchupModuleEnabled()) {
            rows.add(createHashUpperTitleRow(context.getString(R.string.module_catchup), 4));

            // Catch-up lists channel-selection permissions for both the cloud and manual sources
            // without checking which sources are enabled. It then shows the excluded entries
            // joined with ", " in green.
            rows.add(createAllowedRow(context, R.string.build_param_catchup_channelcloud_allowselect, PlayerFeatures.canSelectCatchupCloudChannel()));
            rows.add(createAllowedRow(context, R.string.build_param_catchup_channelmanual_allowselect, PlayerFeatures.canSelectCatchupManualChannel()));

            rows.add(createLabeledRow(context, R.string.build_param_exclude_catchup, StringUtils.join(", ", PlayerFeatures.getCatchupExclusions())));
        }

        // Apps
        if (PlayerFeatures.isAppsModuleEnabled() && PlayerFeatures.isAppsCloudSourceEnabled()) {
            rows.add(createHashUpperTitleRow(context.getString(R.string.module_app), 4));

            if (PlayerFeatures.isAppsCloudSourceEnabled()) {
                rows.add(createHashTitleRow(context.getString(R.string.module_app_cloud), 5));
                rows.add(createAllowedRow(context, R.string.build_param_allow_sort, PlayerFeatures.canSortAppsCloud()));
            }

            if (PlayerFeatures.isAppsManualSourceEnabled()) {
                rows.add(createHashTitleRow(context.getString(R.string.module_app_manual), 5));
                rows.add(createAllowedRow(context, R.string.build_param_allow_sort, PlayerFeatures.canSortAppsManual()));
            }
        }

        // Deals
        if (PlayerFeatures.isDealsModuleEnabled() && PlayerFeatures.isDealsCloudSourceEnabled()) {
            rows.add(createHashUpperTitleRow(context.getString(R.string.module_deal), 4));
            if (PlayerFeatures.isDealsCloudSourceEnabled()) {
                rows.add(createHashTitleRow(context.getString(R.string.module_deals_cloud), 5));
                rows.add(createAllowedRow(context, R.string.build_param_allow_sort, PlayerFeatures.canSortDealsCloud()));
            }

            if (PlayerFeatures.isDealsManualSourceEnabled()) {
                rows.add(createHashTitleRow(context.getString(R.string.module_deals_manual), 5));
                rows.add(createAllowedRow(context, R.string.build_param_allow_sort, PlayerFeatures.canSortDealsManual()));
            }
        }

        // Аккаунт
        if (PlayerFeatures.isAccountModuleEnabled() && PlayerFeatures.isAccountRequestEnabled()) {
            // Both headings here are upper-cased titles, four then five hashes, followed by the
            // contact phone and email in green. The block appears only when both the account
            // module and account requests are enabled.
            rows.add(createHashUpperTitleRow(context.getString(R.string.module_account), 4));

            rows.add(createHashUpperTitleRow(context.getString(R.string.module_account_request), 5));

            rows.add(createLabeledRow(context, R.string.contact_byphone_title, PlayerFeatures.getContactPhone()));
            rows.add(createLabeledRow(context, R.string.contact_byemail_title, PlayerFeatures.getContactEmail()));
        }

        return rows;
    }

    /**
     * Module and source activation overview. Each module gets a three-hash row and each of its
     * sources a one-hash row, all green activate or red deactivate. Several rows are passed true
     * directly and so always show as activated.
     */
    public ArrayList collectBrandingRows() {
        FragmentActivity activity = getActivity();
        ArrayList rows = new ArrayList();

        rows.add(createActivationHeaderRow(activity, R.string.module_brending, true));

        rows.add(createActivationRow(activity, R.string.source_brending_internal, true));
        rows.add(createActivationRow(activity, R.string.checkconnection_brand_build_logo, true));

        rows.add(createActivationHeaderRow(activity, R.string.module_subbrending, PlayerFeatures.isSubBrandingModuleEnabled()));
        rows.add(createActivationRow(activity, R.string.source_subbrending_cloud, PlayerFeatures.isSubBrandingModuleEnabled()));

        rows.add(createActivationHeaderRow(activity, R.string.module_channels, PlayerFeatures.isChannelsModuleEnabled()));
        rows.add(createActivationRow(activity, R.string.module_channels_cloud, PlayerFeatures.isChannelsCloudSourceEnabled()));
        rows.add(createActivationRow(activity, R.string.module_channels_manual, PlayerFeatures.isChannelsManualSourceEnabled()));

        rows.add(createActivationHeaderRow(activity, R.string.module_epg, PlayerFeatures.isEpgModuleEnabled()));
        rows.add(createActivationRow(activity, R.string.module_epg_cloud, PlayerFeatures.isEpgCloudSourceEnabled()));
        rows.add(createActivationRow(activity, R.string.module_epg_manual, PlayerFeatures.isEpgManualSourceEnabled()));
        rows.add(createActivationRow(activity, R.string.module_epg_dvb, PlayerFeatures.isEpgDvbSourceEnabled()));

        rows.add(createActivationHeaderRow(activity, R.string.module_catchup, PlayerFeatures.isCatchupModuleEnabled()));
        rows.add(createActivationRow(activity, R.string.module_catchup_cloud, PlayerFeatures.isCatchupCloudSourceEnabled()));
        rows.add(createActivationRow(activity, R.string.module_catchup_manual, PlayerFeatures.isCatchupManualSourceEnabled()));

        rows.add(createActivationHeaderRow(activity, R.string.module_app, PlayerFeatures.isAppsModuleEnabled()));
        rows.add(createActivationRow(activity, R.string.module_app_cloud, PlayerFeatures.isAppsCloudSourceEnabled()));
        rows.add(createActivationRow(activity, R.string.module_app_manual, PlayerFeatures.isAppsManualSourceEnabled()));
        rows.add(createActivationRow(activity, R.string.module_app_internal, PlayerFeatures.isAppsInternalSourceEnabled()));

        rows.add(createActivationHeaderRow(activity, R.string.module_deal, PlayerFeatures.isDealsModuleEnabled()));
        rows.add(createActivationRow(activity, R.string.module_deals_cloud, PlayerFeatures.isDealsCloudSourceEnabled()));
        rows.add(createActivationRow(activity, R.string.module_deals_manual, PlayerFeatures.isDealsManualSourceEnabled()));

        rows.add(createActivationHeaderRow(activity, R.string.module_account, PlayerFeatures.isAccountModuleEnabled()));
        rows.add(createActivationRow(activity, R.string.source_account_internal, true));
        rows.add(createActivationRow(activity, R.string.source_account_cloud, PlayerFeatures.isAccountModuleEnabled()));
        rows.add(createActivationRow(activity, R.string.module_account_request, PlayerFeatures.isAccountRequestEnabled()));
        rows.add(createActivationRow(activity, R.string.module_account_messages_blockbase, PlayerFeatures.isAccountMessagesBlockBaseEnabled()));
        rows.add(createActivationRow(activity, R.string.module_account_messages_blockmiddleware, PlayerFeatures.isAccountMessagesBlockMiddlewareEnabled()));

        rows.add(createActivationHeaderRow(activity, R.string.module_limits, PlayerFeatures.isLimitsModuleEnabled()));
        rows.add(createActivationRow(activity, R.string.module_limits_manual, PlayerFeatures.isLimitsManualSourceEnabled()));
        rows.add(createActivationRow(activity, R.string.module_limits_cloud, PlayerFeatures.isLimitsCloudSourceEnabled()));

        rows.add(createActivationHeaderRow(activity, R.string.module_connectionchecker, PlayerFeatures.isConnectionCheckerModuleEnabled()));
        rows.add(createActivationRow(activity, R.string.module_connectionchecker_manual, PlayerFeatures.isConnectionCheckerManualSourceEnabled()));
        rows.add(createActivationRow(activity, R.string.module_connectionchecker_cloud, PlayerFeatures.isConnectionCheckerCloudSourceEnabled()));

        rows.add(createActivationHeaderRow(activity, R.string.module_autoupdate, PlayerFeatures.isAutoUpdateModuleEnabled()));

        return rows;
    }

    /**
     * Default values of the settings, one block per settings group. Booleans become on/off rows
     * through createStringSwitchRow, and other values go through createLabeledRow in green, with
     * numbers converted by String.valueOf.
     */
    public ArrayList collectSettingsSummaryRows() {
        Context context = getActivity();
        ArrayList rows = new ArrayList();

        // Настройки
        rows.add(createHashUpperTitleRow(context.getString(R.string.build_param_screen_settings), 7));

        rows.add(createHashUpperTitleRow(context.getString(R.string.setting_title), 6));

        // Базовые настройки
        rows.add(createHashUpperTitleRow(context.getString(R.string.setting_base_title), 4));
        rows.add(createStringSwitchRow(context, R.string.setting_base_startonboot_title, PlayerFeatures.isStartOnBootDefault()));
        rows.add(createStringSwitchRow(context, R.string.setting_interface_hidenavigationbar_title, PlayerFeatures.isHideNavigationBarDefault()));
        rows.add(createStringSwitchRow(context, R.string.setting_base_voicepreffer_title, PlayerFeatures.getVoicePreferredDefault(context)));
        rows.add(createStringSwitchRow(context, R.string.setting_base_externalwebbrowser_title, PlayerFeatures.isExternalWebBrowserDefault()));
        rows.add(createLabeledRow(context, R.string.setting_base_webbrowseruseragent_title, SettingsPrefs.getWebBrowserUserAgentOrDefault(context)));
        rows.add(createStringSwitchRow(context, R.string.setting_base_mergechannels_title, PlayerFeatures.isMergeChannelsDefault()));
        rows.add(createLabeledRow(context, R.string.setting_base_httptimeout_title, String.valueOf(PlayerFeatures.getDefaultHttpTimeout())));

        // Регион
        rows.add(createHashUpperTitleRow(context.getString(R.string.setting_region_title), 4));
        rows.add(createLabeledRow(context, R.string.setting_info_language_title, SettingsPrefs.getLanguageName(context)));
        rows.add(createLabeledRow(context, R.string.setting_region_timezone_title, SettingsPrefs.getTimeZoneLabel(context)));
        // The default age limit is turned into a label by AgeRating before display, so the row
        // shows localized text rather than the raw value.
        rows.add(createLabeledRow(context, R.string.setting_region_agelimit_title, AgeRating.getLocalizedLabel(context, PlayerFeatures.getDefaultAgeLimit())));
        rows.add(createStringSwitchRow(context, R.string.setting_region_epglanguage_title, PlayerFeatures.isEpgLanguageFilterDefault()));

        // Интерфейс
        rows.add(createHashUpperTitleRow(context.getString(R.string.setting_interface_title), 4));
        rows.add(createStringSwitchRow(context, R.string.setting_interface_epglist_title, PlayerFeatures.isEpgListDefault()));
        rows.add(createStringSwitchRow(context, R.string.setting_interface_epgdetails_title, PlayerFeatures.isEpgDetailsDefault()));

        rows.add(createLabeledRow(context, R.string.setting_interface_transparent_title, SettingsPrefs.getMenuTransparentLabel(context)));

        rows.add(createLabeledRow(context, R.string.setting_interface_depthepgpast_title, String.valueOf(PlayerFeatures.getDefaultEpgDepthPast())));
        rows.add(createLabeledRow(context, R.string.setting_interface_depthepgfuture_title, String.valueOf(PlayerFeatures.getDefaultEpgDepthFuture())));

        rows.add(createLabeledRow(context, R.string.setting_interface_epgslicing_title, String.valueOf(PlayerFeatures.getDefaultEpgSlicing())));

        rows.add(createStringSwitchRow(context, R.string.setting_interface_datetime_title, PlayerFeatures.isDateTimeDefault()));

        rows.add(createStringSwitchRow(context, R.string.setting_interface_fonts_interfaceuppercase_title, PlayerFeatures.isInterfaceUppercaseDefault()));
        rows.add(createStringSwitchRow(context, R.string.setting_interface_fonts_interfacestylewide_title, PlayerFeatures.isInterfaceStyleWideDefault()));
        rows.add(createStringSwitchRow(context, R.string.setting_interface_fonts_descriptionuppercase_title, PlayerFeatures.isDescriptionUppercaseDefault()));
        rows.add(createStringSwitchRow(context, R.string.setting_interface_fonts_descriptionstylewide_title, PlayerFeatures.isDescriptionStyleWideDefault()));

        rows.add(createStringSwitchRow(context, R.string.setting_interface_showdecodername_title, PlayerFeatures.isShowDecoderNameDefault()));
        rows.add(createStringSwitchRow(context, R.string.setting_interface_showaudioicon_title, PlayerFeatures.isShowAudioIconDefault()));
        rows.add(createStringSwitchRow(context, R.string.setting_interface_showsubtitleicon_title, PlayerFeatures.isShowSubtitleIconDefault()));
        rows.add(createStringSwitchRow(context, R.string.setting_interface_showteletexticon_title, PlayerFeatures.isShowTeletextIconDefault()));
        rows.add(createStringSwitchRow(context, R.string.setting_interface_showcatchupicon_title, PlayerFeatures.isShowCatchupIconDefault()));
        rows.add(createStringSwitchRow(context, R.string.setting_interface_showparentcontrol_title, PlayerFeatures.isShowParentControlDefault()));
        rows.add(createStringSwitchRow(context, R.string.setting_interface_showactionicon_title, PlayerFeatures.isShowActionIconDefault()));
        rows.add(createStringSwitchRow(context, R.string.setting_interface_showadsicon_title, PlayerFeatures.isShowAdsIconDefault()));

        // Плеер
        rows.add(createHashUpperTitleRow(context.getString(R.string.setting_player_title), 4));
        rows.add(createStringSwitchRow(context, R.string.setting_player_playlastchannel_title, PlayerFeatures.isPlayLastChannelDefault()));
        // The default player comes from SettingsPrefs and is shown by its display name. The aspect
        // mode likewise goes through AspectMode.getLabel.
        rows.add(createLabeledRow(context, R.string.setting_player_default_title, SettingsPrefs.getDefaultPlayer(context).getDisplayName(context)));
        rows.add(createStringSwitchRow(context, R.string.setting_info_softaudio_title, PlayerFeatures.isSoftAudioDefault()));
        rows.add(createLabeledRow(context, R.string.setting_player_aspectdefault_title, AspectMode.getLabel(context, SettingsPrefs.getDefaultAspectMode(context))));
        rows.add(createStringSwitchRow(context, R.string.setting_player_playerscreenshoot_title, PlayerFeatures.isPlayerScreenshotDefault()));
        rows.add(createLabeledRow(context, R.string.setting_player_blackscreen_title, String.valueOf(PlayerFeatures.getDefaultBlackScreen())));
        rows.add(createLabeledRow(context, R.string.setting_player_useragent_title, SettingsPrefs.getUserAgentOrBuild(context)));

        // Навигация
        rows.add(createHashUpperTitleRow(context.getString(R.string.setting_navigation_title), 4));
        rows.add(createStringSwitchRow(context, R.string.setting_interface_focusgenrelist_title, PlayerFeatures.isFocusGenreListDefault()));
        rows.add(createLabeledRow(context, R.string.setting_navigation_ok_title, PlayerFeatures.getDefaultOkAction()));
        rows.add(createLabeledRow(context, R.string.setting_navigation_back_title, PlayerFeatures.getDefaultBackAction()));
        rows.add(createLabeledRow(context, R.string.setting_navigation_menu_title, PlayerFeatures.getDefaultMenuAction()));
        rows.add(createLabeledRow(context, R.string.setting_navigation_dpadleftright_title, PlayerFeatures.getDefaultDpadLeftRightAction()));

        // Источники
        rows.add(createHashUpperTitleRow(context.getString(R.string.setting_sources_title), 4));
        rows.add(createStringSwitchRow(context, R.string.epg_dvb, PlayerFeatures.isEpgDvbDefault()));
        rows.add(createStringSwitchRow(context, R.string.setting_sources_app_internal_title, PlayerFeatures.isAppsInternalDefault()));

        // Данные
        rows.add(createHashUpperTitleRow(context.getString(R.string.setting_data_title), 4));
        rows.add(createLabeledRow(context, R.string.setting_base_refreshplaylist_title, String.valueOf(PlayerFeatures.getDefaultRefreshPlaylist())));
        rows.add(createLabeledRow(context, R.string.setting_base_refreshepg_title, String.valueOf(PlayerFeatures.getDefaultRefreshEpg())));
        rows.add(createStringSwitchRow(context, R.string.setting_data_parser_ignoreepgerror_title, PlayerFeatures.isIgnoreEpgErrorDefault()));

        // Аккаунт
        rows.add(createHashUpperTitleRow(context.getString(R.string.account), 4));

        // Информация
        rows.add(createHashUpperTitleRow(context.getString(R.string.info), 4));

        // Отладка
        rows.add(createHashUpperTitleRow(context.getString(R.string.setting_debug_title), 4));
        // The three debug rows show on when DeviceInfo.isNotTv() is true and off otherwise. The
        // account and info headings just above have no rows under them in this report.
        rows.add(createStringSwitchRow(context, R.string.setting_debug_loggingplayer_title, DeviceInfo.isNotTv()));
        rows.add(createStringSwitchRow(context, R.string.setting_debug_showmessages_title, DeviceInfo.isNotTv()));
        rows.add(createStringSwitchRow(context, R.string.setting_debug_dev_title, DeviceInfo.isNotTv()));

        return rows;
    }

    /**
     * One report line before rendering: a type that tells renderRows how to decorate it, and the
     * text. It is a non-static inner class, so each instance also holds a reference to its
     * enclosing fragment.
     */
    private class InfoRow {
        RowType type;
        String text;

        public InfoRow(RowType parameterType, String parameterText) {
            type = parameterType;
            text = parameterText;
        }
    }

    /**
     * Only selects the decoration in renderRows; text means the builder has already produced the
     * final line.
     */
    private enum RowType {
        title, subtitle, text;
    }
}
