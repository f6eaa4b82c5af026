/*
 * Drives the main screen and the channel EPG screen under Robolectric against a MockWebServer that
 * serves the playlist, its guide and a slow missing logo. setUp starts the host, builds the guide
 * around the current minute and adds the playlist. The guide helper presses GUIDE and starts the
 * requested ActivityEpgChannel from the captured intent, while step and titles read its programme
 * list. The tests cover the channel list showing programmes that share the same hours, picking a
 * past catch-up programme to play its archive URL, and closing programme details before their logo
 * reply arrives.
 */
package team.anterra.player.ui.activities;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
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
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import team.anterra.player.ActivityMain;
import team.anterra.player.ActivityMainTest;
import team.anterra.player.browse.ChannelDetailsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A served M3U with a shift_1 catch-up channel and a channel without catch-up, and its url-tvg
 * XMLTV guide, loaded with the settings as shipped (EPG past depth 0).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ActivityEpgChannelTest {

    private static final long HOUR = 3600 * 1000L;

    private MockWebServer server;
    // start of the catch-up channel's past programme, whole minutes
    private long pastStart;
    // what the main screen asked to start
    private Intent request;

    @Before
    public void setUp() throws Exception {
        ActivityMainTest.startHost();
        // Rounds down to the whole minute, e.g. 10:17:42.500 becomes 10:17:00, so that pastStart /
        // 1000 matches the seconds written into the guide exactly.
        long now = System.currentTimeMillis() / 60000 * 60000;
        // Three hours back, which is 10800 s and lies inside the catch-up channel's 14400 s
        // window.
        pastStart = now - 3 * HOUR;
        server = new MockWebServer();
        server.start();
        // The url-tvg header points the player at the served guide; the first channel has shift_1
        // catch-up and the second has none.
        final String playlist = "#EXTM3U url-tvg=\"" + server.url("/guide.xml") + "\"\n"
                + "#EXTINF:-1 tvg-id=\"arc\" catchup-type=\"shift_1\" catchup-time=\"14400\",Archive One\n"
                + server.url("/stream/arc.ts") + "\n"
                + "#EXTINF:-1 tvg-id=\"live\",Live Two\n"
                + server.url("/stream/live.ts") + "\n";
        // Now A and Now B share the same start and stop, and Past B ended two hours ago; the
        // replace acts only on Now B's string, because the method call binds before the
        // concatenation, giving that programme alone an icon.
        final String guide = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n"
                + "<channel id=\"arc\"><display-name>Archive One</display-name></channel>\n"
                + "<channel id=\"live\"><display-name>Live Two</display-name></channel>\n"
                + programme("arc", pastStart, now - 2 * HOUR, "Past A")
                + programme("arc", now - HOUR, now + HOUR, "Now A")
                + programme("live", now - 3 * HOUR, now - 2 * HOUR, "Past B")
                + programme("live", now - HOUR, now + HOUR, "Now B")
                        .replace("</programme>", "<icon>" + server.url("/logo.png") + "</icon></programme>")
                + "</tv>\n";
        // Answers by request path, and every other path gets a 404.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if ("/playlist.m3u".equals(request.getPath())) return new MockResponse().setBody(playlist);
                if ("/guide.xml".equals(request.getPath())) return new MockResponse().setBody(guide);
                // the programme logo is missing, and answers so after a second
                if ("/logo.png".equals(request.getPath())) return new MockResponse().setResponseCode(404).setHeadersDelay(1, TimeUnit.SECONDS);
                return new MockResponse().setResponseCode(404);
            }
        });
        ActivityMainTest.addUserPlaylist(server.url("/playlist.m3u").toString());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Formats the times in UTC, so the offset is always written as +0000.
     */
    private static String programme(String channel, long start, long stop, String title) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "<programme start=\"" + f.format(start) + "\" stop=\"" + f.format(stop) + "\" channel=\"" + channel
                + "\"><title>" + title + "</title></programme>\n";
    }

    /** Presses GUIDE on the main screen and starts the channel EPG screen it asks for. */
    private ActivityController<ActivityEpgChannel> guide(ActivityController<ActivityMain> controller) throws Exception {
        ActivityMain main = controller.get();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GUIDE));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_GUIDE));
        // Keeps the started intent in request, so the result of the EPG screen can later be handed
        // back with it.
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ActivityEpgChannel.class.getName(), request.getComponent().getClassName());
        ActivityController<ActivityEpgChannel> epg = Robolectric.buildActivity(ActivityEpgChannel.class, request).setup();
        // Lets the EPG screen load its programme list before the test reads it.
        ActivityMainTest.waitFor(epg, 3000);
        return epg;
    }

    // the channel's programme list, as ActivityEpgChannel shows it
    private static GuidedStepSupportFragment step(FragmentActivity epg) {
        // The cast holds only while the list is showing; once details are open, the content
        // fragment is a ChannelDetailsFragment.
        return (GuidedStepSupportFragment) epg.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Lists the action titles in the order the list holds them.
     */
    private static ArrayList<String> titles(FragmentActivity epg) {
        ArrayList<String> titles = new ArrayList<>();
        for (GuidedAction action : step(epg).getActions()) {
            titles.add(String.valueOf(action.getTitle()));
        }
        return titles;
    }

    @Test
    public void theChannelListShowsEachChannelsOwnProgrammeOfTheSameHours() throws Exception {
        // no last channel: the channel list opens by itself; "Now A" and "Now B" share start and stop
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMainTest.waitFor(controller, 8000);
        // Waits until the guide from the playlist has been loaded.
        ActivityMainTest.waitForGuide(controller);
        // the list reloads its guide every 30 s
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        android.view.View content = controller.get().findViewById(android.R.id.content);
        ActivityMainTest.waitForText(controller, content, "Now A");
        assertTrue(ActivityMainTest.hasText(content, "Now A"));
        assertTrue(ActivityMainTest.hasText(content, "Now B"));
        controller.pause().stop().destroy();
    }

    @Test
    public void aCatchUpChannelListsItsPastProgrammeAndPlaysItsArchive() throws Exception {
        // the channel without catch-up plays first
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("last_channel", "2").commit();
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        ActivityMainTest.waitFor(controller, 8000);
        // Confirms that last_channel "2" started the channel without catch-up.
        assertEquals(server.url("/stream/live.ts").toString(), main.getStreamInfo().url);
        ActivityMainTest.waitForGuide(controller);

        ActivityController<ActivityEpgChannel> epg = guide(controller);
        ArrayList<String> titles = titles(epg.get());
        assertTrue(titles.toString(), titles.contains("Now B"));
        // The past programme of the channel without catch-up is not listed.
        assertFalse(titles.toString(), titles.contains("Past B"));
        epg.pause().stop().destroy();

        // Channel down switches to the catch-up channel, as the later URL check shows.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CHANNEL_DOWN));
        // the switch plays once the key has rested 550 ms
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        ActivityMainTest.waitFor(controller, 2000);
        assertEquals(server.url("/stream/arc.ts").toString(), main.getStreamInfo().url);

        epg = guide(controller);
        ActivityEpgChannel list = epg.get();
        // move up to the past programme and choose it
        int past = titles(list).indexOf("Past A");
        // indexOf returns -1 when the title is missing, so this rules out both absence and the
        // first position.
        assertTrue(titles(list).toString(), past > 0);
        step(list).setSelectedActionPosition(past);
        ActivityMainTest.waitFor(epg, 500);
        ActivityMainTest.screenshot(list, "epg_channel_catchup");
        assertTrue(ActivityMainTest.hasText(list.findViewById(android.R.id.content), "Past A"));
        // Clicking the past programme finishes the screen with a result.
        step(list).onGuidedActionClicked(step(list).getActions().get(past));
        assertTrue(list.isFinishing());
        // Hands the EPG screen's result code and intent back to the main screen, under the request
        // it started.
        shadowOf(main).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        ActivityMainTest.waitFor(controller, 3000);
        // The archive URL carries pastStart in seconds as utc and then an lutc parameter.
        assertTrue(main.getStreamInfo().url, main.getStreamInfo().url.startsWith(
                server.url("/stream/arc.ts") + "?utc=" + pastStart / 1000 + "&lutc="));
        epg.pause().stop().destroy();
        controller.pause().stop().destroy();
    }

    @Test
    public void leavingTheProgrammeDetailsBeforeTheirLogoArrivesKeepsTheAppRunning() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("last_channel", "2").commit();
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMainTest.waitFor(controller, 8000);
        ActivityMainTest.waitForGuide(controller);
        ActivityController<ActivityEpgChannel> epg = guide(controller);
        ActivityEpgChannel list = epg.get();
        step(list).setSelectedActionPosition(titles(list).indexOf("Now B"));
        ActivityMainTest.waitFor(epg, 300);
        // DPAD_RIGHT on Now B opens its details, which ask for the logo that only answers with a
        // 404 after one second.
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        ActivityMainTest.waitFor(epg, 300);
        assertTrue(list.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ChannelDetailsFragment);
        // Destroys the EPG screen before the logo reply arrives; waiting another 1.5 s lets the
        // late reply land, and the test passes if nothing throws.
        epg.pause().stop().destroy();
        ActivityMainTest.waitFor(controller, 1500);
        controller.pause().stop().destroy();
    }
}
