/*
 * Runs connection and source diagnostics and streams a colored HTML report into the guidance
 * description of a settings screen. Clicking an action chooses the checks: some row lists are
 * built directly on the main thread, while the rest come from SourcesLoadTask, which reads feature
 * flags, cloud lists and local databases on a worker thread and hands its rows to a
 * ResultListener. CheckTask then walks the rows in order, probing each URL or file and appending
 * to the shared output buffer. Every append posts the whole buffer to messageHandler, which
 * renders it only while the fragment is added. Each click cancels both tasks before starting new
 * ones.
 */
package team.anterra.player.settings2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;
import androidx.appcompat.content.res.AppCompatResources;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import team.anterra.player.ApplicationBase;
import team.anterra.player.ChannelDatabase;
import team.anterra.player.ContentLoader;
import team.anterra.player.PlayerFeatures;
import team.anterra.player.branding.BrandingConfig;
import team.anterra.player.branding.BrandingLiveData;
import team.anterra.player.channel.DbSource;
import team.anterra.player.epg.EpgDatabase;
import team.anterra.player.overlay.ChevronActionsStylist;
import team.anterra.player.overlay.LoadResult;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.DeviceInfo;
import team.anterra.player.util.SourceLoader;
import team.anterra.player.util.StringUtils;
import team.anterra.player.works.ConnectionLinkCheckerWork;
import team.halva.android.stb.home.tvplayerplus.release.R;

/**
 * Keeps one reference to the current check task and one to the current loader task; cancelTasks
 * stops both before a new run replaces them.
 */
public class ConnectionCheckFragment extends BaseGuidedFragment{
    /**
     * Shared HTML buffer that CheckTask fills from its worker thread through appendOutput and
     * appendBreak. It must be non-null before any append; startLoadAll and the CheckTask
     * constructor both replace it with a new, empty builder.
     */
    StringBuilder output;

    CheckTask sourcesTask;
    SourcesLoadTask loaderTask;

    /**
     * SourcesLoadTask delivers its finished rows through this callback from onPostExecute, so
     * onResult runs on the main thread.
     */
    interface ResultListener {
        void onResult(ArrayList<ListItem> items);
    }

