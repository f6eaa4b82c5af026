/*
 * Builds the leanback settings screens for deal sources kept in the sources table of
 * ChannelDatabase. The main fragment lists rows of type DO under an operator header and rows of
 * type D under a user header, with entries to add a source and, when several sources exist, to
 * reorder them. Clicking a row opens SourceEditFragment for D rows and OperatorEditFragment for DO
 * rows. SourcesSortFragment lets the user pick a row and move it with focus, then writes the new
 * order back. The public static flag sourcesChanged is set by the sort, edit and operator screens,
 * and the list reads it on resume to decide whether to rebuild.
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
import team.anterra.player.StorageFiles;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.deals.DealsRefresher;
import team.anterra.player.epg.EpgDatabase;
import team.anterra.player.epgcard.ChoiceFragment;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.DialogHelper;
import team.anterra.player.util.DrawableUtils;
import team.anterra.player.util.FileBrowser;
import team.anterra.player.util.ImageLoader;
import team.anterra.player.util.SourceLoader;
import team.anterra.player.util.StringUtils;
import team.anterra.player.util.ToastUtils;
import team.anterra.player.overlay.ButtonActionsStylist;
import team.anterra.player.overlay.ChevronActionsStylist;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class SourcesDealsFragment extends BaseGuidedFragment {

  private static final String TAG = "PLAYERAPP:FSourcesDeals";

  /**
   * Fixed action ids for the add and sort rows, set near the top of the int range so they stay
   * apart from the positive user source ids and the negated operator ids that buildSourceActions
   * assigns.
   */
  private static final int SOURCE_ADD = Integer.MAX_VALUE - 1;
  private static final int SOURCE_USER_SORT = Integer.MAX_VALUE - 2;
  /**
   * Id shared by every non-clickable header row. Each click handler tests it before narrowing to
   * int, because the low 32 bits of Long.MIN_VALUE + 1 equal 1; without the early return a header
   * would be handled like action 1.
   */
  private static final long GROUP = Long.MIN_VALUE + 1;

  /**
   * Cleared in this fragment's onPause and set by the child screens after they write to the
   * database. On return, onResume rebuilds the list only if the flag was set while this screen was
   * away.
   */
  public static boolean sourcesChanged = false;
  /**
   * Chooses the cloud icon for operator sources and the manual icon for user sources, then tints
   * it by the row's enable flag, so disabled sources look different in every list that uses this
   * helper.
   */
  public static Drawable sourceIcon(Context context, boolean isCloud, boolean isEnabled) {
    Drawable sourceType = AppCompatResources.getDrawable(context, isCloud ? R.drawable.ic_guideaction_source_deals_cloud : R.drawable.ic_guideaction_source_deals_manual);
    return DrawableUtils.tintForEnabledState(context, sourceType, isEnabled);
  }

  static String normalizeName(Context context, String name) {
    return name;
  }

  /**
   * Produces the complete action list for the main screen: the version row, an optional add row,
   * an optional sort row, then one header plus one row per enabled-for-use source for each group.
   * Each group appears only when its PlayerFeatures switches allow it, and rows inside a group
   * follow the priority column that SourcesSortFragment writes.
   */
  public static List<GuidedAction> buildSourceActions(Context context) {
    List<GuidedAction> actions = new ArrayList<>();
    actions.add(ApplicationBase.createVersionAction(context));

    SQLiteDatabase db = ChannelDatabase.getInstance(context).getReadableDatabase();
    if (PlayerFeatures.isUserDealsEnabled() && PlayerFeatures.isUserDealsListVisible()) {
      actions.add(new GuidedAction.Builder(context).id(SOURCE_ADD)
        .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_add))
        .title(context.getResources().getString(R.string.setting_sources_deals_add_title))
        .description(context.getResources().getString(R.string.setting_sources_deals_add_title_description))
        .editable(false).hasNext(true).build()
      );
    }
    // The sort row depends on ChannelDatabase.hasMultipleSources with the same include switches
    // and type codes that SourcesSortFragment later passes to querySourcesByType, so the entry
    // only appears when its list will be built from the same selection.
    if (ChannelDatabase.hasMultipleSources(db, PlayerFeatures.isOperatorDealsEnabled(), PlayerFeatures.isUserDealsEnabled(), PlayerFeatures.isOperatorSortIncluded(), PlayerFeatures.isUserSortIncluded(), "DO", "D")) {
      actions.add(new GuidedAction.Builder(context).id(SOURCE_USER_SORT)
        .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_sort))
        .title(context.getResources().getString(R.string.setting_sources_deals_user_sort_title))
        .description(context.getResources().getString(R.string.setting_sources_deals_user_sort_title_description))
        .editable(false).hasNext(true).build()
      );
    }
    if (PlayerFeatures.isOperatorDealsEnabled() && PlayerFeatures.isOperatorDealsListVisible()) {
      // Only rows with isuse=1 are listed; the cursor is moved first to check for any result, so
      // the operator header is added only when at least one row exists.
      Cursor cursor = db.rawQuery("SELECT * FROM sources WHERE isuse=1 AND type=? ORDER BY priority", new String[]{"DO"});
      if (cursor.moveToFirst()) {
        actions.add(new GuidedAction.Builder(context).id(GROUP)
          .title(context.getResources().getString(R.string.setting_sources_deals_operators_group).toUpperCase()).editable(false).build()
        );
        // When operator rows are not editable they are shown disabled and without the next arrow,
        // so the user cannot open OperatorEditFragment for them.
        boolean editable = PlayerFeatures.isOperatorDealsEditable();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
          // Operator sources get negated ids to keep them apart from user sources
          GuidedAction.Builder builder = new GuidedAction.Builder(context)
            .id(-cursor.getLong(cursor.getColumnIndex("id_source")))
            .icon(sourceIcon(context, true, cursor.getInt(cursor.getColumnIndex("enable")) == 1));
          String title = cursor.getString(cursor.getColumnIndex("name"));
          normalizeName(context, title);
          actions.add(builder.title(title)
            .description(PlayerFeatures.isOperatorUrlVisible() ? cursor.getString(cursor.getColumnIndex("url")) : null)
            .enabled(editable)
            .hasNext(editable).build()
          );
        }
      }
      cursor.close();
    }
    // The user group mirrors the operator group, except that ids keep their sign and the manual
    // icon is used. For example, id_source 7 becomes action id 7, and a click opens
    // SourceEditFragment for source 7.
    if (PlayerFeatures.isUserDealsEnabled() && PlayerFeatures.isUserDealsListVisible()) {
      Cursor cursor = db.rawQuery("SELECT * FROM sources WHERE isuse=1 AND type=? ORDER BY priority", new String[]{"D"});
      if (cursor.moveToFirst()) {
        actions.add(new GuidedAction.Builder(context).id(GROUP)
          .title(context.getResources().getString(R.string.setting_sources_deals_users_group).toUpperCase()).editable(false).build()
        );
      }
      if (cursor.moveToFirst()) {
        boolean editable = PlayerFeatures.isUserDealsEditable();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
          GuidedAction.Builder builder = new GuidedAction.Builder(context)
            .id(cursor.getLong(cursor.getColumnIndex("id_source")))
            .icon(sourceIcon(context, false, cursor.getInt(cursor.getColumnIndex("enable")) == 1));
          String title = cursor.getString(cursor.getColumnIndex("name"));
          normalizeName(context, title);
          actions.add(builder.title(title)
            .description(PlayerFeatures.isUserUrlVisible() ? cursor.getString(cursor.getColumnIndex("url")) : null)
            .enabled(editable)
            .hasNext(editable).build()
          );
        }
      }
      cursor.close();
    }
    return actions;
  }

  /**
   * Fills the initial list; later updates go through setActions in onResume whenever
   * sourcesChanged is set.
   */
  @Override
  public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
    actions.addAll(buildSourceActions(getActivity()));
  }

  @NonNull
  @Override
  public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
    String title = getResources().getString(R.string.setting_sources_deals_title);
    String description = getResources().getString(R.string.setting_sources_deals_title_description);
    String breadcrumb = getResources().getString(R.string.setting_sources_title);
    Drawable icon = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_guideaction_sources_deals);
    return new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
  }

  /**
   * Sends each click to a child screen added through GuidedStepSupportFragment.add. The add row
   * opens SourceEditFragment with id 0, which that fragment treats as a new source. The sort row
   * opens SourcesSortFragment. Any other row is a source whose id sign selects the editor.
   */
  @Override
  public void onGuidedActionClicked(GuidedAction action) {
    String title = "";
    String description = "";
    FragmentManager fm = getFragmentManager();
    BaseGuidedFragment fragment;
    if (action.getId() == GROUP) return;
    // Safe to narrow only because header ids are already rejected above and the remaining ids are
    // the two int-range constants or source ids that fit in an int.
    int actionId = (int) action.getId();
    switch (actionId) {
      case SOURCE_ADD:
        fragment = SourceEditFragment.newInstance(0, "", null);
        break;
      case SOURCE_USER_SORT:
        fragment = new SourcesSortFragment();
        break;
      default:
        if (action.getTitle() != null) title = action.getTitle().toString();
        if (action.getDescription() != null) description = action.getDescription().toString();
        // A negative id marks an operator row, since buildSourceActions negates those ids. For
        // example, action id -5 opens OperatorEditFragment for source 5, while the signed id still
        // goes to getLogoUrl to match the logo key used by loadActionLogo.
        if (actionId >= 0) {
          fragment = SourceEditFragment.newInstance(actionId, title, getLogoUrl(actionId));
        } else {
          fragment = OperatorEditFragment.newInstance(-actionId, title, description, getLogoUrl(actionId));
        }
        break;
    }
    GuidedStepSupportFragment.add(fm, fragment);
  }

  /**
   * Clearing the flag here means only changes made after this screen leaves the foreground trigger
   * the rebuild in onResume.
   */
  @Override
  public void onPause() {
    super.onPause();
    sourcesChanged = false;
  }

  /**
   * Rebuilds the list if a child screen flagged a change, then reloads every source logo. Logos
   * are applied after the rebuild so they land on the fresh action objects.
   */
  @Override
  public void onResume() {
    super.onResume();
    if (sourcesChanged) {
      setActions(buildSourceActions(getActivity()));
    }
    sourcesChanged = false;
    // The UNION returns user ids as they are and operator ids negated, the same keys
    // buildSourceActions gives the actions. SQLite names compound-select columns after the first
    // SELECT, so the negated column can still be read as id_source. Logos are requested for every
    // row with a logo, whatever its isuse value.
    Cursor cursor = ChannelDatabase.getInstance(getActivity()).getReadableDatabase()
      .rawQuery("SELECT id_source, logo, enable FROM sources WHERE type=? UNION SELECT -id_source, logo, enable FROM sources WHERE type=?",
        new String[]{"D", "DO"});
    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
      long id = cursor.getLong(cursor.getColumnIndex("id_source"));
      String logoUrl = cursor.getString(cursor.getColumnIndex("logo"));
      boolean isEnabled = cursor.getInt(cursor.getColumnIndex("enable")) == 1;
      if (!TextUtils.isEmpty(logoUrl)) {
        loadActionLogo(id, logoUrl, isEnabled);
      }
    }
    cursor.close();
  }

  @Override
  public void onStart() {
    super.onStart();
    setContentDescription(R.string.setting_sources_app_content_description);
  }

  /**
   * Reorders sources by pick-and-move. The first click picks the focused row and checks it. Each
   * focus change then swaps the picked row into the newly focused position. A second click drops
   * the row and marks the list dirty. When the fragment is destroyed, each row's list position is
   * saved as its priority.
   */
  public static class SourcesSortFragment extends BaseGuidedFragment {

    /**
     * Id of the picked row, or -1 when nothing is picked; the sign of this field alone decides
     * whether a click picks or drops.
     */
    long selectedId = -1;
    /**
     * Position that had focus last time; onGuidedActionFocused swaps from it and the handler
     * restores focus to it.
     */
    int selectedPosition = 0;
    /**
     * Set only when a picked row is dropped, so simply viewing the list and leaving never rewrites
     * priorities.
     */
    boolean dirty;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
      actions.addAll(loadSourceActions());
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
      String title = getResources().getString(R.string.setting_sources_deals_user_sort_title);
      String description = getResources().getString(R.string.setting_sources_deals_user_sort_title_description);
      String breadcrumb = getResources().getString(R.string.setting_sources_deals_title);
      Drawable icon = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_guideaction_source_sort);
      return new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
    }

    /**
     * Pending selection restores are removed first so the handler cannot act on a fragment being
     * torn down. When dirty, priorities are written in list order; for example, after moving A
     * from the top of A, B, C to the bottom, the list is B, C, A and B=0, C=1, A=2 are saved
     * before ContentLoader.refreshDeals runs.
     */
    @Override
    public void onDestroy() {
      handler.removeMessages(1);
      super.onDestroy();
      if (dirty) {
        SQLiteDatabase db = ChannelDatabase.getInstance(getActivity()).getReadableDatabase();
        for (Integer position = 0; position < getActions().size(); position++) {
          GuidedAction action = getActions().get(position);
          db.execSQL("UPDATE sources SET priority=? WHERE id_source=?", new String[]{String.valueOf(position), String.valueOf(action.getId())});
        }
        ContentLoader.refreshDeals();
      }
    }

    /**
     * Toggles between picking and dropping. The picked id comes from the selected position rather
     * than the clicked action, and sourcesChanged is set on every click so the main list rebuilds
     * when the user returns to it.
     */
    @Override
    public void onGuidedActionClicked(GuidedAction action) {
      if (selectedId == -1) {
        selectedId = getActions().get(getSelectedActionPosition()).getId();
        action.setChecked(true);
      } else {
        selectedId = -1;
        action.setChecked(false);
        dirty = true;
      }
      notifyActionChanged(findActionPositionById(action.getId()));
      SourcesDealsFragment.sourcesChanged = true;
    }

    /**
     * When a row is picked, moving focus swaps the picked row with the one at the new position, so
     * the row follows the focus step by step. For example, with A picked at 0 and focus moved to
     * 1, A and B trade places. The handler then puts the selection back, because setActions
     * replaces the list.
     */
    @Override
    public void onGuidedActionFocused(GuidedAction action) {
      int newPosition = getSelectedActionPosition();
      if (selectedId != -1 && selectedPosition != newPosition) {
        List<GuidedAction> actions = getActions();
        setActionsDiffCallback(diffCallback);
        Collections.swap(actions, selectedPosition, newPosition);
        setActionsDiffCallback(null);
        setActions(actions);
        scheduleSelectionRestore();
      }
      selectedPosition = newPosition;
    }

    @Override
    public void onResume() {
      super.onResume();
      refreshActionLogos();
    }

    @Override
    public void onStart() {
      super.onStart();
      setContentDescription(R.string.setting_sources_deals_user_sort_content_description);
    }

    /**
     * Reports no two actions as the same item and no contents as equal.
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
     * Message 1 resets the selection to selectedPosition on the main thread after the list is
     * replaced.
     */
    Handler handler = new Handler(new Handler.Callback() {
      @Override
      public boolean handleMessage(Message message) {
        setSelectedActionPosition(selectedPosition);
        return true;
      }

    });

    /**
     * Drops any earlier pending restore and schedules a single one 200 ms later, so fast focus
     * moves lead to one restore at the latest position.
     */
    public void scheduleSelectionRestore() {
      handler.removeMessages(1);
      handler.sendEmptyMessageDelayed(1, 200);
    }

    /**
     * Builds one checkable row per source from querySourcesByType, which covers both types
     * according to the sort include switches. The rows use raw id_source values, with no negation,
     * because onDestroy writes priorities by id_source. All rows share check set 1, and each row's
     * logo is requested as it is built.
     */
    public List<GuidedAction> loadSourceActions() {
      ChevronActionsStylist stylist = (ChevronActionsStylist) getGuidedActionsStylist();
      stylist.setDefaultChevron(9);
      FragmentActivity context = getActivity();
      List<GuidedAction> actions = new ArrayList<>();
      Cursor cursor = ChannelDatabase.querySourcesByType(ChannelDatabase.getInstance(context).getReadableDatabase(), PlayerFeatures.isOperatorSortIncluded(), PlayerFeatures.isUserSortIncluded(), "DO", "D");
      for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
        boolean isEnabled = cursor.getInt(cursor.getColumnIndex("enable")) == 1;
        long id = cursor.getLong(cursor.getColumnIndex("id_source"));
        String logoUrl = cursor.getString(cursor.getColumnIndex("logo"));
        String type = cursor.getString(cursor.getColumnIndex("type"));
        // Whether the URL is shown follows the visibility switch of the row's own type, so a mixed
        // list can show URLs for one group and hide them for the other.
        boolean showDescription = type.equals("DO") ? PlayerFeatures.isOperatorUrlVisible() : PlayerFeatures.isUserUrlVisible();
        GuidedAction.Builder builder = new GuidedAction.Builder(context).checkSetId(1)
          .id(id).icon(sourceIcon(context, ChannelDatabase.isAdvancedType(type), isEnabled));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        normalizeName(context, name);
        actions.add(builder.title(name)
          .description(showDescription ? cursor.getString(cursor.getColumnIndex("url")) : null)
          .build());
        loadActionLogo(id, logoUrl, isEnabled);
      }
      cursor.close();
      return actions;
    }

  }

  /**
   * Adds or edits one user source, one row of type D. An id of 0 in the arguments means a new row.
   * Fields are loaded into member state by buildDetailActions, changed through dialogs and child
   * screens, and written only when Apply, action 10, is clicked. Delete, action 11, removes the
   * row at once.
   */
  public static class SourceEditFragment extends BaseGuidedFragment {

    /**
     * For a new source this becomes the id taken from ChannelDatabase.nextSourceId, while the
     * argument stays 0; isNewSource therefore keeps reading the argument instead of this field.
     */
    Long sourceId;
    String sourceUrl;
    String login;
    String password;
    /**
     * Hours shown to the user; the row stores seconds, so values are divided by 3600 when read and
     * multiplied by 3600 when saved.
     */
    Integer refreshHours;
    boolean sourceEnabled;
    /**
     * True while a bottom button, Apply, Delete or Paste, has focus, as set in
     * onGuidedActionFocused.
     */
    public boolean refreshPending;
    private int[] stylistIds = {1};

    /**
     * Packs the id, the name shown as the guidance title when editing, and an optional logo URL
     * for the guidance icon. Passing id 0 starts the add flow.
     */
    public static SourceEditFragment newInstance(long sourceId, String sourceName, String logoUrl) {
      SourceEditFragment fragment = new SourceEditFragment();
      Bundle args = new Bundle();
      args.putLong("id_source", sourceId);
      args.putString("source_name", sourceName);
      args.putString("logo_url", logoUrl);
      fragment.setArguments(args);
      return fragment;
    }

    /**
     * Resets all editable state to defaults before reading, so a missing row leaves an empty,
     * enabled form. A new source gets the next free id and a default name made of the
     * manual-source label, " #", and that id, for example id 12 gives the label followed by "
     * #12".
     */
    private List<GuidedAction> buildDetailActions() {
      Context context = getActivity();
      List<GuidedAction> actions = new ArrayList<>();
      actions.add(ApplicationBase.createVersionAction(context));

      SQLiteDatabase db = ChannelDatabase.getInstance(context).getReadableDatabase();
      sourceEnabled = true;
      sourceId = getArguments().getLong("id_source");
      int lastModified = 0;
      refreshHours = 0;
      sourceUrl = "";
      login = "";
      password = "";
      String name = "";
      if (isNewSource()) {
        sourceId = ChannelDatabase.nextSourceId(context);
        name = getString(R.string.source_deals_manual).concat(" #").concat(sourceId.toString());
      } else {
        Cursor cursor = db.rawQuery("SELECT * from sources WHERE type=? AND id_source=?", new String[]{"D", sourceId.toString()});
        if (cursor.moveToFirst()) {
          name = cursor.getString(cursor.getColumnIndex("name"));
          sourceUrl = cursor.getString(cursor.getColumnIndex("url"));
          login = cursor.getString(cursor.getColumnIndex("login"));
          password = cursor.getString(cursor.getColumnIndex("password"));
          sourceEnabled = cursor.getInt(cursor.getColumnIndex("enable")) == 1;
          // Stored seconds become whole hours by integer division; for example, 5400 seconds shows
          // as 1 and is saved back as 3600 if left unchanged.
          refreshHours = cursor.getInt(cursor.getColumnIndex("refreshDescription")) / 3600;
          // Only records whether last_modifed is positive. The name row below is enabled only when
          // this is set and the source is enabled, so a new source keeps its generated name.
          lastModified = cursor.getLong(cursor.getColumnIndex("last_modifed")) > 0L ? 1 : 0;
        }
        cursor.close();
      }

      // The enable row is always shown for a new source and, for an existing one, only when the
      // user-enable switch allows it. It can be changed for a new source or when the
      // user-enable-editable switch is set.
      boolean editEnableAllowed = !isNewSource() && PlayerFeatures.isUserEnableVisible() || isNewSource();
      boolean editableAllowed = isNewSource() || PlayerFeatures.isUserEnableEditable();

      if (editEnableAllowed) {
        actions.add(new GuidedAction.Builder(context).id(1L)
          .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_enable))
          .title(getResources().getString(R.string.setting_sources_deals_enable_title))
          .description(getString(sourceEnabled ? R.string.on : R.string.off)).enabled(editableAllowed).build()
        );
      }
      // The refresh, URL, file and credential rows are enabled or disabled together with the
      // enable toggle; the toggle handler in case 1 keeps them in step later.
      actions.add(new GuidedAction.Builder(context).id(4L)
        .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_refresh))
        .title(getResources().getString(R.string.setting_sources_deals_refresh_title))
        .description(refreshHours.toString()).enabled(sourceEnabled).build()
      );
      actions.add(new GuidedAction.Builder(context).id(GROUP)
        .title(getString(R.string.setting_datasource_group).toUpperCase() + ":").build());
      actions.add(new GuidedAction.Builder(context).id(2L)
        .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_name))
        .title(getResources().getString(R.string.setting_sources_deals_name_title))
        .description(name)
        .enabled(lastModified == 0 || !sourceEnabled ? false : true).build()
      );
      actions.add(new GuidedAction.Builder(context).id(3L)
        .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_url))
        .title(getResources().getString(R.string.setting_sources_deals_url_title))
        .description(getUrlForDisplay())
        .enabled(sourceEnabled).build()
      );

      actions.add(new GuidedAction.Builder(context).id(7L)
        .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_file))
        .title(getResources().getString(R.string.setting_sources_deals_sourceselectfile_title))
        .description(getResources().getString(R.string.setting_sources_deals_sourceselectfile_title_description))
        .enabled(sourceEnabled).build()
      );
      actions.add(new GuidedAction.Builder(context).id(8L)
        .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_file_clone))
        .title(getResources().getString(R.string.setting_sources_deals_sourcecopyfile_title))
        .description(getResources().getString(R.string.setting_sources_deals_sourcecopyfile_title_description))
        .enabled(sourceEnabled).build()
      );
      // The credential rows 5 and 6 exist only when this switch is on, which is why the toggle
      // handler, the Apply step and refreshAuthEnabled all check them for null before using them.
      if (PlayerFeatures.isUserAuthVisible()) {
        actions.add(new GuidedAction.Builder(context).id(GROUP)
          .title(getString(R.string.setting_auth_group).toUpperCase() + ":").build()
        );
        actions.add(new GuidedAction.Builder(context)
          .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_auth_type))
          .title(context.getString(R.string.setting_sources_authtype_title))
          .description(context.getString(R.string.auth_type_base))
          .enabled(false).build()
        );
        actions.add(new GuidedAction.Builder(context).id(5L)
          .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_auth_login))
          .title(getResources().getString(R.string.setting_sources_authlogin_title))
          .description(getLoginOrDefault())
          .enabled(sourceEnabled).build()
        );
        actions.add(new GuidedAction.Builder(context).id(6L)
          .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_auth_pass))
          .title(getResources().getString(R.string.setting_sources_authpassword_title))
          .description(getPasswordOrDefault())
          .enabled(sourceEnabled).build()
        );
        actions.add(new GuidedAction.Builder(context)
          .title(context.getString(R.string.setting_sources_authkey_title))
          .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_auth_key))
          .description(getActivity().getResources().getString(R.string.not_define)).
            enabled(false).build()
        );
      }
      return actions;
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
      ChevronActionsStylist stylist = (ChevronActionsStylist) getGuidedActionsStylist();
      stylist.setDefaultChevron(1);
      stylist.setChevronForIds(8, new int[]{1});
      stylist.setChevronForIds(5, new int[]{7, 8});
      actions.addAll(buildDetailActions());
      refreshPending = false;
    }

    /**
     * Apply is always present. Delete is added for an existing source, and Paste only for a new
     * source when the clipboard holds text; otherwise the method returns with Apply alone.
     */
    @Override
    public void onCreateButtonActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
      actions.add(new GuidedAction.Builder(getActivity()).id(10L).title(getString(R.string.apply)).build());
      GuidedAction.Builder builder;
      if (!isNewSource()) {
        builder = new GuidedAction.Builder(getActivity()).id(11L).title(getString(R.string.del));
      } else if (CommonUtils.clipboardHasText(getActivity())) {
        builder = new GuidedAction.Builder(getActivity()).id(12L).title(getString(R.string.paste));
      } else return;
      actions.add(builder.build());
    }

    @Override
    public GuidedActionsStylist onCreateButtonActionsStylist() {
      return new ButtonActionsStylist();
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
      String title;
      String description;
      boolean isAdd = getArguments().getLong("id_source") == 0;
      if (isAdd) {
        title = getString(R.string.setting_sources_deals_user_add_title);
        description = getString(R.string.setting_sources_deals_user_add_title_description);
      } else {
        title = getArguments().getString("source_name");
        description = getString(R.string.setting_sources_deals_user_edit_title_description);
      }
      String breadcrumb = getString(R.string.setting_sources_deals_title);
      Drawable icon = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_guideaction_source_deals_manual);
      return new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
    }

    /**
     * Reads the argument, not sourceId, because buildDetailActions replaces sourceId with a fresh
     * id for new sources.
     */
    private boolean isNewSource() {
      return getArguments().getLong("id_source") == 0;
    }

    /**
     * Treats a null description as an empty string; the name is kept only as the description of
     * action 2 and is read back through this method on Apply.
     */
    public String getActionDescription(long actionId) {
      CharSequence description = findActionById(actionId).getDescription();
      return description != null ? description.toString() : "";
    }

    public void setActionDescription(long actionId, String description) {
      findActionById(actionId).setDescription(description);
      notifyActionChanged(findActionPositionById(actionId));
    }

    /**
     * Each setter updates the field and then refreshes the matching row so the screen shows the
     * new value at once; an empty value is displayed as the not-defined label.
     */
    public void setLogin(String login) {
      this.login = login;
      findActionById(5L).setDescription(getLoginOrDefault());
      notifyActionChanged(findActionPositionById(5L));
    }

    public void setPassword(String password) {
      this.password = password;
      findActionById(6L).setDescription(getPasswordOrDefault());
      notifyActionChanged(findActionPositionById(6L));
    }

    public void setUrl(String url) {
      this.sourceUrl = url;
      findActionById(3L).setDescription(getUrlForDisplay());
      notifyActionChanged(findActionPositionById(3L));
    }

    public String getLogin() {
      return login;
    }

    public String getLoginOrDefault() {
      return !TextUtils.isEmpty(login) ? login : getActivity().getResources().getString(R.string.not_define);
    }

    public String getPassword() {
      return password;
    }

    public String getPasswordOrDefault() {
      return !TextUtils.isEmpty(password) ? password : getActivity().getResources().getString(R.string.not_define);
    }

    public String getUrl() {
      return sourceUrl;
    }

    /**
     * Returns null when user URLs are hidden, which leaves the URL row with no description;
     * otherwise an empty URL shows the not-defined label.
     */
    public String getUrlForDisplay() {
      if (!PlayerFeatures.isUserUrlVisible()) return null;
      return !TextUtils.isEmpty(sourceUrl) ? sourceUrl : getActivity().getResources().getString(R.string.not_define);
    }

    /**
     * Dialog actions return straight after showing their input dialog. The enable toggle and the
     * two file browsers break out of the switch so the child fragment built in the case is added
     * at the end. Apply and Delete change the database directly and then pop this screen.
     */
    @Override
    public void onGuidedActionClicked(GuidedAction action) {
      Context context = getActivity();
      SQLiteDatabase db = ChannelDatabase.getInstance(getActivity()).getWritableDatabase();
      BaseGuidedFragment fragment;
      String fragmentTitle = getGuidanceStylist().getTitleView().getText().toString();
      String title;
      String description;
      String hintText;
      String saveText;
      String cancelTest;
      String initialValue;
      int inputType;
      if (action.getId() == GROUP) return;
      int actionId = (int) action.getId();
      switch (actionId) {
        // Refresh hours: input that cannot be parsed as an int falls back to 0. For example, "12"
        // is kept as 12 and later saved as 43200 seconds.
        case 4:
          title = context.getString(R.string.setting_sources_deals_refresh_title);
          description = context.getString(R.string.setting_sources_deals_refresh_title_description);
          saveText = context.getResources().getString(R.string.save);
          cancelTest = context.getResources().getString(R.string.cancel);
          initialValue = String.valueOf(refreshHours);
          inputType = InputType.TYPE_CLASS_NUMBER;
          DialogHelper.showSingleInputDialog(
            context,
            title,
            description,
            "",
            saveText,
            cancelTest,
            initialValue,
            inputType,
            new DialogHelper.InputCallback() {

              @Override
              public boolean validate(String value) {
                return true;
              }

              @Override
              public void accept(String value) {
                try {
                  refreshHours = Integer.parseInt(value);
                } catch (Exception e) {
                  e.printStackTrace();
                  refreshHours = 0;
                }
                setActionDescription(4L, String.valueOf(refreshHours));
              }

              @Override
              public void onCancel() {
              }

            }
          );
          return;
        // URL: validate refuses text that CommonUtils.isPlayableSource rejects and shows an error
        // toast, which keeps the dialog from accepting it. After a valid URL is stored,
        // refreshAuthEnabled re-checks whether it carries credentials.
        case 3:
          title = context.getString(R.string.setting_sources_deals_url_title);
          description = context.getString(R.string.setting_sources_deals_url_title_description);
          hintText = "";
          saveText = context.getResources().getString(R.string.save);
          cancelTest = context.getResources().getString(R.string.cancel);
          initialValue = getUrl();
          inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
          DialogHelper.showSingleInputDialog(
            context,
            title,
            description,
            hintText,
            saveText,
            cancelTest,
            initialValue,
            inputType,
            new DialogHelper.InputCallback() {

              @Override
              public boolean validate(String value) {
                if (!CommonUtils.isPlayableSource(value)) {
                  ToastUtils.showErrorRes(context, R.string.toast_notvalid_urlorfile);
                  return false;
                }
                return true;
              }

              @Override
              public void accept(String value) {
                if (CommonUtils.isStreamUrl(value)) ContentLoader.isConnected();
                setUrl(value);
                refreshAuthEnabled();
              }

              @Override
              public void onCancel() {
              }

            }
          );
          return;
        // Opens a file browser that starts from the current URL and passes "json" to newInstance.
        // A chosen file that CommonUtils.isValidSource accepts closes the browser and becomes the
        // source URL as dir + '/' + name.
        case 7:
          ToastUtils.showWarningRes(context, R.string.toast_load_from_file);
          FileBrowserFragment.FileSelectListener listener;
          FileBrowserFragment browser = FileBrowserFragment.newInstance(
            this.getGuidanceStylist().getTitleView().getText().toString(),
            getString(R.string.setting_sources_deals_sourceselectfile_title),
            getString(R.string.setting_sources_deals_sourceselectfile_title_description),
            getString(R.string.setting_sources_deals_sourceselectfile_content_description),
            "json",
            sourceUrl
          );
          fragment = browser;
          listener = new FileBrowserFragment.FileSelectListener() {
            @Override
            public void onFileLongSelected(File dir, FileBrowser.FileEntry fileEntry) {
            }

            @Override
            public void onFileSelected(File dir, FileBrowser.FileEntry fileEntry) {
              String selectedFile = dir.toString() + '/' + fileEntry.getName();
              if (CommonUtils.isValidSource(selectedFile)) {
                getFragmentManager().popBackStack();
                setUrl(selectedFile);
              } else {
                ToastUtils.showErrorRes(context, R.string.toast_notvalid_urlorfile);
              }
            }

          };
          browser.setFileSelectListener(listener);
          break;
        // Copies the chosen file into app storage and points the source at the copy, so later
        // changes to the original do not affect it.
        case 8:
          FileBrowserFragment.FileSelectListener copyListener;
          FileBrowserFragment copyBrowser = FileBrowserFragment.newInstance(
            this.getGuidanceStylist().getTitleView().getText().toString(),
            getString(R.string.setting_sources_deals_sourcecopyfile_title),
            getString(R.string.setting_sources_deals_sourcecopyfile_title_description),
            getString(R.string.setting_sources_deals_sourcecopyfile_content_description),
            "json",
            ""
          );
          fragment = copyBrowser;
          copyListener = new FileBrowserFragment.FileSelectListener() {

            @Override
            public void onFileSelected(File dir, FileBrowser.FileEntry fileEntry) {
              String selectedFile = dir.toString() + '/' + fileEntry.getName();
              if (!CommonUtils.isValidSource(selectedFile)) {
                ToastUtils.showErrorRes(context, R.string.toast_notvalid_urlorfile);
                return;
              }
              getFragmentManager().popBackStack();
              String name = fileEntry.getName();
              File nameFile = new File(dir, name);
              String ext = StringUtils.getExtension(name);
              // The extension is rebuilt with a numbered placeholder; for example, "list.json"
              // becomes "list-copy{s}.json".
              name = name.replace(".".concat(ext), "-copy{s}.".concat(ext));
              Integer nameCopy = 1;
              boolean exists = true;
              File targetFile = null;
              // Tries list-copy1.json, then list-copy2.json, and so on, and copies only to the
              // first name that does not exist yet. When the loop ends, targetFile is that new
              // copy.
              while (exists) {
                targetFile = StorageFiles.getSavedAppFile(name.replace("{s}", nameCopy.toString()));
                exists = targetFile.exists();
                if (!exists) {
                  CommonUtils.copyFile(nameFile, targetFile);
                }
                nameCopy++;
              }
              if (null != targetFile) {
                setUrl(targetFile.getAbsolutePath());
              }
            }

            @Override
            public void onFileLongSelected(File dir, FileBrowser.FileEntry fileEntry) {
            }

          };
          copyBrowser.setFileSelectListener(copyListener);
          break;
        // Name: the dialog edits the description of action 2 directly, which is what Apply later
        // reads as the name.
        case 2:
          title = context.getString(R.string.setting_sources_deals_name_title);
          description = context.getString(R.string.setting_sources_deals_name_title_description);
          hintText = "";
          saveText = context.getResources().getString(R.string.save);
          cancelTest = context.getResources().getString(R.string.cancel);
          initialValue = getActionDescription(2L);
          DialogHelper.showSingleInputDialog(
            context,
            title,
            description,
            hintText,
            saveText,
            cancelTest,
            initialValue,
            new DialogHelper.InputCallback() {

              @Override
              public boolean validate(String value) {
                return true;
              }

              @Override
              public void accept(String value) {
                setActionDescription(2L, value);
              }

              @Override
              public void onCancel() {
              }

            }
          );
          return;
        // Enable toggle: choice 0 means enabled. The result only updates member state and row
        // enabled flags here; it reaches the database on Apply, and onResume refreshes the toggle
        // row's label when this screen returns.
        case 1:
          fragment = ChoiceFragment.newToggleInstance(
            fragmentTitle,
            getResources().getString(R.string.setting_sources_deals_enable_title),
            getResources().getString(R.string.setting_sources_deals_enable_title_description),
            getResources().getString(R.string.setting_sources_deals_enable_content_description),
            R.drawable.ic_guideaction_source_enable,
            null, sourceEnabled, null
          );
          ((ChoiceFragment) fragment).setListener(new ChoiceFragment.ChoiceListener() {

            @Override
            public void onChoiceSelected(int newPosition, Bundle extras) {
              sourceEnabled = newPosition == 0;
              findActionById(2L).setEnabled(sourceEnabled);
              findActionById(3L).setEnabled(sourceEnabled);
              findActionById(4L).setEnabled(sourceEnabled);
              // Rows 5 and 6 are checked for null because they exist only when auth rows are
              // visible; rows 2, 3, 4, 7 and 8 are always built.
              if (findActionById(5L) != null) findActionById(5L).setEnabled(sourceEnabled);
              findActionById(7L).setEnabled(sourceEnabled);
              findActionById(8L).setEnabled(sourceEnabled);
              if (findActionById(6L) != null) findActionById(6L).setEnabled(sourceEnabled);
            }

          });
          break;
        case 5:
          title = context.getString(R.string.login);
          description = context.getString(R.string.login_description);
          hintText = "";
          saveText = context.getResources().getString(R.string.save);
          cancelTest = context.getResources().getString(R.string.cancel);
          initialValue = getLogin();
          DialogHelper.showSingleInputDialog(
            context,
            title,
            description,
            hintText,
            saveText,
            cancelTest,
            initialValue,
            new DialogHelper.InputCallback() {

              @Override
              public boolean validate(String value) {
                return true;
              }

              @Override
              public void accept(String value) {
                setLogin(value);
              }

              @Override
              public void onCancel() {
              }

            }
          );
          return;
        case 6:
          title = context.getString(R.string.password);
          description = context.getString(R.string.password_description);
          hintText = "";
          saveText = context.getResources().getString(R.string.save);
          cancelTest = context.getResources().getString(R.string.cancel);
          initialValue = getPassword();
          DialogHelper.showSingleInputDialog(
            context,
            title,
            description,
            hintText,
            saveText,
            cancelTest,
            initialValue,
            new DialogHelper.InputCallback() {

              @Override
              public boolean validate(String value) {
                return true;
              }

              @Override
              public void accept(String value) {
                setPassword(value);
              }

              @Override
              public void onCancel() {
              }

            }
          );
          return;
        // Paste fills the URL from the clipboard without the isPlayableSource check used by the
        // URL dialog; that check then runs on Apply.
        case 12:
          if (CommonUtils.clipboardHasText(context)) setUrl(CommonUtils.getClipboardText(context));
          return;
        // Apply checks three things in order and stops at the first failure: for a new source,
        // that EpgDatabase.hasUrl does not already report the URL; that the name is not empty; and
        // that the URL passes isPlayableSource.
        case 10:
          if (isNewSource() && EpgDatabase.hasUrl(context, getUrl())) {
            ToastUtils.showErrorRes(getActivity(), R.string.source_url_exist);
            setSelectedActionPosition(1);
            return;
          }
          if (TextUtils.isEmpty(getActionDescription(2L))) {
            ToastUtils.showErrorRes(getActivity(), R.string.empty_deals_name);
            setSelectedActionPosition(1);
            return;
          }
          if (!CommonUtils.isPlayableSource(getUrl())) {
            ToastUtils.showErrorRes(getActivity(), R.string.empty_deals_url);
            setSelectedActionPosition(2);
            return;
          }
          // The write runs inside a transaction. Login and password are written only when their
          // rows exist, so hiding auth rows keeps stored credentials unchanged.
          db.beginTransactionNonExclusive();
          try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("name", getActionDescription(2L));
            contentValues.put("url", getUrl());
            contentValues.put("enable", sourceEnabled);
            contentValues.put("refreshDescription", refreshHours * 3600);
            if (findActionById(5L) != null)
              contentValues.put("login", getLogin());
            if (findActionById(6L) != null)
              contentValues.put("password", getPassword());
            // A new row gets type D, last_modifed 0 and the id reserved in buildDetailActions. An
            // existing row is updated by id and type together, which avoids touching an operator
            // row with the same id.
            if (isNewSource()) {
              contentValues.put("last_modifed", 0);
              contentValues.put("type", "D");
              contentValues.put("id_source", sourceId);
              contentValues.put("visible", 1);
              // A new source's priority is its id plus 1000; for example, id 7 gets 1007 and sorts
              // after the 0-based positions SourcesSortFragment writes.
              contentValues.put("priority", sourceId + 1000);
              db.insert("sources", null, contentValues);
            } else {
              db.update("sources", contentValues, "id_source=? AND type=?", new String[]{sourceId.toString(), "D"});
            }
            db.setTransactionSuccessful();
          } finally {
            // The finally block ends the transaction, rolling it back if setTransactionSuccessful
            // was not reached, and flags a refresh either way.
            Log.w(TAG, "New/update source APP " + sourceId);
            db.endTransaction();
            SettingsPrefs.flagRefreshNeeded();
            if (CommonUtils.isStreamUrl(getUrl())) ContentLoader.isConnected();
          }
          // Setting sourcesChanged before popping ensures the main list's onResume rebuilds with
          // the saved row.
          sourcesChanged = true;
          getFragmentManager().popBackStack();
          ContentLoader.refreshDeals();
          return;
        // Delete removes only the D row with this id inside its own transaction, then flags the
        // main list and pops back.
        case 11:
          db.beginTransactionNonExclusive();
          try {
            db.delete("sources", "id_source=? AND type=?", new String[]{sourceId.toString(), "D"});
            db.setTransactionSuccessful();
          } finally {
            Log.w(TAG, "Delete EPG: " + sourceId);
            db.endTransaction();
          }
          sourcesChanged = true;
          ContentLoader.refreshDeals();
          getFragmentManager().popBackStack();
          return;
        default:
          return;
      }
      GuidedStepSupportFragment.add(getFragmentManager(), fragment);
    }

    /**
     * Records whether focus is on Apply, Delete or Paste; any other row clears the flag.
     */
    @Override
    public void onGuidedActionFocused(GuidedAction action) {
      super.onGuidedActionFocused(action);
      long id = action.getId();
      refreshPending = id == 10L || id == 11L || id == 12L;
    }

    @Override
    public void onPause() {
      super.onPause();
    }

    /**
     * Brings the enable row's label in line with sourceEnabled after the toggle child screen
     * returns, using index 0 for on and 1 for off, then loads the optional logo into the guidance
     * icon.
     */
    @Override
    public void onResume() {
      super.onResume();
      GuidedAction action = findActionById(1L);
      if (null != action) {
        action.setDescription(OptionLabels.getOnOffLabels()[sourceEnabled ? 0 : 1]);
        notifyActionChanged(findActionPositionById(1L));
      }
      setActionIds(stylistIds);
      String logoUrl = getArguments().getString("logo_url");
      if (!TextUtils.isEmpty(logoUrl)) {
        ImageLoader.getInstance().load(logoUrl, getGuidanceStylist().getIconView());
      }
    }

    /**
     * refreshAuthEnabled runs here after the actions exist, so findActionById can find rows 5 and
     * 6.
     */
    @Override
    public void onStart() {
      super.onStart();
      refreshAuthEnabled();
      String desc;
      if (getArguments().getLong("id_source") == 0)
        desc = getString(R.string.setting_sources_deals_user_add_content_description);
      else
        desc = getString(R.string.setting_sources_deals_user_edit_content_description);
      setContentDescription(desc);
    }

    /**
     * Does nothing when the credential rows are absent or when the login or password is empty.
     * Otherwise, if SourceLoader.parseCredentials finds credentials in the URL, they replace the
     * login and password and both rows are disabled; if it finds none, both rows stay enabled.
     */
    private void refreshAuthEnabled() {
      GuidedAction loginAction = findActionById(5L);
      GuidedAction passAction = findActionById(6L);
      if (null == loginAction || null == passAction) return;
      boolean passwordEnabled = !TextUtils.isEmpty(getLogin()) && !TextUtils.isEmpty(getPassword());
      if (!passwordEnabled) return;
      passwordEnabled = true;
      // Credentials embedded in the URL take over the login and password fields
      Pair<String, String> credentials = SourceLoader.parseCredentials(getUrl());
      if (null != credentials) {
        setLogin(credentials.first);
        setPassword(credentials.second);
        passwordEnabled = false;
      }
      loginAction.setEnabled(passwordEnabled);
      passAction.setEnabled(passwordEnabled);
    }

  }

  /**
   * Shows one operator source, a row of type DO. Unlike SourceEditFragment, it has no Apply step:
   * the enable toggle, login and password each write straight to the database when accepted.
   * onResume rebuilds all actions from the database each time, so values saved by child screens
   * appear on return.
   */
  public static class OperatorEditFragment extends BaseGuidedFragment {

    private boolean enabled;
    private Long sourceId;
    private Integer refreshHours;
    String login;
    String password;
    private int[] stylistIds = {1};

    /**
     * Stores the positive source id plus name, URL and logo. The URL is read again in buildActions
     * to look for credentials.
     */
    public static OperatorEditFragment newInstance(long sourceId, String name, String url, String logoUrl) {
      OperatorEditFragment fragment = new OperatorEditFragment();
      Bundle args = new Bundle();
      args.putLong("id_source", sourceId);
      args.putString("name", name);
      args.putString("url", url);
      args.putString("logo_url", logoUrl);
      fragment.setArguments(args);
      return fragment;
    }

    /**
     * Resets state, then reads the DO row. Credentials parsed from the URL argument override the
     * stored login and password. The refresh row is always disabled, and the login and password
     * rows are editable only when the source is enabled and the URL carries no credentials.
     */
    private List<GuidedAction> buildActions() {
      Context context = getActivity();
      List<GuidedAction> actions = new ArrayList<>();
      actions.add(ApplicationBase.createVersionAction(context));
      sourceId = getArguments().getLong("id_source");
      enabled = true;
      refreshHours = 0;
      login = "";
      password = "";
      Pair<String, String> credentials = SourceLoader.parseCredentials(getArguments().getString("url"));

      Cursor cursor = ChannelDatabase.getInstance(getActivity()).getReadableDatabase().rawQuery("SELECT * FROM sources WHERE type=? AND id_source=?", new String[]{"DO", sourceId.toString()});
      if (cursor.moveToFirst()) {
        enabled = cursor.getInt(cursor.getColumnIndex("enable")) == 1;
        refreshHours = cursor.getInt(cursor.getColumnIndex("refreshDescription")) / 3600;
        login = null == credentials ? cursor.getString(cursor.getColumnIndex("login")) : credentials.first;
        password = null == credentials ? cursor.getString(cursor.getColumnIndex("password")) : credentials.second;
      }
      cursor.close();

      // The enable row is shown and made clickable by separate operator switches; when it is not
      // editable it is disabled and has no next arrow.
      boolean showEnableAction = PlayerFeatures.isOperatorEnableVisible();
      boolean editable = PlayerFeatures.isOperatorEnableEditable();
      if (showEnableAction) {
        actions.add(new GuidedAction.Builder(context).id(1L)
          .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_enable))
          .title(getResources().getString(R.string.setting_sources_deals_enable_title))
          .description(getString(enabled ? R.string.on : R.string.off)).hasNext(editable)
          .enabled(editable).build()
        );
      }
      actions.add(new GuidedAction.Builder(context).id(2L)
        .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_refresh))
        .title(getResources().getString(R.string.setting_sources_deals_refresh_title))
        .description(refreshHours.toString()).enabled(false).build()
      );
      if (PlayerFeatures.isOperatorAuthVisible()) {
        actions.add(new GuidedAction.Builder(context).id(GROUP)
          .title(getString(R.string.setting_auth_group).toUpperCase() + ":").build()
        );

        actions.add(new GuidedAction.Builder(context)
          .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_auth_type))
          .title(context.getString(R.string.setting_sources_authtype_title))
          .description(context.getString(R.string.auth_type_base))
          .enabled(false).build()
        );
        actions.add(new GuidedAction.Builder(context).id(3L)
          .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_auth_login))
          .title(getResources().getString(R.string.setting_sources_authlogin_title))
          .description(getLoginOrDefault())
          .enabled(enabled && credentials == null)
          .build()
        );
        actions.add(new GuidedAction.Builder(context).id(4L)
          .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_auth_pass))
          .title(getResources().getString(R.string.setting_sources_authpassword_title))
          .description(getPasswordOrDefault())
          .enabled(enabled && credentials == null)
          .build()
        );
        actions.add(new GuidedAction.Builder(context)
          .icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_source_auth_key))
          .title(context.getString(R.string.setting_sources_authkey_title))
          .description(getActivity().getResources().getString(R.string.not_define))
          .enabled(false).build()
        );

      }
      return actions;
    }

    /**
     * Refreshes the description of row 3 or 4, so it must only be called after buildActions has
     * created these rows, which happens only when operator auth is visible.
     */
    public void setLogin(String login) {
      this.login = login;
      findActionById(3L).setDescription(getLoginOrDefault());
      notifyActionChanged(findActionPositionById(3L));
    }

    public void setPassword(String password) {
      this.password = password;
      findActionById(4L).setDescription(getPasswordOrDefault());
      notifyActionChanged(findActionPositionById(4L));
    }

    public String getLogin() {
      return login;
    }

    public String getLoginOrDefault() {
      return !TextUtils.isEmpty(login) ? login : getActivity().getResources().getString(R.string.not_define);
    }

    public String getPassword() {
      return password;
    }

    public String getPasswordOrDefault() {
      return !TextUtils.isEmpty(password) ? password : getActivity().getResources().getString(R.string.not_define);
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
      ChevronActionsStylist stylist = (ChevronActionsStylist) getGuidedActionsStylist();
      stylist.setDefaultChevron(1);
      stylist.setChevronForIds(0, new int[]{1});
      actions.addAll(buildActions());
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
      String title = getArguments().getString("name");
      String description = getString(R.string.setting_sources_deals_operator_edit_title_description);
      String breadcrumb = getString(R.string.setting_sources_deals_title);
      Drawable icon = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_guideaction_source_deals_cloud);
      return new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
    }

    /**
     * Only actions 1, 3 and 4 respond; other ids fall through the switch with no effect.
     */
    @Override
    public void onGuidedActionClicked(GuidedAction action) {
      Context context = getActivity();
      if (action.getId() == GROUP) return;
      int actionId = (int) action.getId();
      String title;
      String description;
      String hintText;
      String saveText;
      String cancelText;
      String initialValue;
      switch (actionId) {
        case 1:
          // Keeps the value from the moment the toggle opened, so the callback writes only when
          // the choice differs from it. Choosing the current state again leaves the database, the
          // flags and the refresh untouched.
          Boolean isEnabled = new Boolean(enabled);
          ChoiceFragment fragment = ChoiceFragment.newToggleInstance(
            this.getGuidanceStylist().getTitleView().getText().toString(),
            getResources().getString(R.string.setting_sources_deals_enable_title),
            getResources().getString(R.string.setting_sources_deals_enable_title_description),
            getResources().getString(R.string.setting_sources_deals_enable_content_description),
            R.drawable.ic_guideaction_source_enable,
            null, enabled, null
          );
          fragment.setListener(new ChoiceFragment.ChoiceListener() {
            @Override
            public void onChoiceSelected(int which, Bundle extras) {
              boolean newEnabled = which == 0;
              // A real change writes enable as 1 or 0 for this DO row, sets sourcesChanged so the
              // main list rebuilds, and requests a content refresh.
              if (isEnabled.booleanValue() != newEnabled) {
                SQLiteDatabase db = ChannelDatabase.getInstance(getActivity()).getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("enable", newEnabled ? 1 : 0);
                db.update("sources", values, "id_source=? AND type=?", new String[]{sourceId.toString(), "DO"});
                sourcesChanged = true;
                ContentLoader.refreshDeals();
                SettingsPrefs.flagRefreshNeeded();
              }
            }

          });
          GuidedStepSupportFragment.add(getFragmentManager(), fragment);
          break;
        case 3:
          title = context.getResources().getString(R.string.login);
          description = context.getResources().getString(R.string.login_description);
          hintText = "";
          saveText = context.getResources().getString(R.string.save);
          cancelText = context.getResources().getString(R.string.cancel);
          initialValue = getLogin();
          DialogHelper.showSingleInputDialog(
            context,
            title,
            description,
            hintText,
            saveText,
            cancelText,
            initialValue,
            new DialogHelper.InputCallback() {
              @Override
              public boolean validate(String value) {
                return true;
              }

              // The new login is shown at once and written to the DO row with the same id, then a
              // refresh is flagged. The password dialog below follows the same steps for the
              // password column.
              @Override
              public void accept(String value) {
                setLogin(value);
                ContentValues values = new ContentValues();
                values.put("login", value);
                ChannelDatabase.getInstance(getActivity()).getWritableDatabase().update("sources", values, "id_source=? AND type=?", new String[]{String.valueOf(sourceId), "DO"});
                SettingsPrefs.flagRefreshNeeded();
              }

              @Override
              public void onCancel() {
              }

            }
          );
          break;
        case 4:
          title = context.getString(R.string.password);
          description = context.getString(R.string.password_description);
          hintText = "";
          saveText = context.getResources().getString(R.string.save);
          cancelText = context.getResources().getString(R.string.cancel);
          initialValue = getPassword();
          DialogHelper.showSingleInputDialog(
            context,
            title,
            description,
            hintText,
            saveText,
            cancelText,
            initialValue,
            new DialogHelper.InputCallback() {
              @Override
              public boolean validate(String value) {
                return true;
              }

              @Override
              public void accept(String value) {
                setPassword(value);
                ContentValues values = new ContentValues();
                values.put("password", value);
                ChannelDatabase.getInstance(getActivity()).getWritableDatabase().update("sources", values, "id_source=? AND type=?", new String[]{String.valueOf(sourceId), "DO"});
                SettingsPrefs.flagRefreshNeeded();
              }

              @Override
              public void onCancel() {
              }

            }
          );
          break;
      }
    }

    /**
     * Rebuilding here, rather than only in onCreateActions, picks up the enable value the toggle
     * screen wrote to the database.
     */
    @Override
    public void onResume() {
      super.onResume();
      setActions(buildActions());
      setActionIds(stylistIds);
      String logoUrl = getArguments().getString("logo_url");
      if (!TextUtils.isEmpty(logoUrl)) {
        ImageLoader.getInstance().load(logoUrl, getGuidanceStylist().getIconView());
      }
    }

    @Override
    public void onStart() {
      super.onStart();
      setContentDescription(R.string.setting_sources_deals_operator_edit_content_description);
    }

  }

}
