package team.anterra.player.ads;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Scanner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import team.anterra.player.ActivityMain;
import team.anterra.player.ActivityMainTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// AdsController's clock is Robolectric's, so the hour between ads can pass
@Config(instrumentedPackages = "team.anterra.player.ads")
public class ActivityVideoAdsTest {

    private MockWebServer server;
    private ActivityController<ActivityMain> controller;

    @Before
    public void setUp() throws Exception {
        ActivityMainTest.startHost();
        server = new MockWebServer();
        // A single queued response: the playlist is served once, whatever path is asked for.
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

    /** An hour on, switching channel shows the ad first; when the ad screen closes, the channel plays. */
    @Test
    public void adScreenFinishesAndTheChannelPlays() throws Exception {
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        // Two hours on, past the hour between ads.
        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        // keys are ignored until the playlist is loaded and shown
        ShadowActivity.IntentForResult ad = null;
        // Up to 60 tries of 500 ms each, about 30 seconds. Key 3 switches to the channel whose
        // stream is checked at the end.
        for (int i = 0; i < 60 && ad == null; i++) {
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
            ActivityMainTest.waitFor(controller, 500);
            ad = shadowOf(main).getNextStartedActivityForResult();
        }
        // If no ad started within the tries, ad is still null and this throws rather than failing
        // the assertion.
        assertEquals(ActivityVideoAds.class.getName(), ad.intent.getComponent().getClassName());
        // Nothing plays while the ad is pending.
        assertNull(main.getStreamInfo().url);

        // the ad screen covers the main screen, which stays
        controller.pause().stop();
        ActivityController<ActivityVideoAds> adController = Robolectric.buildActivity(ActivityVideoAds.class, ad.intent).setup();
        ActivityMainTest.waitFor(adController, 1000);
        assertTrue(adController.get().isFinishing());
        // Restart, then the result, then resume: the same order in which Android delivers
        // onActivityResult before onResume.
        controller.restart();
        shadowOf(main).receiveResult(ad.intent, shadowOf(adController.get()).getResultCode(), null);
        controller.resume();
        ActivityMainTest.waitFor(controller, 2000);
        assertEquals("http://127.0.0.1/stream/sport1.ts", main.getStreamInfo().url);
    }
}