    /**
     * Handler(Callback) binds to the looper of the thread that constructs the fragment, so text
     * appended on the worker thread is applied there rather than on the worker.
     */
    Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Messages can still arrive after the fragment is detached, so they are dropped unless
            // isAdded() is true.
            if (isAdded()) {
                final Object text = msg.obj;
                // msg.obj is the full buffer snapshot, not a delta, so rendering it replaces the
                // whole description; the tags from bold() and colored() become styling through
                // Html.fromHtml.
                if (text != null)
                    setDescriptionText(Html.fromHtml(text.toString()));
            }
            // Returning true marks the message handled, so the Handler does not fall back to its
            // own handleMessage.
            return true;
        }
    });

    /**
     * Shared by all single-category actions: once the loader finishes, its rows go straight into a
     * new CheckTask.
     */
    ResultListener resultListener = new ResultListener() {
        @Override
        public void onResult(ArrayList<ListItem> items) {
            startCheck(items);
        }
    };

    /**
     * When DeviceInfo.isNotTv() is true, the given build file name is shown as it is; otherwise it
     * is replaced by the localized by_build string.
     */
    private String resolveBuildValue(Context context, String name) {
        if (DeviceInfo.isNotTv()) {
            return name;
        } else {
            return context.getString(R.string.by_build);
        }
    }

    /**
     * Builds the built-in branding rows on the calling thread with the activity context, so it
     * needs the fragment to be attached.
     */
    public ArrayList contactItems() {
        final Context context = getActivity();

        final ArrayList result = new ArrayList<ListItem>();
        result.add(new ListItem(context.getString(R.string.checkconnection_contacts)));
        result.add(new ListItem(ItemType.delimetertext, context.getString(R.string.checkconnection_contacts_build), new String[]{resolveBuildValue(context, "\\build_contacts_source.json")}));
        result.add(new ListItem(context.getString(R.string.checkconnection_contacts_build_branding_logos)));

        // If no default config can be loaded, the logo rows are skipped and one not-defined marker
        // closes the list.
        final BrandingConfig config = BrandingConfig.loadDefault(context);
        if (config != null) {
            // Each logo gets one of two row kinds: an empty config value gives a delimetertext row
            // naming the build file, which CheckTask prints without probing; a non-empty value
            // gives a link row whose path or URL CheckTask checks.
            result.add(TextUtils.isEmpty(config.loadingLogo) ? new ListItem(ItemType.delimetertext, context.getString(R.string.checkconnection_build_brand_loading), new String[]{resolveBuildValue(context, "\\build_brand_loadingscreen_logo.png")}) : new ListItem(context.getString(R.string.checkconnection_build_brand_loading), config.loadingLogo));
            result.add(TextUtils.isEmpty(config.contactLogo) ? new ListItem(ItemType.delimetertext, context.getString(R.string.checkconnection_build_brandname_logo), new String[]{resolveBuildValue(context, "\\build_brandname_contactscreen_logo.png")}) : new ListItem(context.getString(R.string.checkconnection_build_brandname_logo), config.contactLogo));
            result.add(TextUtils.isEmpty(config.legalLogo) ? new ListItem(ItemType.delimetertext, context.getString(R.string.checkconnection_build_legalname_logo), new String[]{resolveBuildValue(context, "\\build_legalname_contactscreen_logo.png")}) : new ListItem(context.getString(R.string.checkconnection_build_legalname_logo), config.legalLogo));
            result.add(TextUtils.isEmpty(config.mainLogo) ? new ListItem(ItemType.delimetertext, context.getString(R.string.checkconnection_build_brand_logo), new String[]{resolveBuildValue(context, "\\build_brand_mainscreen_logo.png")}) : new ListItem(context.getString(R.string.checkconnection_build_brand_logo), config.mainLogo));
            if (TextUtils.isEmpty(config.mainLogoText))
                result.add(new ListItem(ItemType.delimetertext, context.getString(R.string.checkconnection_build_brand_text_logo), new String[]{resolveBuildValue(context, "\\build_brand_mainscreen_logotext.png")}));
            else
                result.add(new ListItem(context.getString(R.string.checkconnection_build_brand_text_logo), config.mainLogoText));

            return result;
        }
        // Reached only when config is null, so the list still ends up with its two titles, the
        // build contacts row and this marker.
        result.add(notDefinedItem(context));
        return result;
    }

    /**
     * Marker rows carry their own bullet and color; CheckTask wraps text rows in bold without
     * altering them.
     */
    private ListItem notDefinedItem(Context context) {
        return new ListItem(ItemType.text, yellow(" \u2022 " + context.getString(R.string.notdefine_group_source)));
    }

    private ListItem appendInternalBranding(Context context) {
        return new ListItem(ItemType.text, green(" \u2022 " + context.getString(R.string.on)));
    }

    private ListItem notAllowedSourceItem(Context context) {
        return new ListItem(ItemType.text, gray(" \u2022 " + context.getString(R.string.notallow_source)));
    }

    /**
     * value is unboxed, so it must not be null. A true value shows the localized on string and a
     * false value shows off.
     */
    public static ListItem textValueItem(Context context, String text, Boolean value) {
        ListItem result = new ListItem(ItemType.textvalue, text, new String[]{value ? context.getString(R.string.on) : context.getString(R.string.off)});
        return result;
    }

    /**
     * Unlike textValueItem, the value is shown as given; CheckTask reads only values[0].
     */
    public static ListItem textValueItemPlain(String text, String value) {
        ListItem result = new ListItem(ItemType.textvalue, text, new String[]{value});
        return result;
    }

    /**
     * One title plus a link row for each enabled feature, in a fixed order. Each row has a single
     * URL, and the feature's flag decides whether it is added. Uses the activity context, so the
     * fragment must be attached.
     */
    public ArrayList sourceItems() {
        final Context context = getActivity();

        final ArrayList result = new ArrayList<ListItem>();
        result.add(new ListItem(context.getString(R.string.checkconnection_check_sources)));
        if (PlayerFeatures.isSubBrandingEnabled())
            result.add(new ListItem(context.getString(R.string.checkconnection_check_source_subbrending), PlayerFeatures.getAdsUrl()));
        if (PlayerFeatures.hasPlaylistOperators())
            result.add(new ListItem(context.getString(R.string.checkconnection_check_source_playlist), PlayerFeatures.getConfigUrl()));
        if (PlayerFeatures.hasEpgOperators())
            result.add(new ListItem(context.getString(R.string.checkconnection_check_source_epg), PlayerFeatures.getPlaylistUrl()));
        if (PlayerFeatures.hasAppOperators())
            result.add(new ListItem(context.getString(R.string.checkconnection_check_source_app), PlayerFeatures.getUpdateUrl()));
        if (PlayerFeatures.hasDealsOperators())
            result.add(new ListItem(context.getString(R.string.checkconnection_check_source_deals), PlayerFeatures.getAnalyticsUrl()));
        if (PlayerFeatures.isAccountsEnabled())
            result.add(new ListItem(context.getString(R.string.checkconnection_check_source_account), PlayerFeatures.getLogsProxyUrl()));
        if (PlayerFeatures.isLimitsEnabled())
            result.add(new ListItem(context.getString(R.string.checkconnection_check_source_limits), PlayerFeatures.getSupportUrl()));
        if (PlayerFeatures.isConnectionEnabled())
            result.add(new ListItem(context.getString(R.string.checkconnection_check_source_checkconnection), PlayerFeatures.getStatusUrl()));
        return result;
    }

    /**
     * Uses the application context rather than the activity, so it works from the loader callback.
     * It returns an empty list when updates are disabled, which makes CheckTask produce no text.
     */
    public ArrayList updateItems() {
        final Context context = ApplicationBase.getAppContext();

        if (!PlayerFeatures.isUpdatesEnabled())
            return new ArrayList<ListItem>();
        final ArrayList result = new ArrayList<ListItem>();
        result.add(new ListItem(context.getString(R.string.checkconnection_check_updates)));
        // The String[] constructor leaves hasLink false, so CheckTask labels each update URL
        // either by its index or by the URL itself.
        result.add(new ListItem(context.getString(R.string.checkconnection_server), PlayerFeatures.getUpdateUrls()));
        return result;
    }

    /**
     * Unlike appendOutput, this does not clear queued messages, so several snapshots may wait in
     * the queue; the last one posted holds the most text.
     */
    private void appendBreak() {
        output.append("<br>");
        messageHandler.sendMessage(messageHandler.obtainMessage(1, 0, 0, output.toString()));
    }

    private void appendLine(String line) {
        appendOutput(line, true);
    }

    /**
     * Every call posts the entire buffer, so the screen always shows everything written so far.
     */
    private void appendOutput(String line, boolean newline) {
        // Pending snapshots are already out of date once more text is added, so they are dropped
        // before the new one is posted.
        messageHandler.removeCallbacksAndMessages(null);
        output.append(line);
        if (newline)
            output.append("<br>");
        messageHandler.sendMessage(messageHandler.obtainMessage(1, 0, 0, output.toString()));
    }

    /**
     * A newline row only triggers appendBreak in CheckTask and ignores its empty text.
     */
    public static ListItem newLineItem() {
        return new ListItem(ItemType.newline, "");
    }

    /**
     * Fields are set only by the constructors below: type picks the branch in CheckTask, and
     * values holds the paths or URLs to probe or print.
     */
    private static class ListItem {

        ItemType type;
        String text;
        String[] values;
        /**
         * Makes CheckTask print the upper-cased label before each value instead of numbering the
         * values.
         */
        boolean hasLink;
        /**
         * Makes CheckTask pass each value through PlayerFeatures.resolveUrl before testing it.
         */
        boolean checkLinks;

        /**
         * The one-argument form makes a section title, printed as "### TEXT ###".
         */
        public ListItem(String text) {
            this(ItemType.title, text, null);
        }

        public ListItem(ItemType type, String text) {
            this(type, text, null);
        }

        /**
         * A url row without hasLink; a null array makes CheckTask print a not-defined line instead
         * of probing.
         */
        public ListItem(String text, String[] values) {
            this(ItemType.url, text, values);
        }

        public ListItem(ItemType type, String text, String[] values) {
            this.type = type;
            this.text = text;
            this.values = values;
            hasLink = false;
            checkLinks = false;
        }

        /**
         * Wraps one value in an array, so a null value gives a one-element array that CheckTask
         * reports as a missing source, not as not defined.
         */
        public ListItem(String text, String value) {
            this(ItemType.url, text, new String[]{value});
            hasLink = true;
        }

        public ListItem(String text, String value, boolean checkLinks) {
            this(ItemType.url, text, new String[]{value});
            hasLink = true;
            this.checkLinks = checkLinks;
        }

    }

    /**
     * Each constant has its own case in CheckTask.doInBackground.
     */
    public enum ItemType {
        title,
        subtitle,
        text,
        textvalue,
        delimetertext,
        url,
        newline
    }

    /**
     * Renders rows in list order on a worker thread, probing link values along the way, and
     * reports completion by turning off the loading state.
     */
    public class CheckTask extends AsyncTask<Void, Void, Boolean> {

        ArrayList<ListItem> items;

        public CheckTask(ArrayList<ListItem> items) {
            super();
            this.items = items;
            // Creating the task empties the buffer, so any earlier text, including the loading
            // line from startLoadAll, is gone by the time checks run.
            output = new StringBuilder();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            final Context context = ApplicationBase.getAppContext();
            // Read once per run; when DeviceInfo.isNotTv() is true, raw URLs are printed,
            // otherwise labels and numbers are printed in their place.
            final boolean useBreaks = DeviceInfo.isNotTv();

            for (final ListItem item : items) {
                // Cancellation is checked only between rows and between values, so a network load
                // that is under way still runs to its end.
                if (isCancelled())
                    break;
                switch (item.type) {
                    case title:
                        appendLine(bold("### " + item.text.toUpperCase() + " ###"));
                        appendBreak();
                        break;
                    case subtitle:
                        appendLine(bold("# " + item.text.toUpperCase()));
                        appendBreak();
                        break;
                    case text:
                        appendLine(bold(item.text));
                        appendBreak();
                        break;
                    // Only values[0] is printed, so the array must be non-null and non-empty.
                    case textvalue:
                        appendOutput(bold(item.text), false);
                        appendOutput(": ", false);
                        appendOutput(green(item.values[0]), false);
                        appendBreak();
                        break;
                    case newline:
                        appendBreak();
                        break;
                    // Each value of the row prints as a bullet, a label, a colon and a colored
                    // status line; null values instead print one not-defined line.
                    case url:
                        if (item.values != null) {
                            // Counts only non-empty values. For values {"", "a", "b"} on a TV
                            // without hasLink, the output is a bullet with a missing status, then
                            // "text 1" and "text 2" with their statuses.
                            int urlIndex = 1;
                            for (String urlValue : item.values) {
                                if (isCancelled())
                                    break;
                                final boolean isExists = !TextUtils.isEmpty(urlValue);
                                appendOutput(" \u2022 ", false);
                                // Link rows repeat their label before every value; when
                                // DeviceInfo.isNotTv() is true and the value exists, the URL
                                // follows on its own line.
                                if (item.hasLink) {
                                    appendOutput(item.text.toUpperCase(), false);
                                    if (isExists && useBreaks) {
                                        appendBreak();
                                        appendOutput(urlValue, false);
                                    }
                                } else {
                                    // Empty values print no label at all, only the bullet, colon
                                    // and missing status, and they do not advance urlIndex.
                                    if (isExists) {
                                        if (!useBreaks)
                                            appendOutput(item.text + " " + urlIndex, false);
                                        else
                                            appendOutput(urlValue, false);
                                        urlIndex++;
                                    }
                                }
                                appendOutput(": ", false);
                                String status;
                                if (isExists) {
                                    // Resolution happens before the stream test, so the result of
                                    // resolveUrl decides between the file branch and the network
                                    // branch.
                                    if (item.checkLinks) {
                                        urlValue = PlayerFeatures.resolveUrl(urlValue);
                                    }
                                    // Anything that is not a stream URL is tested as a file: an
                                    // absolute path shows Ok or Error depending on whether the
                                    // file exists, and any other value shows "unknow" in red.
                                    if (!CommonUtils.isStreamUrl(urlValue)) {
                                        if (CommonUtils.isAbsolutePath(urlValue))
                                            status = CommonUtils.fileExists(urlValue) ? green(bold("Ok")) : red(bold("Error"));
                                        else
                                            status = red(bold("unknow"));
                                    } else {
                                        // The URL is passed through resolveUrl before loading
                                        // whether or not checkLinks is set, and this load blocks
                                        // the worker thread.
                                        final LoadResult loadResult = SourceLoader.load(PlayerFeatures.resolveUrl(urlValue));
                                        // A cancel during the load skips the remaining values; the
                                        // closing break still runs, and the outer loop then stops
                                        // at its next check.
                                        if (isCancelled())
                                            break;
                                        if (loadResult.isSuccess()) {
                                            status = green(bold("Ok"));
                                        } else {
                                            // The failure text from the loader becomes the status
                                            // itself, in bold red.
                                            status = red(bold(loadResult.getErrorMessage()));
                                            appendLine(status);
                                            // The error line is already written, so continue skips
                                            // the shared appendLine below to avoid printing the
                                            // status twice.
                                            continue;
                                        }
                                    }
                                } else {
                                    status = yellow(context.getString(R.string.missing_source));
                                }
                                appendLine(status);
                            }
                            // One blank line separates each row's values from the next row.
                            appendBreak();
                        } else {
                            // The label and bullet are upper-cased together before the yellow
                            // not-defined text is added.
                            appendOutput((" \u2022 " + item.text + ": ").toUpperCase() + yellow(context.getString(R.string.not_define)), true);
                        }
                        break;
                    // Prints the label, then all values joined by ", " on one line, then a blank
                    // line, without probing anything.
                    case delimetertext:
                        appendLine(" \u2022 " + item.text.toUpperCase());
                        appendLine(StringUtils.join(", ", item.values));
                        appendBreak();
                        break;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setLoading(false);
        }
    }

    /**
     * Stops both kinds of task; CommonUtils.cancelTask receives the current references, which are
     * still null before the first run.
     */
    private void cancelTasks() {
        CommonUtils.cancelTask(sourcesTask);
        CommonUtils.cancelTask(loaderTask);
    }

    /**
     * Tags nest in call order: green(bold("Ok")) gives <font color='green'><b>Ok</b></font>.
     */
    private String colored(String text, String color) {
        return "<font color='" + color + "'>" + text + "</font>";
    }

    private String bold(String text) {
        return "<b>" + text + "</b>";
    }

    private String gray(String text) {
        return colored(text, "gray");
    }

    private String red(String text) {
        return colored(text, "red");
    }

    private String green(String text) {
        return colored(text, "green");
    }

    private String yellow(String text) {
        return colored(text, "yellow");
    }

    /**
     * Reads a list with one source per line and makes one checkLinks link row per non-empty line.
     * For content "x\n\ny", the rows are "text #1" for x and "text #2" for y, since blank lines do
     * not consume a number.
     */
    private ArrayList<ListItem> cloudItems(String url, String text) {
        final LoadResult loadResult = SourceLoader.load(url);
        if (loadResult.isSuccess()) {
            final String[] lines = loadResult.content.split("\\n");
            if (lines != null) {
                final ArrayList result = new ArrayList<ListItem>();
                int index = 1;
                for (String line : lines) {
                    if (!TextUtils.isEmpty(line)) {
                        result.add(new ListItem(text + " #" + index, line, true));
                        index++;
                    }
                }
                return result;
            }
        }
        // null means the list could not be loaded; callers treat it like an empty list and print
        // the not-defined marker.
        return null;
    }

    /**
     * Fetches one source on the calling thread and turns its normalized content into one
     * checkLinks row. An empty title adds no title row, as the accounts section uses it.
     */
    private ArrayList<ListItem> buildSourceItems(Context context, String url, String title, String text) {
        final ArrayList result = new ArrayList<ListItem>();
        if (!TextUtils.isEmpty(title))
            result.add(new ListItem(title));
        final LoadResult loadResult = SourceLoader.load(url);
        if (loadResult.isSuccess()) {
            final String content = StringUtils.normalize(loadResult.content);
            if (!TextUtils.isEmpty(content))
                result.add(new ListItem(text, content, true));
            else {
                result.add(new ListItem(ItemType.subtitle, text));
                result.add(notDefinedItem(context));
            }
        } else {
            result.add(new ListItem(ItemType.subtitle, text));
            result.add(notDefinedItem(context));
        }
        return result;
    }

    /**
     * For each channel source of the given type, lists its catchup settings as label and value
     * rows, followed by a blank row; with no sources, only the not-defined marker is added.
     */
    private ArrayList<ListItem> archiveItems(Context context, String type) {
        final ArrayList result = new ArrayList<ListItem>();
        final ArrayList<Pair<Long, String>> dbSources = ChannelDatabase.getSourceIdsAndNames(context, type);
        if (dbSources.size() > 0) {
            for (Pair<Long, String> dbsourcePair : dbSources) {
                final DbSource dbSource = DbSource.loadById(context, dbsourcePair.first);
                // The first row uses the source name as its label and sourceCatchupEnable as its
                // on or off value.
                result.add(textValueItem(context, dbsourcePair.second.toUpperCase(), dbSource.sourceCatchupEnable));
                result.add(textValueItem(context, context.getString(R.string.setting_archive_enable_title), dbSource.catchupEnable));
                result.add(textValueItemPlain(context.getString(R.string.setting_sources_archive_type_title), String.valueOf(dbSource.catchupType)));
                // Integer division by 3600 rounds down, so 5400 shows as 1 and anything under 3600
                // shows as 0.
                result.add(textValueItemPlain(context.getString(R.string.setting_sources_archive_time_title), String.valueOf(dbSource.getCatchupTime() / 3600)));
                // The host and template rows are left out only when the type is advanced and
                // DeviceInfo.isNotTv() is false.
                if (!ChannelDatabase.isAdvancedType(type) || DeviceInfo.isNotTv()) {
                    result.add(textValueItemPlain(context.getString(R.string.setting_sources_archive_host), String.valueOf(dbSource.catchupHost)));
                    result.add(textValueItemPlain(context.getString(R.string.setting_sources_archive_template_title), String.valueOf(dbSource.catchupTemplate)));
                }
                result.add(newLineItem());
            }
        } else {
            result.add(notDefinedItem(context));
        }
        return result;
    }

    /**
     * Builds the rows for the chosen categories on a worker thread, mixing network reads with
     * database queries, then passes the list to the listener.
     */
    public class SourcesLoadTask extends AsyncTask<Void, Void, ArrayList<ListItem>> {

        boolean includePlaylists;
        boolean includeEpg;
        boolean includeArchive;
        boolean includeDeals;
        boolean includeApp;
        boolean includeAccounts;
        boolean includeLimits;
        boolean includeBranding;
        boolean includeConnection;
        ResultListener listener;

        /**
         * The boolean parameters are positional in this order: playlists, epg, archive, deals,
         * app, limits, accounts, branding, connection; callers must keep it.
         */
        public SourcesLoadTask(boolean includePlaylists, boolean includingEpg, boolean includeArchive, boolean includeDeals, boolean includeApp, boolean includeLimits, boolean includeAccounts, boolean includeBranding, boolean includeConnection, ResultListener listener) {
            super();
            this.includePlaylists = includePlaylists;
            this.includeEpg = includingEpg;
            this.includeArchive = includeArchive;
            this.includeDeals = includeDeals;
            this.includeApp = includeApp;
            this.includeAccounts = includeAccounts;
            this.includeLimits = includeLimits;
            this.includeBranding = includeBranding;
            this.includeConnection = includeConnection;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<ListItem> doInBackground(Void... params) {
            final ArrayList<ListItem> items = new ArrayList<ListItem>();

            // The application context is used on the worker thread, so the fragment may detach
            // while this runs.
            final Context context = ApplicationBase.getAppContext();
            // When the branding flag is set but sub-branding is off, a subtitle with a not-allowed
            // marker is shown instead of probing.
            if (includeBranding) {
                if (PlayerFeatures.isSubBrandingEnabled()) {
                    items.addAll(buildSourceItems(context, PlayerFeatures.getAdsUrl(), context.getString(R.string.checkconnection_contacts), context.getString(R.string.source_subbrending_cloud)));
                    items.add(new ListItem(context.getString(R.string.checkconnection_contacts_cloud_branding_logos)));

                    // The current cloud branding value is read on the worker thread; each of its
                    // five logos becomes a link row, and any that are empty are reported as
                    // missing.
                    final BrandingConfig config = BrandingLiveData.getInstance().getValue();
                    if (config != null) {
                        items.add(new ListItem(context.getString(R.string.checkconnection_cloud_brand_loading), config.loadingLogo));
                        items.add(new ListItem(context.getString(R.string.checkconnection_cloud_brandname_logo), config.contactLogo));
                        items.add(new ListItem(context.getString(R.string.checkconnection_cloud_legalname_logo), config.legalLogo));
                        items.add(new ListItem(context.getString(R.string.checkconnection_cloud_brand_logo), config.mainLogo));
                        items.add(new ListItem(context.getString(R.string.checkconnection_cloud_brand_text_logo), config.mainLogoText));
                    } else {
                        items.add(notDefinedItem(context));
                    }
                } else {
                    items.add(new ListItem(ItemType.subtitle, context.getString(R.string.checkconnection_check_subbranding)));
                    items.add(notAllowedSourceItem(context));
                }
            }

            // Operator sources come from the cloud list and user sources come from channel sources
            // of type "P"; each group shows the not-defined marker when it is empty.
            if (includePlaylists) {
                items.add(new ListItem(context.getString(R.string.setting_sources_playlist_title)));

                if (PlayerFeatures.hasPlaylistOperators()) {
                    items.add(new ListItem(ItemType.subtitle, context.getString(R.string.setting_sources_playlists_operators_group)));
                    final ArrayList<ListItem> groupItems = cloudItems(PlayerFeatures.getConfigUrl(), context.getString(R.string.source_channels_cloud));
                    if (groupItems == null || groupItems.size() <= 0)
                        items.add(notDefinedItem(context));
                    else
                        items.addAll(groupItems);
                }
                if (PlayerFeatures.hasPlaylistUsers()) {
                    items.add(new ListItem(ItemType.subtitle, context.getString(R.string.setting_sources_playlists_users_group)));
                    final ArrayList<Pair<String, String>> dbSources = ChannelDatabase.getSourceNamesAndUrls(context, "P");
                    if (dbSources.size() <= 0)
                        items.add(notDefinedItem(context));
                    else
                        for (Pair<String, String> dbsource : dbSources) {
                            items.add(new ListItem(dbsource.first, dbsource.second));
                        }
                }
            }
            if (includeEpg) {
                items.add(new ListItem(context.getString(R.string.setting_sources_epg_title)));

                // The cloud list and the operator EPG sources stored in the database are merged
                // into one group, so the marker appears only when both are empty.
                if (PlayerFeatures.hasEpgOperators()) {
                    items.add(new ListItem(ItemType.subtitle, context.getString(R.string.setting_sources_epg_operators_group)));
                    ArrayList<ListItem> groupItems = cloudItems(PlayerFeatures.getPlaylistUrl(), context.getString(R.string.source_epg_cloud));
                    // the cloud list is missing when it could not be loaded
                    if (groupItems == null)
                        groupItems = new ArrayList<>();

                    final ArrayList<Pair<String, String>> dbSources = EpgDatabase.getSourcesByType(context, "PO");
                    if (dbSources.size() > 0) {
                        for (Pair<String, String> dbsource : dbSources) {
                            groupItems.add(new ListItem(dbsource.first, dbsource.second));
                        }
                    }

                    if (groupItems == null || groupItems.size() <= 0)
                        items.add(notDefinedItem(context));
                    else
                        items.addAll(groupItems);
                }

                // User EPG rows combine channel sources of type "E" with EPG sources of type "P",
                // in that order.
                if (PlayerFeatures.hasEpgUsers()) {
                    items.add(new ListItem(ItemType.subtitle, context.getString(R.string.setting_sources_epg_users_group)));

                    final ArrayList<ListItem> epgItems = new ArrayList<>();
                    final ArrayList<Pair<String, String>> dbChannelSources = ChannelDatabase.getSourceNamesAndUrls(context, "E");
                    if (dbChannelSources.size() > 0)
                        for (Pair<String, String> dbsource : dbChannelSources) {
                            epgItems.add(new ListItem(dbsource.first, dbsource.second));
                        }

                    final ArrayList<Pair<String, String>> dbSources = EpgDatabase.getSourcesByType(context, "P");
                    if (dbSources.size() > 0) {
                        for (Pair<String, String> dbsource : dbSources) {
                            epgItems.add(new ListItem(dbsource.first, dbsource.second));

                        }
                    }

                    if (epgItems.size() > 0)
                        items.addAll(epgItems);
                    else
                        items.add(notDefinedItem(context));
                }

                // Only reports whether a DVB source is stored; no URL is probed.
                if (PlayerFeatures.hasDvbEpg()) {
                    items.add(new ListItem(ItemType.subtitle, context.getString(R.string.setting_sources_dvbepg_group)));
                    final boolean dvbSourceExists = EpgDatabase.hasDvbSource(context);
                    items.add(dvbSourceExists ? new ListItem(ItemType.text, green(" \u2022 " + context.getString(R.string.in_db))) : new ListItem(ItemType.text, yellow(" \u2022 " + context.getString(R.string.not_in_db))));
                }
            }
            // Cloud and manual catchup use the same source types, "PO" and "P", as the EPG
            // operator and user groups.
            if (includeArchive) {
                items.add(new ListItem(context.getString(R.string.setting_sources_archive_title)));
                if (PlayerFeatures.hasArchiveCloud()) {
                    items.add(new ListItem(ItemType.subtitle, context.getString(R.string.setting_archive_cloud)));
                    items.addAll(archiveItems(context, "PO"));
                }
                if (PlayerFeatures.hasArchiveManual()) {
                    items.add(new ListItem(ItemType.subtitle, context.getString(R.string.setting_archive_manual)));
                    items.addAll(archiveItems(context, "P"));
                }
            }
            // Same structure as playlists, using type "D" for user sources.
            if (includeDeals) {
                items.add(new ListItem(context.getString(R.string.setting_sources_deals_title)));
                if (PlayerFeatures.hasDealsOperators()) {
                    items.add(new ListItem(ItemType.subtitle, context.getString(R.string.setting_sources_deals_operators_group)));
                    final ArrayList<ListItem> playlistItems = cloudItems(PlayerFeatures.getAnalyticsUrl(), context.getString(R.string.source_deals_cloud));
                    if (playlistItems == null || playlistItems.size() <= 0)
                        items.add(notDefinedItem(context));
                    else
                        items.addAll(playlistItems);
                }
                if (PlayerFeatures.hasDealsUsers()) {
                    items.add(new ListItem(ItemType.subtitle, context.getString(R.string.setting_sources_deals_users_group)));
                    final ArrayList<Pair<String, String>> dbSources = ChannelDatabase.getSourceNamesAndUrls(context, "D");
                    if (dbSources.size() <= 0)
                        items.add(notDefinedItem(context));
                    else
                        for (Pair<String, String> dbsource : dbSources) {
                            items.add(new ListItem(dbsource.first, dbsource.second));
                        }
                }
            }

            // Same structure as playlists, using type "AU" for user sources, plus an on marker
            // when internal app sources are enabled.
            if (includeApp) {
                items.add(new ListItem(context.getString(R.string.setting_sources_app_title)));
                if (PlayerFeatures.hasAppOperators()) {
                    items.add(new ListItem(ItemType.subtitle, context.getString(R.string.setting_sources_app_operators_group)));
                    final ArrayList<ListItem> playlistItems = cloudItems(PlayerFeatures.getUpdateUrl(), context.getString(R.string.source_app_cloud));
                    if (playlistItems == null || playlistItems.size() <= 0)
                        items.add(notDefinedItem(context));
                    else
                        items.addAll(playlistItems);
                }
                if (PlayerFeatures.hasAppUsers()) {
                    items.add(new ListItem(ItemType.subtitle, context.getString(R.string.setting_sources_app_users_group)));
                    final ArrayList<Pair<String, String>> dbSources = ChannelDatabase.getSourceNamesAndUrls(context, "AU");
                    if (dbSources.size() <= 0)
                        items.add(notDefinedItem(context));
                    else
                        for (Pair<String, String> dbsource : dbSources) {
                            items.add(new ListItem(dbsource.first, dbsource.second));
                        }
                }
                if (PlayerFeatures.hasAppInternal()) {
                    items.add(new ListItem(ItemType.subtitle, context.getString(R.string.setting_sources_app_internal_title)));
                    items.add(appendInternalBranding(context));
                }
            }

            // The build accounts row is added whenever accounts are included; the cloud row needs
            // isAccountsEnabled as well.
            if (includeAccounts) {
                items.add(new ListItem(context.getString(R.string.checkconnection_check_accounts)));
                items.add(new ListItem(ItemType.delimetertext, context.getString(R.string.checkconnection_account_build), new String[]{resolveBuildValue(context, "\\build_accounts_source.json")}));
                if (PlayerFeatures.isAccountsEnabled()) {
                    items.addAll(buildSourceItems(context, PlayerFeatures.getLogsProxyUrl(), "", context.getString(R.string.source_account_cloud)));
                }
            }

            // Both the caller's flag and the feature flag must hold, otherwise the section is left
            // out entirely, with no title.
            if (includeLimits && PlayerFeatures.isLimitsEnabled()) {
                items.addAll(buildSourceItems(context, PlayerFeatures.getSupportUrl(), context.getString(R.string.checkconnection_check_limits), context.getString(R.string.source_limits_cloud)));
            }

            if (includeConnection && PlayerFeatures.isConnectionEnabled()) {
                items.addAll(buildSourceItems(context, PlayerFeatures.getStatusUrl(), context.getString(R.string.checkconnection_check_connectioncheck), context.getString(R.string.source_checkconnecttion_cloud)));
                // The checker URL kept by ConnectionLinkCheckerWork is added as its own link row
                // next to the freshly loaded one.
                items.add(new ListItem(context.getString(R.string.checkconnection_check_connectioncheck_cached), ConnectionLinkCheckerWork.getCheckerUrl(context)));
            }
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<ListItem> result) {
            super.onPostExecute(result);
            listener.onResult(result);
        }
    }


    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = getResources().getString(R.string.checkconnection_title);
        String breadcrumb = DeviceInfo.isNotTv() ? "team.halva.android.stb.home.tvplayerplus.release" + "\n" + "" : getResources().getString(R.string.checkconnection_title);
        String description = getResources().getString(R.string.setting_info_title);
        Drawable icon = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_settings_info);
        return new GuidanceStylist.Guidance(title, breadcrumb, description, icon);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        ((ChevronActionsStylist) getGuidedActionsStylist()).setDefaultChevron(3);
        actions.addAll(createActions());
    }

    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        ChevronActionsStylist actionsStylist = new ChevronActionsStylist();
        // Long.MIN_VALUE + 2
        actionsStylist.addWideIds(new Long[]{-9223372036854775806L});
        return actionsStylist;
    }

    @Override
    protected boolean shouldShowGuidance() {
        return true;
    }
    /**
     * Action order here is menu order, and each id is a case in onGuidedActionClicked. Ids 3, 4
     * and 20 and the version action are always added; the others are added only when their feature
     * flag holds.
     */
    private List<GuidedAction> createActions() {
        Context context = getActivity();
        List<GuidedAction> actions = new ArrayList<>();
        String notAllowText = context.getString(R.string.notallow_source);
        // The version action's id is not one of the numbered cases, so clicking it runs the
        // default branch, which is a full check.
        actions.add(ApplicationBase.createVersionAction(context));

        actions.add(new GuidedAction.Builder(context)
                .id(3)
                .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_list_sources))
                .title(R.string.checkconnection_check_sources)
                .build());
        actions.add(new GuidedAction.Builder(context)
                .id(4)
                .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_sources_check))
                .title(R.string.checkconnection_check_internalbranding)
                .build());
        if (PlayerFeatures.isSubBrandingEnabled())
            actions.add(new GuidedAction.Builder(context)
                    .id(5)
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_sources_check))
                    .title(R.string.checkconnection_check_subbranding)
                    .description(PlayerFeatures.isSubBrandingEnabled() ? null : notAllowText)
                    .enabled(PlayerFeatures.isSubBrandingEnabled())
                    .build());

        if (PlayerFeatures.isPlaylistsEnabled())
            actions.add(new GuidedAction.Builder(context)
                    .id(6)
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_sources_check))
                    .enabled(PlayerFeatures.isPlaylistsEnabled())
                    .title(R.string.checkconnection_check_playlists)
                    .description(PlayerFeatures.isPlaylistsEnabled() ? null : notAllowText)
                    .build());

        // The action is added under the playlists flag, while its enabled state and description
        // follow the EPG flag.
        if (PlayerFeatures.isPlaylistsEnabled())
            actions.add(new GuidedAction.Builder(context)
                    .id(7)
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_sources_check))
                    .enabled(PlayerFeatures.isEpgEnabled())
                    .title(R.string.checkconnection_check_epg)
                    .description(PlayerFeatures.isEpgEnabled() ? null : notAllowText)
                    .build());

        if (PlayerFeatures.isCatchupEnabled())
            actions.add(new GuidedAction.Builder(context)
                    .id(12)
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_sources_check))
                    .title(R.string.checkconnection_check_catchup)
                    .build());


        if (PlayerFeatures.isAppEnabled()) {
            actions.add(new GuidedAction.Builder(context)
                    .id(8)
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_sources_check))
                    .enabled(PlayerFeatures.isAppEnabled())
                    .title(R.string.checkconnection_check_app)
                    .description(PlayerFeatures.isAppEnabled() ? null : notAllowText)
                    .build());
        }

        if (PlayerFeatures.isDealsEnabled())
            actions.add(new GuidedAction.Builder(context)
                    .id(11)
                    .enabled(PlayerFeatures.isDealsEnabled())
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_sources_check))
                    .title(R.string.checkconnection_check_deals)
                    .description(PlayerFeatures.isDealsEnabled() ? null : notAllowText)
                    .build());

        if (PlayerFeatures.isAccountsEnabled())
            actions.add(new GuidedAction.Builder(context)
                    .id(10)
                    .enabled(PlayerFeatures.isAccountsEnabled())
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_sources_check))
                    .title(R.string.checkconnection_check_accounts)
                    .description(PlayerFeatures.isAccountsEnabled() ? null : notAllowText)
                    .build());

        if (PlayerFeatures.isLimitsEnabled())
            actions.add(new GuidedAction.Builder(context)
                    .id(9)
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_sources_check))
                    .enabled(PlayerFeatures.isLimitsEnabled())
                    .title(R.string.checkconnection_check_limits)
                    .description(PlayerFeatures.isLimitsEnabled() ? null : notAllowText)
                    .build());

        if (PlayerFeatures.isConnectionEnabled())
            actions.add(new GuidedAction.Builder(context)
                    .id(2)
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_sources_check))
                    .title(R.string.checkconnection_check_connections)
                    .description(PlayerFeatures.isConnectionEnabled() ? null : notAllowText)
                    .enabled(PlayerFeatures.isConnectionEnabled())
                    .build());

        if (PlayerFeatures.isUpdatesEnabled())
            actions.add(new GuidedAction.Builder(context)
                    .id(1)
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_sources_check))
                    .title(R.string.checkconnection_check_updates)
                    .build());

        // Id 20 has no case of its own and falls to the default branch.
        actions.add(new GuidedAction.Builder(context)
                .id(20)
                .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_sources_check_all))
                .title(R.string.checkconnection_check_all)
                .build());
        return actions;
    }

    /**
     * Replaces sourcesTask without cancelling it; onGuidedActionClicked calls cancelTasks first,
     * which keeps runs from overlapping.
     */
    private void startCheck(ArrayList<ListItem> items) {
        sourcesTask = new CheckTask(items);
        sourcesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs every enabled check: the static source rows first, then all loaded categories, then the
     * update rows, all in one CheckTask.
     */
    public void startLoadAll() {
        // A fresh buffer shows the loading line while the loader runs; the CheckTask constructor
        // clears it when checking starts.
        output = new StringBuilder();
        appendLine(ApplicationBase.getAppContext().getString(R.string.loading).toUpperCase());
        final ArrayList<ListItem> items = new ArrayList();
        items.addAll(sourceItems());
        // Each argument comes from the feature flag of its category, so disabled categories load
        // nothing.
        loaderTask = new SourcesLoadTask(PlayerFeatures.isPlaylistsEnabled(), PlayerFeatures.isEpgEnabled(), PlayerFeatures.isCatchupEnabled(), PlayerFeatures.isDealsEnabled(), PlayerFeatures.isAppEnabled(), PlayerFeatures.isLimitsEnabled(), PlayerFeatures.isAccountsEnabled(), PlayerFeatures.isSubBrandingEnabled(), PlayerFeatures.isConnectionEnabled(), new ResultListener() {
            @Override
            public void onResult(ArrayList<ListItem> result) {
                // Runs on the main thread after loading, so appending to the captured list and
                // starting the check here does not race with the loader.
                items.addAll(result);
                items.addAll(updateItems());
                startCheck(items);
            }
        });
        loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Without a connection, the click does nothing, and the selection state is not updated
        // either.
        if (!ContentLoader.isConnected())
            return;
        // Stops any load or check in progress, so output from an older run cannot mix into the new
        // one.
        cancelTasks();
        final int id = (int) action.getId();
        final ArrayList<ListItem> items;
        switch (id) {
            // Updates, sources and contacts need no background loading, so their rows are built
            // here and checked straight away.
            case 1:
                items = updateItems();
                startCheck(items);
                break;
            // Every other numbered case sets exactly one constructor flag and starts its check
            // from resultListener once loading ends.
            case 2:
                loaderTask = new SourcesLoadTask(false, false, false, false, false, false, false, false, true, resultListener);
                loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case 3:
                items = sourceItems();
                startCheck(items);
                break;
            case 4:
                items = contactItems();
                startCheck(items);
                break;
            case 5:
                loaderTask = new SourcesLoadTask(false, false, false, false, false, false, false, true, false, resultListener);
                loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case 6:
                loaderTask = new SourcesLoadTask(true, false, false, false, false, false, false, false, false, resultListener);
                loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case 7:
                loaderTask = new SourcesLoadTask(false, true, false, false, false, false, false, false, false, resultListener);
                loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case 8:
                loaderTask = new SourcesLoadTask(false, false, false, false, true, false, false, false, false, resultListener);
                loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case 9:
                loaderTask = new SourcesLoadTask(false, false, false, false, false, true, false, false, false, resultListener);
                loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case 10:
                loaderTask = new SourcesLoadTask(false, false, false, false, false, false, true, false, false, resultListener);
                loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case 11:
                loaderTask = new SourcesLoadTask(false, false, false, true, false, false, false, false, false, resultListener);
                loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case 12:
                loaderTask = new SourcesLoadTask(false, false, true, false, false, false, false, false, false, resultListener);
                loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            // Any id without a case, including 20, runs the full check.
            default:
                startLoadAll();
                break;
        }
        ((ChevronActionsStylist) getGuidedActionsStylist()).setSelectedAction(action.getId(), this);
    }

    @Override
    public void onStart() {
        super.onStart();
        setContentDescription(R.string.setting_info_content_description);
        setLoading(false);
        // Turns off all-caps so the mixed-case HTML report is shown with its own casing.
        getGuidanceStylist().getDescriptionView().setAllCaps(false);
    }
}
