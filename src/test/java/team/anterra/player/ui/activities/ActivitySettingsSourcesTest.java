/*
 * Robolectric tests for the sources settings screen: adding, refusing, deleting and configuring
 * playlist and other source URLs. Results are checked both in the leanback guided steps and in the
 * sources table of the channel database. A MockWebServer serves the bundled three-channel playlist
 * so that an added URL can really be fetched. Each test opens the screen from a host activity, or
 * in one test from the main screen's settings card. It walks the guided steps by action id with
 * the click and enter helpers from ActivitySettingsTest, then queries the sources table directly
 * with rawQuery. The refresh request flag is cleared both before and after each test.
 */
package team.anterra.player.ui.activities;

import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.GuidedAction;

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
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Scanner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import team.anterra.player.ActivityMain;
import team.anterra.player.ActivityMainTest;
import team.anterra.player.ChannelDatabase;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.settings2.SourcesFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static team.anterra.player.ui.activities.ActivitySettingsTest.click;
import static team.anterra.player.ui.activities.ActivitySettingsTest.enter;
import static team.anterra.player.ui.activities.ActivitySettingsTest.step;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ActivitySettingsSourcesTest {

    /**
     * Id of the add action on a sources step, used wherever a new entry is started; the archive
     * test passes the same value as a literal.
     */
    private static final long ADD = 2147483646L;
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        ActivityMainTest.startHost();
        SettingsPrefs.clearRefreshRequest();
        server = new MockWebServer();
        InputStream in = getClass().getResourceAsStream("/three_channels.m3u");
        // A Scanner with the \A delimiter returns the whole stream as one token, so playlist holds
        // the full file text; the resource must exist, or in is null.
        String playlist = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        // read twice: for its EPG links when saved, then for its channels
        server.enqueue(new MockResponse().setBody(playlist));
        server.enqueue(new MockResponse().setBody(playlist));
        // Responses are queued before start and each request takes the next in order, so only the
        // first two fetches get the playlist.
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        SettingsPrefs.clearRefreshRequest();
    }

    /**
     * Counts rows of type 'P' with exactly this URL: 0 means absent, and more than 1 means a
     * duplicate was stored. The cursor is closed before returning.
     */
    private static int userSources(String url) {
        Cursor c = ChannelDatabase.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT _id FROM sources WHERE type='P' AND url=?", new String[]{url});
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * True when any action of the step showing has this URL as its description; actions without a
     * description are skipped.
     */
    private static boolean listed(FragmentActivity screen, String url) {
        for (GuidedAction action : step(screen).getActions()) {
            if (action.getDescription() != null && url.equals(action.getDescription().toString())) return true;
        }
        return false;
    }

    private FragmentActivity openPlaylists() throws Exception {
        FragmentActivity host = ActivitySettingsTest.host();
        ActivitySettingsSources.launch(host);
        FragmentActivity screen = ActivitySettingsTest.start(ActivitySettingsSources.class,
                shadowOf(host).getNextStartedActivity()).get();
        // Clicks action 1 of the first step, so callers start one step in.
        click(screen, 1);
        return screen;
    }

    @Test
    public void anAddedPlaylistUrlIsSavedAndItsChannelsLoad() throws Exception {
        String url = server.url("/playlist.m3u").toString();
        // The main screen is set up and given 2 seconds to load before its settings row is opened;
        // card 5 yields the intent for the sources screen.
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMainTest.waitFor(main, 2000);
        Intent intent = ActivitySettingsTest.clickCard(main.get(), ActivitySettingsTest.openSettingsRow(main), 5);
        // The main screen is paused while the sources screen is in front and resumed only after
        // that screen finishes, which is the point the loading check below waits from.
        main.pause();
        FragmentActivity screen = ActivitySettingsTest.start(ActivitySettingsSources.class, intent).get();
        // Actions 1, ADD and 2 reach the URL input; once the URL is accepted, action 9 saves it.
        click(screen, 1);
        click(screen, ADD);
        click(screen, 2);
        assertTrue(enter(url));
        click(screen, 9);
        // Saving writes exactly one 'P' row, goes back to the SourcesFragment step and lists the
        // URL there.
        assertEquals(1, userSources(url));
        assertTrue(step(screen) instanceof SourcesFragment);
        assertTrue(listed(screen, url));

        // back on the main screen the new playlist is loaded
        screen.finish();
        main.resume();
        // The 4 second wait lets the resumed screen fetch the queued playlist; the center press
        // then opens the channel list, which must show News One.
        ActivityMainTest.waitFor(main, 4000);
        main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        ActivityMainTest.waitFor(main, 2000);
        ViewGroup content = main.get().findViewById(android.R.id.content);
        assertTrue(ActivityMainTest.hasText(content, "News One"));
    }

    @Test
    public void anInvalidEmptyOrRepeatedUrlIsRefused() throws Exception {
        FragmentActivity screen = openPlaylists();
        click(screen, ADD);
        click(screen, 2);
        // A refused entry leaves the positive button disabled, so the dialog stays open and the
        // next enter types into the same one.
        assertFalse(enter("not a url"));
        assertFalse(enter("http://host/it's.m3u"));
        // With no URL accepted, saving shows this toast and keeps the playlist step showing.
        click(screen, 9);
        assertEquals("Enter the playlist URL", ShadowToast.getTextOfLatestToast());
        assertTrue(step(screen) instanceof SourcesFragment.PlaylistSourceFragment);

        String url = server.url("/playlist.m3u").toString();
        // The URL is stored as a user playlist beforehand, so the entry below repeats it.
        ActivityMainTest.addUserPlaylist(url);
        click(screen, 2);
        // The dialog accepts the repeated URL, but saving adds no row, so the count stays 1, and
        // the step does not close.
        assertTrue(enter(url));
        click(screen, 9);
        assertEquals(1, userSources(url));
        assertTrue(step(screen) instanceof SourcesFragment.PlaylistSourceFragment);
    }

    @Test
    public void aDeletedPlaylistIsGone() throws Exception {
        String url = server.url("/playlist.m3u").toString();
        ActivityMainTest.addUserPlaylist(url);
        FragmentActivity screen = openPlaylists();
        // Actions 1 then 10 delete the playlist stored above, removing both its table row and its
        // entry in the step.
        click(screen, 1);
        click(screen, 10);
        assertEquals(0, userSources(url));
        assertFalse(listed(screen, url));
    }

    /**
     * Same count as userSources for any type code, such as E, AU or D below.
     */
    private static int sources(String type, String url) {
        Cursor c = ChannelDatabase.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT _id FROM sources WHERE type=? AND url=?", new String[]{type, url});
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void epgAppAndDealSourcesAreSavedByTheirUrl() throws Exception {
        // step of Settings > Sources, URL row, Apply button, type saved
        long[][] ids = {{2, 2, 8}, {4, 3, 10}, {5, 3, 10}};
        // types[i] is the code expected for row i of ids; for i = 1 the loop clicks step 4, ADD,
        // row 3, Apply 10 and expects one AU row for /source1.xml.
        String[] types = {"E", "AU", "D"};
        FragmentActivity host = ActivitySettingsTest.host();
        ActivitySettingsSources.launch(host);
        FragmentActivity screen = ActivitySettingsTest.start(ActivitySettingsSources.class,
                shadowOf(host).getNextStartedActivity()).get();
        for (int i = 0; i < types.length; i++) {
            String url = server.url("/source" + i + ".xml").toString();
            click(screen, ids[i][0]);
            click(screen, ADD);
            click(screen, ids[i][1]);
            // Text that is not a URL is refused first, then the valid one is typed into the same
            // open dialog.
            assertFalse(enter("nothing"));
            assertTrue(enter(url));
            click(screen, ids[i][2]);
            // The type is the assertion message, so a failure names the source kind.
            assertEquals(types[i], 1, sources(types[i], url));
            // Popping returns to the first step, where the next iteration clicks its own step id.
            screen.getSupportFragmentManager().popBackStackImmediate();
        }
    }

    @Test
    public void anArchiveIsSetForAPlaylistWithinItsHours() throws Exception {
        String url = server.url("/playlist.m3u").toString();
        ActivityMainTest.addUserPlaylist(url);
        FragmentActivity host = ActivitySettingsTest.host();
        ActivitySettingsSources.launch(host);
        FragmentActivity screen = ActivitySettingsTest.start(ActivitySettingsSources.class,
                shadowOf(host).getNextStartedActivity()).get();
        // A fixed path of action ids through the steps to the archive input; any change to the
        // actions of a step on the way alters it.
        click(screen, 3);
        click(screen, 2147483646L);
        click(screen, 0);
        click(screen, 1);
        click(screen, 0);
        click(screen, 2);
        click(screen, 2);
        click(screen, 3);
        // The dialog accepts 400, but applying refuses it with this toast, so nothing is stored
        // yet.
        assertTrue(enter("400"));
        click(screen, 10);
        assertEquals("Enter the maximum archive time", ShadowToast.getTextOfLatestToast());
        click(screen, 3);
        assertTrue(enter("24"));
        // Applying 24 stores catchup_type SHIFT_1 and catchup_time in seconds: 24 times 3600 is
        // 86400.
        click(screen, 10);
        Cursor c = ChannelDatabase.getInstance(screen).getReadableDatabase().rawQuery(
                "SELECT catchup_type, catchup_time FROM sources WHERE url=?", new String[]{url});
        assertTrue(c.moveToFirst());
        assertEquals("SHIFT_1", c.getString(0));
        assertEquals(24 * 3600, c.getLong(1));
        c.close();
    }

    @Test
    public void leftStaysOnAFocusedButtonAndClosesTheFirstStep() throws Exception {
        FragmentActivity screen = openPlaylists();
        click(screen, ADD);
        // Focus is put on button action 9 by hand, as moving to it would.
        step(screen).onGuidedActionFocused(step(screen).findButtonActionById(9));
        // dispatchKeyEvent returns false: Left is not consumed, and the playlist step stays.
        assertFalse(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        assertTrue(step(screen) instanceof SourcesFragment.PlaylistSourceFragment);
        // Two pops bring the screen back to its first step.
        screen.getSupportFragmentManager().popBackStackImmediate();
        screen.getSupportFragmentManager().popBackStackImmediate();
        // There Left is consumed and finishes the screen with result code 1001.
        assertTrue(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        assertTrue(screen.isFinishing());
        assertEquals(1001, shadowOf(screen).getResultCode());
    }
}
