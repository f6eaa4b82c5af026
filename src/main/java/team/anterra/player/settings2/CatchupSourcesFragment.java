/*
 * Lists the enabled playlist sources that already have an archive (catchup) type, split into a
 * cloud section and a manual section, and lets the user open an editor for one source. The outer
 * fragment builds its rows from the sources table. Clicking a source row pushes
 * SourceCatchupFragment with that source's id in its arguments. The add row instead opens
 * ArchivePlaylistStep over sources that have no archive type yet, and the picked source goes to
 * the same editor. The editor loads one sources row into fields and changes them through choice
 * screens and input dialogs. On apply or delete it writes the sources table, zeroes last_modifed
 * in epgsources, cancels EpgCheckerWork and pops back. The static needsRefresh flag tells the list
 * to rebuild its rows on its next onResume.
 */
package team.anterra.player.settings2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.content.res.AppCompatResources;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import team.anterra.player.ApplicationBase;
import team.anterra.player.ChannelDatabase;
import team.anterra.player.PlayerFeatures;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.epg.CatchupMode;
import team.anterra.player.epg.EpgDatabase;
import team.anterra.player.epgcard.ArchivePlaylistStep;
import team.anterra.player.epgcard.ChoiceFragment;
import team.anterra.player.overlay.ButtonActionsStylist;
import team.anterra.player.overlay.ChevronActionsStylist;
import team.anterra.player.util.DialogHelper;
import team.anterra.player.util.DrawableUtils;
import team.anterra.player.util.ImageLoader;
import team.anterra.player.util.ToastUtils;
import team.anterra.player.works.EpgCheckerWork;
import team.halva.android.stb.home.tvplayerplus.release.R;

/**
 * Top-level settings screen. Its rows come only from buildSourceActions, which is used both on
 * create and on a flagged resume.
 */
public class CatchupSourcesFragment extends BaseGuidedFragment {

    /**
     * Written by the nested editor after apply or delete, and read by this fragment's onResume. It
     * is cleared in onPause and after every onResume, so one set triggers at most one rebuild.
     */
    static boolean needsRefresh = false;


    /**
     * Edits the archive settings of one sources row. It reads id_source, name, flag_new and
     * logo_url from the arguments that newInstance puts in, and keeps the edited values in the
     * fields below until apply writes them.
     */
    public static class SourceCatchupFragment extends BaseGuidedFragment {

        /**
         * Holds a CatchupMode name such as CatchupMode.NO.name(), which is resolved back through
         * CatchupMode.fromName wherever the mode is needed.
         */
        String catchupType;
        /**
         * Kept in hours here, while the catchup_time column stores seconds. The load divides by
         * 3600 and the apply multiplies by 3600.
         */
        Long catchupHours;
        String catchupTemplate;
        /**
         * True when the loaded row's type is "PO". It makes buildActions use the "new" feature
         * flags and is passed to isTemplateAllowed.
         */
        boolean isPo;
        /**
         * Loaded from source_catchup_enable. It gates the enabled state of the mode, hours and
         * template rows.
         */
        boolean catchupEnabled;

        /**
         * Action id 1, the enable row, is passed to setActionIds on every resume.
         */
        private int[] expandedActionIds = new int[] {1};

