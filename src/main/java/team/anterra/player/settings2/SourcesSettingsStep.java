/*
 * Builds a leanback settings step that lists the source categories the player features switch on
 * (playlist, EPG, archive, apps, deals), each opening its own source fragment. buildActions
 * assembles the list after a version action; onCreateActions and every onResume both call it, so
 * enabled states follow the sources present at that moment. The has-source helpers mostly ask each
 * sub-fragment's buildSourceActions and count its entries. Clicking the archive entry checks the
 * channel database for enabled sources of type PO or P before opening it. Creating the actions
 * also requests external storage write permission on Android 6.0 and later.
 */
package team.anterra.player.settings2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;
import androidx.appcompat.content.res.AppCompatResources;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import team.anterra.player.ApplicationBase;
import team.anterra.player.ChannelDatabase;
import team.anterra.player.PlayerFeatures;
import team.anterra.player.overlay.ChevronActionsStylist;
import team.anterra.player.util.ToastUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class SourcesSettingsStep extends BaseGuidedFragment {

    /**
     * These ids serve both as GuidedAction ids in buildActions and as switch cases in
     * onGuidedActionClicked, so they must stay distinct from each other.
     */
    private static final int PLAYLIST = 1;
    private static final int EPG = 2;
    private static final int ARCHIVE = 3;
    private static final int APPS = 4;
    private static final int DEALS = 5;

    // region has sources
    private boolean hasPlaylistSources(Context context) {
        final List<GuidedAction> actions = SourcesFragment.buildSourceActions(context);
        // A null list, or one holding only a single action, counts as no sources; a list of two
        // actions returns true.
        return (actions != null && actions.size() > 1);
    }

    private boolean hasEpgSources(Context context) {
        // EPG is checked through a dedicated query method rather than by counting the actions it
        // would build.
        return EpgSourcesFragment.hasEnabledSources(context);
    }

    private boolean hasArchiveSources(Context context) {
        final List<GuidedAction> actions = CatchupSourcesFragment.buildSourceActions(context);
        return (actions != null && actions.size() > 1);
    }

    private boolean hasAppSources(Context context) {
        final List<GuidedAction> actions = AppSourcesFragment.buildSourceActions(context);
        return (actions != null && actions.size() > 1);
    }

    private boolean hasDealsSources(Context context) {
        final List<GuidedAction> actions = SourcesDealsFragment.buildSourceActions(context);
        return (actions != null && actions.size() > 1);
    }

    // endregion

    public static SourcesSettingsStep newInstance() {
        return new SourcesSettingsStep();
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(getResources().getString(R.string.setting_sources_title),
                getResources().getString(R.string.setting_sources_title_description),
                getResources().getString(R.string.setting_title),
                AppCompatResources.getDrawable(getActivity(), R.drawable.ic_settings_sources));
    }

    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        ChevronActionsStylist stylist = new ChevronActionsStylist();
        // The single id passed in the array marks the action with that id to be drawn wide by the
        // chevron stylist.
        stylist.addWideIds(new Long[] {-9223372036854775806L});
        return stylist;
    }

    public List<GuidedAction> buildActions() {
        final FragmentActivity activity = getActivity();
        final List<GuidedAction> actions = new ArrayList<>();

        // The version action is added before any source entry, whatever the feature flags say.
        actions.add(ApplicationBase.createVersionAction(activity));

        if (PlayerFeatures.hasPlaylistFeature() && PlayerFeatures.isPlaylistSourcesEnabled()) {
            // A category needs both its feature present and its sources setting on to appear at
            // all; the sources check then decides whether the entry can be selected.
            final boolean enabled = hasPlaylistSources(activity);
            actions.add(new GuidedAction.Builder(activity)
                    .id(PLAYLIST)
                    .icon(AppCompatResources.getDrawable(activity, R.drawable.ic_guideaction_sources_channels))
                    .title(getResources().getString(R.string.setting_sources_playlist_title))
                    .description(getResources().getString(R.string.setting_sources_playlist_title_description))
                    .hasNext(enabled)
                    .enabled(enabled)
                    .build());
        }

        if (PlayerFeatures.hasEpgFeature() && PlayerFeatures.isEpgSourcesEnabled()) {
            final boolean enabled = hasEpgSources(activity);
            actions.add(new GuidedAction.Builder(activity)
                    .icon(AppCompatResources.getDrawable(activity, R.drawable.ic_guideaction_sources_epg))
                    .id(EPG)
                    .title(getResources().getString(R.string.setting_sources_epg_title))
                    .description(getResources().getString(R.string.setting_sources_epg_title_description))
                    .hasNext(enabled)
                    .enabled(enabled)
                    .build());
        }

        // Unlike playlist and EPG, the archive entry is always built with hasNext true, so it
        // keeps its next indicator even when disabled.
        if (PlayerFeatures.hasArchiveFeature() && PlayerFeatures.isArchiveSourcesEnabled()) {
            final boolean enabled = hasArchiveSources(activity);
            actions.add(new GuidedAction.Builder(activity)
                    .icon(AppCompatResources.getDrawable(activity, R.drawable.ic_guideaction_sources_catchup))
                    .id(ARCHIVE)
                    .title(getResources().getString(R.string.setting_sources_archive_title))
                    .description(getResources().getString(R.string.setting_sources_archive_title_description))
                    .hasNext(true)
                    .enabled(enabled)
                    .build());
        }

        if (PlayerFeatures.hasAppsFeature() && PlayerFeatures.isAppSourcesEnabled()) {
            final boolean enabled = hasAppSources(activity);
            // Apps entries are left out entirely when there are no app sources, so when one is
            // added its enabled and hasNext values are always true.
            if (hasAppSources(activity)) {
                actions.add(new GuidedAction.Builder(activity)
                        .icon(AppCompatResources.getDrawable(activity, R.drawable.ic_guideaction_sources_apps))
                        .id(APPS)
                        .title(getResources().getString(R.string.setting_sources_app_title))
                        .description(getResources().getString(R.string.setting_sources_app_title_description))
                        .hasNext(enabled)
                        .enabled(enabled)
                        .build());
            }
        }

        if (PlayerFeatures.hasDealsFeature() && PlayerFeatures.isDealsSourcesEnabled()) {
            final boolean enabled = hasDealsSources(activity);
            // As with apps, the deals entry is omitted rather than shown disabled when no deals
            // sources exist.
            if (enabled) {
                actions.add(new GuidedAction.Builder(activity)
                        .icon(AppCompatResources.getDrawable(activity, R.drawable.ic_guideaction_sources_deals))
                        .id(DEALS)
                        .title(getResources().getString(R.string.setting_sources_deals_title))
                        .description(getResources().getString(R.string.setting_sources_deals_title_description))
                        .hasNext(enabled)
                        .enabled(enabled)
                        .build());
            }
        }

        return actions;
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.addAll(buildActions());

        // Request write permission if it is not granted yet
        FragmentActivity activity = getActivity();
        // Runtime permission checks apply only above Lollipop MR1 (API 23 and later); on older
        // releases the manifest grant is enough, so no request is made.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            // Request code 0 is the value the activity receives back in its permission result
            // callback.
            ActivityCompat.requestPermissions(activity,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        setContentDescription(R.string.setting_sources_content_description);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuild the actions so their enabled states are refreshed
        setActions(buildActions());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        BaseGuidedFragment fragment;
        // The id is cast to int to match the constants; any id outside them falls to default and
        // opens nothing.
        switch ((int)action.getId()) {

            case PLAYLIST:
                fragment = new SourcesFragment();
                break;
            case EPG:
                fragment = new EpgSourcesFragment();
                break;
            case ARCHIVE:
                // Archive settings need an enabled source of a supported type
                final SQLiteDatabase db = ChannelDatabase.getInstance(getActivity()).getReadableDatabase();
                // moveToFirst returns true when the query yields at least one row, so each boolean
                // records whether any enabled source of that type exists.
                Cursor cTypePO = db.rawQuery("SELECT _id FROM sources WHERE enable=1 AND type='PO'", null);
                boolean existTypePO = cTypePO.moveToFirst();
                // Each cursor is closed right after its existence check so the readable database
                // is not left with an open cursor.
                cTypePO.close();

                Cursor cTypeP = db.rawQuery("SELECT _id FROM sources WHERE enable=1 AND type='P'", null);
                boolean existTypeP = cTypeP.moveToFirst();
                cTypeP.close();

                // The archive opens if the PO-type archive feature is on with an enabled PO
                // source, or the P-type feature is on with an enabled P source. For example, with
                // PO off, P on and one enabled P source it proceeds; if that P source is disabled,
                // a toast appears and nothing opens.
                if ( !( (PlayerFeatures.isArchiveForTypePOEnabled() && existTypePO )
                        || (PlayerFeatures.isArchiveForTypePEnabled() && existTypeP) ) ) {
                    ToastUtils.showErrorRes(getActivity(), R.string.toast_archive_error_exist);
                    return;
                }
                fragment = new CatchupSourcesFragment();
                break;
            case APPS:
                fragment = new AppSourcesFragment();
                break;
            case DEALS:
                fragment = new SourcesDealsFragment();
                break;
            default:
                return;
        }
        // The chosen fragment is pushed as the next guided step through this fragment's manager,
        // so going back returns to this list, whose onResume then rebuilds the actions.
        GuidedStepSupportFragment.add(getFragmentManager(), fragment);
    }
}
