/*
 * Leanback settings screens for the channel playlist sources kept in the sources table.
 * SourcesFragment lists operator (type PO) and user (type P) sources and, from a row's id, opens
 * the add/edit step for a user playlist, the settings step for an operator source, or the reorder
 * step. The user playlist step keeps edits in fields until Apply inserts or updates the row or
 * Delete removes it, while the operator step writes each change to the database as soon as it is
 * chosen. Child steps set the shared static needsRefresh flag, and the list rebuilds its rows when
 * it resumes with that flag set.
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
import androidx.appcompat.content.res.AppCompatResources;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import team.anterra.player.OptionLabels;
import team.anterra.player.ApplicationBase;
import team.anterra.player.ChannelDatabase;
import team.anterra.player.ContentLoader;
import team.anterra.player.PlayerFeatures;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.StorageFiles;
import team.anterra.player.epg.EpgDatabase;
import team.anterra.player.overlay.ButtonActionsStylist;
import team.anterra.player.overlay.ChevronActionsStylist;
import team.anterra.player.settings.TvgidMode;
import team.anterra.player.epgcard.ChoiceFragment;
import team.anterra.player.epgcard.ChoiceFragment.ChoiceListener;
import team.anterra.player.settings2.FileBrowserFragment.FileSelectListener;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.DialogHelper;
import team.anterra.player.util.DialogHelper.InputCallback;
import team.anterra.player.util.DrawableUtils;
import team.anterra.player.util.FileBrowser;
import team.anterra.player.util.ImageLoader;
import team.anterra.player.util.SourceLoader;
import team.anterra.player.util.StringUtils;
import team.anterra.player.util.ToastUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

/**
 * Row ids follow one scheme that onGuidedActionClicked relies on: 2147483646 is the add row,
 * 2147483645 the sort row, -9223372036854775807 every group header, a positive id is a user
 * playlist's id_source, and a negative id is an operator source's id_source with its sign flipped.
 * Both fixed ids fit in an int, so the switch on the truncated id can match them.
 */
public class SourcesFragment extends BaseGuidedFragment {

    /**
     * Static so that the child step fragments, which are separate instances, can reach it. Sort
     * clicks, Apply, Delete and the operator choice listeners set it to true; onResume reads it to
     * decide whether to rebuild the rows, then clears it.
     */
    static boolean needsRefresh = false;

    /**
     * Picks the cloud drawable for operator sources and the manual drawable for user playlists,
     * then hands it to DrawableUtils with the checked flag, which every caller in this file fills
     * from the source's enable column. The typeApi argument is not read by this method.
     */
    public static Drawable sourceIcon(Context context, String typeApi, boolean cloud, boolean checked) {
        Drawable drawable = AppCompatResources.getDrawable(context, cloud ? R.drawable.ic_guideaction_source_channels_cloud : R.drawable.ic_guideaction_source_channels_manual);
        return DrawableUtils.tintForEnabledState(context, drawable, checked);
    }

    /**
     * Returns the stored name as it is; callers still pass the context and the enable state
     * alongside it.
     */
    static String resolveName(Context context, boolean checked, String name) {
        return name;
    }

