/*
 * Robolectric tests for the settings screens, together with helpers that the other settings tests
 * import. The helpers drive leanback guided steps the way the UI does. host() gives a caller
 * activity for a screen's launch method, and start() builds the activity from the recorded intent.
 * click() finds an action or button action by id and sends it to the current step, and enter()
 * types into the latest input dialog. openSettingsRow and clickCard reach the same screens from
 * the main activity's settings row. serve() gives a MockWebServer the bundled playlist plus path
 * and body pairs. The tests check saved preferences, dialogs, result codes and the main screen's
 * loading of account, branding and connection data.
 */
package team.anterra.player.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Row;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Scanner;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import team.anterra.player.ActivityMain;
import team.anterra.player.ActivityMainTest;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.account.AccountLiveData;
import team.anterra.player.branding.BrandingLiveData;
import team.anterra.player.browse.MainBrowseFragment;
import team.anterra.player.browse.SettingsRowsFragment;
import team.anterra.player.cards.MenuItem;
import team.anterra.player.settings2.ClearDataFragment;
import team.anterra.player.settings2.TimezoneFragment;
import team.anterra.player.updatework.ActivityUpdate;
import team.halva.android.stb.home.tvplayerplus.release.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ActivitySettingsTest {

    @Before
    public void setUp() {
        ActivityMainTest.startHost();
        // Clearing here too means a test starts without the flag however the previous run ended.
        SettingsPrefs.clearRefreshRequest();
    }

    @After
    public void tearDown() {
        // the request for a refresh is kept in memory and would reach the next test
        SettingsPrefs.clearRefreshRequest();
    }

    /** Opens the channel list of the main screen and shows its settings row. */
    static SettingsRowsFragment openSettingsRow(ActivityController<ActivityMain> controller) throws Exception {
        ActivityMain main = controller.get();
        // A center press on the main screen opens its channel browser, and the 1.5 s wait lets its
        // fragments attach.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        ActivityMainTest.waitFor(controller, 1500);
        // The last MainBrowseFragment found is used; the main screen must already hold one, since
        // browse is dereferenced below.
        MainBrowseFragment browse = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainBrowseFragment) browse = (MainBrowseFragment) f;
        }
        ObjectAdapter rows = browse.getAdapter();
        // Selects the row whose header id is 10; if several match the last one wins, and if none
        // match the selection is unchanged.
        for (int i = 0; i < rows.size(); i++) {
            Row row = (Row) rows.get(i);
            if (row.getHeaderItem() != null && row.getHeaderItem().getId() == 10) browse.setSelectedPosition(i);
        }
        ActivityMainTest.waitFor(controller, 1000);
        // Returns the SettingsRowsFragment among the browse fragment's children, or null when the
        // selected row shows none.
        for (Fragment f : browse.getChildFragmentManager().getFragments()) {
            if (f instanceof SettingsRowsFragment) return (SettingsRowsFragment) f;
        }
        return null;
    }

    /** Clicks the settings card with this action id and returns the intent it starts. */
    static Intent clickCard(ActivityMain main, SettingsRowsFragment settings, long id) {
        // Every row must be a ListRow of MenuItem cards, or the casts throw; the first card whose
        // action id matches is clicked.
        ObjectAdapter rows = settings.getAdapter();
        for (int i = 0; i < rows.size(); i++) {
            ListRow row = (ListRow) rows.get(i);
            for (int j = 0; j < row.getAdapter().size(); j++) {
                MenuItem item = (MenuItem) row.getAdapter().get(j);
                if (item.getAction().getId() == id) {
                    // The listener is called directly with null view holders, so it must not rely
                    // on them.
                    settings.getOnItemViewClickedListener().onItemClicked(null, item, null, row);
                    // The intent is the next one main started, or null if the click started
                    // nothing.
                    return shadowOf(main).getNextStartedActivity();
                }
            }
        }
        // Reached only when no card has this id.
        return null;
    }

    /** Starts the screen a settings launch method asks for, from a host activity. */
    static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) throws Exception {
        // setup() takes the activity through create, start, post-create, resume and visible; the
        // 300 ms wait lets posted work settle before checks.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        ActivityMainTest.waitFor(controller, 300);
        return controller;
    }

    /**
     * Serves the three-channel playlist at /playlist.m3u, added as a user playlist, and these path,
     * body pairs; anything else is a 404.
     */
    static void serve(MockWebServer server, final String... pathBody) {
        // The whole bundled playlist is read once, with \A as delimiter, and returned for every
        // /playlist.m3u request.
        final String playlist = new Scanner(ActivitySettingsTest.class.getResourceAsStream("/three_channels.m3u"), "UTF-8").useDelimiter("\\A").next();
        // A dispatcher, unlike a queue, answers any number of requests, matching each path
        // exactly.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/playlist.m3u")) return new MockResponse().setBody(playlist);
                // pathBody is read as path, body pairs, so its length must be even: for ("/a.txt",
                // url, "/a.json", json), /a.txt returns url and /a.json returns json.
                for (int i = 0; i < pathBody.length; i += 2) {
                    if (request.getPath().equals(pathBody[i])) return new MockResponse().setBody(pathBody[i + 1]);
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        // The playlist URL is stored as a user playlist as well, so the main screen has a source
        // to load.
        ActivityMainTest.addUserPlaylist(server.url("/playlist.m3u").toString());
    }

    static FragmentActivity host() {
        // A bare FragmentActivity whose only use is to record the intents started from it.
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    static GuidedStepSupportFragment step(FragmentActivity activity) {
        // The guided step currently shown, as the fragment manager tracks it; null when none is
        // shown.
        return GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.getSupportFragmentManager());
    }

    /** Clicks an enabled action (or button action) of the step showing, as the list does. */
    static void click(FragmentActivity activity, long id) {
        GuidedStepSupportFragment step = step(activity);
        // Regular actions are looked up first and button actions second, so an id used by both
        // resolves to the regular action.
        GuidedAction action = step.findActionById(id);
        if (action == null) action = step.findButtonActionById(id);
        // Fails, naming the id and step, when the id is absent or its action disabled, since a
        // disabled row could not be clicked on the device.
        assertTrue("action " + id + " of " + step, action != null && action.isEnabled());
        step.onGuidedActionClicked(action);
        // Idles the main looper for 100 ms so that steps pushed or dialogs shown by the click are
        // in place when the test goes on.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Types into the input dialog showing and presses its positive button when it is enabled. */
    static boolean enter(String text) {
        // Works on the latest alert dialog, so it must follow the click that shows the input.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        editText(dialog.getWindow().getDecorView()).setText(text);
        View ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // A disabled button means the dialog refused the text; the dialog stays open and false is
        // returned.
        if (!ok.isEnabled()) return false;
        ok.performClick();
        ShadowLooper.idleMainLooper();
        return true;
    }

    private static EditText editText(View view) {
        // Depth-first search returning the first EditText found, or null when there is none.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String title(FragmentActivity activity) {
        // The title the current step's guidance shows.
        return step(activity).getGuidanceStylist().getTitleView().getText().toString();
    }

    @Test
    public void eachSettingsCardOfTheMainScreenOpensItsScreen() throws Exception {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMainTest.waitFor(controller, 2000);
        SettingsRowsFragment settings = openSettingsRow(controller);
        // ids, screens and titles are parallel arrays: entry i is a card id, the activity it must
        // start and the title its first step shows, for example card 5 starts
        // ActivitySettingsSources titled Sources.
        long[] ids = {100, 104, 101, 102, 103, 5, 107, 6, 4, 105};
        Class<?>[] screens = {ActivitySettings.class, ActivitySettings.class, ActivitySettings.class,
                ActivitySettings.class, ActivitySettings.class, ActivitySettingsSources.class, ActivitySettings.class,
                ActivitySettingsAccount.class, ActivitySettingsInfo.class, ActivitySettingsDebug.class};
        String[] titles = {"General", "Region", "Interface", "Player", "Navigation", "Sources", "Data", "Account",
                "Information", "Debug"};
        for (int i = 0; i < ids.length; i++) {
            Intent intent = clickCard(controller.get(), settings, ids[i]);
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // asSubclass checks the class at runtime before it is used as a FragmentActivity type.
            FragmentActivity screen = (FragmentActivity) start(screens[i].asSubclass(FragmentActivity.class), intent).get();
            assertEquals(titles[i], title(screen));
            // Each first step must offer at least two actions.
            assertTrue(step(screen).getActions().size() > 1);
            ActivityMainTest.screenshot(screen, "settings_" + ids[i]);
        }
    }

    @Test
    public void aToggleIsSavedToTheSettings() throws Exception {
        FragmentActivity host = host();
        // 102 is the Player card's id in the table above, and launch uses it to choose the screen.
        ActivitySettings.launch(host, 102);
        FragmentActivity screen = start(ActivitySettings.class, shadowOf(host).getNextStartedActivity()).get();
        // The preference is on by default; clicking 15 then 1 turns it off, after which row 15
        // describes it as Off.
        assertTrue(SettingsPrefs.isPlayLastChannel(screen));
        click(screen, 15);
        click(screen, 1);
        assertFalse(SettingsPrefs.isPlayLastChannel(screen));
        assertEquals("Off", step(screen).findActionById(15).getDescription().toString());
    }

    @Test
    public void parserIgnoreEpgErrorsIsSaved() throws Exception {
        FragmentActivity host = host();
        // 107 is the Data card's id in the table above.
        ActivitySettings.launch(host, 107);
        FragmentActivity screen = start(ActivitySettings.class, shadowOf(host).getNextStartedActivity()).get();
        // After 31 the preference is still off; 1 then 0 turn it on, and row 1 then describes it
        // as On.
        click(screen, 31);
        assertFalse(SettingsPrefs.isIgnoreEpgError(screen));
        click(screen, 1);
        click(screen, 0);
        assertTrue(SettingsPrefs.isIgnoreEpgError(screen));
        assertEquals("On", step(screen).findActionById(1).getDescription().toString());
    }

    @Test
    public void aTimezoneChoiceIsSavedAndAsksForARefresh() throws Exception {
        FragmentActivity host = host();
        // 104 is the Region card's id.
        ActivitySettings.launch(host, 104);
        FragmentActivity screen = start(ActivitySettings.class, shadowOf(host).getNextStartedActivity()).get();
        click(screen, 18);
        TimezoneFragment zones = (TimezoneFragment) step(screen);
        // Takes the fourth zone in the list, whichever it is, so no particular zone name is
        // assumed.
        GuidedAction zone = zones.getActions().get(3);
        click(screen, zone.getId());
        String saved = SettingsPrefs.getTimeZone(screen);
        assertFalse(saved.isEmpty());
        // Saving a zone also raises the refresh request that tearDown clears.
        assertTrue(SettingsPrefs.isRefreshRequested());
        // The row's description must begin with the saved zone's display name from
        // java.util.TimeZone.
        assertTrue(step(screen).findActionById(18).getDescription().toString().startsWith(
                java.util.TimeZone.getTimeZone(saved).getDisplayName()));
    }

    @Test
    public void clearDecodersRemovesOnlyTheChannelsDecoders() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Seeds one key with a channel suffix and two others; commit writes synchronously, so the
        // screen reads all three.
        prefs.edit().putString("player_1", "x").putString("player_useragent", "agent").putInt("aspect_1", 2).commit();
        FragmentActivity host = host();
        ActivitySettings.launch(host, 107);
        FragmentActivity screen = start(ActivitySettings.class, shadowOf(host).getNextStartedActivity()).get();
        click(screen, 29);
        assertTrue(step(screen) instanceof ClearDataFragment);
        click(screen, 1);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After confirmation runs on the looper, only player_1 is gone, while player_useragent and
        // aspect_1 keep their values.
        ShadowLooper.idleMainLooper();
        assertNull(prefs.getString("player_1", null));
        assertEquals("agent", prefs.getString("player_useragent", null));
        assertEquals(2, prefs.getInt("aspect_1", 0));
    }

    @Test
    public void leftOnTheFirstStepClosesWith1001() throws Exception {
        FragmentActivity host = host();
        ActivitySettings.launch(host, 100);
        ActivityController<ActivitySettings> controller = start(ActivitySettings.class, shadowOf(host).getNextStartedActivity());
        FragmentActivity screen = controller.get();
        // Action 23 pushes a second step, where Left does not close the screen.
        click(screen, 23);
        assertNotNull(step(screen));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isFinishing());
        // Once the stack is popped back to the first step, Left finishes the screen with result
        // 1001.
        screen.getSupportFragmentManager().popBackStackImmediate();
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        assertEquals(1001, shadowOf(screen).getResultCode());
    }

    @Test
    public void theAccountCardShowsTheLoadedItemsAndMessages() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        // /account.txt returns the address of /account.json, and logs_proxy_url below points at
        // /account.txt; the JSON holds two items and three messages.
        serve(server, "/account.txt", server.url("/account.json").toString(), "/account.json",
                "{\"block_technical\":{},\"block_main\":{\"account-source_items\":["
                + "{\"account-item_title\":\"Plan\",\"account-item_content_description\":\"Premium TV\"},"
                + "{\"account-item_title\":\"Paid until\",\"account-item_content_description\":\"31.12.2030\"}],"
                + "\"account-messages_block-base\":[{\"account-message_event\":\"news\",\"account-message_id\":\"1\","
                + "\"account-message_title\":\"New channels\",\"account-message_content_description\":\"Ten more\"},"
                + "{\"account-message_event\":\"news\",\"account-message_id\":\"2\",\"account-message_title\":\"Maintenance\"},"
                + "{\"account-message_event\":\"news\",\"account-message_id\":\"3\",\"account-message_title\":\"Prices\"}]}}");
        SettingsPrefs.putString(RuntimeEnvironment.getApplication(), "logs_proxy_url", server.url("/account.txt").toString());
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        // the main screen's loading starts the account work
        for (int i = 0; i < 100 && (AccountLiveData.getInstance().getValue() == null || AccountLiveData.getInstance().getValue().items == null); i++) {
            // Polls up to 100 times at 100 ms, about 10 seconds in all, until the account data has
            // items.
            ActivityMainTest.waitFor(controller, 100);
        }
        SettingsRowsFragment settings = openSettingsRow(controller);
        // 6 is the Account card's id.
        FragmentActivity screen = start(ActivitySettingsAccount.class, clickCard(controller.get(), settings, 6)).get();
        ActivityMainTest.screenshot(screen, "settings_account_items");
        ViewGroup content = screen.findViewById(android.R.id.content);
        // Titles and descriptions of both items and of the first message must all be drawn.
        for (String text : new String[]{"Plan", "Premium TV", "Paid until", "31.12.2030", "New channels", "Ten more"}) {
            assertTrue(text, ActivityMainTest.hasText(content, text));
        }
        // an item row and the version row open nothing; a message row opens its message
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // assertSame below compares dialog identity, so any new dialog shown by these two clicks
        // fails the test.
        click(screen, GuidedAction.NO_ID);
        click(screen, -9223372036854775806L);
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        // Action 2 must open a dialog titled Prices, the title of the third message in the JSON.
        click(screen, 2);
        assertEquals("Prices", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Neither the controller nor the server is handled by tearDown, so both are ended here.
        controller.pause().stop().destroy();
        server.shutdown();
    }

    @Test
    public void withNoCheckerAddressTheUpdateRowAndRefreshAllRunAndAFailingCheckerShowsTheLinkIcon() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        // Only the playlist is served; every other path, including status.txt set below, gets a
        // 404.
        serve(server);
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMainTest.waitFor(controller, 2000);
        SettingsRowsFragment settings = openSettingsRow(controller);
        View link = controller.get().findViewById(R.id.noconnection_link);
        // The no-connection link starts hidden.
        assertEquals(View.GONE, link.getVisibility());
        FragmentActivity info = start(ActivitySettingsInfo.class, clickCard(controller.get(), settings, 4)).get();
        // Action 10 on the information screen must start ActivityUpdate.
        click(info, 10);
        assertEquals(ActivityUpdate.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());

        // One request has reached the server so far; after Data's actions 28 and 1 and a pause and
        // resume of the main screen, a second one arrives.
        assertEquals(1, server.getRequestCount());
        FragmentActivity data = start(ActivitySettings.class, clickCard(controller.get(), settings, 107)).get();
        click(data, 28);
        click(data, 1);
        controller.pause().resume();
        ActivityMainTest.waitFor(controller, 3000);
        assertEquals(2, server.getRequestCount());

        // a checker address that fails: Data > refreshing > check connection
        SettingsPrefs.putString(RuntimeEnvironment.getApplication(), "status_url", server.url("/status.txt").toString());
        data = start(ActivitySettings.class, clickCard(controller.get(), settings, 107)).get();
        click(data, 28);
        // The checker request gets a 404 from the dispatcher, and within the 2 s wait the main
        // screen shows the no-connection link.
        click(data, 6);
        ActivityMainTest.waitFor(controller, 2000);
        assertEquals(View.VISIBLE, link.getVisibility());
        controller.pause().stop().destroy();
        server.shutdown();
    }

    @Test
    public void theContactOrbShowsTheLoadedBrandAndContacts() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        // As in the account test, /contacts.txt returns the JSON's address and ads_url points at
        // it; the JSON carries the brand title and two contact items.
        serve(server, "/contacts.txt", server.url("/contacts.json").toString(), "/contacts.json",
                "{\"block_technical\":{},\"block_main\":{\"contact-source_brandname_contactscreen_title\":\"Local TV\"},"
                + "\"contact-source_items\":["
                + "{\"contact-item_title\":\"Support\",\"contact-item_content_description\":\"+1 555 0100\"},"
                + "{\"contact-item_title\":\"Site\",\"contact-item_content_description\":\"tv.example\"}]}");
        SettingsPrefs.putString(RuntimeEnvironment.getApplication(), "ads_url", server.url("/contacts.txt").toString());
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        // the main screen's loading starts the branding work; a first start opens the channel browser
        ViewGroup content = main.findViewById(android.R.id.content);
        // Up to 60 waits of 500 ms, 30 s at most, until both the channel list text and the
        // branding items are present.
        for (int i = 0; i < 60 && (!ActivityMainTest.hasText(content, "News One") || BrandingLiveData.getInstance().getValue() == null
                || BrandingLiveData.getInstance().getValue().items == null); i++) {
            ActivityMainTest.waitFor(controller, 500);
        }
        main.findViewById(R.id.orb).performClick();
        // The orb starts the contact screen for a result, so its intent is read with
        // getNextStartedActivityForResult.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ActivitySettingsContact.class.getName(), intent.getComponent().getClassName());
        FragmentActivity screen = start(ActivitySettingsContact.class, intent).get();
        ActivityMainTest.screenshot(screen, "contact");
        ViewGroup shown = screen.findViewById(android.R.id.content);
        // The brand title and both contacts' titles and descriptions must all be drawn.
        for (String text : new String[]{"Local TV", "Support", "+1 555 0100", "Site", "tv.example"}) {
            assertTrue(text, ActivityMainTest.hasText(shown, text));
        }
        controller.pause().stop().destroy();
        server.shutdown();
    }
}
