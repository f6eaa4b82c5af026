/*
 * Tests the leanback guided-step screen that a click on an app card or a deal card opens, and
 * provides static helpers that DownloadApkWorkTest also uses. open clicks the card through
 * ItemClickListener, takes the for-result intent recorded on the host, builds ActivityOptions from
 * it and idles the main looper. step then fetches the current guided step, and titled finds an
 * action by its title. Each test builds a card from JSON, checks the fragment type and its
 * actions, and clicks an item to find the item's extra text in the latest alert dialog.
 */
package team.anterra.player.browse;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import team.anterra.player.ActivityMainTest;
import team.anterra.player.applications.catalog.AppCard;
import team.anterra.player.cards.AppItem;
import team.anterra.player.cards.DealItem;
import team.anterra.player.deals.page.Deal;
import team.anterra.player.ui.activities.ActivityOptions;
import team.anterra.player.ui.presenter.ItemClickListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The option steps the app and deal cards open (ItemClickListener > ActivityOptions).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class OptionStepsTest {

    /**
     * A card item with a title and extra text; both tests click it and expect that extra as the
     * dialog's message.
     */
    static final String ITEM = "{'card-item_title':'Schedule','card-item_extra':'Open daily 9-18'}";

    private Activity host;

    @Before
    public void setUp() {
        ActivityMainTest.startHost();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Clicks the card as its row does and starts the options screen it asks for. */
    public static FragmentActivity open(Activity host, Object card) {
        // Only the card is passed; the other three arguments are null.
        new ItemClickListener(host).onItemClicked(null, card, null, null);
        // The recorded start is consumed here; if the click started nothing for a result, this
        // dereference throws before the class check.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(ActivityOptions.class.getName(), intent.getComponent().getClassName());
        FragmentActivity options = Robolectric.buildActivity(ActivityOptions.class, intent).setup().get();
        // Lets work posted during setup, such as fragment transactions, run before step() asks for
        // the current guided step.
        ShadowLooper.idleMainLooper();
        return options;
    }

    public static GuidedStepSupportFragment step(FragmentActivity activity) {
        // Gives null when no guided step fragment has been added to the manager.
        return GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.getSupportFragmentManager());
    }

    public static GuidedAction titled(GuidedStepSupportFragment step, String title) {
        for (GuidedAction action : step.getActions()) {
            // String.valueOf turns a CharSequence title into a String for equals, and a null title
            // into "null"; the first match wins and no match gives null, which callers then
            // dereference.
            if (title.equals(String.valueOf(action.getTitle()))) {
                return action;
            }
        }
        return null;
    }

    @Test
    public void aRecommendedAppNotInstalledOffersDownloadAndItsItems() throws Exception {
        AppCard card = AppCard.fromJson(host, new JSONObject("{'app-card_title':'Weather','app-card_package_name':"
                + "'com.example.weather','app-card_version':'3.0','app-card_download_url':'http://localhost/w.apk',"
                + "'app-card_items':[" + ITEM + "]}"));

        FragmentActivity options = open(host, new AppItem(card));
        ActivityMainTest.screenshot(options, "recommendedcard");
        GuidedStepSupportFragment step = step(options);
        assertTrue(step instanceof RecommendedCardFragment);
        // not installed: no open or uninstall, the download tells the version
        assertNull(titled(step, "Open"));
        // The exact string is compared, including the two spaces after the label.
        assertEquals("Version:  3.0", titled(step, "Download").getDescription().toString());

        step.onGuidedActionClicked(titled(step, "Schedule"));
        assertEquals("Open daily 9-18", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Showing an item's dialog leaves the options screen open.
        assertTrue(!options.isFinishing());
    }

    @Test
    public void aDealListsItsItemsAndAnItemShowsItsText() throws Exception {
        // The second item has only a title, with no extra text, so it has nothing to open.
        Deal deal = Deal.parse(host, new JSONObject("{'page-card_title':'Autumn offer','page-card_category':'Shops',"
                + "'page-card_items':[" + ITEM + ",{'card-item_title':'No target'}]}"));

        FragmentActivity options = open(host, new DealItem(deal));
        ActivityMainTest.screenshot(options, "deal");
        GuidedStepSupportFragment step = step(options);
        assertTrue(step instanceof DealFragment);
        // an item with nothing to open is left out
        assertEquals(1, step.getActions().size());

        step.onGuidedActionClicked(titled(step, "Schedule"));
        // Fails plainly if no dialog was shown, before shadowOf is called on the result.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Open daily 9-18", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