        /**
         * Rebuilds the whole row list from the current fields. It is called on create and again
         * after each choice screen, so rows that depend on catchupEnabled or on the mode pick up
         * the new values. The stylist calls give the hours and template rows their own chevron and
         * all other rows the default one.
         */
        private List<GuidedAction> buildActions() {
            ((ChevronActionsStylist) getGuidedActionsStylist()).setDefaultChevron(8);
            ((ChevronActionsStylist) getGuidedActionsStylist()).setChevronForIds(1, new int[] {ACTION_HOURS, ACTION_TEMPLATE});

            Context context = getActivity();
            List<GuidedAction> actions = new ArrayList<>();

            actions.add(ApplicationBase.createVersionAction(context));

            // Bundle.getBoolean without a default yields false when the key is absent, so a
            // missing flag counts as an existing source.
            boolean hasNewSources = getArguments().getBoolean("flag_new");



            // New sources (coming from the add flow) and PO sources use the "ForNew" variants of
            // both flags; other sources use the plain ones. The first flag decides whether the
            // enable row is shown at all, and the second whether it can be clicked.
            boolean flagArchiveEnableAllowed = (hasNewSources || isPo) ? PlayerFeatures.isArchiveEnableAllowedForNew() : PlayerFeatures.isArchiveEnableAllowed();
            boolean flagArchiveEnabledItem = (hasNewSources || isPo) ? PlayerFeatures.isArchiveEnabledItemNew() : PlayerFeatures.isArchiveEnabledItem();

            if(flagArchiveEnableAllowed){
                actions.add(new GuidedAction.Builder(context)
                        .id(ACTION_ARCHIVE_ENABLE)
                        .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_enable))
                        .title(getResources().getString(R.string.setting_archive_enable_title))
                        .description(getString(catchupEnabled ? R.string.on : R.string.off))
                        .enabled(flagArchiveEnabledItem)
                        .build());
            }
            // The mode row is always present but only clickable while the archive is enabled. Its
            // description is the label for the stored mode name.
            actions.add(new GuidedAction.Builder(context)
                    .id(ACTION_MODE)
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_type_catchup))
                    .title(getResources().getString(R.string.setting_sources_archive_type_title))
                    .description(CatchupMode.labelFor(catchupType))
                    .enabled(catchupEnabled)
                    .build());

            // The resolved mode decides below whether a template row exists and whether it is
            // editable.
            CatchupMode mode = CatchupMode.fromName(catchupType);

            // A null hours value is shown as "0", and the hours dialog later reads this
            // description back as its prefilled text.
            actions.add(new GuidedAction.Builder(context)
                    .id(ACTION_HOURS)
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_catchup_period))
                    .title(getResources().getString(R.string.setting_sources_archive_time_title))
                    .description(catchupHours == null ? "0" : catchupHours.toString())
                    .enabled(catchupEnabled)
                    .build());

            // The template row needs both the feature permission and a configurable mode. Its
            // description prefers the mode's built-in template and falls back to the stored
            // catchupTemplate only when that is empty. It can be edited only when the archive is
            // on and the mode uses the source URL.
            if (PlayerFeatures.isTemplateAllowed(isPo) && mode.isConfigurable()) {
                String templateDescription = mode.getTemplate();
                actions.add(new GuidedAction.Builder(context)
                        .id(ACTION_TEMPLATE)
                        .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_catchup_template))
                        .title(getResources().getString(R.string.setting_sources_archive_template_title))
                        .description(TextUtils.isEmpty(templateDescription) ? catchupTemplate : templateDescription)
                        .enabled(catchupEnabled && mode.usesSourceUrl())
                        .build());
            }
            return actions;
        }


        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            // Get current source data
            catchupType = CatchupMode.NO.name();
            // Defaults stay in place when no row matches the id: mode NO, 0 hours, empty template.
            // catchupEnabled and isPo keep their false initial values.
            catchupHours = 0L;
            catchupTemplate = "";

            SQLiteDatabase mDb = ChannelDatabase.getInstance(getActivity()).getReadableDatabase();
            // The id is a long read from the arguments, so the concatenated WHERE clause holds
            // only digits and maybe a minus sign. Only the first matching row is read.
            Cursor c = mDb.rawQuery("SELECT * FROM sources WHERE id_source=" + getArguments().getLong("id_source"), null);
            if (c.moveToFirst()) {
                isPo = c.getString(c.getColumnIndex("type")).equals("PO");
                catchupType = c.getString(c.getColumnIndex("catchup_type"));
                // Integer division drops partial hours. For example, 259200 seconds gives 72
                // hours, and 5400 seconds gives 1 hour.
                catchupHours = c.getLong(c.getColumnIndex("catchup_time")) / 3600;
                catchupTemplate = c.getString(c.getColumnIndex("catchup_template"));
                catchupEnabled = c.getInt(c.getColumnIndex("source_catchup_enable")) == 1;
            }
            c.close();
            // The fields must be filled before buildActions runs, because it reads all of them.
            actions.addAll(buildActions());

            // Starts with no button focused. onGuidedActionFocused updates this flag later.
            buttonFocused = false;
        }

        @Override
        public void onCreateButtonActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            // Add the button actions
            actions.add(new GuidedAction.Builder(getActivity())
                    .id(ACTION_BTN_APPLY)
                    .title(getString(R.string.apply))
                    .build());
            // The delete button is offered only for sources opened from the list. Sources coming
            // from the add flow have flag_new set to true and get only apply.
            if (!getArguments().getBoolean("flag_new", false)) {
                actions.add(new GuidedAction.Builder(getActivity())
                        .id(ACTION_BTN_DEL)
                        .title(getString(R.string.del))
                        .build());
            }
        }

        @Override
        public GuidedActionsStylist onCreateButtonActionsStylist() {
            ButtonActionsStylist stylist = new ButtonActionsStylist();
            return stylist;
        }

        @NonNull
        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance(getArguments().getString("name"),
                    getString(R.string.setting_sources_archive_title_description),
                    getString(R.string.setting_sources_archive_title),
                    AppCompatResources.getDrawable(getActivity(), R.drawable.ic_guideaction_source_catchup_manual));
        }

        /**
         * The enable and mode rows fill choiceFragment and choiceListener, then break out to the
         * push at the end. The hours and template rows open dialogs and return early. Apply and
         * delete write to the database, pop the back stack and return.
         */
        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            Context context = getActivity();
            ChoiceFragment choiceFragment;
            ChoiceFragment.ChoiceListener choiceListener;
            FragmentManager fm = getFragmentManager();

            // Reusable array for position-based choice selection
            final Pair<String[], CatchupMode[]> modes = CatchupMode.getAvailableModes();
            int defaultChoice = 0;
            try {
                // indexOf gives -1 when the current mode is not among the available ones. The
                // catch leaves 0 if the lookup itself throws.
                defaultChoice = Arrays.asList(modes.second).indexOf(CatchupMode.fromName(catchupType));
            } catch (Exception e) {
                e.printStackTrace();
            }

            switch ((int) action.getId()) {
                case ACTION_ARCHIVE_ENABLE:
                    choiceFragment = ChoiceFragment.newToggleInstance(
                            getGuidanceStylist().getTitleView().getText().toString(),
                            getResources().getString(R.string.setting_archive_enable_title),
                            getResources().getString(R.string.setting_archive_enable_title_description),
                            getResources().getString(R.string.setting_archive_enable_content_description),
                            R.drawable.ic_guideaction_source_enable,
                            null,
                            catchupEnabled,
                            null
                    );
                    choiceListener = new ChoiceFragment.ChoiceListener() {
                        @Override
                        public void onChoiceSelected(int index, Bundle payload) {
                            // Index 0 means on. The rows are rebuilt because the enabled state of
                            // the mode, hours and template rows follows this flag.
                            catchupEnabled = (index == 0);
                            setActions(buildActions());
                        }
                    };
                    break;
                case ACTION_MODE:
                    choiceFragment = ChoiceFragment.newListInstance(
                            getGuidanceStylist().getTitleView().getText().toString(),
                            getResources().getString(R.string.setting_sources_archive_type_title),
                            getResources().getString(R.string.setting_sources_archive_type_title_description),
                            getResources().getString(R.string.setting_sources_archive_type_content_description),
                            R.drawable.ic_guideaction_source_type_catchup,
                            null,
                            modes.first,
                            defaultChoice,
                            null
                    );
                    choiceListener = new ChoiceFragment.ChoiceListener() {
                        @Override
                        public void onChoiceSelected(int index, Bundle payload) {
                            // Picking a mode also overwrites catchupTemplate with that mode's
                            // default template, so a template typed earlier is lost when the mode
                            // changes.
                            CatchupMode mode = modes.second[index];
                            catchupType = mode.name();
                            catchupTemplate = mode.getTemplate();
                            // reload data with new template
                            setActions(buildActions());
                        }
                    };
                    break;
                case ACTION_HOURS:
                    // The prefilled text is the row's current description, and the input is
                    // numeric only. The validate callback accepts everything; range checks happen
                    // at apply.
                    DialogHelper.showSingleInputDialog(context,
                            context.getString(R.string.setting_sources_archive_time_title),
                            context.getString(R.string.setting_sources_archive_time_title_description),
                            "",
                            context.getResources().getString(R.string.save),
                            context.getResources().getString(R.string.cancel),
                            findActionById(ACTION_HOURS).getDescription().toString(),
                            InputType.TYPE_CLASS_NUMBER, new DialogHelper.InputCallback() {
                                @Override
                                public boolean validate(String name) {
                                    return true;
                                }

                                @Override
                                public void accept(String n) {
                                    try {
                                        // Empty or unparsable input stores 0, which the apply step
                                        // then rejects. For example, "72" stores 72.
                                        catchupHours = Long.parseLong(n);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        catchupHours = 0L;
                                    }
                                    // Only this row's description is refreshed and redrawn; the
                                    // other rows are not rebuilt.
                                    findActionById(ACTION_HOURS).setDescription(catchupHours.toString());
                                    notifyActionChanged(findActionPositionById(ACTION_HOURS));
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                    // Returning here skips the ChoiceFragment push at the end, where
                    // choiceFragment would still be unassigned.
                    return;
                case ACTION_TEMPLATE:
                    DialogHelper.showSingleInputDialog(context,
                            context.getString(R.string.setting_sources_archive_template_title),
                            context.getString(R.string.setting_sources_archive_template_title_description),
                            "",
                            context.getResources().getString(R.string.save),
                            context.getResources().getString(R.string.cancel),
                            findActionById(ACTION_TEMPLATE).getDescription().toString(), new DialogHelper.InputCallback() {
                                @Override
                                public boolean validate(String name) {
                                    return true;
                                }

                                @Override
                                public void accept(String n) {
                                    // The entered text is stored as-is, and an empty template is
                                    // caught only at apply when the mode is configurable.
                                    catchupTemplate = n;
                                    findActionById(ACTION_TEMPLATE).setDescription(n);
                                    notifyActionChanged(findActionPositionById(ACTION_TEMPLATE));
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                    return;
                case ACTION_BTN_APPLY:
                    // Validation runs in this order: empty mode name, zero hours, hours above 14 *
                    // 24 = 336, then a missing template for a configurable mode. Each failure
                    // shows a toast and keeps the screen open. For example, 400 hours is rejected
                    // and 336 is accepted.
                    GuidedAction hoursAction = findActionById(ACTION_HOURS);
                    CatchupMode mode = CatchupMode.fromName(catchupType);
                    if (TextUtils.isEmpty(catchupType)) {
                        ToastUtils.showErrorRes(getActivity(), R.string.empty_archive_type);
                        return;
                    }
                    if (hoursAction != null && catchupHours == 0) {
                        ToastUtils.showErrorRes(getActivity(), R.string.empty_archive_time);
                        return;
                    }
                    if (hoursAction != null && catchupHours > (14 * 24)) {
                        ToastUtils.showErrorRes(getActivity(), R.string.empty_archive_maxtime);
                        return;
                    }
                    if (mode.isConfigurable() && TextUtils.isEmpty(catchupTemplate)) {
                        ToastUtils.showErrorRes(getActivity(), R.string.empty_archive_template);
                        return;
                    }
                    SQLiteDatabase db = ChannelDatabase.getInstance(getActivity()).getWritableDatabase();
                    db.beginTransactionNonExclusive();
                    try {
                        ContentValues cv = new ContentValues();
                        cv.put("source_catchup_enable", (catchupEnabled ? 1 : 0));
                        cv.put("catchup_type", catchupType);
                        // Hours go back to seconds, the inverse of the load. For example, 72
                        // becomes 259200.
                        cv.put("catchup_time", catchupHours * 60 * 60);
                        cv.put("catchup_template", catchupTemplate);
                        db.update("sources", cv, "id_source=" + getArguments().getLong("id_source"), null);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    // After the source row is committed, last_modifed is reset to 0 on every
                    // epgsources row, in a separate transaction on the EPG database.
                    SQLiteDatabase epgDb = EpgDatabase.getInstance(getActivity()).getWritableDatabase();
                    epgDb.beginTransactionNonExclusive();
                    try {
                        epgDb.execSQL("UPDATE epgsources SET last_modifed=0");
                        epgDb.setTransactionSuccessful();
                    } finally {
                        epgDb.endTransaction();
                    }
                    EpgCheckerWork.cancelWork();
                    SettingsPrefs.flagRefreshNeeded();
                    // Set before popping so the list fragment rebuilds its rows when it resumes.
                    CatchupSourcesFragment.needsRefresh = true;
                    getFragmentManager().popBackStack();
                    return;
                case ACTION_BTN_DEL:
                    // Delete clears the type, time and template and zeroes last_modifed on the
                    // source row, but leaves source_catchup_enable as it is. With an empty
                    // catchup_type, the source matches the add-row query in buildSourceActions
                    // again.
                    SQLiteDatabase mDb0 = ChannelDatabase.getInstance(getActivity()).getWritableDatabase();
                    mDb0.beginTransactionNonExclusive();
                    try {
                        ContentValues cv = new ContentValues();
                        cv.put("last_modifed", 0);
                        cv.put("catchup_type", "");
                        cv.put("catchup_time", 0);
                        cv.put("catchup_template", "");
                        mDb0.update("sources", cv, "id_source=" + getArguments().getLong("id_source"), null);
                        mDb0.setTransactionSuccessful();
                    } finally {
                        mDb0.endTransaction();
                    }
                    SQLiteDatabase epgDb0 = EpgDatabase.getInstance(getActivity()).getWritableDatabase();
                    epgDb0.beginTransactionNonExclusive();
                    try {
                        epgDb0.execSQL("UPDATE epgsources SET last_modifed=0");
                        epgDb0.setTransactionSuccessful();
                    } finally {
                        epgDb0.endTransaction();
                    }
                    // The same follow-up as apply, in a different order: flag the list, cancel the
                    // EPG check work, flag the settings refresh, then pop.
                    CatchupSourcesFragment.needsRefresh = true;
                    EpgCheckerWork.cancelWork();
                    SettingsPrefs.flagRefreshNeeded();
                    getFragmentManager().popBackStack();
                    return;
                default:
                    return;
            }

            choiceFragment.setListener(choiceListener);
            GuidedStepSupportFragment.add(fm, choiceFragment);
        }


        /**
         * Handles inline edits. Hours are parsed from label1, with failures becoming 0, and
         * written back normalised; the template is taken from the title. Returning
         * ACTION_ID_CURRENT keeps focus on the edited row.
         */
        @Override
        public long onGuidedActionEditedAndProceed(GuidedAction action) {
            switch ((int) action.getId()) {
                case ACTION_HOURS:
                    try {
                        catchupHours = Long.parseLong(action.getLabel1().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        catchupHours = 0L;
                    }
                    action.setLabel1(catchupHours.toString());
                    notifyActionChanged(findActionPositionById(action.getId()));
                    break;
                case ACTION_TEMPLATE:
                    catchupTemplate = action.getTitle().toString();
                    break;
            }
            return GuidedAction.ACTION_ID_CURRENT;
        }


        /**
         * True while the apply or delete button has focus. It is reset in onCreateActions and
         * recomputed on every focus change.
         */
        public boolean buttonFocused;


        /**
         * Row ids run from 1 to 4 and button ids are 10 and 11. The enable row's id 1 is the value
         * kept in expandedActionIds.
         */
        static final int ACTION_ARCHIVE_ENABLE = 1;
        static final int ACTION_MODE = 2;
        static final int ACTION_HOURS = 3;
        static final int ACTION_TEMPLATE = 4;
        static final int ACTION_BTN_APPLY = 10;
        static final int ACTION_BTN_DEL = 11;

        @Override
        public void onGuidedActionFocused(GuidedAction action) {
            super.onGuidedActionFocused(action);
            long actionId = action.getId();
            buttonFocused = actionId == ACTION_BTN_APPLY
                    || actionId == ACTION_BTN_DEL;
        }


        @Override
        public void onResume() {
            super.onResume();
            String logoUrl = getArguments().getString("logo_url");
            if (!TextUtils.isEmpty(logoUrl)) {
                // When a logo URL is present, it is loaded over the icon that onCreateGuidance
                // set.
                ImageLoader.getInstance().load(logoUrl, getGuidanceStylist().getIconView());
            }
            // Applied on every resume, including a return from a choice screen.
            setActionIds(expandedActionIds);
        }


        @Override
        public void onStart() {
            super.onStart();
            setContentDescription(R.string.setting_sources_archive_content_description);
        }

        /**
         * The list passes hasNewSources false for existing rows, and the add flow passes true.
         */
        public static SourceCatchupFragment newInstance(Long id, String name,
                                                        boolean hasNewSources,
                                                        String logoUrl) {

            SourceCatchupFragment fragment = new SourceCatchupFragment();
            Bundle args = new Bundle();
            args.putLong("id_source", id);
            args.putString("name", name);
            args.putBoolean("flag_new", hasNewSources);
            args.putString("logo_url", logoUrl);
            fragment.setArguments(args);
            return fragment;
        }
    }

    /**
     * Equals Integer.MAX_VALUE - 1, so the int cast in onGuidedActionClicked keeps the same value
     * for the switch case.
     */
    static final int ACTION_MANUAL_ARCHIVE = 2147483646;

    private String buildSourcesQuery() {
        // Selects enabled sources of the PO or P type code that have no archive type (the value
        // 'no', empty, or NULL), ordered by priority. A code whose feature is off is replaced with
        // an empty string in its slot.
        return "SELECT * FROM sources WHERE enable=1 AND (type='{s1}' OR type='{s2}') AND (catchup_type='no' OR catchup_type='' OR catchup_type IS NULL) ORDER BY priority"
                .replace("{s1}", PlayerFeatures.isPoEnabled() ? PlayerFeatures.getPoCode() : "")
                .replace("{s2}", PlayerFeatures.isPCodeEnabled() ? PlayerFeatures.getPCode() : "");
    }


    /**
     * Picks the cloud icon for PO sources and the manual icon otherwise, then tints it according
     * to the source's catchup-enable flag.
     */
    public static Drawable getCatchupIcon(Context context, boolean isPo, boolean enabled) {
        Drawable icon =
                isPo ? AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_catchup_cloud)
                        : AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_catchup_manual);

        icon = DrawableUtils.tintForEnabledState(context, icon, enabled);

        return icon;
    }

    /**
     * Static so the list can be rebuilt without an instance. The rows are: a version row, an
     * optional add row, a cloud header with its sources, and a manual header with its sources.
     * Both header rows share the id -9223372036854775807L, which onGuidedActionClicked ignores.
     */
    public static List<GuidedAction> buildSourceActions(Context context) {

        List<GuidedAction> actions = new ArrayList<>();
        actions.add(ApplicationBase.createVersionAction(context));


        SQLiteDatabase d = ChannelDatabase.getInstance(context).getReadableDatabase();

        String query = "SELECT _id FROM sources WHERE enable=1 AND (type=? or type=?) " +
                "AND (catchup_type=='' OR catchup_type IS NULL)";
        Cursor manCur = d.rawQuery(query, new String[] {PlayerFeatures.getPoCode(), PlayerFeatures.getPCode()});

        // The add row appears only when at least one enabled PO or P source has an empty or NULL
        // catchup_type and the manual archive feature is on.
        boolean hasManualOnlySources = manCur.moveToFirst() && PlayerFeatures.isManualArchiveOn();

        manCur.close();


        if (hasManualOnlySources) {
            actions.add(new GuidedAction.Builder(context)
                    .id(ACTION_MANUAL_ARCHIVE)
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_add))
                    .title(context.getResources().getString(R.string.setting_archive_add_title))
                    .description(context.getResources().getString(R.string.setting_archive_add_title_description))
                    .hasNext(true)
                    .build());
        }


        // Show each cloud archive source
        if (PlayerFeatures.isCloudArchiveOn() && PlayerFeatures.isCloudArchiveAllowed()) {
            query = "SELECT * FROM sources" +
                    " WHERE enable=1" +
                    " AND type=?" +
                    " AND (catchup_type<>'' OR catchup_type<>null)" +
                    " ORDER BY priority";
            Cursor cursor = d.rawQuery(query, new String[]{PlayerFeatures.getPoCode()});
            if (cursor.moveToFirst()) {

                // Add a cloud archive label
                actions.add(new GuidedAction.Builder(context)
                        .id(-9223372036854775807L)
                        .title(context.getResources().getString(R.string.setting_archive_cloud).toUpperCase() + ":")
                        .editable(false)
                        .build());
                // A single flag sets both enabled and hasNext for every cloud row, so disabled
                // rows also lose their next arrow.
                boolean cloudSourcesEnabled = PlayerFeatures.isCloudItemEnabled();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    long id = cursor.getLong(cursor.getColumnIndex("id_source"));
                    String logo = cursor.getString(cursor.getColumnIndex("logo"));

                    // Each row's id is the source's id_source, which onGuidedActionClicked passes
                    // on to the editor. The description is the CatchupMode summary of type, time
                    // and template, or null when the feature hides it.
                    actions.add(new GuidedAction.Builder(context)
                            .id(id)
                            .title(cursor.getString(cursor.getColumnIndex("name")))
                            .description(
                                    PlayerFeatures.isCloudDescriptionShown()
                                    ? CatchupMode.describe(
                                        context,
                                        cursor.getString(cursor.getColumnIndex("catchup_type")),
                                        cursor.getLong(cursor.getColumnIndex("catchup_time")),
                                        cursor.getString(cursor.getColumnIndex("catchup_template"))
                                    )
                                    : null)
                            .icon(
                                    getCatchupIcon(
                                            context,
                                            true,
                                            cursor.getInt(cursor.getColumnIndex("source_catchup_enable")) == 1
                                    )
                            )
                            .enabled(cloudSourcesEnabled)
                            .hasNext(cloudSourcesEnabled)
                            .build());
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }


        // Show each manual source
        if (PlayerFeatures.isManualArchiveOn() && PlayerFeatures.isManualArchiveAllowed()) {
            query = "SELECT * FROM sources" +
                    " WHERE enable=1" +
                    " AND type=?" +
                    " AND (catchup_type<>'' OR catchup_type<>null)" +
                    " ORDER BY priority";
            Cursor cursor = d.rawQuery(query, new String[]{PlayerFeatures.getPCode()});
            // Only the header depends on a first row. The loop below also runs on an empty cursor,
            // but isAfterLast is immediately true there, so it adds nothing.
            if (cursor.moveToFirst()) {

                // Add a Manual Archive label
                actions.add(new GuidedAction.Builder(context)
                        .id(-9223372036854775807L)
                        .title(context.getResources().getString(R.string.setting_archive_manual).toUpperCase() + ":")
                        .editable(false)
                        .build());
            }

            // Shared by every manual row for both enabled and hasNext, in the same way as the
            // cloud rows.
            boolean manualSourcesEnabled = PlayerFeatures.isManualItemEnabled();

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                long id = cursor.getLong(cursor.getColumnIndex("id_source"));
                String logo = cursor.getString(cursor.getColumnIndex("logo"));

                actions.add(new GuidedAction.Builder(context)
                        .id(id)
                        .title(cursor.getString(cursor.getColumnIndex("name")))
                        .description(
                                PlayerFeatures.isManualDescriptionShown()
                                ? CatchupMode.describe(
                                    context,
                                    cursor.getString(cursor.getColumnIndex("catchup_type")),
                                    cursor.getLong(cursor.getColumnIndex("catchup_time")),
                                    cursor.getString(cursor.getColumnIndex("catchup_template"))
                                )
                                : null)
                            .icon(
                                    getCatchupIcon(
                                            context,
                                            false,
                                            cursor.getInt(cursor.getColumnIndex("source_catchup_enable")) == 1
                                    )
                            )
                            .enabled(manualSourcesEnabled)
                            .hasNext(manualSourcesEnabled)
                            .build());
                cursor.moveToNext();
            }
            cursor.close();
        }
        return actions;
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.addAll(buildSourceActions(getActivity()));
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(
                getString(R.string.setting_sources_archive_title),
                getString(R.string.setting_sources_archive_title_description),
                getString(R.string.setting_sources_title),
                AppCompatResources.getDrawable(getActivity(), R.drawable.ic_guideaction_sources_catchup));
    }



    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Ids are switched on as ints, so this constant must match the cast row id.
        final int MANUAL_ARCHIVE = (int) ACTION_MANUAL_ARCHIVE;
        FragmentActivity activity = getActivity();
        // Both section header rows carry this id and do nothing when clicked.
        if (action.getId() == -9223372036854775807L) {
            return;
        }
        switch ((int) action.getId()) {
            // Id 0 and the header id return early. Every other unmatched id falls through to the
            // default case and opens the source detail screen.
            case 0:
                return;
        }

        BaseGuidedFragment fragment = null;
        switch ((int) action.getId()) {
            case MANUAL_ARCHIVE:
                String query = buildSourcesQuery();
                // The picker opens only if buildSourcesQuery returns at least one row; otherwise a
                // toast explains that there is nothing to add.
                if (!ArchivePlaylistStep.hasRows(activity, query)) {
                    ToastUtils.showErrorRes(getActivity(), R.string.empty_archive_playlist);
                    return;
                }
                fragment = ArchivePlaylistStep.newInstance(
                        getString(R.string.setting_sources_archive_title),
                        getString(R.string.setting_archive_add_title),
                        getString(R.string.setting_archive_add_title_description),
                        getString(R.string.setting_archive_add_content_description),
                        R.drawable.ic_guideaction_source_catchup_manual,
                        0,
                        query);
                ((ArchivePlaylistStep) fragment).setSourceListener(new ArchivePlaylistStep.PlaylistPickedListener() {
                    @Override
                    public void onSourceSelected(long id, String name, String logo) {
                        // A picked source opens the editor with flag_new set to true, which hides
                        // delete and switches to the "new" feature flags.
                        GuidedStepSupportFragment.add(
                                getFragmentManager(),
                                SourceCatchupFragment.newInstance(id, name, true, getLogoUrl(id))
                        );
                    }
                });
                GuidedStepSupportFragment.add(getFragmentManager(), fragment);
                break;
            default:
                // Any other id is treated as a source id and opens the editor for an existing
                // source, with flag_new set to false.
                fragment = SourceCatchupFragment.newInstance(
                        action.getId(),
                        action.getTitle().toString(),
                        false,
                        getLogoUrl(action.getId()));
                GuidedStepSupportFragment.add(getFragmentManager(), fragment);
                break;
        }

    }


    @Override
    public void onPause() {
        super.onPause();
        // Clearing here means only a flag set after this pause, such as by the editor shown on
        // top, causes a rebuild on the next resume.
        needsRefresh = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needsRefresh) {
            // Rows are rebuilt only after the editor applied or deleted something; a plain resume
            // keeps the current rows.
            setActions(buildSourceActions(getActivity()));
        }
        needsRefresh = false;

        SQLiteDatabase d = ChannelDatabase.getInstance(getActivity()).getReadableDatabase();
        // Walks every source whose type is 'P' or 'PO', whether or not it has a row on screen, and
        // loads each non-empty logo by source id. The third argument passed on is the row's
        // source_catchup_enable flag.
        Cursor cursor = d.rawQuery("SELECT * FROM sources WHERE type='P' OR type='PO'", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            long id = cursor.getLong(cursor.getColumnIndex("id_source"));
            String logo = cursor.getString(cursor.getColumnIndex("logo"));
            boolean isPo = cursor.getInt(cursor.getColumnIndex("source_catchup_enable")) == 1;
            if (!TextUtils.isEmpty(logo)) {
                loadActionLogo(id, logo, isPo);
            }
            cursor.moveToNext();
        }
        cursor.close();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The same content description string as the editor's onStart.
        setContentDescription(R.string.setting_sources_archive_content_description);
    }


}