    /**
     * Static so both onCreateActions and onResume can produce the row list. Rows come out in a
     * fixed order: the version action, the add row, the sort row, then the operator header and
     * rows, then the user header and rows, each group ordered by the priority column that
     * SortSourcesFragment writes. Each block is gated by PlayerFeatures flags, so with every flag
     * off the list holds only the version action.
     */
    public static List<GuidedAction> buildSourceActions(Context context) {
        List<GuidedAction> actions = new ArrayList<>();
        actions.add(ApplicationBase.createVersionAction(context));
        // The database handle is left open here; only the cursors opened below are closed.
        SQLiteDatabase db = ChannelDatabase.getInstance(context).getReadableDatabase();

        //Кнопка "добавить"
        if (PlayerFeatures.hasUserPlaylists() && PlayerFeatures.showUserPlaylists())
            actions.add(new GuidedAction.Builder(context)
                    .id(2147483646L)
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_add))
                    .title(context.getResources().getString(R.string.setting_sources_playlist_add_title))
                    .description(context.getResources().getString(R.string.setting_sources_playlist_add_title_description))
                    .editable(false)
                    .hasNext(true)
                    .build());

        //Сортировка плейлистов
        if (ChannelDatabase.hasMultipleSources(db, PlayerFeatures.hasOperatorPlaylists(), PlayerFeatures.hasUserPlaylists(), PlayerFeatures.isOperatorSortEnabled(), PlayerFeatures.isUserSortEnabled(), "PO", "P")) {
            // The sort row is shown only when hasMultipleSources reports two or more sources of a
            // sortable type, taking the operator and user feature flags into account.
            actions.add(new GuidedAction.Builder(context)
                    .id(2147483645L)
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_sort))
                    .title(context.getResources().getString(R.string.setting_sources_playlist_sort_title))
                    .description(context.getResources().getString(R.string.setting_sources_playlist_sort_title_description))
                    .editable(false)
                    .hasNext(true)
                    .build());
        }

        //Плейлисты операторов
        if (PlayerFeatures.hasOperatorPlaylists() && PlayerFeatures.showOperatorPlaylists()) {
            // Columns are read by index, so their order in this SELECT matters: 0 is id_source, 1
            // name, 2 url, 3 typeapi and 4 enable. Adding or reordering columns means updating
            // every getXxx index in the loop below.
            Cursor cursor = db.rawQuery("SELECT id_source, name, url, typeapi, enable FROM sources WHERE type=? ORDER BY priority",
                    new String[]{"PO"});

            // The operator header is added only when at least one PO row exists, so an empty group
            // leaves no orphan header in the list.
            if (cursor.moveToFirst()) {
                actions.add(new GuidedAction.Builder(context)
                        .id(-9223372036854775807L)
                        .title(context.getResources().getString(R.string.setting_sources_playlists_operators_group).toUpperCase() + ":")
                        .editable(false)
                        .build());
                // When operator editing is turned off the rows are built disabled and without the
                // next arrow, so they show but cannot be clicked through to CloudSourceFragment.
                boolean accessibility = PlayerFeatures.isOperatorEditEnabled();
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    boolean checked = cursor.getInt(4) == 1;
                    // Negating the id keeps operator rows apart from user rows that may share the
                    // same id_source: operator source 5 becomes row -5, and onGuidedActionClicked
                    // negates it back to 5 before opening CloudSourceFragment.
                    long id = -cursor.getLong(0);
                    String name = resolveName(context, checked, cursor.getString(1));
                    actions.add(new GuidedAction.Builder(context)
                            .id(id)
                            .title(name)
                            .description(PlayerFeatures.showOperatorUrl() ? cursor.getString(2) : null)
                            .icon(sourceIcon(context, cursor.getString(3), true, checked))
                            .enabled(accessibility)
                            .hasNext(accessibility)
                            .build());
                }
            }
            // Closed after the if, so the cursor is released whether or not any operator rows were
            // found.
            cursor.close();
        }

        //Плейлисты пользователя
        if (PlayerFeatures.hasUserPlaylists() && PlayerFeatures.showUserPlaylists()) {
            // Unlike the operator query this one selects every column and reads them by name, so
            // column order does not matter here.
            Cursor cursor = db.rawQuery("SELECT * FROM sources WHERE type=? ORDER BY priority",
                    new String[]{"P"});

            // The header is added only when the query returned at least one user playlist.
            if (cursor.moveToFirst()) {
                actions.add(new GuidedAction.Builder(context)
                        .id(-9223372036854775807L)
                        .title(context.getResources().getString(R.string.setting_sources_playlists_users_group).toUpperCase() + ":")
                        .editable(false)
                        .build());
            }

            // Repeats the same check to guard the loop; the for header moves to the first row
            // again, so the result is the same as if the loop had followed the header directly.
            if (cursor.moveToFirst()) {
                boolean accessibility = PlayerFeatures.isUserEditEnabled();
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    boolean checked = cursor.getInt(cursor.getColumnIndex("enable")) == 1;
                    // User playlists keep their id_source as a positive row id, which is what
                    // routes a click to PlaylistSourceFragment.
                    long id = cursor.getLong(cursor.getColumnIndex("id_source"));
                    String sourceName = resolveName(context,
                            checked,
                            cursor.getString(cursor.getColumnIndex("name")));

                    actions.add(new GuidedAction.Builder(context)
                            .id(id)
                            .title(sourceName)
                            .description(PlayerFeatures.showUserUrl() ? cursor.getString(cursor.getColumnIndex("url")): null)
                            .icon(sourceIcon(context, cursor.getString(cursor.getColumnIndex("typeapi")), false, checked))
                            .enabled(accessibility)
                            .hasNext(accessibility)
                            .build());
                }
            }
            // Closed outside the if, so it is released even when no user playlists exist.
            cursor.close();
        }
        return actions;
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        // Rows are built against the host activity as context, because the static builder has no
        // fragment reference.
        actions.addAll(buildSourceActions(getActivity()));
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // The four arguments are the title, the description, the breadcrumb and the icon shown in
        // the guidance panel on the left.
        return new GuidanceStylist.Guidance(
                getResources().getString(R.string.setting_sources_playlist_title),
                getResources().getString(R.string.setting_sources_playlist_title_description),
                getResources().getString(R.string.setting_sources_title),
                AppCompatResources.getDrawable(getActivity(), R.drawable.ic_guideaction_sources_channels));
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Narrowing to int is needed for the switch. For the header id -9223372036854775807
        // (0x8000000000000001) the low 32 bits give 1, so headers are caught by comparing the full
        // long on the next line rather than by the int value.
        int id = (int) action.getId();
        // An id of 0 is treated as a row with no handler and ignored, as are the group headers.
        if (id == 0 || action.getId() == -9223372036854775807L)
            return;

        switch (id) {
            case 2147483646:
                // Passing id 0 puts PlaylistSourceFragment into new-source mode: it reserves a
                // fresh id and fills in default values instead of loading a row.
                GuidedStepSupportFragment.add(getFragmentManager(), PlaylistSourceFragment.newInstance(0, "", null));
                break;
            case 2147483645:
                GuidedStepSupportFragment.add(getFragmentManager(), new SortSourcesFragment());
                break;
            default:
                // The sign of the row id picks the editor. Operator rows carry the negated
                // id_source, so it is negated again to give CloudSourceFragment the real id.
                if (action.getId() > 0)
                    GuidedStepSupportFragment.add(getFragmentManager(), PlaylistSourceFragment.newInstance(action.getId(), action.getTitle().toString(), getLogoUrl(id)));
                else
                    GuidedStepSupportFragment.add(getFragmentManager(), CloudSourceFragment.newInstance(-action.getId(), action.getTitle().toString(), getLogoUrl(id)));
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag as the list is covered means only changes made by child steps while it
        // is hidden trigger a rebuild when it comes back.
        needsRefresh = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The rows are rebuilt only when a child step reported a change, so a return with nothing
        // changed skips the database query.
        if (needsRefresh)
            setActions(buildSourceActions(getActivity()));
        needsRefresh = false;
        SQLiteDatabase db = ChannelDatabase.getInstance(getActivity()).getReadableDatabase();

        // The UNION gives operator sources negated ids, matching the ids that buildSourceActions
        // gave their rows, so loadActionLogo can find the row for each logo. The query reads every
        // P and PO source regardless of which groups the feature flags show.
        Cursor cursor = db.rawQuery("SELECT id_source, logo, enable FROM sources WHERE type='P' " +
                "UNION " +
                "SELECT -id_source, logo, enable FROM sources WHERE type='PO'", null);

        // On an empty result moveToFirst leaves the cursor after the last row, so the while loop
        // does not run.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            long id = cursor.getLong(0);
            String url = cursor.getString(1);
            boolean enable = cursor.getInt(2) == 1;

            // Sources without a logo URL (null or empty) keep the default icon from sourceIcon.
            if (!TextUtils.isEmpty(url))
                loadActionLogo(id, url, enable);

            cursor.moveToNext();
        }
        cursor.close();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sets the accessibility description for the whole step.
        setContentDescription(R.string.setting_sources_playlist_content_description);
    }

    /**
     * Reorder step using pick and carry: the first click on a row picks it, moving focus carries
     * the picked row along by swapping it with its neighbours, and a second click drops it. The
     * final order is written to the priority column only when the step is destroyed and at least
     * one drop happened.
     */
    public static class SortSourcesFragment extends BaseGuidedFragment {
        /**
         * Created in onCreateActions and used to post notifyRunnable, so it is null until the
         * actions have been built.
         */
        private Handler handler;
        /**
         * Set only when a picked row is dropped; onDestroy writes priorities only when it is true.
         */
        boolean changed;
        /**
         * -1 means no row is picked; any other value is the id of the row being carried.
         */
        private long selectedId = -1;
        /**
         * Last focused list position, which is the position the picked row currently sits at. It
         * starts at 0.
         */
        private int selectedPosition = 0;

        /**
         * Reports no two items as the same and no contents as equal, so any diff built with it
         * treats every row as replaced.
         */
        DiffCallback diffCallback = new DiffCallback<GuidedAction>() {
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
         * Redraws the focused row so its checked state shows. It is posted instead of run at once
         * so it runs after leanback has finished handling the click; a position of -1 means
         * nothing is selected and is skipped.
         */
        Runnable notifyRunnable = new Runnable() {
            @Override
            public void run() {
                int pos = getSelectedActionPosition();
                if (pos > -1) notifyActionChanged(pos);
            }
        };

        /**
         * Bound to the looper of the thread that constructs the fragment. Its only job is to put
         * the selection back at selectedPosition after the list has been replaced.
         */
        Handler refreshHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                setSelectedActionPosition(selectedPosition);
                return true;
            }
        });

        /**
         * Row ids here are the raw id_source values, not negated, because onDestroy writes
         * priorities by matching id_source directly. The rows join a check set so the picked row
         * can show a check mark.
         */
        public List<GuidedAction> buildSortActions() {
            ((ChevronActionsStylist) getGuidedActionsStylist()).setDefaultChevron(9);

            List<GuidedAction> actions = new ArrayList<>();
            Context context = getActivity();
            // Returns only the sources whose type has sorting enabled by the two flags, PO for
            // operators and P for user playlists.
            Cursor cursor = ChannelDatabase.querySourcesByType(ChannelDatabase.getInstance(context).getReadableDatabase(),
                    PlayerFeatures.isOperatorSortEnabled(),
                    PlayerFeatures.isUserSortEnabled(),
                    "PO",
                    "P");

            if (cursor.moveToFirst()) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    boolean checked = cursor.getInt(cursor.getColumnIndex("enable")) == 1;
                    long id = cursor.getLong(cursor.getColumnIndex("id_source"));
                    String logoUrl = cursor.getString(cursor.getColumnIndex("logo"));
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    // Each row follows the URL display flag of its own type, so operator and user
                    // rows can differ on one screen.
                    boolean showUrl = type.equals("PO") ? PlayerFeatures.showOperatorUrl() : PlayerFeatures.showUserUrl();
                    actions.add(new GuidedAction.Builder(context)
                            .id(id)
                            .title(cursor.getString(cursor.getColumnIndex("name")))
                            .description(showUrl ? cursor.getString(cursor.getColumnIndex("url")) : null)
                            .icon(sourceIcon(context, cursor.getString(cursor.getColumnIndex("typeapi")),
                                    ChannelDatabase.isAdvancedType(type), checked))
                            .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
                            .build());
                    // Logos are loaded while the rows are built, keyed by the same raw id given to
                    // the row.
                    if (!TextUtils.isEmpty(logoUrl)) loadActionLogo(id, logoUrl, checked);
                }
            }
            // Closed after the loop, and also when the query returned nothing.
            cursor.close();
            return actions;
        }

        /**
         * Debounces repositioning: each call drops the pending message and schedules a new one 200
         * ms later. If focus moves three times within 200 ms, only the last message runs, and it
         * uses the position stored by the last move.
         */
        public void scheduleRefresh() {
            refreshHandler.removeMessages(1);
            refreshHandler.sendEmptyMessageDelayed(1, 200);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            // The handler is created here, so onGuidedActionClicked can post to it only after the
            // actions have been built.
            handler = new Handler();
            actions.addAll(buildSortActions());
        }

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance(getResources().getString(R.string.setting_sources_playlist_sort_title),
                    getResources().getString(R.string.setting_sources_playlist_sort_title_description),
                    getResources().getString(R.string.setting_sources_playlist_title),
                    AppCompatResources.getDrawable(getActivity(), R.drawable.ic_guideaction_source_sort));
        }

        @Override
        public void onDestroy() {
            // Pending repositioning is dropped first so the message cannot run against a fragment
            // that is being destroyed.
            refreshHandler.removeMessages(1);
            super.onDestroy();
            // Rows are numbered by their current list position. For a final order of ids 12, 3 and
            // 7, source 12 gets priority 0, source 3 gets 1 and source 7 gets 2.
            if (changed) {
                SQLiteDatabase db = ChannelDatabase.getInstance(getActivity()).getReadableDatabase();
                // Each update matches only on id_source, so it would change every row that shares
                // that id whatever its type. The values are passed as strings for the bind
                // arguments.
                for (Integer i=0; i < getActions().size(); i++)
                    db.execSQL("UPDATE sources SET priority=? WHERE id_source=?", new String[] {
                            i.toString(), String.valueOf(getActions().get(i).getId()) });
                // Tells the rest of the app that the channel order changed.
                SettingsPrefs.flagRefreshNeeded();
            }
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            // First click: the picked id is taken from the selected list position and the row is
            // checked so it stands out while being carried.
            if (selectedId == -1) {
                selectedId = getActions().get(getSelectedActionPosition()).getId();
                action.setChecked(true);
            } else {
                // Second click: the row is dropped where it is and unchecked. Only this branch
                // marks the order as changed, so a row that is picked and carried but never
                // dropped does not make onDestroy write priorities.
                selectedId = -1;
                action.setChecked(false);
                changed = true;
            }
            // Posted so the redraw happens after the check state set above has been applied.
            handler.post(notifyRunnable);
            // Set on every pick and drop, so the source list rebuilds on return even if the order
            // ended up the same.
            needsRefresh = true;
        }

        @Override
        public void onGuidedActionFocused(GuidedAction action) {
            // Position of the newly focused row; selectedPosition still holds the previous one
            // when this runs.
            int position = getSelectedActionPosition();

            // Example: a row picked at position 2 with focus moving to 3 swaps entries 2 and 3, so
            // the picked row now sits at 3 under focus. Nothing moves when no row is picked or
            // focus stayed in place.
            if (selectedId != -1 && selectedPosition != position) {
                List<GuidedAction> list = getActions();
                // The diff callback is set only around the swap and reset to null before
                // setActions, so setActions runs with no diff callback and replaces the whole
                // list.
                setActionsDiffCallback(diffCallback);
                Collections.swap(list, selectedPosition, position);
                setActionsDiffCallback(null);
                setActions(list);

                // Replacing the list moves the selection, so it is put back to the picked row
                // shortly after; the refresh flag is raised at once, before any drop.
                scheduleRefresh();
                SettingsPrefs.flagRefreshNeeded();
            }

            // Stored after the swap so the next focus event and the delayed reposition both use
            // the row's new position.
            selectedPosition = position;
        }

        @Override
        public void onResume() {
            super.onResume();
            refreshActions();
        }

        @Override
        public void onStart() {
            super.onStart();
            setContentDescription(R.string.setting_sources_playlist_sort_content_description);
        }
    }

    /**
     * Add and edit form for a user playlist (type P). Every field is loaded once in buildActions,
     * changed only in memory by the dialogs and choice steps, and written to the sources table in
     * one transaction by Apply. Delete removes the row, and leaving by Back discards the edits.
     */
    public static class PlaylistSourceFragment extends BaseGuidedFragment {
        /**
         * The id_source being edited. For a new playlist it is replaced in buildActions by an id
         * reserved from ChannelDatabase, and that id is what Apply inserts.
         */
        Long sourceId;
        boolean isNew;
        String url;
        String login;
        String password;
        /**
         * Held in hours; the database column refreshDescription is in seconds.
         */
        Integer refreshHours;
        boolean enabled;
        boolean useLogo;
        TvgidMode tvgidMode;
        String typeApi;
        /**
         * The catchup values are loaded from the row and written back unchanged on Apply; no row
         * on this screen edits them.
         */
        String catchupType;
        String catchupTemplate;
        Long catchupTime;
        /**
         * The enable, logo and tvgid rows, passed to setActionIds.
         */
        private int[] actionIds = { 3, 4, 5 };

        /**
         * The user agent saved on Apply; userAgentFromSource is only offered as a suggestion in
         * the dialog and is never written here.
         */
        String userAgent;
        String userAgentFromSource;

        /**
         * True while Apply, Delete or Paste has focus, as set in onGuidedActionFocused.
         */
        public boolean buttonFocused;

        /**
         * An id of 0 means add mode; the name and logo URL go to the guidance panel and the header
         * icon.
         */
        public static PlaylistSourceFragment newInstance(long id, String name, String logoUrl) {
            PlaylistSourceFragment f = new PlaylistSourceFragment();
            Bundle b = new Bundle();
            b.putLong("id_source", id);
            b.putString("source_name", name);
            b.putString("logo_url", logoUrl);
            f.setArguments(b);
            return f;
        }

        /**
         * Runs only when both the login and password rows exist and both values are already
         * non-empty. If the URL then carries credentials, they replace the login and password and
         * both rows are disabled; otherwise both rows are enabled. The early null check is what
         * lets setLogin and setPassword find their rows below.
         */
        private void refreshAuthActions(boolean checked) {
            GuidedAction actionLogin = findActionById(7);
            GuidedAction actionPass = findActionById(8);
            if (actionLogin == null || actionPass == null) return;

            if (TextUtils.isEmpty(getLogin()) || TextUtils.isEmpty(getPassword())) return;

            Pair<String, String> loginPass = SourceLoader.parseCredentials(getUrl());
            boolean enabled = true;
            if (loginPass != null) {
                setLogin(loginPass.first);
                setPassword(loginPass.second);
                enabled = false;
            }

            actionLogin.setEnabled(enabled);
            actionPass.setEnabled(enabled);
        }

        /**
         * Resets every field before loading, so the values shown always come from the database
         * row, or from defaults for a new playlist. The enable, logo, user agent, refresh and auth
         * rows are built disabled when the source is disabled, and the enable toggle later
         * switches them through refreshItem.
         */
        private List<GuidedAction> buildActions() {
            ((ChevronActionsStylist) getGuidedActionsStylist()).setDefaultChevron(1);
            ((ChevronActionsStylist) getGuidedActionsStylist()).setChevronForIds(8, new int[]{3, 4, 5});
            ((ChevronActionsStylist) getGuidedActionsStylist()).setChevronForIds(5, new int[]{11, 12});

            Context context = getActivity();
            List<GuidedAction> actions = new ArrayList<>();
            actions.add(ApplicationBase.createVersionAction(context));
            SQLiteDatabase db = ChannelDatabase.getInstance(context).getReadableDatabase();

            sourceId = getArguments().getLong("id_source");
            // Add mode is decided only by the id argument being 0.
            isNew = sourceId == 0;
            String sourceName = "";
            url = "";
            login = "";
            password = "";
            refreshHours = 0;
            enabled = true;
            useLogo = true;
            tvgidMode = TvgidMode.getDefault();
            typeApi = "m3u";
            catchupType = "";
            catchupTime = 0L;
            catchupTemplate = "";
            // Both user agent strings start empty; for an existing row they are replaced by
            // normalized column values below.
            userAgentFromSource = userAgent = "";
            boolean isClone = false;

            // New playlists get a numbered default name from the count of existing user playlists:
            // with two P rows the name ends in " #3".
            if (isNew) {
                Integer number = 1;
                Cursor cursor = db.rawQuery("SELECT count(*) FROM sources WHERE type=?", new String[]{"P"});
                if (cursor.moveToFirst())
                    number = cursor.getInt(0) + 1;
                cursor.close();

                // The id is reserved before the form is shown so Apply can insert with it.
                sourceId = ChannelDatabase.nextSourceId(context);
                sourceName = getString(R.string.source_channels_manual).concat(" #").concat(number.toString());
            } else {
                // Filtering on type P means an id that belongs only to an operator source loads
                // nothing and the defaults stay.
                Cursor cursor = db.rawQuery("SELECT * from sources WHERE type=? AND id_source=?",
                        new String[] {"P", sourceId.toString()});
                if (cursor.moveToFirst()) {
                    sourceName = cursor.getString(cursor.getColumnIndex("name"));
                    url = cursor.getString(cursor.getColumnIndex("url"));
                    login = cursor.getString(cursor.getColumnIndex("login"));
                    password = cursor.getString(cursor.getColumnIndex("password"));
                    typeApi = cursor.getString(cursor.getColumnIndex("typeapi"));
                    enabled = cursor.getInt(cursor.getColumnIndex("enable")) == 1;
                    useLogo = cursor.getInt(cursor.getColumnIndex("isuse_logo")) == 1;
                    // Seconds are turned into whole hours by integer division: 7200 becomes 2, and
                    // 5400 becomes 1, which Apply saves back as 3600.
                    refreshHours = cursor.getInt(cursor.getColumnIndex("refreshDescription")) / (60 * 60);
                    catchupType = cursor.getString(cursor.getColumnIndex("catchup_type"));
                    catchupTime = cursor.getLong(cursor.getColumnIndex("catchup_time"));
                    catchupTemplate = cursor.getString(cursor.getColumnIndex("catchup_template"));
                    userAgent = StringUtils.normalize(cursor.getString(cursor.getColumnIndex("useragent_items")));
                    userAgentFromSource = StringUtils.normalize(cursor.getString(cursor.getColumnIndex("useragent_items_fromsource")));
                    tvgidMode = TvgidMode.fromCode(cursor.getString(cursor.getColumnIndex("mode_tvgid")));
                    // A positive last_modifed value is the only thing that makes the name row
                    // editable below.
                    isClone = cursor.getLong(cursor.getColumnIndex("last_modifed")) > 0;
                }
                cursor.close();
            }

            // New playlists always show the enable row and can always change it; for existing ones
            // both depend on the feature flags.
            boolean showDisableAction = isNew ? true : PlayerFeatures.showUserEnableOption();
            boolean showNo = isNew || PlayerFeatures.isUserEnableEditable();

            if (showDisableAction) {
                actions.add(new GuidedAction.Builder(context)
                        .id(3)
                        .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_enable))
                        .title(getResources().getString(R.string.setting_sources_playlist_enable_title))
                        .description(enabled ? getString(R.string.on) : getString(R.string.off))
                        .enabled(showNo)
                        .build());
            }

            actions.add(new GuidedAction.Builder(context)
                    .id(4)
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_logo))
                    .title(getResources().getString(R.string.setting_sources_playlist_uselogo_title))
                    .description(useLogo ? getString(R.string.on) : getString(R.string.off))
                    .enabled(enabled)
                    .build());

            // The tvgid mode row exists only for saved playlists; a new playlist is saved with
            // TvgidMode's default.
            if (!isNew)
                actions.add(new GuidedAction.Builder(context)
                        .id(5)
                        .icon(tvgidMode.getDrawable(context))
                        .title(getResources().getString(R.string.setting_sources_epg_modetvgid_title))
                        .description(tvgidMode.getLabel(context))
                        .enabled(enabled)
                        .build());

            if (PlayerFeatures.showUserPlaylistAgentOption()) {
                actions.add(new GuidedAction.Builder(context)
                        .id(15)
                        .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_useragent))
                        .title(getResources().getString(R.string.setting_sources_playlist_useragent_title))
                        .description(getUserAgentText())
                        .enabled(enabled)
                        .build());
            }

            actions.add(new GuidedAction.Builder(context)
                    .id(13)
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_notearly))
                    .title(getResources().getString(R.string.setting_sources_playlist_refresh_title))
                    .description(refreshHours.toString())
                    .enabled(enabled)
                    .build());

            actions.add(new GuidedAction.Builder(context)
                    .id(-9223372036854775807L)
                    .title(getString(R.string.setting_datasource_group).toUpperCase() + ":")
                    .build());

            // Always disabled, but not only for show: Apply reads its description back as the
            // typeapi value to save.
            actions.add(new GuidedAction.Builder(context)
                    .id(6)
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_type_channels))
                    .title(getResources().getString(R.string.setting_sources_playlist_typeapi_title))
                    .description(typeApi)
                    .enabled(false)
                    .build());

            // For a new playlist isClone stays false, so the name row is disabled and the
            // generated default name is saved.
            actions.add(new GuidedAction.Builder(context)
                    .id(1)
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_name))
                    .title(getResources().getString(R.string.setting_sources_playlist_name_title))
                    .description(sourceName)
                    .enabled(isClone && enabled)
                    .build());

            // The URL can be typed only while adding; once saved, the row stays disabled.
            actions.add(new GuidedAction.Builder(context)
                    .id(2)
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_url))
                    .title(getResources().getString(R.string.setting_sources_playlist_sourceurl_title))
                    .description(getUrlText())
                    .enabled(isNew)
                    .build());

            // The file picking and file copying rows exist only in add mode.
            if (isNew) {
                actions.add(new GuidedAction.Builder(context)
                        .id(11)
                        .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_file))
                        .title(getResources().getString(R.string.setting_sources_playlist_sourceselectfile_title))
                        .description(getResources().getString(R.string.setting_sources_playlist_sourceselectfile_title_description))
                        .enabled(enabled)
                        .build());

                actions.add(new GuidedAction.Builder(context)
                        .id(12)
                        .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_file_clone))
                        .title(getResources().getString(R.string.setting_sources_playlist_sourcecopyfile_title))
                        .description(getResources().getString(R.string.setting_sources_playlist_sourcecopyfile_title_description))
                        .enabled(enabled)
                        .build());
            }

            // The auth type and key rows carry no id and are disabled, so they only show
            // information and never reach the click switch.
            if (PlayerFeatures.showUserAuthOption()) {
                actions.add(new GuidedAction.Builder(context)
                        .id(-9223372036854775807L)
                        .title(getString(R.string.setting_auth_group).toUpperCase() + ":")
                        .build());

                actions.add(new GuidedAction.Builder(context)
                        .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_auth_type))
                        .title(context.getString(R.string.setting_sources_authtype_title))
                        .description(context.getString(R.string.auth_type_base))
                        .enabled(false)
                        .build());

                actions.add(new GuidedAction.Builder(context)
                        .id(7)
                        .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_auth_login))
                        .title(getResources().getString(R.string.setting_sources_authlogin_title))
                        .description(getLoginText())
                        .enabled(enabled)
                        .build());

                actions.add(new GuidedAction.Builder(context)
                        .id(8)
                        .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_auth_pass))
                        .title(getResources().getString(R.string.setting_sources_authpassword_title))
                        .description(getPasswordText())
                        .enabled(enabled)
                        .build());

                actions.add(new GuidedAction.Builder(context)
                        .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_auth_key))
                        .title(context.getString(R.string.setting_sources_authkey_title))
                        .description(getActivity().getResources().getString(R.string.not_define))
                        .enabled(false)
                        .build());
            }

            return actions;
        }

        /**
         * Expects row 7 to exist, which holds only when the auth group is shown.
         */
        public void setLogin(String text) {
            login = text;
            findActionById(7).setDescription(getLoginText());
            notifyActionChanged(findActionPositionById(7));
        }

        /**
         * Expects row 8 to exist, which holds only when the auth group is shown.
         */
        public void setPassword(String text) {
            password = text;
            findActionById(8).setDescription(getPasswordText());
            notifyActionChanged(findActionPositionById(8));
        }

        /**
         * Row 2 exists in every build, so this setter works for all playlists.
         */
        public void setUrl(String text) {
            url = text;
            findActionById(2).setDescription(getUrlText());
            notifyActionChanged(findActionPositionById(2));
        }

        public String getLogin() {
            return login;
        }

        /**
         * An empty or null login shows the not-defined placeholder instead of a blank description.
         */
        public String getLoginText() {
            return !TextUtils.isEmpty(login) ? login : getActivity().getResources().getString(R.string.not_define);
        }

        public String getPassword() {
            return password;
        }

        public String getPasswordText() {
            return !TextUtils.isEmpty(password) ? password : getActivity().getResources().getString(R.string.not_define);
        }

        public String getUrl() {
            return url;
        }

        /**
         * Returns null when URL display is off, which leaves row 2 without a description; Apply
         * still reads the url field, not this text.
         */
        public String getUrlText() {
            return !PlayerFeatures.showUserUrl() ? null : (!TextUtils.isEmpty(url) ? url : getActivity().getResources().getString(R.string.not_define));
        }

        /**
         * An empty user agent shows the default label.
         */
        public String getUserAgentText() {
            return !TextUtils.isEmpty(userAgent) ? userAgent : getActivity().getResources().getString(R.string.def);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            actions.addAll(buildActions());
            // Reset whenever the rows are created, since focus starts on the main list.
            buttonFocused = false;
        }

        @Override
        public void onCreateButtonActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            // Apply is always present. The second button is Delete when editing, or Paste when
            // adding and the clipboard holds text. isNew here is the value buildActions set.
            actions.add(new GuidedAction.Builder(getActivity())
                    .id(9)
                    .title(getString(R.string.apply))
                    .build());

            if (!isNew)
                actions.add(new GuidedAction.Builder(getActivity())
                        .id(10)
                        .title(getString(R.string.del))
                        .build());
            else if (CommonUtils.clipboardHasText(getActivity()))
                actions.add(new GuidedAction.Builder(getActivity())
                        .id(14)
                        .title(getString(R.string.paste))
                        .build());
        }

        @Override
        public GuidedActionsStylist onCreateButtonActionsStylist() {
            return new ButtonActionsStylist();
        }

        @NonNull
        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            // Reads the argument directly, so the guidance does not depend on whether the isNew
            // field has been set yet.
            boolean isNew = getArguments().getLong("id_source") == 0;

            return new GuidanceStylist.Guidance(isNew ? getString(R.string.setting_sources_playlist_add_title) : getArguments().getString("source_name"),
                    getString(isNew ? R.string.setting_sources_playlist_add_title_description : R.string.setting_sources_playlist_edit_title_description),
                    getString(R.string.setting_sources_playlist_title),
                    AppCompatResources.getDrawable(getActivity(), R.drawable.ic_guideaction_source_channels_manual));
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            // Group headers share one id; this check is on the full long because the truncated int
            // of that id would be 1 and open the name dialog.
            if (action.getId() == -9223372036854775807L) return; // group header
            InputCallback inputCallback;

            Context context = getActivity();
            // The name is read from row 1's description, because the name dialog stores its result
            // only there.
            String sourceName = findActionById(1).getDescription().toString();
            String urlText = getUrl();
            String fragmentTitle = getGuidanceStylist().getTitleView().getText().toString();
            // A writable handle is opened on every click, though only Apply and Delete use it.
            SQLiteDatabase db = ChannelDatabase.getInstance(getActivity()).getWritableDatabase();
            BaseGuidedFragment f;

            // Every id on this screen fits in an int; ids 6 and the unnumbered auth rows are
            // disabled and have no case.
            switch ((int) action.getId()) {
                case 1:
                    inputCallback = new InputCallback() {
                        @Override
                        public boolean validate(String input) {
                            // Names that fail CommonUtils.hasNoQuotes are rejected with a toast
                            // and the dialog stays open.
                            if (!CommonUtils.hasNoQuotes(input)) {
                                ToastUtils.showErrorRes(context, R.string.invalid_source_name);
                                return false;
                            }
                            return true;
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void accept(String input) {
                            // The new name lives only in the row description until Apply reads it.
                            findActionById(1).setDescription(input);
                            notifyActionChanged(findActionPositionById(1));
                        }
                    };

                    DialogHelper.showSingleInputDialog(context,
                            context.getString(R.string.setting_sources_playlist_name_title),
                            context.getString(R.string.setting_sources_playlist_name_title_description),
                            "",
                            context.getResources().getString(R.string.save),
                            context.getResources().getString(R.string.cancel),
                            findActionById(1).getDescription().toString(),
                            inputCallback);
                    break;
                case 2:
                    inputCallback = new InputCallback() {
                        @Override
                        public boolean validate(String input) {
                            // Accepts only what CommonUtils.isValidSource approves, which is the
                            // same check used for picked files and pasted text.
                            if (!CommonUtils.isValidSource(input)) {
                                ToastUtils.showErrorRes(context, R.string.toast_notvalid_urlorfile);
                                return false;
                            }
                            return true;
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void accept(String input) {
                            if (CommonUtils.isStreamUrl(input))
                                ContentLoader.isConnected();
                            setUrl(input);
                            // After a URL change the auth rows are checked again, so credentials
                            // found in the URL can replace the login and password.
                            refreshAuthActions(true);
                        }
                    };

                    DialogHelper.showSingleInputDialog(context,
                            context.getResources().getString(R.string.setting_sources_playlist_sourceurl_title),
                            context.getResources().getString(R.string.setting_sources_playlist_sourceurl_title_description),
                            "",
                            context.getResources().getString(R.string.save),
                            context.getResources().getString(R.string.cancel),
                            urlText,
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                            inputCallback);
                    break;
                case 3:
                    f = ChoiceFragment.newToggleInstance(fragmentTitle,
                            getResources().getString(R.string.setting_sources_playlist_enable_title),
                            getResources().getString(R.string.setting_sources_playlist_enable_title_description),
                            getResources().getString(R.string.setting_sources_playlist_enable_content_description),
                            R.drawable.ic_guideaction_source_enable,
                            null,
                            enabled,
                            null);
                    ((ChoiceFragment) f).setListener(new ChoiceListener() {
                        @Override
                        public void onChoiceSelected(int position, Bundle args) {
                            // Position 0 of the toggle is on. The new state is passed to every
                            // dependent row id, including rows that exist only in add mode or when
                            // an option is shown.
                            enabled = position == 0;
                            refreshItem(4, enabled);
                            refreshItem(1, enabled);
                            refreshItem(2, enabled);
                            refreshItem(5, enabled);
                            refreshItem(12, enabled);
                            refreshItem(11, enabled);
                            refreshItem(13, enabled);
                            refreshItem(7, enabled);
                            refreshItem(8, enabled);
                            refreshItem(15, enabled);
                        }
                    });
                    GuidedStepSupportFragment.add(getFragmentManager(), f);
                    break;
                case 4:
                    f = ChoiceFragment.newToggleInstance(fragmentTitle,
                            getResources().getString(R.string.setting_sources_playlist_uselogo_title),
                            getResources().getString(R.string.setting_sources_playlist_uselogo_title_description),
                            getResources().getString(R.string.setting_sources_playlist_uselogo_content_description),
                            R.drawable.ic_guideaction_source_logo,
                            null,
                            useLogo,
                            null);
                    ((ChoiceFragment) f).setListener(new ChoiceListener() {
                        @Override
                        public void onChoiceSelected(int position, Bundle args) {
                            // Only the field changes here; onResume rewrites row 4's description
                            // when this step returns.
                            useLogo = position == 0;
                        }
                    });
                    GuidedStepSupportFragment.add(getFragmentManager(), f);
                    break;
                case 5:
                    f = ChoiceFragment.newListInstance(fragmentTitle,
                            getResources().getString(R.string.setting_sources_epg_modetvgid_title),
                            getResources().getString(R.string.setting_sources_epg_modetvgid_title_description),
                            getResources().getString(R.string.setting_sources_epg_modetvgid_content_description),
                            R.drawable.ic_guideaction_source_tvgid,
                            null,
                            tvgidMode.getLabels(context),
                            null,
                            TvgidMode.getCodes(),
                            tvgidMode.ordinal(),
                            null);
                    ((ChoiceFragment) f).setListener(new ChoiceListener() {
                        @Override
                        public void onChoiceSelected(int position, Bundle args) {
                            TvgidMode prev = tvgidMode;
                            // The list position is turned back into a mode, and the row's icon and
                            // label are updated at once because onResume does not refresh row 5.
                            tvgidMode = TvgidMode.fromIndex(position);

                            GuidedAction action = findActionById(5);
                            action.setIcon(tvgidMode.getDrawable(context));
                            action.setDescription(tvgidMode.getLabel(context));
                            notifyActionChanged(findActionPositionById(5));
                        }
                    });
                    GuidedStepSupportFragment.add(getFragmentManager(), f);
                    break;
                case 7:
                    inputCallback = new InputCallback() {
                        @Override
                        public boolean validate(String input) {
                            return true;
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void accept(String input) {
                            // Updates the field and row 7; the login is stored only by Apply.
                            setLogin(input);
                        }
                    };
                    DialogHelper.showSingleInputDialog(context,
                            context.getString(R.string.login),
                            context.getString(R.string.login_description),
                            "",
                            context.getResources().getString(R.string.save),
                            context.getResources().getString(R.string.cancel),
                            getLogin(),
                            inputCallback);
                    break;
                case 8:
                    inputCallback = new InputCallback() {
                        @Override
                        public boolean validate(String input) {
                            return true;
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void accept(String input) {
                            // Updates the field and row 8; the password is stored only by Apply.
                            setPassword(input);
                        }
                    };
                    DialogHelper.showSingleInputDialog(context,
                            context.getString(R.string.password),
                            context.getString(R.string.password_description),
                            "",
                            context.getResources().getString(R.string.save),
                            context.getResources().getString(R.string.cancel),
                            getPassword(),
                            inputCallback);

                    break;
                case 9://ACTION APPLY
                    // Checks run in order and stop at the first failure: empty name, then empty
                    // URL, then, for a new playlist only, a URL that EpgDatabase already holds.
                    // Each failure shows a toast and moves the selection instead of saving.
                    if (TextUtils.isEmpty(sourceName)) {
                        ToastUtils.showErrorRes(getActivity(), R.string.empty_playlist_name);
                        setSelectedActionPosition(1);
                        break;
                    } else if (TextUtils.isEmpty(urlText)) {
                        ToastUtils.showErrorRes(getActivity(), R.string.empty_playlist_url);
                        setSelectedActionPosition(2);
                        break;
                    } else if (isNew && EpgDatabase.hasUrl(getActivity(), urlText)) {
                        ToastUtils.showErrorRes(getActivity(), R.string.empty_playlist_exist);
                        setSelectedActionPosition(2);
                        break;
                    }

                    // Insert or update runs in one transaction; if anything throws before
                    // setTransactionSuccessful, endTransaction rolls the change back.
                    db.beginTransactionNonExclusive();
                    try {
                        ContentValues cv = new ContentValues();
                        cv.put("name", sourceName);
                        cv.put("url", urlText);

                        // Login and password are written only when their rows exist. When the auth
                        // group is hidden an update leaves the stored values as they were, and an
                        // insert leaves them out.
                        if (findActionById(7) != null)
                            cv.put("login", getLogin());

                        if (findActionById(8) != null)
                            cv.put("password", getPassword());

                        // Saves whatever row 6 shows, which is the typeApi loaded from the row or
                        // m3u for a new playlist.
                        cv.put("typeapi", findActionById(6).getLabel2().toString());
                        cv.put("enable", enabled);
                        // Hours back to seconds: 3 hours is stored as 10800.
                        cv.put("refreshDescription", refreshHours * (60 * 60));
                        cv.put("isuse_logo", useLogo);
                        cv.put("catchup_type", catchupType);
                        cv.put("catchup_time", catchupTime);
                        cv.put("catchup_template", catchupTemplate);
                        cv.put("mode_tvgid", tvgidMode.getCode());
                        cv.put("useragent_items", userAgent);

                        // New playlists get priority id plus 1000, so id 7 gets 1007. That places
                        // them after every source whose priority was numbered from 0 by the sort
                        // step.
                        if (isNew) {
                            cv.put("type", "P");
                            cv.put("id_source", sourceId);
                            cv.put("visible", 1);
                            cv.put("priority", sourceId + 1000);
                            db.insert("sources", null, cv);
                        } else {
                            // Updates only the user playlist with this id; type is part of the
                            // match.
                            db.update("sources", cv,
                                    "id_source=? AND type=?",
                                    new String[]{sourceId.toString(), "P"});
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        CommonUtils.logDebug("ANTERRA:FSourcesPL","New/update PL:" + sourceId);
                        db.endTransaction();
                        EpgDatabase.updateSourcesAsync(getActivity());
                        EpgDatabase.resetAllSources(getActivity());
                    }

                    // Flags the source list for a rebuild, then closes this step to return to it.
                    needsRefresh = true;
                    getFragmentManager().popBackStack();
                    SettingsPrefs.flagRefreshNeeded();
                    break;
                case 10://ACTION DELETE
                    // Deletes only the P row with this id, inside its own transaction.
                    db.beginTransactionNonExclusive();
                    try {
                        db.delete("sources",
                                "id_source=? AND type=?",
                                new String[]{sourceId.toString(), "P"});
                        db.setTransactionSuccessful();
                    } finally {
                        CommonUtils.logDebug("ANTERRA:FSourcesPL","Delete PL:" + sourceId);
                        db.endTransaction();
                    }
                    // Unlike Apply, these follow-up steps run only when the delete did not throw.
                    needsRefresh = true;
                    EpgDatabase.updateSourcesAsync(getActivity());
                    EpgDatabase.resetAllSources(getActivity());
                    getFragmentManager().popBackStack();
                    SettingsPrefs.flagRefreshNeeded();
                    break;
                case 11://ACTION SELECT FILE
                    // Warns before opening the browser, which starts at the current URL and lists
                    // m3u and m3u8 files.
                    ToastUtils.showWarningRes(context, R.string.toast_load_from_file);
                    f = FileBrowserFragment.newInstance(
                            getGuidanceStylist().getTitleView().getText().toString(),
                            getString(R.string.setting_sources_playlist_sourceselectfile_title),
                            getString(R.string.setting_sources_playlist_sourceselectfile_title_description),
                            getString(R.string.setting_sources_playlist_sourceselectfile_content_description),
                            "m3u|m3u8", url);
                    ((FileBrowserFragment) f).setFileSelectListener(new FileSelectListener() {
                        @Override
                        public void onFileSelected(File folder, FileBrowser.FileEntry entry) {
                            // The full path is built from the folder and the entry name and
                            // checked the same way as a typed URL.
                            String filePath = folder.toString() + "/" + entry.getName();

                            if (!CommonUtils.isValidSource(filePath)) {
                                ToastUtils.showErrorRes(context, R.string.toast_notvalid_urlorfile);
                                return;
                            }
                            // The browser step is closed before the URL is set so the form is
                            // showing when its row updates.
                            getFragmentManager().popBackStack();
                            setUrl(filePath);
                        }

                        @Override
                        public void onFileLongSelected(File folder, FileBrowser.FileEntry entry) {
                        }
                    });
                    GuidedStepSupportFragment.add(getFragmentManager(), f);
                    break;
                case 12://ACTION COPY FILE
                    f = FileBrowserFragment.newInstance(
                            getGuidanceStylist().getTitleView().getText().toString(),
                            getString(R.string.setting_sources_playlist_sourcecopyfile_title),
                            getString(R.string.setting_sources_playlist_sourcecopyfile_title_description),
                            getString(R.string.setting_sources_playlist_sourcecopyfile_content_description),
                            "m3u|m3u8", url);
                    ((FileBrowserFragment) f).setFileSelectListener(new FileSelectListener() {
                        @Override
                        public void onFileSelected(File folder, FileBrowser.FileEntry entry) {
                            String filePath = folder.toString() + "/" + entry.getName();

                            if (!CommonUtils.isValidSource(filePath)) {
                                ToastUtils.showErrorRes(context, R.string.toast_notvalid_urlorfile);
                                return;
                            }
                            getFragmentManager().popBackStack();

                            // Copies the chosen file into saved playlist storage under a free
                            // name. For list.m3u the pattern is list-copy{s}.m3u, and
                            // list-copy1.m3u, list-copy2.m3u and so on are tried until one does
                            // not exist; the copy goes there and the URL points at the copy.
                            String fileName = entry.getName();
                            File fileSource = new File(folder, fileName);
                            String fileExtension = StringUtils.getExtension(fileName);
                            String fileNamePattern = fileName.replace(".".concat(fileExtension), "-copy{s}.".concat(fileExtension));

                            // ищем первое свободное имя копии
                            Integer number = 1;
                            File file = null;
                            boolean repeat = true;
                            while (repeat) {
                                file = StorageFiles.getSavedPlaylistFile(fileNamePattern.replace("{s}", number.toString()));
                                if (!file.exists()) {
                                    repeat = false;
                                    CommonUtils.copyFile(fileSource, file);
                                }
                                number++;
                            }

                            // After the loop file holds the free name that received the copy.
                            if (file != null)
                                setUrl(file.getAbsolutePath());
                        }

                        @Override
                        public void onFileLongSelected(File folder, FileBrowser.FileEntry entry) {
                        }
                    });
                    GuidedStepSupportFragment.add(getFragmentManager(), f);
                    break;
                case 13://ACTION REFRESH
                    inputCallback = new InputCallback() {
                        @Override
                        public boolean validate(String input) {
                            return true;
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void accept(String input) {
                            try {
                                // Anything that does not parse as an int, such as empty input,
                                // sets the refresh interval to 0.
                                refreshHours = Integer.parseInt(input);
                            } catch (Exception e) {
                                e.printStackTrace();
                                refreshHours = 0;
                            }
                            // The row shows the parsed value, so invalid input shows 0.
                            findActionById(13).setDescription(String.valueOf(refreshHours));
                            notifyActionChanged(findActionPositionById(13));
                        }
                    };
                    DialogHelper.showSingleInputDialog(context,
                            context.getResources().getString(R.string.setting_sources_playlist_refresh_title),
                            context.getResources().getString(R.string.setting_sources_playlist_refresh_title_description),
                            "",
                            context.getResources().getString(R.string.save),
                            context.getResources().getString(R.string.cancel),
                            String.valueOf(refreshHours),
                            InputType.TYPE_CLASS_NUMBER,
                            inputCallback);
                    break;
                case 14://ACTION PASTE
                    // Clipboard text is checked again at click time and must pass the same source
                    // check as typed URLs.
                    if (CommonUtils.clipboardHasText(context)) {
                        String clip = CommonUtils.getClipboardText(context);
                        if (CommonUtils.isValidSource(clip))
                            setUrl(clip);
                        else
                            ToastUtils.showErrorRes(context, R.string.toast_notvalid_urlorfile);
                    }
                    break;
                case 15:
                    // The dialog offers the value read from the source as a suggestion next to the
                    // current user agent.
                    DialogHelper.showSuggestionInputDialog(context,
                            context.getString(R.string.setting_sources_playlist_useragent_title),
                            context.getString(R.string.setting_sources_playlist_useragent_title_description),
                            "",
                            context.getString(R.string.save),
                            context.getString(R.string.cancel),
                            userAgent,
                            userAgentFromSource,
                            InputType.TYPE_CLASS_TEXT,
                            new InputCallback() {
                                @Override
                                public boolean validate(String input) {
                                    return true;
                                }

                                @Override
                                public void onCancel() {
                                }

                                @Override
                                public void accept(String userAgent) {
                                    // Qualified with the outer class because the parameter shadows
                                    // the field.
                                    PlaylistSourceFragment.this.userAgent = userAgent;

                                    findActionById(15).setDescription(getUserAgentText());
                                    notifyActionChanged(findActionPositionById(15));

                                    // The refresh flag is raised at once, though the value is
                                    // saved only by Apply.
                                    SettingsPrefs.flagRefreshNeeded();
                                }
                            });
                    break;
            }

        }

        @Override
        public void onGuidedActionFocused(GuidedAction action) {
            super.onGuidedActionFocused(action);
            long id = action.getId();
            // Only the button row ids count; any other focus clears the flag.
            buttonFocused = id == 9 || id == 10 || id == 14;
        }

        @Override
        public void onResume() {
            super.onResume();
            // The enable row can be missing, so it is null-checked. Index 0 of the on/off labels
            // is on and index 1 is off, so this shows the field values set by the choice steps.
            if (findActionById(3) != null) {
                findActionById(3).setDescription(OptionLabels.getOnOffLabels()[!enabled ? 1 : 0]);
                notifyActionChanged(findActionPositionById(3));
            }

            findActionById(4).setDescription(OptionLabels.getOnOffLabels()[!useLogo ? 1 : 0]);
            notifyActionChanged(findActionPositionById(4));
            // Passes the enable, logo and tvgid row ids to setActionIds on every resume.
            setActionIds(actionIds);

            String logoUrl = getArguments().getString("logo_url");
            // A logo URL given by the source list replaces the guidance icon.
            if (!TextUtils.isEmpty(logoUrl))
                ImageLoader.getInstance().load(logoUrl, getGuidanceStylist().getIconView());
        }

        @Override
        public void onStart() {
            super.onStart();
            // Runs the auth check once when the step starts, so credentials carried in a loaded
            // URL take effect.
            refreshAuthActions(false);
            setContentDescription(getString(getArguments().getLong("id_source") == 0 ? R.string.setting_sources_playlist_add_content_description : R.string.setting_sources_playlist_edit_content_description));
        }
    }

    /**
     * Settings for one operator source (type PO). There is no Apply: each choice or dialog writes
     * its column straight to the sources row and raises the refresh flags, and onResume rebuilds
     * every row from the database so changes made in child steps show on return.
     */
    public static class CloudSourceFragment extends BaseGuidedFragment {
        String login;
        String password;
        /**
         * The enable, logo and tvgid row ids, passed to setActionIds on resume.
         */
        private int[] actionIds = { 1, 2, 3 };

        String userAgent = "";
        String userAgentFromSource = "";

        /**
         * The name goes in under name_source, not the source_name key the user playlist step uses.
         */
        public static CloudSourceFragment newInstance(long id, String name, String logoUrl) {
            CloudSourceFragment f = new CloudSourceFragment();
            Bundle b = new Bundle();
            b.putLong("id_source", id);
            b.putString("name_source", name);
            b.putString("logo_url", logoUrl);
            f.setArguments(b);
            return f;
        }

        /**
         * Rebuilt on every resume. Login and password come from credentials parsed out of the
         * source name when there are any, otherwise from the row; with parsed credentials the
         * login and password rows are disabled.
         */
        private List<GuidedAction> buildActions() {
            ((ChevronActionsStylist) getGuidedActionsStylist()).setDefaultChevron(1);
            ((ChevronActionsStylist) getGuidedActionsStylist()).setChevronForIds(0, new int[]{1});

            Context context = getActivity();
            List<GuidedAction> actions = new ArrayList<>();
            actions.add(ApplicationBase.createVersionAction(context));

            long sourceId = getArguments().getLong("id_source");
            boolean enabled = true;
            boolean useLogo = true;
            TvgidMode tvgidMode = TvgidMode.getDefault();
            Integer refreshHours = 0;

            userAgentFromSource = userAgent = "";
            String sourceName = getArguments().getString("name_source");
            Pair<String, String> loginPass = SourceLoader.parseCredentials(sourceName);
            login = "";
            password = "";

            // Looks up by id_source alone, with no type filter, using the positive id passed in.
            Cursor cursor = ChannelDatabase.getInstance(getActivity()).getReadableDatabase()
                    .rawQuery("SELECT * FROM sources WHERE id_source=" + sourceId, null);

            if (cursor.moveToFirst()) {
                enabled = cursor.getInt(cursor.getColumnIndex("enable")) == 1;
                useLogo = cursor.getInt(cursor.getColumnIndex("isuse_logo")) == 1;
                // Seconds to whole hours by integer division, for example 86400 gives 24.
                refreshHours = cursor.getInt(cursor.getColumnIndex("refreshDescription")) / (60 * 60);
                login = loginPass == null ? cursor.getString(cursor.getColumnIndex("login")) : loginPass.first;
                password = loginPass == null ? cursor.getString(cursor.getColumnIndex("password")) : loginPass.second;
                tvgidMode = TvgidMode.fromCode(cursor.getString(cursor.getColumnIndex("mode_tvgid")));
                userAgent = StringUtils.normalize(cursor.getString(cursor.getColumnIndex("useragent_items")));
                userAgentFromSource = StringUtils.normalize(cursor.getString(cursor.getColumnIndex("useragent_items_fromsource")));
            }
            cursor.close();

            // Whether the enable row appears and whether it can be changed are separate operator
            // flags.
            boolean showDisableAction = PlayerFeatures.showOperatorEnableOption();
            boolean showDisableActionNO = PlayerFeatures.isOperatorEnableEditable();

            if (showDisableAction) {
                actions.add(new GuidedAction.Builder(context)
                        .id(1)
                        .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_enable))
                        .title(getResources().getString(R.string.setting_sources_playlist_enable_title))
                        .description(enabled ? getString(R.string.on) : getString(R.string.off))
                        .enabled(showDisableActionNO)
                        .hasNext(showDisableActionNO)
                        .build());
            }

            actions.add(new GuidedAction.Builder(context)
                    .id(2)
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_logo))
                    .title(getResources().getString(R.string.setting_sources_playlist_uselogo_title))
                    .description(useLogo ? getString(R.string.on) : getString(R.string.off))
                    .hasNext(true)
                    .enabled(enabled)
                    .build());

            actions.add(new GuidedAction.Builder(context)
                    .id(3)
                    .icon(tvgidMode.getDrawable(context))
                    .title(getResources().getString(R.string.setting_sources_epg_modetvgid_title))
                    .description(tvgidMode.getLabel(context))
                    .hasNext(true)
                    .enabled(enabled)
                    .build());

            if (PlayerFeatures.showOperatorAgentOption()) {
                actions.add(new GuidedAction.Builder(context)
                        .id(7)
                        .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_useragent))
                        .title(getResources().getString(R.string.setting_sources_playlist_useragent_title))
                        .description(getUserAgentText())
                        .enabled(enabled)
                        .build());
            }

            actions.add(new GuidedAction.Builder(context)
                    .id(4)
                    .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_notearly))
                    .title(getResources().getString(R.string.setting_sources_playlist_refresh_title))
                    .description(refreshHours.toString())
                    .enabled(enabled)
                    .build());

            if (PlayerFeatures.showOperatorAuthOption()) {
                actions.add(new GuidedAction.Builder(context)
                        .id(-9223372036854775807L)
                        .title(getString(R.string.setting_auth_group).toUpperCase() + ":")
                        .build());

                actions.add(new GuidedAction.Builder(context)
                        .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_auth_type))
                        .title(context.getString(R.string.setting_sources_authtype_title))
                        .description(context.getString(R.string.auth_type_base))
                        .enabled(false)
                        .build());

                // Disabled when the source is off or the credentials came from the name.
                actions.add(new GuidedAction.Builder(context)
                        .id(5)
                        .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_auth_login))
                        .title(getResources().getString(R.string.setting_sources_authlogin_title))
                        .description(getLoginText())
                        .enabled(enabled && loginPass == null)
                        .build());

                actions.add(new GuidedAction.Builder(context)
                        .id(6)
                        .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_auth_pass))
                        .title(getResources().getString(R.string.setting_sources_authpassword_title))
                        .description(getPasswordText())
                        .enabled(enabled && loginPass == null)
                        .build());

                actions.add(new GuidedAction.Builder(context)
                        .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_auth_key))
                        .title(context.getString(R.string.setting_sources_authkey_title))
                        .description(getActivity().getResources().getString(R.string.not_define))
                        .enabled(false)
                        .build());
            }

            return actions;
        }

        /**
         * Expects row 5 to exist, which holds only when the operator auth group is shown.
         */
        public void setLogin(String text) {
            login = text;
            findActionById(5).setDescription(getLoginText());
            notifyActionChanged(findActionPositionById(5));
        }

        /**
         * Expects row 6 to exist, which holds only when the operator auth group is shown.
         */
        public void setPassword(String text) {
            password = text;
            findActionById(6).setDescription(getPasswordText());
            notifyActionChanged(findActionPositionById(6));
        }

        public String getLogin() {
            return login;
        }

        public String getLoginText() {
            return !TextUtils.isEmpty(login) ? login : getActivity().getResources().getString(R.string.not_define);
        }

        public String getPassword() {
            return password;
        }

        public String getPasswordText() {
            return !TextUtils.isEmpty(password) ? password : getActivity().getResources().getString(R.string.not_define);
        }

        public String getUserAgentText() {
            return !TextUtils.isEmpty(userAgent) ? userAgent : getActivity().getResources().getString(R.string.def);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            // onResume calls buildActions again, so the rows are built twice when the step opens.
            actions.addAll(buildActions());
        }

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            // The title is the name passed by the source list, not a value read from the database.
            return new GuidanceStylist.Guidance(getArguments().getString("name_source"),
                    getResources().getString(R.string.setting_sources_playlist_edit_title_description),
                    getResources().getString(R.string.setting_sources_playlist_title),
                    AppCompatResources.getDrawable(getActivity(), R.drawable.ic_guideaction_source_channels_cloud));
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            // Header ids share one value whose truncated int is 1, the enable row's id, so they
            // are filtered on the full long.
            if (action.getId() == -9223372036854775807L) return; // group header

            Context context = getActivity();
            int sourceId = (int) getArguments().getLong("id_source");
            String fragmentTitle = getGuidanceStylist().getTitleView().getText().toString();

            // Current values are read back from the database so the choice steps start from what
            // is stored rather than from the rows.
            boolean enabled = true;
            boolean isUse = true;
            TvgidMode tvgidMode = TvgidMode.getDefault();

            Cursor cursor = ChannelDatabase.getInstance(getActivity()).getReadableDatabase()
                    .rawQuery("SELECT * FROM sources WHERE id_source=" + sourceId, null);
            if (cursor.moveToFirst()) {
                enabled = cursor.getInt(cursor.getColumnIndex("enable")) == 1;
                isUse = cursor.getInt(cursor.getColumnIndex("isuse_logo")) == 1;
                tvgidMode = TvgidMode.fromCode(cursor.getString(cursor.getColumnIndex("mode_tvgid")));
            }
            cursor.close();

            BaseGuidedFragment f;

            switch ((int) action.getId()) {
                case 1:
                    f = ChoiceFragment.newToggleInstance(fragmentTitle,
                            getResources().getString(R.string.setting_sources_playlist_enable_title),
                            getResources().getString(R.string.setting_sources_playlist_enable_title_description),
                            getResources().getString(R.string.setting_sources_playlist_enable_content_description),
                            R.drawable.ic_guideaction_source_enable,
                            null,
                            enabled,
                            null);
                    // Captured so the listener can compare against the value at the time the step
                    // opened.
                    final boolean wasEnabled = enabled;
                    ((ChoiceFragment) f).setListener(new ChoiceListener() {
                        @Override
                        public void onChoiceSelected(int position, Bundle args) {
                            int newEnableValue = position == 0 ? 1 : 0;
                            // Writes only when the choice differs from the stored value, so
                            // picking the current state leaves the database and refresh flags
                            // untouched.
                            if ((wasEnabled ? 1 : 0) != newEnableValue) {
                                SQLiteDatabase db = ChannelDatabase.getInstance(getActivity()).getWritableDatabase();

                                ContentValues cv = new ContentValues();
                                cv.put("enable", newEnableValue);
                                db.update("sources", cv, "id_source=" + sourceId, null);

                                // All sources are reset only when a source is switched on, not
                                // when it is switched off.
                                if (newEnableValue != 0)
                                    EpgDatabase.resetAllSources(getActivity());
                                SettingsPrefs.flagRefreshNeeded();
                                SourcesFragment.needsRefresh = true;
                            }
                        }
                    });
                    break;
                case 2:
                    f = ChoiceFragment.newToggleInstance(fragmentTitle,
                            getResources().getString(R.string.setting_sources_playlist_uselogo_title),
                            getResources().getString(R.string.setting_sources_playlist_uselogo_title_description),
                            getResources().getString(R.string.setting_sources_playlist_uselogo_content_description),
                            R.drawable.ic_guideaction_source_logo,
                            null,
                            isUse,
                            null);
                    ((ChoiceFragment) f).setListener(new ChoiceListener() {
                        @Override
                        public void onChoiceSelected(int position, Bundle args) {
                            SQLiteDatabase db = ChannelDatabase.getInstance(getActivity()).getWritableDatabase();
                            ContentValues cv = new ContentValues();
                            // Position 0 of the toggle is on, stored as 1.
                            cv.put("isuse_logo", position == 0 ? 1 : 0);
                            db.update("sources", cv, "id_source=" + sourceId, null);

                            SettingsPrefs.flagRefreshNeeded();
                            SourcesFragment.needsRefresh = true;
                        }
                    });
                    break;
                case 3:
                    f = ChoiceFragment.newListInstance(fragmentTitle,
                            getResources().getString(R.string.setting_sources_epg_modetvgid_title),
                            getResources().getString(R.string.setting_sources_epg_modetvgid_title_description),
                            getResources().getString(R.string.setting_sources_epg_modetvgid_content_description),
                            R.drawable.ic_guideaction_source_tvgid,
                            null,
                            tvgidMode.getLabels(context),
                            null,
                            TvgidMode.getCodes(),
                            tvgidMode.ordinal(),
                            null);
                    ((ChoiceFragment) f).setListener(new ChoiceListener() {
                        @Override
                        public void onChoiceSelected(int position, Bundle args) {
                            SQLiteDatabase db = ChannelDatabase.getInstance(getActivity()).getWritableDatabase();
                            ContentValues cv = new ContentValues();
                            cv.put("mode_tvgid", TvgidMode.fromIndex(position).getCode());
                            db.update("sources", cv, "id_source=" + sourceId, null);

                            SettingsPrefs.flagRefreshNeeded();
                            // Only the icon is updated here; the label is redrawn when onResume
                            // rebuilds the rows.
                            findActionById(3).setIcon(AppCompatResources.getDrawable(context, TvgidMode.getIconId(position)));
                            notifyActionChanged(findActionPositionById(3));
                            SourcesFragment.needsRefresh = true;
                        }
                    });
                    break;
                case 4:
                    // The dialog starts from the hours shown in row 4.
                    DialogHelper.showSingleInputDialog(context,
                            context.getString(R.string.setting_sources_playlist_refresh_title),
                            context.getString(R.string.setting_sources_playlist_refresh_title_description),
                            "",
                            context.getResources().getString(R.string.save),
                            context.getResources().getString(R.string.cancel),
                            findActionById(4).getDescription().toString(),
                            InputType.TYPE_CLASS_NUMBER,
                            new InputCallback() {
                                @Override
                                public boolean validate(String input) {
                                    return true;
                                }

                                @Override
                                public void onCancel() {
                                }

                                @Override
                                public void accept(String input) {
                                    int sourceId = (int) getArguments().getLong("id_source");
                                    SQLiteDatabase db = ChannelDatabase.getInstance(getActivity()).getWritableDatabase();

                                    try {
                                        // Hours are stored as seconds: 12 becomes 43200. Input
                                        // that does not parse is caught, nothing is written and
                                        // the row keeps its old value.
                                        int hours = Integer.parseInt(input);
                                        ContentValues cv = new ContentValues();
                                        cv.put("refreshDescription", hours * 60 * 60);
                                        db.update("sources", cv,
                                                "id_source=" + sourceId, null);

                                        findActionById(4)
                                                .setDescription(String.valueOf(hours));
                                        notifyActionChanged(findActionPositionById(4));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    // Dialog cases return instead of breaking, because they have no step fragment
                    // to add at the end.
                    return;
                case 5:
                    DialogHelper.showSingleInputDialog(context,
                            context.getString(R.string.setting_sources_authlogin_title),
                            context.getString(R.string.setting_sources_authlogin_title_description),
                            "",
                            context.getResources().getString(R.string.save),
                            context.getResources().getString(R.string.cancel),
                            getLogin(),
                            new InputCallback() {
                                @Override
                                public boolean validate(String input) {
                                    return true;
                                }

                                @Override
                                public void onCancel() {
                                }

                                @Override
                                public void accept(String input) {
                                    // Updates the field and row first, then stores the login at
                                    // once.
                                    setLogin(input);

                                    SQLiteDatabase db = ChannelDatabase.getInstance(getActivity()).getWritableDatabase();

                                    ContentValues cv = new ContentValues();
                                    cv.put("login", input);
                                    db.update("sources", cv,
                                            "id_source=" + sourceId, null);
                                    SettingsPrefs.flagRefreshNeeded();
                                }
                            });
                    return;
                case 6:
                    DialogHelper.showSingleInputDialog(context,
                            context.getString(R.string.setting_sources_authpassword_title),
                            context.getString(R.string.setting_sources_authpassword_title_description),
                            "",
                            context.getResources().getString(R.string.save),
                            context.getResources().getString(R.string.cancel),
                            getPassword(),
                            new InputCallback() {
                                @Override
                                public boolean validate(String input) {return true;}

                                @Override
                                public void onCancel() {}

                                @Override
                                public void accept(String input) {
                                    // Updates the field and row first, then stores the password at
                                    // once.
                                    setPassword(input);

                                    SQLiteDatabase db = ChannelDatabase.getInstance(getActivity()).getWritableDatabase();

                                    ContentValues cv = new ContentValues();
                                    cv.put("password", input);
                                    db.update("sources", cv,
                                            "id_source=" + sourceId, null);

                                    SettingsPrefs.flagRefreshNeeded();
                                }
                            });
                    return;
                case 7:
                    DialogHelper.showSuggestionInputDialog(context,
                            context.getString(R.string.setting_sources_playlist_useragent_title),
                            context.getString(R.string.setting_sources_playlist_useragent_title_description),
                            "",
                            context.getString(R.string.save),
                            context.getString(R.string.cancel),
                            userAgent,
                            userAgentFromSource,
                            InputType.TYPE_CLASS_TEXT,
                            new InputCallback() {
                                @Override
                                public boolean validate(String input) {
                                   return true;
                                }

                                @Override
                                public void onCancel() {
                                }

                                @Override
                                public void accept(String userAgent) {
                                    // Qualified with the outer class because the parameter shadows
                                    // the field; the value is stored at once.
                                    CloudSourceFragment.this.userAgent = userAgent;

                                    SQLiteDatabase db = ChannelDatabase.getInstance(getActivity()).getWritableDatabase();
                                    ContentValues cv = new ContentValues();
                                    cv.put("useragent_items", CloudSourceFragment.this.userAgent);
                                    db.update("sources", cv, "id_source=" + sourceId, null);

                                    findActionById(7).setDescription(getUserAgentText());
                                    notifyActionChanged(findActionPositionById(7));

                                    SettingsPrefs.flagRefreshNeeded();
                                }
                            });
                    return;
                default:
                    // Every id without a case returns here, so f is always assigned when the add
                    // below runs.
                    return;
            }
            // Only the three choice steps reach this line.
            GuidedStepSupportFragment.add(getFragmentManager(), f);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Rebuilding here shows values written by the choice steps while this step was
            // covered.
            setActions(buildActions());
            setActionIds(actionIds);

            String logoUrl = getArguments().getString("logo_url");
            // A logo URL given by the source list replaces the guidance icon.
            if (!TextUtils.isEmpty(logoUrl))
                ImageLoader.getInstance().load(logoUrl, getGuidanceStylist().getIconView());
        }

        @Override
        public void onStart() {
            super.onStart();
            // Sets the accessibility description for the operator step.
            setContentDescription(R.string.setting_sources_playlist_edit_content_description);
        }
    }
}
