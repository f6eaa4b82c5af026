package team.anterra.player.overlay;

import android.view.KeyEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import team.anterra.player.ActivityMain;
import team.anterra.player.ActivityMainTest;
import team.halva.android.stb.home.tvplayerplus.release.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class KeyHandlerTest {

    private MockWebServer server;
    private ActivityController<ActivityMain> controller;

    @Before
    public void setUp() throws Exception {
        ActivityMainTest.startHost();
        server = new MockWebServer();
        // The \A delimiter makes the whole resource one token, so next() returns the full playlist
        // text.
        server.enqueue(new MockResponse().setBody(new Scanner(getClass().getResourceAsStream("/three_channels.m3u"), "UTF-8").useDelimiter("\\A").next()));
        server.start();
        // The playlist is added before any activity is built, so the first start loads it.
        ActivityMainTest.addUserPlaylist(server.url("/playlist.m3u").toString());
    }

    @After
    public void tearDown() throws Exception {
        // a player left running would still take the broadcasts of the next test
        controller.pause().stop().destroy();
        server.shutdown();
    }

    /** A channel number typed on the remote's digit keys switches the player to that channel. */
    @Test
    public void digitKeySwitchesToThatChannel() throws Exception {
        // tearDown closes this controller, so every test must assign it.
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain activity = controller.get();
        // keys are ignored until the playlist is loaded and shown
        String sport = "http://127.0.0.1/stream/sport1.ts";
        // At most 60 rounds of about 1 s of simulated time each; the loop ends as soon as the
        // player is on the expected stream.
        for (int i = 0; i < 60 && !sport.equals(activity.getStreamInfo().url); i++) {
            // Digit 3 selects the third channel, which the test expects to play at this url.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_3));
            ActivityMainTest.waitFor(controller, 500);
            // the channel list of a first start takes keys once its start delay is over
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        assertEquals(sport, activity.getStreamInfo().url);
        // After the switch the typed number is no longer shown.
        assertEquals(View.GONE, activity.findViewById(R.id.quick_number).getVisibility());
    }
}
