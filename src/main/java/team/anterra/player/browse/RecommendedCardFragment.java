/*
 * Shows a guided step for an AppCard passed as the serializable "recomendedcard" argument; its
 * rows depend on whether the package is installed at that moment. An installed package gets a
 * header with its icon and version plus open, settings, download and uninstall rows. A missing one
 * gets the header and a download row only, and the card's valid items follow in either case with
 * their list index as id. The click handler closes the steps after launch, uninstall and download,
 * but not after settings or an item launch.
 */
package team.anterra.player.browse;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.content.res.AppCompatResources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import team.anterra.player.ActivityMain;
import team.anterra.player.ApplicationBase;
import team.anterra.player.applications.catalog.AppAction;
import team.anterra.player.applications.catalog.AppCard;
import team.anterra.player.overlay.ChevronActionsStylist;
import team.anterra.player.settings2.BaseGuidedFragment;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.DrawableUtils;
import team.anterra.player.util.ImageLoader;
import team.anterra.player.util.PackageUtils;
import team.anterra.player.util.ViewUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class RecommendedCardFragment extends BaseGuidedFragment {


    /**
     * Set in onCreateActions; every other method reads it.
     */
    AppCard app;

    /**
     * Queried afresh on each call, so the install state can differ between methods.
     */
    private boolean isInstalled() {
        return PackageUtils.isAppInstalled(getActivity(), app.packageName);
    }

    private List<GuidedAction> buildActions() {
        // A raw list that only ever receives GuidedAction objects and is returned as
        // List<GuidedAction>.
        List actions = new ArrayList();

        Context context = getActivity();

        BitmapDrawable icon = null;
        StringBuilder description = new StringBuilder();
        // Any failure while reading package info is logged and leaves icon null and description
        // empty, but the header row is still added.
        try {
            if (isInstalled()) {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(app.packageName, 0);

                int iconSize = CommonUtils.dpToPx(context, 48);
                Bitmap bitmap = DrawableUtils.toBitmap(packageInfo.applicationInfo.loadIcon(context.getPackageManager()), iconSize, iconSize);
                icon = new BitmapDrawable(ThumbnailUtils.extractThumbnail(bitmap, iconSize, iconSize));

                String versionName = packageInfo.versionName;
                String versionCode = String.valueOf(packageInfo.versionCode);
                // For example, versionName 2.0 and versionCode 15 give "<version label>:  2.0
                // [15]", with two spaces after the colon from the two appends.
                description.append(context.getString(R.string.version_current)).append(": ").append(" ").append(versionName).append(" [").append(versionCode).append("]");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        // Used as the download row's description when non-empty; otherwise the default download
        // description string is shown.
        String defaultDescr = app.describe(context);
        // The header row is added whether or not the package is installed, with an empty
        // description when it is missing.
        GuidedAction info =
                new GuidedAction.Builder(context)
                        .id(-9223372036854775806L)
                        .icon(icon)
                        .title(app.title)
                        .description(description.toString())
                        .build();
        actions.add(info);


        // Re-checks install state rather than reusing the check above.
        if (PackageUtils.isAppInstalled(context, app.packageName)) {
            actions.add(new GuidedAction.Builder(context).id(1000L).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_app_launch)).title(R.string.app_option_open).description(R.string.app_option_open_description).build());
            actions.add(new GuidedAction.Builder(context).id(1003L).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_app_setting)).title(R.string.app_option_settings).description(R.string.app_option_settings_description).build());

            // The download row has id 1002 in both branches, so the click handler treats it the
            // same whether or not the app is installed.
            GuidedAction action = new GuidedAction.Builder(context).id(1002L).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_download)).title(R.string.app_option_download).description(TextUtils.isEmpty(defaultDescr) ? context.getString(R.string.app_option_download_description) : defaultDescr).build();
            actions.add(action);


            try {
                actions.add(new GuidedAction.Builder(context).id(1004L).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_app_uninstall)).title(R.string.app_option_uninstall).description(R.string.app_option_uninstall_description).build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            GuidedAction action = new GuidedAction.Builder(context).id(1002L).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_download)).title(R.string.app_option_download).description(TextUtils.isEmpty(defaultDescr) ? context.getString(R.string.app_option_download_description) : defaultDescr).build();
            actions.add(action);
        }


        // The cast holds because onCreateActionsStylist returns a ChevronActionsStylist. Per-item
        // chevrons are set on that instance.
        ChevronActionsStylist stylist = (ChevronActionsStylist) getGuidedActionsStylist();
        if (app.items != null) {
            for (int i=0; i<app.items.size(); i++) {
                AppAction item = app.items.get(i);
                // Visibility is set for every index, even for items that fail isValid and get no
                // row.
                setActionVisibility(Long.valueOf(i), item.visible, true);
                if (item.isValid()) {
                    // Item ids are list indexes starting at 0, alongside the fixed ids 1000 to
                    // 1004 and the header id. The click handler's default branch reads them back
                    // as indexes.
                    GuidedAction action = new GuidedAction.Builder(context).id(i).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_contenturl)).title(item.title).description(item.getDescription()).build();
                    actions.add(action);
                    stylist.setChevronForIds(CommonUtils.isStreamUrl(item.getDescription()) ? 4 : 2, new int[] {i});
                }
            }
        }
        return actions;
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        app = (AppCard)getArguments().getSerializable("recomendedcard");
        // The argument must be read before buildActions, which uses app throughout.
        actions.addAll(buildActions());
    }

    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        ChevronActionsStylist stylist = new ChevronActionsStylist();
        // Only the header id gets the wide layout.
        stylist.addWideIds(new Long[] {-9223372036854775806L});
        stylist.setDefaultChevron(3);
        stylist.setChevronForIds(4, new int[]{});
        // Open, uninstall and settings rows share chevron 6. The download id 1002 is not listed,
        // so it gets no explicit chevron here.
        stylist.setChevronForIds(6, new int[] {
                1000,
                1004,
                1003
        });
        return stylist;
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        Context context = getActivity();
        // Reads app, which is set in onCreateActions, so this relies on that call having run
        // first.
        String appName = app.title;
        String packageName = app.packageName;
        Drawable icon = null;

        // An installed package shows its own 100dp icon. A missing one gets the generic apps
        // drawable, which onStart may replace with the card's iconUrl image.
        if (isInstalled()) {
            try {
                int iconSize = CommonUtils.dpToPx(context, 100);
                Bitmap bitmap = DrawableUtils.toBitmap(context.getPackageManager().getPackageInfo(app.packageName, 0).applicationInfo.loadIcon(context.getPackageManager()), iconSize, iconSize);

                icon = new BitmapDrawable(ThumbnailUtils.extractThumbnail(bitmap, iconSize, iconSize));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            icon = AppCompatResources.getDrawable(context, R.drawable.ic_settings_apps);
        }

        GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance(appName, packageName, getString(R.string.apps), icon);
        return guidance;
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {

        FragmentActivity activity = getActivity();
        // The header is handled before the int cast. Casting its id alone gives 2, which would
        // fall into the default branch and launch item 2.
        if (action.getId() == -9223372036854775806L) {
            return;
        }
        switch ((int) action.getId()) {
            case 1000:
                ActivityMain.sendStopPlayerBroadcast(getActivity());
                PackageUtils.launchAppPreferLeanback(activity, app.packageName);
                break;
            case 1004:
                try {
                    Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:"+app.packageName));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1003:
                // settings screen opens on top; the guided steps stay
                try {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + app.packageName));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case 1002:
                // The steps close as soon as installIfNeeded returns.
                app.installIfNeeded();
                break;
            default:
                // Any id that is not one of the fixed ones is taken as an index into app.items.
                // The steps stay open after the launch.
                AppAction item = app.items.get((int)action.getId());
                ApplicationBase.launchWithDefaults(activity, item.title, item.packageName, item.activityName, item.extra);
                return;
        }
        finishGuidedStepSupportFragments();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshActions();
    }


    @Override
    public void onStart() {
        super.onStart();
        // Only a missing package loads the remote icon, since an installed one already has its own
        // icon from onCreateGuidance.
        if (!isInstalled()) {
            if (!TextUtils.isEmpty(app.iconUrl)) {
                ImageLoader.getInstance().load(app.iconUrl, getGuidanceStylist().getIconView());
            }
        }
        getGuidanceStylist().getTitleView().setAllCaps(false);
        // The card's description goes to the extra text, while the guidance description line shows
        // the package name.
        setExtraText(app.description);
        getGuidanceStylist().getDescriptionView().setTag(ViewUtils.FontStyle.wide_light);
        getGuidanceStylist().getDescriptionView().setAllCaps(false);
    }
}
