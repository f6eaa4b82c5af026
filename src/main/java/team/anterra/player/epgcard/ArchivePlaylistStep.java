/*
 * Lists the playlist sources returned by an SQL query in a guided-step screen and reports the one
 * picked to a listener. newInstance stores the texts, icon, preselected index and query in the
 * argument bundle. onCreateActions calls loadSources to fill six parallel arrays from the cursor,
 * then adds a version action followed by one checkable action per row whose id is that row's array
 * index. onStart moves selection past the version action to the preselected row, and onResume
 * requests the logos. A click closes the step and passes the row's id, name and url to the
 * listener from setSourceListener, which must be set before any click.
 */
package team.anterra.player.epgcard;

import android.content.Context;
import android.database.Cursor;
import io.requery.android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.content.res.AppCompatResources;
import android.text.TextUtils;

import java.util.List;

import team.anterra.player.ApplicationBase;
import team.anterra.player.ChannelDatabase;
import team.anterra.player.PlayerFeatures;
import team.anterra.player.settings2.BaseGuidedFragment;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class ArchivePlaylistStep extends BaseGuidedFragment {

    // source data in the guided action list order
    String sourceNames[];
    String sourceUrls[];
    Long sourceIds[];
    String sourceLogos[];
    String sourceApiTypes[];
    String sourceTypes[];

    private PlaylistPickedListener sourceListener;

    /**
     * Only typeapi "m3u" gets an icon: type "PO" picks the cloud drawable and any other type the
     * manual one, while every other typeapi returns null, so the action has no icon. A null
     * typeapi throws in the switch, and a null type throws for m3u rows.
     */
    public static Drawable resolveSourceIcon(Context context, String typeapi, String type) {
        int api = -1;
        switch (typeapi) {
            case "m3u": api = 0; break;
        }

        if (api == 0) {
            return AppCompatResources.getDrawable(context, type.equals("PO") ?
                R.drawable.ic_guideaction_source_channels_cloud : R.drawable.ic_guideaction_source_channels_manual);
        } else {
            return null;
        }
    }

    /**
     * Each argument is stored under its own key only when non-null, so the lifecycle methods can
     * use containsKey to tell an omitted value from a given one; login_hint becomes the content
     * description and where is the raw SQL that loadSources runs.
     */
    public static ArchivePlaylistStep newInstance(String overtitle,
            String title, String description, String login_hint, Integer icon, Integer selected, String where) {
        ArchivePlaylistStep fragment = new ArchivePlaylistStep();
        Bundle args = new Bundle();
        if (overtitle != null)      args.putString("overtitle", overtitle);
        if (icon != null)           args.putInt("icon", icon);
        if (title != null)          args.putString("title", title);
        if (description != null)    args.putString("title_desc", description);
        if (login_hint != null)     args.putString("content_desc", login_hint);
        if (selected != null)       args.putInt("value", selected);
        if (where != null)          args.putString("sql", where);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs the given SQL on the channel database and reports only whether it returned at least one
     * row.
     */
    public static boolean hasRows (Context context, String where) {
        SQLiteDatabase db = ChannelDatabase.getInstance(context).getReadableDatabase();
        Cursor c = db.rawQuery(where, null);

        c.moveToLast();
        boolean result = (c.getCount() > 0);
        c.close();

        return result;
    }

    /**
     * The type is compared case-insensitively: "PO" needs the cloud-url flag and "P" the
     * manual-url flag, and any other type or a denied flag gives null, so the action shows no
     * description.
     */
    public String descriptionFor(String type, String url) {
        // shows url of the playlist if has access
        if ((type.equalsIgnoreCase("PO") && PlayerFeatures.isCloudUrlAllowed()) || (type.equalsIgnoreCase("P") && PlayerFeatures.isManualUrlAllowed())) { return url; }
        else { return null; }
    }

    public void setSourceListener(PlaylistPickedListener x) {
        sourceListener = x;
    }

    /**
     * Reading the count first lets all six arrays be sized exactly, and row i is then written to
     * index i of every array, which keeps them aligned with the action ids. An empty result leaves
     * zero-length arrays and no source actions. Columns are looked up by name, so the query must
     * select id_source, name, url, logo, typeapi and type.
     */
    public void loadSources() {
        SQLiteDatabase db = ChannelDatabase.getInstance(getActivity()).getReadableDatabase();
        String where = getArguments().getString("sql");
        Cursor c = db.rawQuery(where, null);

        c.moveToLast();
        int count = c.getCount();

        sourceIds   = new Long[count];
        sourceNames = new String[count];
        sourceUrls  = new String[count];
        sourceLogos = new String[count];
        sourceApiTypes = new String[count];
        sourceTypes = new String[count];

        int i = 0;
        c.moveToFirst();
        while (!c.isAfterLast()) {
            sourceIds[i] = c.getLong(c.getColumnIndex("id_source"));
            sourceNames[i] = c.getString(c.getColumnIndex("name"));
            sourceUrls[i] = c.getString(c.getColumnIndex("url"));
            sourceLogos[i] = c.getString(c.getColumnIndex("logo"));
            sourceApiTypes[i] = c.getString(c.getColumnIndex("typeapi"));
            sourceTypes[i] = c.getString(c.getColumnIndex("type"));

            i++;
            c.moveToNext();
        }
        c.close();
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedState) {
        FragmentActivity context = getActivity();

        loadSources();
        actions.add(ApplicationBase.createVersionAction(context));

        // Without a "value" argument the first source is shown checked.
        int checked = 0;
        if (getArguments().containsKey("value")) {
            checked = getArguments().getInt("value");
        }

        for (int i = 0; i < sourceNames.length; i++) {
            actions.add(
                new GuidedAction.Builder(context)
                    .id(i)
                    .checkSetId(1)
                    .checked(i == checked)
                    .title(sourceNames[i])
                    .icon(resolveSourceIcon(context, sourceApiTypes[i], sourceTypes[i]))
                    .description(descriptionFor(sourceTypes[i], sourceUrls[i]))
                .build());
        }
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedState) {
        Bundle parameters = getArguments();

        Drawable icon = null;
        if (parameters.containsKey("icon")) {
            icon = AppCompatResources.getDrawable(getActivity(), parameters.getInt("icon", -1));
        }
        String breadcrumb = parameters.containsKey("overtitle") ? parameters.getString("overtitle") : null;
        String title = parameters.containsKey("title") ? parameters.getString("title") : null;
        String description = parameters.containsKey("title_desc") ? parameters.getString("title_desc") : null;

        return new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        getFragmentManager().popBackStack();
        int i = (int) action.getId();
        sourceListener.onSourceSelected(sourceIds[i], sourceNames[i], sourceUrls[i]);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only non-empty logo urls are requested, each with the source's array index.
        for (int i = 0; i < sourceLogos.length; i++) {
            String logo_url = sourceLogos[i];
            if (!TextUtils.isEmpty(logo_url)) {
                loadActionLogo(i, logo_url, true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Bundle parameters = getArguments();
        if (parameters.containsKey("value")) {
            // Position 0 holds the version action added first in onCreateActions, so source index
            // n sits at position n+1; for example a value of 2 selects position 3.
            setSelectedActionPosition(parameters.getInt("value") + 1);
        } else {
            setSelectedActionPosition(1);
        }

        if (parameters.containsKey("content_desc")) {
            setContentDescription(parameters.getString("content_desc"));
        }
    }

    public interface PlaylistPickedListener {
        void onSourceSelected(long id, String name, String url);
    }
}
