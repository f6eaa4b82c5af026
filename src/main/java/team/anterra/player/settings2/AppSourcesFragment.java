/*
 * Builds the Leanback guided-step settings screens that list, reorder, toggle and edit app sources
 * kept in the sources table of the channel database. The top list reads rows of types AO and AU
 * plus one internal entry, and each click opens a child screen chosen from the action id. Action
 * ids carry the routing: type AO rows use negated id_source, type AU rows keep it, three fixed
 * int-range ids mark the add, sort and internal rows, and -Long.MAX_VALUE marks headers. Child
 * screens that change data set the static needsRefresh flag, and the top list rebuilds itself from
 * the database when it resumes.
 */
package team.anterra.player.settings2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.annotation.NonNull;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.DiffCallback;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.content.res.AppCompatResources;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import team.anterra.player.ApplicationBase;
import team.anterra.player.ChannelDatabase;
import team.anterra.player.ContentLoader;
import team.anterra.player.OptionLabels;
import team.anterra.player.PlayerFeatures;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.StorageFiles;
import team.anterra.player.applications.sync.AppGroups;
import team.anterra.player.epg.EpgDatabase;
import team.anterra.player.epgcard.ChoiceFragment;
import team.anterra.player.overlay.ButtonActionsStylist;
import team.anterra.player.overlay.ChevronActionsStylist;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.DialogHelper;
import team.anterra.player.util.DrawableUtils;
import team.anterra.player.util.FileBrowser;
import team.anterra.player.util.ImageLoader;
import team.anterra.player.util.SourceLoader;
import team.anterra.player.util.StringUtils;
import team.anterra.player.util.ToastUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

/**
 * Top screen: onCreateActions and onResume both build its rows with the static buildSourceActions,
 * and onGuidedActionClicked turns the clicked row's id back into the child screen to open.
 */
public class AppSourcesFragment extends BaseGuidedFragment {
    /**
     * Shared by every fragment in this file: child screens set it after changing a source row, the
     * sort order or the internal-source preference. Only AppSourcesFragment.onResume reads it, and
     * it is cleared on both pause and resume, so only changes made while this screen is covered
     * cause a rebuild.
     */
    public static boolean needsRefresh;

