/*
 * Starts the main activity against a local HTTP server that serves a three-channel playlist, opens
 * the channel browser with OK presses and clicks the search orb in its title. setUp has to
 * register the playlist before the activity is built, because the URL comes from the server it has
 * just started. tearDown winds the activity down before it stops the server.
 */
package team.anterra.player.overlay;

import android.view.KeyEvent;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Scanner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import team.anterra.player.ActivityMain;
import team.anterra.player.ActivityMainTest;
import team.anterra.player.ui.activities.ActivitySearch;
import team.halva.android.stb.home.tvplayerplus.release.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under a 960 by 540 dp landscape television configuration at xhdpi.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class OrbLayoutTest {

    private MockWebServer server;
    private ActivityController<ActivityMain> controller;

    @Before
    public void setUp() throws Exception {
        ActivityMainTest.startHost();
        server = new MockWebServer();
        // Scanner with the \\A delimiter returns the whole resource as one token. Only one
        // response is queued.
        server.enqueue(new MockResponse().setBody(new Scanner(getClass().getResourceAsStream("/three_channels.m3u"), "UTF-8").useDelimiter("\\A").next()));
        server.start();
        ActivityMainTest.addUserPlaylist(server.url("/playlist.m3u").toString());
    }

    @After
    public void tearDown() throws Exception {
        // a player left running would still take the broadcasts of the next test
        controller.pause().stop().destroy();
        server.shutdown();
    }

    /** The search orb in the channel browser's title opens the search for the result the player takes (101). */
    @Test
    public void searchOrbOpensTheSearch() throws Exception {
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        // OK opens the channel browser once the playlist is loaded and shown
        ViewGroup content = main.findViewById(android.R.id.content);
        // Up to 60 rounds of an OK press followed by waitFor with 500; the loop stops as soon as
        // News One shows in the content view.
        for (int i = 0; i < 60 && !ActivityMainTest.hasText(content, "News One"); i++) {
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
            ActivityMainTest.waitFor(controller, 500);
        }
        ViewGroup title = main.findViewById(R.id.title_orb);
        OrbLayout.findOrb((ViewGroup) title.getChildAt(0), 1).performClick();
        // The click is checked through the next activity started for result; the search screen
        // itself is never run.
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivitySearch.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(101, open.requestCode);
    }
}
