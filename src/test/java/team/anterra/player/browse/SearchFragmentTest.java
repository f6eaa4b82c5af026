/*
 * Drives the search screen end to end. A MockWebServer serves a three-channel playlist, the main
 * activity loads it, and the remote's search key makes main start ActivitySearch for a result.
 * setUp builds the search activity from that recorded intent and takes its SearchFragment from the
 * content container. The test sets queries, waits on the main looper until the results show the
 * expected text, and clicks a channel card. It then passes the search's result code and intent
 * back to the main activity itself through receiveResult. Finally it checks that the picked stream
 * plays and that main finishes on stop once the process is reported as cached.
 */
package team.anterra.player.browse;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import team.anterra.player.ActivityMain;
import team.anterra.player.ActivityMainTest;
import team.anterra.player.cards.ChannelCard;
import team.anterra.player.ui.activities.ActivitySearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class SearchFragmentTest {

    private MockWebServer server;
    private ActivityController<ActivityMain> main;
    private ActivityController<ActivitySearch> search;
    /**
     * Kept so that the search's result can be delivered to main against the same request intent
     * later.
     */
    private ShadowActivity.IntentForResult request;
    private SearchFragment fragment;

    @Before
    public void setUp() throws Exception {
        ActivityMainTest.startHost();
        server = new MockWebServer();
        InputStream in = getClass().getResourceAsStream("/three_channels.m3u");
        // The \A delimiter makes the whole resource one token; only this one response is queued,
        // so one playlist request is served.
        server.enqueue(new MockResponse().setBody(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
        server.start();
        ActivityMainTest.addUserPlaylist(server.url("/playlist.m3u").toString());
        main = Robolectric.buildActivity(ActivityMain.class).setup();
        // Gives the playlist up to six seconds to download and load before any key is sent.
        ActivityMainTest.waitFor(main, 6000);

        // the channel list of a first start takes keys once its start delay is over
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // the search key of the remote opens the search
        main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F3));
        // Consumes the start that the search key caused; if no start was made for a result, this
        // is null and the next line throws.
        request = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(ActivitySearch.class.getName(), request.intent.getComponent().getClassName());
        // the search covers the main screen, which is not the launcher here; it stays
        main.pause().stop();
        assertFalse(main.get().isFinishing());
        search = Robolectric.buildActivity(ActivitySearch.class, request.intent).setup();
        // The search activity holds its fragment in the content container; the cast fails if
        // another fragment type sits there.
        fragment = (SearchFragment) search.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }


    /**
     * Depth-first and pre-order, the root included: it returns the first view of the type in child
     * order, or null if there is none.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the search (a loader on a background thread) shows the text. */
    private View waitForText(String text) throws Exception {
        View content = search.get().findViewById(android.R.id.content);
        // The search runs on a loader thread, so the wait keeps pumping the search activity's
        // looper until the text appears; the next assert fails the test if it never does.
        ActivityMainTest.waitForText(search, content, text);
        assertTrue(ActivityMainTest.hasText(content, text));
        return content;
    }

    @Test
    public void findsAChannelByNameAndThePickedChannelPlays() throws Exception {
        // a name nothing matches shows "not found", no channel row
        fragment.setSearchQuery("weather", true);
        View content = waitForText("Not found");
        assertFalse(ActivityMainTest.hasText(content, "Channels"));

        fragment.setSearchQuery("sport", true);
        waitForText("Sport One");
        ActivityMainTest.screenshot(search.get(), "search");
        assertFalse(ActivityMainTest.hasText(content, "Not found"));
        assertFalse(ActivityMainTest.hasText(content, "News One"));

        // Clicks the first ChannelCard in tree order; with "News One" absent, it is the sport
        // match whose stream is checked below.
        find(content, ChannelCard.class).performClick();
        assertTrue(search.get().isFinishing());
        ShadowActivity shadow = shadowOf(search.get());
        // The search reports a picked channel with this result code; the value is compared as it
        // stands.
        assertEquals(1005, shadow.getResultCode());
        // Restart, result, then resume follow the order in which a covered activity gets its
        // result back, before it resumes and can switch channel.
        main.restart();
        shadowOf(main.get()).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
        main.resume();
        ActivityMainTest.waitFor(main, 1000);
        assertEquals("http://127.0.0.1/stream/sport1.ts", main.get().getStreamInfo().url);

        // leaving the program for another app still closes it
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                main.get().getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) main.get().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(java.util.Collections.singletonList(process));
        main.pause().stop();
        // With the process cached, stopping main finishes it, unlike the plain stop in setUp.
        assertTrue(main.get().isFinishing());
    }
}
