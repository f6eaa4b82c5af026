/*
 * Installs a fake launchable app in Robolectric's package manager, opens the main activity's app
 * row and clicks the app's card. It then follows the options activity this starts until it
 * launches the app. The second half feeds app sources straight into AppGroups, as the sources
 * worker does, and checks row order and the refill of a reloaded source. waitFor between steps
 * lets the main activity's posted work run before the next step reads its rows.
 */
package team.anterra.player.ui.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Row;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import team.anterra.player.ActivityMain;
import team.anterra.player.ActivityMainTest;
import team.anterra.player.applications.catalog.AppSource;
import team.anterra.player.applications.sync.AppGroups;
import team.anterra.player.applications.sync.AppSourceLiveData;
import team.anterra.player.browse.AppInfoFragment;
import team.anterra.player.browse.AppRowsFragment;
import team.anterra.player.browse.MainBrowseFragment;
import team.anterra.player.cards.AppItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static team.anterra.player.ui.activities.ActivitySettingsTest.click;
import static team.anterra.player.ui.activities.ActivitySettingsTest.step;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ActivityOptionsTest {

    /**
     * Package name of the fake app; the options step shows it and the launch has to target it.
     */
    private static final String APP = "org.example.tvapp";

    @Before
    public void setUp() {
        ActivityMainTest.startHost();
        // an installed app with a launcher activity
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = APP;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = APP;
        info.applicationInfo.name = "Example TV";
        pm.installPackage(info);
        ComponentName main = new ComponentName(APP, APP + ".Main");
        // A launcher activity with a MAIN/LAUNCHER intent filter makes the package answer queries
        // for launchable apps.
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    @Test
    public void anAppCardOpensItsOptionsAndOpenLaunchesTheApp() throws Exception {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        ActivityMainTest.waitFor(controller, 2000);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        ActivityMainTest.waitFor(controller, 1500);
        MainBrowseFragment browse = null;
        // The last MainBrowseFragment found is kept. If none is present, browse stays null and
        // getAdapter throws.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainBrowseFragment) browse = (MainBrowseFragment) f;
        }
        ObjectAdapter rows = browse.getAdapter();
        for (int i = 0; i < rows.size(); i++) {
            Row row = (Row) rows.get(i);
            // Selecting the row whose header id is 11 is what makes the AppRowsFragment appear
            // among browse's child fragments below.
            if (row.getHeaderItem() != null && row.getHeaderItem().getId() == 11) browse.setSelectedPosition(i);
        }
        ActivityMainTest.waitFor(controller, 2000);
        RowsSupportFragment apps = null;
        for (Fragment f : browse.getChildFragmentManager().getFragments()) {
            if (f instanceof AppRowsFragment) apps = (AppRowsFragment) f;
        }
        ListRow row = (ListRow) apps.getAdapter().get(0);
        // Calls the click listener directly with null views, on the first card of the first app
        // row.
        apps.getOnItemViewClickedListener().onItemClicked(null, row.getAdapter().get(0), null, row);

        // The card click only records a start of ActivityOptions; the test then builds that
        // activity itself from the captured intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityOptions.class.getName(), intent.getComponent().getClassName());
        FragmentActivity options = ActivitySettingsTest.start(ActivityOptions.class, intent).get();
        assertTrue(step(options) instanceof AppInfoFragment);
        assertEquals(APP, step(options).getGuidanceStylist().getDescriptionView().getText().toString());
        ActivityMainTest.screenshot(options, "options_app");
        // Action 1 launches the app and finishes the options activity.
        click(options, 1);
        assertEquals(APP, shadowOf(options).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(options.isFinishing());

        // two sources loaded together show in priority order; a reloaded source with changed
        // cards has its row refilled
        AppGroups.reset(main);
        // Each call adds a fresh LiveData for its source, and the id is also passed, cast to int,
        // as the third argument of parse.
        loadAppSource(main, 1, "Store", "Radio");
        loadAppSource(main, 2, "Games", "Chess");
        ActivityMainTest.waitFor(controller, 500);
        // Row 1 is Games, so Store from source 1 is shown before Games from source 2.
        assertEquals("Games", ((ListRow) apps.getAdapter().get(1)).getHeaderItem().getName());
        // Source 1 arrives again with a new card. Its row must keep its place and show Weather
        // instead of Radio.
        loadAppSource(main, 1, "Store", "Weather");
        ActivityMainTest.waitFor(controller, 500);
        String shown = "";
        // Builds a header:first-card pair for each of the first two rows.
        for (int i = 0; i < 2; i++) {
            ListRow source = (ListRow) apps.getAdapter().get(i);
            shown += source.getHeaderItem().getName() + ":" + ((AppItem) source.getAdapter().get(0)).app.title + " ";
        }
        assertEquals("Store:Weather Games:Chess ", shown);
    }

    // what the app sources worker does with each feed it loads
    private static void loadAppSource(Context context, long id, String title, String card) {
        AppSourceLiveData data = new AppSourceLiveData();
        AppGroups.getInstance(context).add(data);
        // The feed text uses single quotes. Its block_main holds the source title and one in-store
        // card whose package is com.example. followed by the card name.
        data.postValue(AppSource.parse(context, id, (int) id, true, "{'block_technical':{},'block_main':{'app-source_title':'"
                + title + "','app-source_cards':[{'app-card_title':'" + card + "','app-card_package_name':'com.example."
                + card + "','app-card_inappstore':true}]}}", null, null));
    }
}
