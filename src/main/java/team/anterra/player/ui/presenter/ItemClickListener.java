/*
 * Handles clicks on cards in the rows by opening the screen or system action that matches the
 * item's class. App, recommended-app and deal items open ActivityOptions with the item, its app or
 * its deal; menu items are dispatched on the numeric id of their action. Items of any other class,
 * and menu ids not listed in the switch, do nothing.
 */
package team.anterra.player.ui.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import team.anterra.player.ActivityMain;
import team.anterra.player.cards.AppInfo;
import team.anterra.player.cards.AppItem;
import team.anterra.player.cards.DealItem;
import team.anterra.player.cards.MenuItem;
import team.anterra.player.ui.activities.ActivityOptions;
import team.anterra.player.ui.activities.ActivitySettings;
import team.anterra.player.ui.activities.ActivitySettingsAccount;
import team.anterra.player.ui.activities.ActivitySettingsDebug;
import team.anterra.player.ui.activities.ActivitySettingsInfo;
import team.anterra.player.ui.activities.ActivitySettingsSources;
import team.anterra.player.util.PackageUtils;

/**
 * Click handler of the settings, system, apps and deals rows: opens the screen of the card.
 * Menu cards are told apart by their action id (SettingsRowsFragment, SystemRowsFragment).
 */
public class ItemClickListener implements OnItemViewClickedListener {
    /**
     * Must be an Activity: onItemClicked casts it and would throw a ClassCastException otherwise.
     */
    private Context context;

    public ItemClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        Activity activity = (Activity) context;
        if (item instanceof AppInfo) {
            ActivityOptions.startWithPackage(activity, (AppInfo) item);
        } else if (item instanceof AppItem) {
            ActivityOptions.startWithRecommendedCard(activity, ((AppItem) item).app);
        } else if (item instanceof DealItem) {
            ActivityOptions.startWithDeal(activity, ((DealItem) item).getDeal());
        } else if (item instanceof MenuItem) {
            // The long action id is narrowed to int for the switch; ids 100 to 104 and 107 are
            // passed on unchanged as the ActivitySettings mode.
            int id = (int) ((MenuItem) item).getAction().getId();
            switch (id) {
                // settings groups: the id is the ActivitySettings mode
                case 100:
                case 101:
                case 102:
                case 103:
                case 104:
                case 107:
                    ActivitySettings.launch(activity, id);
                    break;
                // Ids 4, 5, 6 and 105 open their own settings screens instead of an
                // ActivitySettings mode.
                case 5:
                    ActivitySettingsSources.launch(activity);
                    break;
                case 6:
                    ActivitySettingsAccount.launch(activity);
                    break;
                case 4:
                    ActivitySettingsInfo.launch(activity);
                    break;
                case 105:
                    ActivitySettingsDebug.launch(activity);
                    break;
                // system row
                case 12:
                    PackageUtils.openTvSettings(activity);
                    break;
                case 11:
                    PackageUtils.openSystemSettings(activity);
                    break;
                case 13:
                    // Starts the device home screen; NEW_TASK lets the home activity run in its
                    // own task.
                    Intent home = new Intent(Intent.ACTION_MAIN);
                    home.addCategory(Intent.CATEGORY_HOME);
                    home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(home);
                    break;
                case 10:
                    // From the main screen ActivityMain.exit is called instead of a plain finish;
                    // any other host activity just finishes.
                    if (activity instanceof ActivityMain) {
                        ((ActivityMain) activity).exit();
                    } else {
                        activity.finish();
                    }
                    break;
            }
        }
    }
}