    /**
     * Icon for the internal entry. The enabled flag comes from SettingsPrefs.isShowApp at the call
     * site, so the tint follows the stored preference, not whether the row can be clicked.
     */
    public static Drawable getAppIcon(Context context, boolean enabled) {
        Drawable icon = AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_apps_internal);
        return DrawableUtils.tintForEnabledState(context, icon, enabled);
    }

    /**
     * cloud picks between the two source icons: the top list passes true for type AO rows and
     * false for type AU rows, and the sort screen passes ChannelDatabase.isAdvancedType(type). The
     * tint follows the row's enable column.
     */
    public static Drawable getAppIconState(Context context, boolean cloud, boolean enabled) {

        Drawable icon;

        if (cloud) {
            icon = AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_apps_cloud);
        } else {
            icon = AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_apps_manual);
        }

        return DrawableUtils.tintForEnabledState(context, icon, enabled);
    }

    /**
     * Returns srcName unchanged. Every name in the top list and the sort list passes through here,
     * so a change to this method affects both lists at once.
     */
    static String toDisplayName(Context context, String srcName) {
        String res = srcName;

        return res;

    }

    /**
     * Builds rows in a fixed order: version, add, sort, operator group, user group, internal
     * group. Each group appears only if its feature flags allow it. onCreateActions and onResume
     * both call this, so the first load and later rebuilds produce the same layout.
     */
    public static List<GuidedAction> buildSourceActions(Context context) {
        List<GuidedAction> actions = new ArrayList<>();

        // The version action comes first here and in the enable and edit screens, so list
        // positions in those screens start after it.
        actions.add(ApplicationBase.createVersionAction(context));

        // One readable handle serves every query below. Each cursor is closed after its loop, and
        // the database handle is left open for the shared ChannelDatabase instance.
        SQLiteDatabase db=ChannelDatabase.getInstance(context).getReadableDatabase();

        // canAddUserSources also gates the user group further down, so the add row and the list of
        // user sources appear or vanish together.
        if (PlayerFeatures.isUserAllowed() && PlayerFeatures.canAddUserSources()) {
            // 2147483646 is Integer.MAX_VALUE - 1, and the sort and internal rows use the next two
            // values down. Because they fit in an int, the (int) cast in onGuidedActionClicked
            // keeps them, and the switch cases match.
            actions.add(new GuidedAction.Builder(context)
                    .id(2147483646L)
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_add))
                    .title(context.getResources().getString(R.string.setting_sources_app_add_title))
                    .description(context.getResources().getString(R.string.setting_sources_app_add_title_description))
                    .editable(false)
                    .hasNext(true)
                    .build());
        }

        // The sort row appears only when hasMultipleSources reports more than one source. It is
        // given the same selectability flags and type codes that AppSourceSortFragment later
        // passes to querySourcesByType.
        if (ChannelDatabase.hasMultipleSources(db, PlayerFeatures.isOperatorAllowed(), PlayerFeatures.isUserAllowed(),
                PlayerFeatures.isOperatorSelectable(), PlayerFeatures.isUserSelectable(), "AO","AU")) {
            actions.add(new GuidedAction.Builder(context)
                    .id(2147483645L)
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_sort))
                    .title(context.getResources().getString(R.string.setting_sources_app_user_sort_title))
                    .description(context.getResources().getString(R.string.setting_sources_app_user_sort_title_description))
                    .editable(false)
                    .hasNext(true)
                    .build());
        }

        if (PlayerFeatures.isOperatorAllowed() && PlayerFeatures.canShowOperatorSources()) {
            // Only rows with isuse=1 are listed. They are ordered by priority, the column
            // AppSourceSortFragment rewrites, so a reorder shows up here after the rebuild.
            Cursor cur=db.rawQuery("SELECT * FROM sources WHERE isuse=1 AND type=? ORDER BY priority", new String[] {"AO"});
            // The header is added only when at least one row exists, so an empty operator group
            // leaves no stray header.
            if (cur.moveToFirst()) {
                // -Long.MAX_VALUE marks headers, and click handlers test for it before casting.
                // (int)(-Long.MAX_VALUE) is 1, so without that test a header would act like the
                // row with id 1.
                actions.add(new GuidedAction.Builder(context)
                        .id(-Long.MAX_VALUE) // group header
                        .title(context.getResources().getString(R.string.setting_sources_app_operators_group).toUpperCase())
                        .editable(false)
                        .build());
                // Read once for the whole group. When false, every operator row is disabled and
                // loses its next-arrow, while its icon tint still shows the row's own enable
                // column.
                boolean itemEnabled = PlayerFeatures.isOperatorItemEnabled();
                cur.moveToFirst();
                while (cur.isAfterLast() == false) {
                    // An enable value of 1 gives the enabled tint and any other value the disabled
                    // tint. This only changes the icon, not whether the row can be clicked.
                    boolean enabled=(cur.getInt(cur.getColumnIndex("enable"))==1);

                    // operator sources are listed with negative ids
                    GuidedAction.Builder builder = new GuidedAction.Builder(context)
                            .id(-cur.getLong(cur.getColumnIndex("id_source")))
                            .icon(getAppIconState(context, true, enabled));

                    String name = cur.getString(cur.getColumnIndex("name"));

                    name=toDisplayName(context, name);

                    // The URL becomes the row description only when isOperatorUrlShown is true.
                    // onGuidedActionClicked passes this description to OperatorSourceEditFragment
                    // as its url, so credential parsing on that screen only sees a URL if this
                    // flag is on.
                    String url = null;
                    if (PlayerFeatures.isOperatorUrlShown()) {
                        url = cur.getString(cur.getColumnIndex("url"));
                    }
                    // For example, id_source 3 gets row id -3. The click handler negates it back
                    // to 3, and the logo query in onResume selects -id_source for type AO rows so
                    // the logo reaches the same row.
                    actions.add(builder.title(name)
                                       .description(url)
                                       .enabled(itemEnabled)
                                       .hasNext(itemEnabled)
                                       .build());

                    cur.moveToNext();
                }
            }
            // Closed on both paths, including when the query returned no rows and no header was
            // added.
            cur.close();
        }

        if (PlayerFeatures.isUserAllowed() && PlayerFeatures.canAddUserSources()) {
            // Same filter and ordering as the operator query, but for type AU rows, which are the
            // ones AppSourceEditFragment inserts and updates.
            Cursor cur=db.rawQuery("SELECT * FROM sources WHERE isuse=1 AND type=? ORDER BY priority", new String[]{"AU"});

            if (cur.moveToFirst()) {
                actions.add(new GuidedAction.Builder(context)
                        .id(-Long.MAX_VALUE) // group header
                        .title(context.getResources().getString(R.string.setting_sources_app_users_group).toUpperCase())
                        .editable(false)
                        .build());
            }

            // User rows keep their positive id_source, which sends them to the actionId >= 0
            // branch of onGuidedActionClicked and so to AppSourceEditFragment.
            if (cur.moveToFirst()) {
                boolean itemEnabled = PlayerFeatures.isUserItemEnabled();
                cur.moveToFirst();
                while (cur.isAfterLast() == false) {
                    // As in the operator group, the enable column only picks the icon tint;
                    // clickability comes from isUserItemEnabled.
                    boolean enabled=(cur.getInt(cur.getColumnIndex("enable"))==1);
                    GuidedAction.Builder builder = new GuidedAction.Builder(context)
                            .id(cur.getLong(cur.getColumnIndex("id_source")))
                            .icon(getAppIconState(context, false, enabled));

                    String name = cur.getString(cur.getColumnIndex("name"));

                    name=toDisplayName(context, name);

                    String url = null;
                    // When URLs are hidden, the description stays null and the row shows only the
                    // name.
                    if (PlayerFeatures.isUserUrlShown()) {
                        url = cur.getString(cur.getColumnIndex("url"));
                    }
                    actions.add(builder.title(name)
                                       .description(url)
                                       .enabled(itemEnabled)
                                       .hasNext(itemEnabled)
                                       .build());

                    cur.moveToNext();
                }
            }
            cur.close();
        }

        // Both flags must be true. The internal section is a header followed by one row that opens
        // AppSourceEnableFragment.
        if (PlayerFeatures.isInternalAllowed() && PlayerFeatures.isInternalSourceAvailable()) {
            actions.add(new GuidedAction.Builder(context)
                    .id(-Long.MAX_VALUE) // group header
                    .title(context.getResources().getString(R.string.setting_sources_app_internal_title).toUpperCase())
                    .editable(false)
                    .build());

            boolean itemEnabled = PlayerFeatures.isInternalItemEnabled();
            // The fixed id 2147483644 routes to the internal case in onGuidedActionClicked. The
            // icon is tinted by isShowApp, which AppSourceEnableFragment changes, and needsRefresh
            // makes the tint update on return.
            actions.add(new GuidedAction.Builder(context)
                    .id(2147483644L)
                    .icon(getAppIcon(context, SettingsPrefs.isShowApp(context)))
                    .title(R.string.setting_sources_app_internal_title)
                    .description(context.getResources().getString(R.string.setting_sources_app_internal_title_description))
                    .hasNext(itemEnabled)
                    .enabled(itemEnabled)
                    .build());
        }

        return actions;
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        // getActivity() is the context for all resources and the database. The list is rebuilt
        // later in onResume with the same method when needsRefresh is set.
        actions.addAll(buildSourceActions(getActivity()));
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // Title, description, breadcrumb and icon of the side panel. They are static for this
        // screen, unlike the edit screens, which load a source logo into the icon view on resume.
        return new GuidanceStylist.Guidance(getResources().getString(R.string.setting_sources_app_title),
                getResources().getString(R.string.setting_sources_app_title_description),
                getResources().getString(R.string.setting_sources_title),
                AppCompatResources.getDrawable(getActivity(), R.drawable.ic_guideaction_sources_apps));
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        FragmentManager fragmentManager;
        // This test must come before the cast below. Otherwise the header id would become 1, fall
        // into the default branch, and open AppSourceEditFragment for source 1.
        if (action.getId() == -Long.MAX_VALUE) return; // group header
        // The fixed ids fit in an int and survive the cast unchanged. An id_source keeps its value
        // only if it also fits in an int.
        int actionId = (int) action.getId();
        BaseGuidedFragment nextFragment;
        switch (actionId) {
            case 2147483646:
                fragmentManager = getFragmentManager();
                // Id 0 is the "new" marker that AppSourceEditFragment.isNewSource checks. The
                // empty name and null logo leave the guidance to show the add title and no logo.
                nextFragment = AppSourceEditFragment.newInstance(0, "", null); // new source
                break;
            case 2147483645:
                fragmentManager = getFragmentManager();
                // The sort screen takes no arguments; it reads the sources itself in
                // loadSourceActions.
                nextFragment = new AppSourceSortFragment();
                break;
            case 2147483644:
                // This case adds its fragment directly and returns, so it skips the shared add
                // call after the switch.
                GuidedStepSupportFragment.add(getFragmentManager(),
                                              AppSourceEnableFragment.newInstance(action.getTitle().toString()));
                return;
            default:
                // Title and description may be null, for example when URLs are hidden, so both
                // fall back to an empty string before they are passed on.
                String actionTitle = "";
                String actionDescription = "";
                if (action.getTitle() != null) {
                    actionTitle = action.getTitle().toString();
                }
                if (action.getDescription() != null) {
                    actionDescription = action.getDescription().toString();
                }
                // The sign of the id picks the editor. Zero cannot reach this branch from a built
                // row because the add row has its own fixed id.
                if (actionId >= 0) {
                    fragmentManager = getFragmentManager();
                    // getLogoUrl receives the row id unchanged, which is positive for user rows
                    // and negative for operator rows, the same key the logo loader used in
                    // onResume.
                    nextFragment = AppSourceEditFragment.newInstance(actionId, actionTitle, getLogoUrl(actionId));
                } else {
                    fragmentManager = getFragmentManager();
                    // Negating restores the real id_source, for example -3 becomes 3. The
                    // description is handed over as the url, so it is the URL or an empty string
                    // depending on isOperatorUrlShown.
                    nextFragment = OperatorSourceEditFragment.newInstance(-actionId, actionTitle, actionDescription,
                                                                          getLogoUrl(actionId));
                }
                break;
        }
        // Every branch that reaches this line has set both fragmentManager and nextFragment.
        GuidedStepSupportFragment.add(fragmentManager, nextFragment);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared here so that only changes made after this screen is covered by a child trigger a
        // rebuild in onResume.
        needsRefresh = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the whole list from the database, which picks up new, deleted, reordered or
        // re-enabled sources and the internal icon tint.
        if (needsRefresh) {
            setActions(buildSourceActions(getActivity()));
        }
        needsRefresh = false;

        SQLiteDatabase db=ChannelDatabase.getInstance(getActivity()).getReadableDatabase();
        // UNION merges both types into one pass. Type AU rows keep id_source and type AO rows
        // select -id_source, so each key equals the row id from buildSourceActions, for example an
        // operator source 3 is keyed as -3.
        Cursor cur=db.rawQuery("SELECT id_source, logo, enable FROM sources WHERE type=? UNION SELECT -id_source, logo, enable FROM sources WHERE type=?", new String[] {"AU", "AO"});
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            long idSource=cur.getLong(0);
            String logo=cur.getString(1);
            boolean enabled=(cur.getInt(2)==1);
            // Rows with a null or empty logo are skipped and keep the default icon set during
            // building.
            if (TextUtils.isEmpty(logo)==false) {
                loadActionLogo(idSource, logo, enabled);
            }
            cur.moveToNext();
        }
        cur.close();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The content description is applied in onStart, after the view exists, and the same
        // happens in every screen of this file.
        setContentDescription(R.string.setting_sources_app_content_description);
    }

    /**
     * Reorder screen. The first click picks a row, each later focus move swaps it with its
     * neighbour, and a second click drops it. New priorities are written only in onDestroy, and
     * only if a drop happened.
     */
    public static class AppSourceSortFragment extends BaseGuidedFragment {
        /**
         * -1 means nothing is picked. Otherwise it holds the id of the row under focus when the
         * pick click happened.
         */
        long pendingSelectedId = -1;
        /**
         * The focus position before the latest focus event. The drag swaps the row from here to
         * the new position and then updates this value.
         */
        int lastFocusedPosition = 0;
        /**
         * Set on every drop, even one at the starting place, and it decides whether onDestroy
         * rewrites priorities.
         */
        boolean orderChanged=false;

        /**
         * Reports every pair of items as different in both identity and contents.
         */
        DiffCallback<GuidedAction> diffCallback = new DiffCallback<GuidedAction>() {
            @Override
            public boolean areItemsTheSame(@NonNull GuidedAction oldItem, @NonNull GuidedAction newItem) {
                return false;
            }
            @Override
            public boolean areContentsTheSame(@NonNull GuidedAction oldItem, @NonNull GuidedAction newItem) {
                return false;
            }
        };

        /**
         * Unlike the top list, every row here uses its raw positive id_source for both types.
         * onDestroy relies on this because it writes priority by id_source taken from the row id.
         */
        public List<GuidedAction> loadSourceActions() {
            ((ChevronActionsStylist)getGuidedActionsStylist()).setDefaultChevron(9);
            FragmentActivity activity = getActivity();

            List<GuidedAction> actions = new ArrayList<>();
            SQLiteDatabase db = ChannelDatabase.getInstance(activity).getReadableDatabase();
            // Ordering and type filtering come from querySourcesByType, which gets the same
            // selectability flags the top list used to decide whether to offer this screen.
            Cursor cur = ChannelDatabase.querySourcesByType(db, PlayerFeatures.isOperatorSelectable(), PlayerFeatures.isUserSelectable(), "AO", "AU");

            cur.moveToFirst();
            while (cur.isAfterLast() == false) {

                boolean enabled=(cur.getInt(cur.getColumnIndex("enable"))==1);

                long id=cur.getLong(cur.getColumnIndex("id_source"));
                String logo=cur.getString(cur.getColumnIndex("logo"));
                String type=cur.getString(cur.getColumnIndex("type"));
                // The default is always replaced: type AO uses the operator URL flag, and any
                // other type uses the user URL flag.
                boolean appUrlShown = true;
                if (type.equals("AO")) {
                    appUrlShown = PlayerFeatures.isOperatorUrlShown();
                } else {
                    appUrlShown = PlayerFeatures.isUserUrlShown();
                }

                // checkSetId(1) puts every row in one check set, so in Leanback checking a row
                // unchecks the others and only the picked row shows as checked.
                GuidedAction.Builder builder = new GuidedAction.Builder(activity)
                        .checkSetId(1)
                        .id(id)
                        .icon(getAppIconState(activity, ChannelDatabase.isAdvancedType(type), cur.getInt(cur.getColumnIndex("enable")) == 1 ? true : false));

                String name = cur.getString(cur.getColumnIndex("name"));

                name=toDisplayName(activity, name);

                String url = null;
                if (appUrlShown) {
                    url = cur.getString(cur.getColumnIndex("url"));
                }
                actions.add(builder.title(name)
                                   .description(url)
                                   .editable(false)
                                   .build());

                // Logo loading starts while the list is built, keyed by the same raw id the row
                // uses.
                if (TextUtils.isEmpty(logo)==false) {
                    loadActionLogo(id, logo, enabled);
                }
                cur.moveToNext();
            }
            // The cursor is closed only after every row is read, and the list is returned even
            // when empty.
            cur.close();
            return actions;
        }

        /**
         * On a message, moves the selection back to lastFocusedPosition. After setActions replaces
         * the list during a drag, this puts focus on the position the picked row was moved to.
         */
        Handler reorderHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {
                setSelectedActionPosition(lastFocusedPosition);
                return true;
            }

        });

        /**
         * Removing a pending message first merges quick moves: three focus changes within 200 ms
         * give one reselection, 200 ms after the last. It writes nothing; priorities are written
         * in onDestroy.
         */
        public void scheduleReorderSave() {
            reorderHandler.removeMessages(1);
            reorderHandler.sendEmptyMessageDelayed(1, 200);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            // Builds the rows once, when the view is created. The drag then works on the live list
            // returned by getActions.
            actions.addAll(loadSourceActions());
        }

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance(getResources().getString(R.string.setting_sources_app_user_sort_title),
                    getResources().getString(R.string.setting_sources_app_user_sort_title_description),
                    getResources().getString(R.string.setting_sources_app_title),
                    AppCompatResources.getDrawable(getActivity(), R.drawable.ic_guideaction_source_sort));
        }

        @Override
        public void onDestroy() {
            // A pending reselection is removed first so the handler does not run after the
            // fragment is gone.
            reorderHandler.removeMessages(1);
            super.onDestroy();
            // Priority becomes the row's position: rows with ids 7, 3, 9 get priorities 0, 1, 2.
            // The top list orders by priority, so it follows this order after its rebuild.
            if (orderChanged) {
                SQLiteDatabase db=ChannelDatabase.getInstance(getActivity()).getReadableDatabase();
                for (Integer i=0; i<this.getActions().size(); i++) {
                    db.execSQL("UPDATE sources SET priority=? WHERE id_source=?", new String[] {String.valueOf(i), String.valueOf(this.getActions().get(i).getId())});
                }
                // Called only when the order was written, so leaving without a drop changes
                // nothing.
                ContentLoader.refreshAppRecommended();
            }
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            // The first click records the focused row's id and checks it. The next click drops
            // whichever row was picked and marks the order as changed.
            if (pendingSelectedId == -1) {
                pendingSelectedId = getActions().get(getSelectedActionPosition()).getId();
                action.setChecked(true);
            } else {
                pendingSelectedId = -1;
                action.setChecked(false);
                orderChanged=true;
            }
            // Redraws the clicked row so its check mark matches its state. The static flag is set
            // on every click, so the top list rebuilds when this screen closes.
            notifyActionChanged(findActionPositionById(action.getId()));
            needsRefresh = true;
        }

        @Override
        public void onGuidedActionFocused(GuidedAction action) {
            int currentFocusPosition = getSelectedActionPosition();

            // while an item is picked, moving the focus drags it along
            if (pendingSelectedId != -1 && lastFocusedPosition != currentFocusPosition) {
                List<GuidedAction> items = getActions();
                setActionsDiffCallback(diffCallback);
                // For example, with rows A, B, C and A picked at 0, moving focus to 1 swaps
                // positions 0 and 1, giving B, A, C, and focus stays on A at its new place.
                Collections.swap(items, lastFocusedPosition, currentFocusPosition);
                setActionsDiffCallback(null);
                // Passes the swapped list back to the fragment, which replaces its displayed rows;
                // the handler message then restores focus.
                setActions(items);
                scheduleReorderSave();
            }

            // Updated on every focus event, even with nothing picked, so a later pick drags from
            // the right place.
            lastFocusedPosition = currentFocusPosition;
        }

        @Override
        public void onResume() {
            super.onResume();
            // The selection is restored here, after the base resume.
            restoreSelection();
        }

        @Override
        public void onStart() {
            super.onStart();
            setContentDescription(R.string.setting_sources_app_user_sort_content_description);
        }
    }

    /**
     * Screen with one toggle row for the internal source. The value is kept in
     * SettingsPrefs.isShowApp rather than in the sources table.
     */
    public static class AppSourceEnableFragment extends BaseGuidedFragment {

        /**
         * Row 1 is passed to setActionIds on resume.
         */
        private int[] selectionOptions = new int[]{1};

        /**
         * The title is saved under source_name in the arguments. The guidance uses fixed strings
         * instead.
         */
        public static AppSourceEnableFragment newInstance(String title) {
            AppSourceEnableFragment fragmentEdit = new AppSourceEnableFragment();
            Bundle args = new Bundle();
            args.putString("source_name", title);
            fragmentEdit.setArguments(args);
            return fragmentEdit;
        }

        /**
         * Builds the version row and the toggle row with id 1. The On/Off description is filled in
         * onResume, so it shows the current preference each time this screen returns from the
         * choice dialog.
         */
        private List<GuidedAction> buildEnableActions() {
            FragmentActivity activity = getActivity();
            List<GuidedAction> actions = new ArrayList<>();

            actions.add(ApplicationBase.createVersionAction(activity));

            // When false, the toggle row is shown but disabled, so the preference cannot be
            // changed here.
            boolean itemEnabled = PlayerFeatures.isInternalItemEnabled();
            actions.add(new GuidedAction.Builder(activity)
                    .id(1L)
                    .icon(AppCompatResources.getDrawable(activity, R.drawable.ic_guideaction_source_enable))
                    .title(R.string.setting_sources_app_enable_title)
                    .hasNext(itemEnabled)
                    .enabled(itemEnabled)
                    .build());
            return actions;
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            ((ChevronActionsStylist)getGuidedActionsStylist()).setDefaultChevron(4);
            actions.addAll(buildEnableActions());
        }

        @NonNull
        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance(getResources().getString(R.string.setting_sources_app_internal_title),
                    getResources().getString(R.string.setting_sources_app_internal_title_description),
                    getResources().getString(R.string.setting_sources_app_title),
                    AppCompatResources.getDrawable(getActivity(), R.drawable.ic_guideaction_source_apps_internal));
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            Context context = getActivity();
            // Only id 1 has a case, so clicks on the version row do nothing.
            int actionId = (int) action.getId();
            ChoiceFragment choiceFragment;
            switch (actionId) {
                case 1:
                    // The dialog starts at the stored preference. Choice index 0 means On, which
                    // matches the label index used in onResume.
                    choiceFragment = ChoiceFragment.newToggleInstance(getResources().getString(R.string.setting_sources_app_internal_title),
                                   action.getTitle().toString(), getResources().getString(R.string.setting_sources_app_internal_title_description),
                                   getResources().getString(R.string.setting_sources_app_internal_content_description),
                                   R.drawable.ic_guideaction_source_enable, null,
                                   SettingsPrefs.isShowApp(context), null);

                    choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                        @Override
                        public void onChoiceSelected(int choice, Bundle state) {
                            // Choice 0 stores true and anything else false. The top list's
                            // needsRefresh is set so the internal icon tint updates on return.
                            boolean showApp=(choice == 0);
                            SettingsPrefs.setShowApp(context, showApp);
                            ContentLoader.refreshAppRecommended();
                            needsRefresh = true;
                            // The wider settings-refresh flag is raised after recommendations are
                            // refreshed, the same order the operator editor uses.
                            SettingsPrefs.flagRefreshNeeded();
                        }
                    });
                    GuidedStepSupportFragment.add(getFragmentManager(), choiceFragment);
                    break;
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // OptionLabels index 0 is On and 1 is Off, so isShowApp true shows index 0, matching
            // the choice mapping above.
            findActionById(1L)
                    .setDescription(OptionLabels.getOnOffLabels()[SettingsPrefs.isShowApp(getActivity()) ? 0 : 1]);
            setActionIds(selectionOptions);
        }

        @Override
        public void onStart() {
            super.onStart();
            setContentDescription(R.string.setting_sources_app_internal_content_description);
        }
    }

    /**
     * Editor for one type AO source. Only the enable toggle, login and password can change, and
     * each change is written to the database as soon as its dialog is accepted. onResume rebuilds
     * the rows from the stored row every time.
     */
    public static class OperatorSourceEditFragment extends BaseGuidedFragment  {
        /**
         * Filled by buildOperatorActions from the id_source argument, which the top list passes as
         * a positive id.
         */
        private Long sourceId;
        private boolean enabled;
        private Integer refreshHours;
        String sourceLogin;
        String sourcePassword;

        /**
         * Handed to setActionIds on every resume, as in the other screens.
         */
        private int[] selectionOptions = new int[]{1};

        /**
         * url is the description shown in the top list. It can be empty when URLs are hidden
         * there, which changes what parseCredentials sees below.
         */
        public static OperatorSourceEditFragment newInstance(long id, String name, String url, String logo) {
            OperatorSourceEditFragment fragmentEdit = new OperatorSourceEditFragment();
            Bundle args = new Bundle();
            args.putLong("id_source", id);
            args.putString("name", name);
            args.putString("url", url);
            args.putString("logo_url", logo);
            fragmentEdit.setArguments(args);
            return fragmentEdit;
        }

        private List<GuidedAction> buildOperatorActions() {
            FragmentActivity activity = getActivity();
            List<GuidedAction> actions = new ArrayList<>();
            actions.add(ApplicationBase.createVersionAction(activity));
            sourceId = getArguments().getLong("id_source");

            // Defaults used when no type AO row has this id: enabled on, 0 hours, empty login and
            // password.
            enabled = true;
            refreshHours = 0;
            sourceLogin = "";
            sourcePassword = "";

            // credentials embedded in the url take precedence over the stored ones
            Pair<String, String> result=SourceLoader.parseCredentials(getArguments().getString("url"));

            SQLiteDatabase db=ChannelDatabase.getInstance(getActivity()).getReadableDatabase();
            Cursor cur=db.rawQuery("SELECT enable, refreshDescription, login, password FROM sources WHERE type='AO' AND id_source=?", new String[] {sourceId.toString()});
            if (cur.moveToFirst()) {
                enabled=(cur.getInt(0)==1);
                // The column holds seconds and is shown as whole hours through integer division,
                // for example 5400 becomes 1.
                refreshHours=(cur.getInt(1)/3600);
                // When the url yields credentials, they replace the stored login and password for
                // display, and the rows below are disabled so they cannot be edited.
                sourceLogin=(result==null?cur.getString(2): result.first);
                sourcePassword=(result==null?cur.getString(3):result.second);
            }
            cur.close();

            // Whether the toggle appears and whether it can be used are separate flags, so the
            // toggle may be shown disabled.
            boolean enableShown=PlayerFeatures.isOperatorEnableAllowed();
            boolean enableEnabled=PlayerFeatures.isOperatorEnableActive();
            if (enableShown) {
                actions.add(new GuidedAction.Builder(activity)
                            .id(1L)
                            .icon(AppCompatResources.getDrawable(activity, R.drawable.ic_guideaction_source_enable))
                            .title(getResources().getString(R.string.setting_sources_app_enable_title))
                            .description(getString(enabled?R.string.on:R.string.off))
                            .enabled(enableEnabled)
                            .build());
            }

            // The refresh period is shown as hours but this row is always disabled here, so it
            // cannot be changed on this screen.
            actions.add(new GuidedAction.Builder(activity)
                    .id(2L)
                    .icon(AppCompatResources.getDrawable(activity, R.drawable.ic_guideaction_source_refresh))
                    .title(getResources().getString(R.string.setting_sources_app_refresh_title))
                    .description(refreshHours.toString())
                    .enabled(false)
                    .build());

            // The whole authentication block, including rows 3 and 4, exists only when this flag
            // is true, so setLogin and setPassword rely on it.
            if (PlayerFeatures.isOperatorAuthAllowed()) {
                actions.add(new GuidedAction.Builder(activity)
                                    .id(-Long.MAX_VALUE)
                                    .title(getString(R.string.setting_auth_group).toUpperCase()+":")
                                    .build());

                // Built without an id, so no switch case matches. It only shows the fixed base
                // auth type.
                actions.add(new GuidedAction.Builder(activity)
                                    .icon( AppCompatResources.getDrawable(activity, R.drawable.ic_guideaction_source_auth_type))
                                    .title(activity.getString(R.string.setting_sources_authtype_title))
                                    .description(activity.getString(R.string.auth_type_base))
                                    .enabled(false)
                                    .build());

                // Editable only when the source is enabled and parseCredentials found nothing in
                // the url. Credentials from the url therefore cannot be overwritten here.
                actions.add(new GuidedAction.Builder(activity)
                                    .id(3L)
                                    .icon(AppCompatResources.getDrawable(activity, R.drawable.ic_guideaction_source_auth_login))
                                    .title(getResources().getString(R.string.setting_sources_authlogin_title))
                                    .description(getLoginDisplay())
                                    .enabled(enabled && result==null)
                                    .build());

                actions.add(new GuidedAction.Builder(activity)
                                    .id(4L)
                                    .icon(AppCompatResources.getDrawable(activity, R.drawable.ic_guideaction_source_auth_pass))
                                    .title(getResources().getString(R.string.setting_sources_authpassword_title))
                                    .description(getPasswordDisplay())
                                    .enabled(enabled && result==null)
                                    .build());

                // Shows the not-defined label and is always disabled.
                actions.add(new GuidedAction.Builder(activity)
                                    .icon( AppCompatResources.getDrawable(activity, R.drawable.ic_guideaction_source_auth_key))
                                    .title(activity.getString(R.string.setting_sources_authkey_title))
                                    .description(getActivity().getResources().getString(R.string.not_define))
                                    .enabled(false)
                                    .build());

            }

            return actions;
        }

        /**
         * Updates the field, the row text and its redraw together. Row 3 must exist, which holds
         * whenever its dialog could be opened.
         */
        public void setLogin(String login) {
            sourceLogin=login;
            findActionById(3L).setDescription(getLoginDisplay());
            notifyActionChanged(findActionPositionById(3L));
        }

        public void setPassword(String password) {
            sourcePassword=password;
            findActionById(4L).setDescription(getPasswordDisplay());
            notifyActionChanged(findActionPositionById(4L));
        }

        public String getLogin() {
            return sourceLogin;
        }

        /**
         * Empty or null logins show the not-defined string instead of a blank description.
         */
        public String getLoginDisplay() {
            if (TextUtils.isEmpty(sourceLogin)==false) {
                return sourceLogin;
            } else {
                return getActivity().getResources().getString(R.string.not_define);
            }
        }

        public String getPassword() {
            return sourcePassword;
        }

        /**
         * The stored password itself becomes the row description when it is not empty.
         */
        public String getPasswordDisplay() {
            if (TextUtils.isEmpty(sourcePassword)==false) {
                return sourcePassword;
            } else {
                return getActivity().getResources().getString(R.string.not_define);
            }
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            ((ChevronActionsStylist)getGuidedActionsStylist()).setDefaultChevron(1);
            ((ChevronActionsStylist)getGuidedActionsStylist()).setChevronForIds(0, new int[] {1});
            // The rows are built here once and built again in every onResume.
            actions.addAll(buildOperatorActions());
        }

        @NonNull
        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance(getArguments().getString("name"),
                    getString(R.string.setting_sources_app_operator_edit_title_description),
                    getString(R.string.setting_sources_app_title),
                    AppCompatResources.getDrawable(getActivity(), R.drawable.ic_guideaction_source_apps_cloud));
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            FragmentManager fragmentManager;
            Context context = getActivity();
            // Without this test the header's id would cast to 1 and open the enable toggle.
            if (action.getId() == -Long.MAX_VALUE) return; // group header
            int actionId = (int) action.getId();
            switch (actionId) {
                case 1: {
                    // Keeps the enabled state from when the dialog opened, so the listener
                    // compares against what was shown, not a value changed later.
                    Boolean prevEnabled = new Boolean(enabled);
                    // The toggle's title copies the text currently in the guidance title, which is
                    // the source name from the arguments.
                    ChoiceFragment choiceFragment = ChoiceFragment.newToggleInstance(getGuidanceStylist().getTitleView().getText().toString(),
                            getResources().getString(R.string.setting_sources_app_enable_title),
                            getResources().getString(R.string.setting_sources_app_enable_title_description),
                            getResources().getString(R.string.setting_sources_app_enable_content_description),
                            R.drawable.ic_guideaction_source_enable,
                            null,
                            enabled,
                            null);
                    choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                        @Override
                        public void onChoiceSelected(int i, Bundle bundle) {
                            // Choice 0 means on and maps to 1. Other choices map to 0.
                            int enable=(i==0?1:0);
                            // Writes only on a real change: choosing On for a source already on
                            // does no database work and raises no refresh flags.
                            if ((prevEnabled ? 1 : 0)!=enable) {
                                SQLiteDatabase db = ChannelDatabase.getInstance(getActivity()).getWritableDatabase();
                                ContentValues cv = new ContentValues();
                                cv.put("enable", enable);
                                // The update is limited to type AO rows with this id. It uses the
                                // writable database, unlike the reads above.
                                db.update("sources", cv, "id_source=? AND type='AO'", new String[]{sourceId.toString()});
                                needsRefresh=true;
                                ContentLoader.refreshAppRecommended();
                                SettingsPrefs.flagRefreshNeeded();
                            }
                        }
                    });

                    fragmentManager = getFragmentManager();
                    GuidedStepSupportFragment.add(fragmentManager, choiceFragment);
                    break;
                }
                case 3:
                    // Any input is accepted. accept updates the row and writes the login at once,
                    // unlike AppSourceEditFragment, which keeps edits until Apply.
                    DialogHelper.showSingleInputDialog(context, context.getString(R.string.login), context.getString(R.string.login_description),
                                                       "", context.getResources().getString(R.string.save),
                                                       context.getResources().getString(R.string.cancel),
                                                       getLogin(),
                                                       new DialogHelper.InputCallback() {
                                                           @Override
                                                           public boolean validate(String login) {
                                                               return true;
                                                           }
                                                           @Override
                                                           public void accept(String login) {
                                                               setLogin(login);
                                                               ContentValues cv=new ContentValues();
                                                               cv.put("login", login);
                                                               // The row is matched by id_source only, with no type
                                                               // condition, unlike the enable update.
                                                               ChannelDatabase.getInstance(getActivity()).getWritableDatabase().update("sources", cv, "id_source="+String.valueOf(sourceId), null);
                                                               SettingsPrefs.flagRefreshNeeded();
                                                           }
                                                           @Override
                                                           public void onCancel() {
                                                           }
                                                       });
                    break;
                case 4:
                    // Same flow as the login dialog: any text is accepted, the row is updated, the
                    // column is written at once and the settings refresh flag is raised.
                    DialogHelper.showSingleInputDialog(context, context.getString(R.string.password), context.getString(R.string.password_description),
                                                       "", context.getResources().getString(R.string.save),
                                                       context.getResources().getString(R.string.cancel),
                                                       getPassword(),
                                                       new DialogHelper.InputCallback() {
                                                           @Override
                                                           public boolean validate(String password) {
                                                               return true;
                                                           }
                                                           @Override
                                                           public void accept(String password) {
                                                               setPassword(password);
                                                               ContentValues cv=new ContentValues();
                                                               cv.put("password", password);
                                                               ChannelDatabase.getInstance(getActivity()).getWritableDatabase().update("sources", cv, "id_source="+String.valueOf(sourceId), null);
                                                               SettingsPrefs.flagRefreshNeeded();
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
            // Rebuilding from the database on each resume resets the fields and disabled states to
            // the stored row, including after the toggle dialog closes.
            setActions(buildOperatorActions());
            setActionIds(selectionOptions);
            String logo=getArguments().getString("logo_url");
            // Only a non-empty logo argument replaces the default cloud icon in the guidance
            // panel.
            if (TextUtils.isEmpty(logo)==false) {
                ImageLoader.getInstance().load(logo, getGuidanceStylist().getIconView());
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // Each resume already rebuilds the rows, so onStart only sets the content description.
            setContentDescription(R.string.setting_sources_app_operator_edit_content_description);
        }
    }

    /**
     * Editor for one type AU source, also used to create one. Edits go into fields and row
     * descriptions and are written to the sources table only by the Apply or Delete buttons.
     */
    public static class AppSourceEditFragment extends BaseGuidedFragment {
        /**
         * Holds the id being edited, or for a new source the id from ChannelDatabase.nextSourceId.
         * For that reason isNewSource reads the argument instead.
         */
        Long sourceId;
        String sourceUrl;
        boolean sourceEnabled;
        /**
         * Whole hours. Converted to seconds only when saved, and to hours when loaded.
         */
        Integer refreshHours;
        String sourceLogin;
        String sourcePassword;
        private int[] selectionOptions = new int[]{1};

        /**
         * id 0 marks a new source. name is used only as the guidance title of an existing source.
         */
        public static AppSourceEditFragment newInstance(long id, String name, String logo) {
            AppSourceEditFragment fragmentEdit = new AppSourceEditFragment();
            Bundle args = new Bundle();
            args.putLong("id_source", id);
            args.putString("source_name", name);
            args.putString("logo_url", logo);
            fragmentEdit.setArguments(args);
            return fragmentEdit;
        }

        /**
         * True while the Apply, Delete or Paste button has focus. It is set in
         * onGuidedActionFocused and reset in onCreateActions.
         */
        public boolean buttonFocused=false;

        /**
         * Resets every field before loading, so a new source starts with empty values and a source
         * that is not found keeps the defaults.
         */
        private List<GuidedAction> buildEditActions() {
            Context context = getActivity();
            List<GuidedAction> actions = new ArrayList<>();

            actions.add(ApplicationBase.createVersionAction(context));

            SQLiteDatabase db = ChannelDatabase.getInstance(context).getReadableDatabase();

            sourceEnabled = true;
            sourceId = getArguments().getLong("id_source");
            refreshHours = 0;
            String sourceName="";
            sourceUrl="";
            sourceLogin="";
            sourcePassword="";

            boolean loaded=false;
            if (isNewSource()) {
                sourceId = ChannelDatabase.nextSourceId(context);
                // The default name is the manual-source string plus " #" and the id; id 5 gives
                // the string followed by " #5".
                sourceName = getString(R.string.source_app_manual).concat(" #").concat(sourceId.toString());
            } else {
                // Only type AU rows with this id are read. If none is found, the defaults above
                // stay in place.
                Cursor cur=db.rawQuery("SELECT * from sources WHERE type=? AND id_source=?",
                        new String[]{"AU", sourceId.toString()});
                if (cur.moveToFirst()) {
                    sourceName = cur.getString(cur.getColumnIndex("name"));
                    sourceUrl = cur.getString(cur.getColumnIndex("url"));
                    sourceLogin = cur.getString(cur.getColumnIndex("login"));
                    sourcePassword = cur.getString(cur.getColumnIndex("password"));
                    sourceEnabled = cur.getInt(cur.getColumnIndex("enable")) == 1 ? true : false;
                    refreshHours = cur.getInt(cur.getColumnIndex("refreshDescription")) / 3600;
                    // A positive last_modifed unlocks the name row. Rows created here are inserted
                    // with 0, so their name stays locked until that column is set elsewhere.
                    long modifed=cur.getLong(cur.getColumnIndex("last_modifed"));

                    if (modifed>0) {
                        loaded=true;
                    }
                }
                cur.close();
            }

            // A new source always gets a shown and enabled toggle. Existing sources depend on the
            // two feature flags.
            boolean enableShown=isNewSource() || PlayerFeatures.isEnableActionAllowed();
            boolean enableEnabled=isNewSource() || PlayerFeatures.isUserEnableAllowed();

            if (enableShown) {
                actions.add(new GuidedAction.Builder(context)
                                   .id(1L)
                                   .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_enable))
                                   .title(getResources().getString(R.string.setting_sources_app_enable_title))
                                   .description(getString(sourceEnabled?R.string.on:R.string.off))
                                   .enabled(enableEnabled)
                                   .build());
            }

            // Refresh hours row with id 4. Like the data rows, it is usable only while the source
            // is enabled.
            actions.add(new GuidedAction.Builder(context)
                               .id(4L)
                               .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_refresh))
                               .title(getResources().getString(R.string.setting_sources_app_refresh_title))
                               .description(refreshHours.toString())
                               .enabled(sourceEnabled)
                               .build());

            actions.add(new GuidedAction.Builder(context)
                               .id(-Long.MAX_VALUE)
                               .title(getString(R.string.setting_datasource_group).toUpperCase()+":")
                               .build());

            // The name shown here is also the value Apply saves, read back through
            // getActionDescription(2L).
            actions.add(new GuidedAction.Builder(context)
                               .id(2L)
                               .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_name))
                               .title(getResources().getString(R.string.setting_sources_app_name_title))
                               .description(sourceName)
                               .enabled(loaded && sourceEnabled)
                               .build());

            // getUrlDisplay may return null, which leaves the row with only a title when URLs are
            // hidden.
            actions.add(new GuidedAction.Builder(context)
                               .id(3L)
                               .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_url))
                               .title(getResources().getString(R.string.setting_sources_app_url_title))
                               .description(getUrlDisplay())
                               .enabled(sourceEnabled)
                               .build());

            // Row 7 picks a json file to use directly as the URL. Row 8 copies a chosen file into
            // saved app storage first.
            actions.add(new GuidedAction.Builder(context)
                                .id(7L)
                                .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_file))
                                .title(getResources().getString(R.string.setting_sources_app_sourceselectfile_title))
                                .description(getResources().getString(R.string.setting_sources_app_sourceselectfile_title_description))
                                .enabled(sourceEnabled)
                                .build());

            actions.add(new GuidedAction.Builder(context)
                                .id(8L)
                                .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_file_clone))
                                .title(getResources().getString(R.string.setting_sources_app_sourcecopyfile_title))
                                .description(getResources().getString(R.string.setting_sources_app_sourcecopyfile_title_description))
                                .enabled(sourceEnabled)
                                .build());

            // Rows 5 and 6 exist only under this flag. That is why Apply, the toggle listener and
            // updateAuthFields check them for null before use.
            if (PlayerFeatures.isUserAuthAllowed()) {
                actions.add(new GuidedAction.Builder(context)
                                    .id(-Long.MAX_VALUE)
                                    .title(getString(R.string.setting_auth_group).toUpperCase()+":")
                                    .build());

                actions.add(new GuidedAction.Builder(context)
                                    .icon( AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_auth_type))
                                    .title(context.getString(R.string.setting_sources_authtype_title))
                                    .description(context.getString(R.string.auth_type_base))
                                    .enabled(false)
                                    .build());

                actions.add(new GuidedAction.Builder(context)
                                    .id(5L)
                                    .icon( AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_auth_login))
                                    .title(getResources().getString(R.string.setting_sources_authlogin_title))
                                    .description(getLoginDisplay())
                                    .enabled(sourceEnabled)
                                    .build());

                actions.add(new GuidedAction.Builder(context)
                                    .id(6L)
                                    .icon( AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_auth_pass))
                                    .title(getResources().getString(R.string.setting_sources_authpassword_title))
                                    .description(getPasswordDisplay())
                                    .enabled(sourceEnabled)
                                    .build());

                actions.add(new GuidedAction.Builder(context)
                                    .title(context.getString(R.string.setting_sources_authkey_title))
                                    .icon( AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_auth_key))
                                    .description(getActivity().getResources().getString(R.string.not_define))
                                    .enabled(false)
                                    .build());
            }

            return actions;
        }

        /**
         * Reads the argument because sourceId itself is replaced with a fresh id when the source
         * is new.
         */
        private boolean isNewSource() {
            return getArguments().getLong("id_source") == 0;
        }

        /**
         * Returns the row's description as a string, or "" when it is null. The row must exist,
         * because findActionById is used without a null check.
         */
        public String getActionDescription(long id) {
            CharSequence res=findActionById(id).getDescription();
            if (res!=null) {
                return res.toString();
            } else {
                return "";
            }
        }

        /**
         * Changes the row and redraws it. Apply reads the new text later, so for row 2 this is
         * where the name edit is kept.
         */
        public void setActionDescription(long id, String description) {
            findActionById(id).setDescription(description);
            notifyActionChanged(findActionPositionById(id));
        }

        public void setLogin(String login) {
            sourceLogin=login;
            findActionById(5L).setDescription(getLoginDisplay());
            notifyActionChanged(findActionPositionById(5L));
        }

        public void setPassword(String password) {
            sourcePassword=password;
            findActionById(6L).setDescription(getPasswordDisplay());
            notifyActionChanged(findActionPositionById(6L));
        }

        /**
         * URLs from paste, typing or file selection all pass through here. The row shows the
         * not-defined label for an empty URL, or nothing when URLs are hidden.
         */
        public void setUrl(String url) {
            sourceUrl=url;
            findActionById(3L).setDescription(getUrlDisplay());
            notifyActionChanged(findActionPositionById(3L));
        }

        public String getLogin() {
            return sourceLogin;
        }

        public String getLoginDisplay() {
            if (TextUtils.isEmpty(sourceLogin)==false) {
                return sourceLogin;
            } else {
                return getActivity().getResources().getString(R.string.not_define);
            }
        }

        public String getPassword() {
            return sourcePassword;
        }

        public String getPasswordDisplay() {
            if (TextUtils.isEmpty(sourcePassword)==false) {
                return sourcePassword;
            } else {
                return getActivity().getResources().getString(R.string.not_define);
            }
        }

        public String getUrl() {
            return sourceUrl;
        }

        /**
         * Returns null when user URLs are hidden, otherwise the URL or the not-defined label.
         */
        public String getUrlDisplay() {
            if (!PlayerFeatures.isUserUrlShown()) return null;

            if (TextUtils.isEmpty(sourceUrl)==false) {
                return sourceUrl;
            } else {
                return getActivity().getResources().getString(R.string.not_define);
            }
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            ((ChevronActionsStylist)getGuidedActionsStylist()).setDefaultChevron(1);
            ((ChevronActionsStylist)getGuidedActionsStylist()).setChevronForIds(8, new int[] {1});
            ((ChevronActionsStylist)getGuidedActionsStylist()).setChevronForIds(5, new int[] {7, 8});
            actions.addAll(buildEditActions());
            // The list rebuild puts focus back on the rows, so this flag starts false.
            buttonFocused=false;
        }

        @Override
        public void onCreateButtonActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            actions.add(new GuidedAction.Builder(getActivity())
                              .id(10L)
                              .title(getString(R.string.apply))
                              .build());
            if (!isNewSource()) {
                actions.add(new GuidedAction.Builder(getActivity())
                                  .id(11L)
                                  .title(getString(R.string.del))
                                  .build());
            } else {
                if (CommonUtils.clipboardHasText(getActivity())) {
                    actions.add(new GuidedAction.Builder(getActivity())
                                .id(12L)
                                .title(getString(R.string.paste))
                                .build());
                }
            }
        }

        @Override
        public GuidedActionsStylist onCreateButtonActionsStylist() {
            return new ButtonActionsStylist();
        }

        @NonNull
        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            // Same test as isNewSource, picking the add or edit title and description.
            boolean newSource=(getArguments().getLong("id_source") == 0);
            return new GuidanceStylist.Guidance(newSource ? getString(R.string.setting_sources_app_user_add_title)
                                                          : getArguments().getString("source_name"),
                    getString(newSource ? R.string.setting_sources_app_user_add_title_description
                                        : R.string.setting_sources_app_user_edit_title_description),
                    getString(R.string.setting_sources_app_title),
                    AppCompatResources.getDrawable(getActivity(), R.drawable.ic_guideaction_source_apps_manual));
        }


        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            Context context = getActivity();
            // Opened for every click, though only Apply and Delete write through it.
            SQLiteDatabase db=ChannelDatabase.getInstance(getActivity()).getWritableDatabase();
            BaseGuidedFragment nextFragment;
            String guidanceTitle = getGuidanceStylist().getTitleView().getText().toString();
            FileBrowserFragment fileChooserFragment;
            ContentValues cv;
            // Header rows would otherwise cast to 1 and open the enable toggle.
            if (action.getId() == -Long.MAX_VALUE) return; // group header
            switch ((int) action.getId()) {
                case 10:
                    // Checks stop at the first failure: a duplicate URL (new sources only), then
                    // an empty name, then a URL that isPlayableSource rejects. Each failure shows
                    // a toast and moves the selection.
                    if (isNewSource() && EpgDatabase.hasUrl(context, getUrl())) {
                        ToastUtils.showErrorRes(getActivity(), R.string.source_url_exist);
                        setSelectedActionPosition(1);
                    } else {
                        if (TextUtils.isEmpty(getActionDescription(2L))) {
                            ToastUtils.showErrorRes(getActivity(), R.string.empty_app_name);
                            setSelectedActionPosition(1);
                        } else {
                            if (CommonUtils.isPlayableSource(getUrl()) == false) {
                                ToastUtils.showErrorRes(getActivity(), R.string.empty_app_url);
                                setSelectedActionPosition(2);
                            } else {
                                // Insert or update happens in one non-exclusive transaction,
                                // committed only if setTransactionSuccessful is reached.
                                db.beginTransactionNonExclusive();
                                try {
                                    cv = new ContentValues();
                                    cv.put("name", getActionDescription(2L));
                                    cv.put("url", getUrl());
                                    cv.put("enable", sourceEnabled);
                                    // Hours become seconds, for example 2 is stored as 7200,
                                    // matching the division by 3600 used when loading.
                                    cv.put("refreshDescription", refreshHours * 3600);

                                    // Login and password are saved only when their rows exist.
                                    // When the auth rows are hidden, an update leaves the stored
                                    // credentials as they were.
                                    if (findActionById(5L)!=null) cv.put("login", getLogin());
                                    if (findActionById(6L)!=null) cv.put("password", getPassword());

                                    // A new row gets type AU, last_modifed 0, visible 1 and
                                    // priority sourceId + 1000; id 7 gives 1007. It is placed by
                                    // that value until the sort screen rewrites priorities.
                                    if (isNewSource()) {
                                        cv.put("last_modifed", 0);
                                        cv.put("type", "AU");
                                        cv.put("id_source", sourceId);
                                        cv.put("visible", 1);
                                        cv.put("priority", sourceId + 1000);
                                        db.insert("sources", null, cv);
                                    } else {
                                        db.update("sources", cv, "id_source=? AND type=?", new String[]{sourceId.toString(), "AU"});
                                    }

                                    db.setTransactionSuccessful();
                                } finally {
                                    // The finally block ends the transaction and raises the
                                    // refresh flag even if the write threw.
                                    // ContentLoader.isConnected is called only for URLs that
                                    // isStreamUrl accepts.
                                    Log.w("VEGAPLAY:FSourcesApp","New/update source APP "+sourceId);
                                    db.endTransaction();
                                    SettingsPrefs.flagRefreshNeeded();
                                    if (CommonUtils.isStreamUrl(getUrl())) {
                                        ContentLoader.isConnected();
                                    }
                                }
                                // Runs only if the write did not throw: the top list is marked for
                                // rebuild, this screen closes and recommendations refresh.
                                needsRefresh = true;
                                getFragmentManager().popBackStack();
                                ContentLoader.refreshAppRecommended();
                            }
                        }
                    }
                    break;
                case 11:
                    // Deletes only the type AU row with this id, inside its own transaction. The
                    // screen then closes and the top list is marked for rebuild.
                    db.beginTransactionNonExclusive();
                    try {
                        db.delete("sources", "id_source=? AND type=?", new String[] {sourceId.toString(), "AU"});
                        db.setTransactionSuccessful();
                    } finally {
                        Log.w("VEGAPLAY:FSourcesApp","Delete EPG: "+sourceId);
                        db.endTransaction();
                    }

                    needsRefresh = true;
                    ContentLoader.refreshAppRecommended();
                    getFragmentManager().popBackStack();
                    break;
                case 12:
                    // The clipboard is checked again because its content may have changed since
                    // the Paste button was created.
                    if (CommonUtils.clipboardHasText(context)) {
                        setUrl(CommonUtils.getClipboardText(context));
                    }
                    break;
                case 4:

                    // Opens a numeric input prefilled with the current hours. The value is kept
                    // only in memory and row 4 until Apply.
                    DialogHelper.showSingleInputDialog(context, context.getString(R.string.setting_sources_app_refresh_title), context.getString(R.string.setting_sources_app_refresh_title_description),
                            "", context.getResources().getString(R.string.save),
                            context.getResources().getString(R.string.cancel),
                            String.valueOf(refreshHours),
                            InputType.TYPE_CLASS_NUMBER,
                            new DialogHelper.InputCallback() {
                                @Override
                                public boolean validate(String period) {
                                    return true;
                                }
                                @Override
                                public void accept(String period) {
                                    try {
                                        // Text that does not parse becomes 0, for example an empty
                                        // entry. Either way the row shows the stored value.
                                        refreshHours = Integer.parseInt(period);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        refreshHours = 0;
                                    }
                                    setActionDescription(4L, String.valueOf(refreshHours));
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                    break;
                case 3:
                    // Here validate rejects any text isPlayableSource refuses and shows a toast.
                    // Accepted URLs go through setUrl and then updateAuthFields.
                    DialogHelper.showSingleInputDialog(context, context.getString(R.string.setting_sources_app_url_title), context.getString(R.string.setting_sources_app_url_title_description),
                                                       "", context.getResources().getString(R.string.save),
                                                       context.getResources().getString(R.string.cancel),
                                                       getUrl(),
                                                       InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                                                       new DialogHelper.InputCallback() {
                                                           @Override
                                                           public boolean validate(String url) {
                                                               if (CommonUtils.isPlayableSource(url)==false) {
                                                                   ToastUtils.showErrorRes(context, R.string.toast_notvalid_urlorfile);
                                                                   return false;
                                                               } else {
                                                                   return true;
                                                               }
                                                           }
                                                           @Override
                                                           public void accept(String url) {
                                                               if (CommonUtils.isStreamUrl(url))
                                                                   ContentLoader.isConnected();

                                                               setUrl(url);
                                                               // Re-reads credentials from the new URL, so
                                                               // URL-embedded credentials can replace the login and
                                                               // password rows.
                                                               updateAuthFields(true);
                                                           }
                                                           @Override
                                                           public void onCancel() {

                                                           }
                                                       });
                    break;
                case 2:

                    // The current name comes from row 2's description, and accept writes the new
                    // name back there for Apply to read.
                    DialogHelper.showSingleInputDialog(context, context.getString(R.string.setting_sources_app_name_title), context.getString(R.string.setting_sources_app_name_title_description),
                            "", context.getResources().getString(R.string.save),
                            context.getResources().getString(R.string.cancel),
                            getActionDescription(2L),
                            new DialogHelper.InputCallback() {
                                @Override
                                public boolean validate(String url) {
                                    return true;
                                }
                                @Override
                                public void accept(String name) {
                                    setActionDescription(2L, name);
                                }
                                @Override
                                public void onCancel() {

                                }
                            });
                    break;
                case 5:
                    // Only the field and row 5 change here. Nothing is written until Apply, unlike
                    // the operator editor.
                    DialogHelper.showSingleInputDialog(context, context.getResources().getString(R.string.login), context.getResources().getString(R.string.login_description),
                            "", context.getResources().getString(R.string.save),
                            context.getResources().getString(R.string.cancel),
                            getLogin(),
                            new DialogHelper.InputCallback() {
                                @Override
                                public boolean validate(String login) {
                                    return true;
                                }
                                @Override
                                public void accept(String login) {
                                    setLogin(login);
                                }
                                @Override
                                public void onCancel() {

                                }
                            });
                    break;
                case 6:
                    // Same as the login dialog for row 6: kept in memory until Apply saves it.
                    DialogHelper.showSingleInputDialog(context, context.getString(R.string.password), context.getString(R.string.password_description),
                            "", context.getResources().getString(R.string.save),
                            context.getResources().getString(R.string.cancel),
                            getPassword(),
                            new DialogHelper.InputCallback() {
                                @Override
                                public boolean validate(String password) {
                                    return true;
                                }
                                @Override
                                public void accept(String password) {
                                    setPassword(password);
                                }
                                @Override
                                public void onCancel() {

                                }
                            });
                    break;
                case 7:
                    // Opens a json file browser starting from the current URL. A picked file's
                    // path becomes the URL only if isValidSource accepts it.
                    ToastUtils.showWarningRes(context, R.string.toast_load_from_file);
                    fileChooserFragment = FileBrowserFragment.newInstance(getGuidanceStylist().getTitleView().getText().toString(),
                            getString(R.string.setting_sources_app_sourceselectfile_title),
                            getString(R.string.setting_sources_app_sourceselectfile_title_description),
                            getString(R.string.setting_sources_app_sourceselectfile_content_description),
                            "json",
                            sourceUrl);
                    nextFragment = fileChooserFragment;
                    fileChooserFragment.setFileSelectListener(new FileBrowserFragment.FileSelectListener() {
                        @Override
                        public void onFileSelected(File folder, FileBrowser.FileEntry file) {

                            // The path is the folder's string form plus a slash and the file name.
                            String url=folder.toString()+"/"+file.getName();
                            if (CommonUtils.isValidSource(url)==false) {
                                ToastUtils.showErrorRes(context, R.string.toast_notvalid_urlorfile);
                            } else {
                                // The browser is closed before setUrl so the URL row is updated on
                                // this screen's list.
                                getFragmentManager().popBackStack();
                                setUrl(url);
                            }
                        }
                        @Override
                        public void onFileLongSelected(File folder, FileBrowser.FileEntry folder2) {

                        }
                    });
                    GuidedStepSupportFragment.add(getFragmentManager(), nextFragment);
                    break;
                case 8:
                    // Same json browser, starting from an empty path. The picked file is copied
                    // into saved app storage, and the copy's path becomes the URL.
                    fileChooserFragment = FileBrowserFragment.newInstance(getGuidanceStylist().getTitleView().getText().toString(),
                            getString(R.string.setting_sources_app_sourcecopyfile_title),
                            getString(R.string.setting_sources_app_sourcecopyfile_title_description),
                            getString(R.string.setting_sources_app_sourcecopyfile_content_description),
                            "json",
                            "");

                    nextFragment = fileChooserFragment;
                    fileChooserFragment.setFileSelectListener(new FileBrowserFragment.FileSelectListener() {
                        @Override
                        public void onFileSelected(File folder, FileBrowser.FileEntry file) {
                            String url=folder.toString()+"/"+file.getName();
                            if (CommonUtils.isValidSource(url)==false) {
                                ToastUtils.showErrorRes(context, R.string.toast_notvalid_urlorfile);
                            } else {
                                getFragmentManager().popBackStack();
                                String fn=file.getName();
                                File src=new File(folder, fn);
                                String ext=StringUtils.getExtension(fn);
                                // With extension json, list.json becomes list-copy{s}.json. The
                                // loop below tries list-copy1.json, list-copy2.json and so on.
                                String targetFn=fn.replace(".".concat(ext), "-copy{s}.".concat(ext));

                                // pick the first free "-copyN" name
                                boolean cont=true;
                                Integer k=1;
                                String name="";
                                File dest=null;
                                // Each step asks StorageFiles.getSavedAppFile for the candidate
                                // and copies into the first one that does not exist yet. k keeps
                                // counting, but the loop ends after that copy.
                                while (cont) {
                                    name=targetFn.replace("{s}", k.toString());
                                    dest=StorageFiles.getSavedAppFile(name);
                                    if (dest.exists()==false) {
                                        cont=false;
                                        CommonUtils.copyFile(src, dest);
                                    }
                                    k++;
                                }

                                // dest holds the free target found by the loop, so the URL points
                                // at the new copy rather than the original file.
                                if (dest!=null) {
                                    setUrl(dest.getAbsolutePath());
                                }
                            }
                        }
                        @Override
                        public void onFileLongSelected(File folder, FileBrowser.FileEntry folder2) {

                        }
                    });
                    GuidedStepSupportFragment.add(getFragmentManager(), nextFragment);
                    break;
                // Only changes the sourceEnabled field and row states. The stored enable column
                // changes on Apply, and the toggle text is refreshed in onResume.
                case 1:
                    ChoiceFragment choiceFragment = ChoiceFragment.newToggleInstance(guidanceTitle,
                            getResources().getString(R.string.setting_sources_app_enable_title),
                            getResources().getString(R.string.setting_sources_app_enable_title_description),
                            getResources().getString(R.string.setting_sources_app_enable_content_description),
                            R.drawable.ic_guideaction_source_enable,
                            null,
                            sourceEnabled,
                            null);
                    choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                        @Override
                        public void onChoiceSelected(int i, Bundle bundle) {
                            // Choice 0 means on. Rows 2, 3, 4, 7 and 8 are always built, so they
                            // are changed without null checks.
                            sourceEnabled = (i == 0);
                            findActionById(2L).setEnabled(sourceEnabled);
                            findActionById(3L).setEnabled(sourceEnabled);
                            findActionById(4L).setEnabled(sourceEnabled);
                            // Rows 5 and 6 exist only when isUserAuthAllowed was true during the
                            // build, so both are null-checked.
                            GuidedAction loginAction = findActionById(5L);
                            if (loginAction != null) {
                                loginAction.setEnabled(sourceEnabled);
                            }
                            findActionById(7L).setEnabled(sourceEnabled);
                            findActionById(8L).setEnabled(sourceEnabled);
                            GuidedAction passwordAction = findActionById(6L);
                            if (passwordAction != null) {
                                passwordAction.setEnabled(sourceEnabled);
                            }
                        }
                    });
                    GuidedStepSupportFragment.add(getFragmentManager(), choiceFragment);
                    break;
            }
        }

        @Override
        public void onGuidedActionFocused(GuidedAction action) {
            // The base handling runs first. The flag then records whether the focused item is one
            // of the three buttons.
            super.onGuidedActionFocused(action);
            long id=action.getId();
            buttonFocused=(id==10L || id==11L || id==12L);
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();

            // Row 1 is missing when the toggle is not shown, so the On/Off label is set only if it
            // exists. It follows sourceEnabled, index 0 for on.
            GuidedAction ait=findActionById(1L);
            if (ait!=null) {
                ait.setDescription(OptionLabels.getOnOffLabels()[sourceEnabled ? 0 : 1]);
                notifyActionChanged(findActionPositionById(1L));
            }

            setActionIds(selectionOptions);

            // Only a non-empty logo argument replaces the default manual icon in the guidance
            // panel.
            String logo=getArguments().getString("logo_url");
            if (TextUtils.isEmpty(logo)==false) {
                ImageLoader.getInstance().load(logo, getGuidanceStylist().getIconView());
            }
        }

        /**
         * Does nothing unless both auth rows exist and both login and password are non-empty.
         */
        private void updateAuthFields(boolean setUp) {
            GuidedAction ceAuthLogin = findActionById(5L);
            GuidedAction ceAuthPassword = findActionById(6L);
            if (ceAuthLogin!=null && ceAuthPassword!=null) {
                if (!TextUtils.isEmpty(getLogin()) && !TextUtils.isEmpty(getPassword())) {
                    // check for exists auth parameters in url string with high priority
                    Pair<String, String> result=SourceLoader.parseCredentials(getUrl());
                    boolean enabled=true;
                    // If parseCredentials finds credentials, they overwrite login and password and
                    // both rows are disabled. Otherwise both rows are enabled again.
                    if (result!=null) {
                        setLogin(result.first);
                        setPassword(result.second);
                        enabled=false;
                    }
                    ceAuthLogin.setEnabled(enabled);
                    ceAuthPassword.setEnabled(enabled);
                }
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // On every start the credentials are re-checked against the current URL, and the add
            // or edit content description is chosen by the id argument.
            updateAuthFields(false);
            setContentDescription(getString(getArguments().getLong("id_source") == 0 ? R.string.setting_sources_app_user_add_content_description : R.string.setting_sources_app_user_edit_content_description));
        }

    }

}
