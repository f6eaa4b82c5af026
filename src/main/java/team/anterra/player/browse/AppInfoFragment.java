/*
 * Shows a guided step for one package named by the "packagename" argument: a header row with its
 * icon and version, then open, settings and uninstall rows. onCreateGuidance reads the argument
 * into the packageName field and builds the guidance pane with a larger icon. onCreateActions
 * reads the argument again into a local variable and builds the rows. A click dispatches on the
 * row id to launch the package, open its system details screen or request its removal, and every
 * path then closes the guided steps.
 */
package team.anterra.player.browse;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.content.res.AppCompatResources;

import java.util.List;

import team.anterra.player.ActivityMain;
import team.anterra.player.overlay.ChevronActionsStylist;
import team.anterra.player.settings2.BaseGuidedFragment;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.DrawableUtils;
import team.anterra.player.util.PackageUtils;
import team.anterra.player.util.ViewUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class AppInfoFragment extends BaseGuidedFragment {

    /**
     * Assigned only in onCreateGuidance. The click handler reads it, so launch, settings and
     * uninstall all act on the package the guidance was built for.
     */
    String packageName;
    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        Context context = getActivity();
        try {
            // This local shadows the packageName field and leaves the field unassigned.
            String packageName = getArguments().getString("packagename");
            // If the package is not installed, NameNotFoundException skips the header row, but the
            // open, settings and uninstall rows below are still added.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);

            BitmapDrawable icon;
            int iconSize = CommonUtils.dpToPx(context, 48);
            Bitmap bitmap = DrawableUtils.toBitmap(packageInfo.applicationInfo.loadIcon(context.getPackageManager()), iconSize, iconSize);
            // The icon is drawn into an iconSize square bitmap, and extractThumbnail then crops it
            // to that same square.
            icon = new BitmapDrawable(ThumbnailUtils.extractThumbnail(bitmap, iconSize, iconSize));

            String versionName = packageInfo.versionName;
            String versionCode = String.valueOf(packageInfo.versionCode);
            // For example, versionName 1.4 and versionCode 27 give "version: 1.4 (27)".
            String description = "version: "+versionName+" ("+versionCode+")";

            // The header uses the same id that the stylist marks as wide and that the click
            // handler maps away from the numbered cases.
            GuidedAction info = new GuidedAction.Builder(context).id(-9223372036854775806L).icon(icon).title(PackageUtils.getAppLabel(getActivity(), packageName)).description(description).build();
            actions.add(info);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        actions.add(new GuidedAction.Builder(context).id(1L).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_app_launch)).title(R.string.app_option_open).description(R.string.app_option_open_description).build());
        actions.add(new GuidedAction.Builder(context).id(2L).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_app_setting)).title(R.string.app_option_settings).description(R.string.app_option_settings_description).build());

        try {
            actions.add(new GuidedAction.Builder(context).id(3L).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_app_uninstall)).title(R.string.app_option_uninstall).description(R.string.app_option_uninstall_description).build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        ChevronActionsStylist stylist = new ChevronActionsStylist();
        // The header id is registered as wide so it matches the id given to the info row.
        stylist.addWideIds(new Long[] {-9223372036854775806L});
        stylist.setDefaultChevron(6);
        return stylist;
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        Context context = getActivity();
        packageName = getArguments().getString("packagename");
        String appName = PackageUtils.getAppLabel(getActivity(), packageName);
        BitmapDrawable icon = null;
        try {
            int iconSize = CommonUtils.dpToPx(context, 100);
            // Loads the icon at 100dp here, larger than the 48dp used for the header row. A
            // missing package leaves icon null.
            Bitmap bitmap = DrawableUtils.toBitmap(context.getPackageManager().getPackageInfo(packageName, 0).applicationInfo.loadIcon(context.getPackageManager()), iconSize, iconSize);
            icon = new BitmapDrawable(ThumbnailUtils.extractThumbnail(bitmap, iconSize, iconSize));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The breadcrumb is the apps string, and the description line is the raw package name.
        GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance(appName, packageName, getString(R.string.apps), icon);
        return guidance;
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {

        FragmentActivity activity = getActivity();
        // The long id is cast to int; the header id is mapped to 0 first, as its cast alone gives 2, so
        // clicking the header falls through and only closes the steps.
        switch (action.getId() == -9223372036854775806L ? 0 : (int) action.getId()) {
            case 1:
                // The player stop broadcast goes out before the launch.
                ActivityMain.sendStopPlayerBroadcast(getActivity());
                PackageUtils.launchAppPreferLeanback(activity, packageName);
                break;
            case 3:
                try {
                    // ACTION_DELETE with a package: URI asks the system to uninstall. A failure to
                    // start it is only logged, and the steps still close.
                    Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:"+packageName));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                PackageUtils.openAppDetailsSettings(activity, packageName);
                break;
        }
        finishGuidedStepSupportFragments();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The guidance views exist by onStart, so they are restyled here. The description view
        // also gets the wide_light font style tag.
        getGuidanceStylist().getTitleView().setAllCaps(false);
        getGuidanceStylist().getDescriptionView().setTag(ViewUtils.FontStyle.wide_light);
        getGuidanceStylist().getDescriptionView().setAllCaps(false);
    }
}
