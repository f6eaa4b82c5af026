package team.anterra.player.channel;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import team.anterra.player.ActivityMain;
import team.anterra.player.ActivityMainTest;
import team.anterra.player.ContentLoader;
import team.anterra.player.epg.EpgDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
 * Switching by number, by the last-channel key, by channel up/down and within a group, over a
 * playlist whose first two channels share a tvg-id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class PlaylistManagerTest {

    private MockWebServer server;
    private ActivityController<ActivityMain> controller;

    @Before
    public void setUp() throws Exception {
        ActivityMainTest.startHost();
        server = new MockWebServer();
        // an SD and an HD channel with one tvg-id, and a channel of another group
        server.enqueue(new MockResponse().setBody("#EXTM3U\n"
                + "#EXTINF:-1 tvg-id=\"news1\" group-title=\"News\",News One\nhttp://127.0.0.1/stream/news1.ts\n"
                + "#EXTINF:-1 tvg-id=\"news1\" group-title=\"News\",News One HD\nhttp://127.0.0.1/stream/news1hd.ts\n"
                + "#EXTINF:-1 tvg-id=\"sport1\" group-title=\"Sport\",Sport One\nhttp://127.0.0.1/stream/sport1.ts\n"));
        server.start();
        ActivityMainTest.addUserPlaylist(server.url("/playlist.m3u").toString());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Lets the switch delays pass and the player stand-in report playing; returns what plays. */
    private String playing() throws InterruptedException {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ActivityMainTest.waitFor(controller, 300);
        // The stream prefix is stripped so the assertions read file names only.
        return controller.get().getStreamInfo().url.replace("http://127.0.0.1/stream/", "");
    }

    /**
     * Both key-down and key-up are sent, as a real remote press would send them.
     */
    private void press(int keyCode) {
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void numberLastChannelAndChannelUpDownSwitchThroughTheLoadedPlaylist() throws Exception {
        // A stored last channel of "1" makes the first start play the first channel.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("last_channel", "1").commit();
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMainTest.waitFor(controller, 6000);
        assertEquals("news1.ts", playing());

        // a channel number entered: another channel though its tvg-id is the same
        ActivityMain.sendSwitchChannelBroadcast(controller.get(), "2");
        // Channels are not merged here, so number 2 is News One HD although its tvg-id is news1,
        // like number 1.
        assertEquals("news1hd.ts", playing());

        // the last-channel key returns to the channel watched before, and again to the other
        press(KeyEvent.KEYCODE_LAST_CHANNEL);
        assertEquals("news1.ts", playing());
        press(KeyEvent.KEYCODE_LAST_CHANNEL);
        assertEquals("news1hd.ts", playing());

        // channel up past the last wraps to the first, channel down past the first to the last
        press(KeyEvent.KEYCODE_CHANNEL_UP);
        // Channel 2 plays here, so this first press lands on 3, the last channel.
        assertEquals("sport1.ts", playing());
        press(KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("news1.ts", playing());
        press(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("sport1.ts", playing());
    }

    @Test
    public void nextAndPreviousStayInTheOpenedGroupOnlyWithFullListFocus() {
        Context context = RuntimeEnvironment.getApplication();
        // guide channels named like News One in a source with logos (8) and like Sport One in a
        // disabled source with logos off (7)
        io.requery.android.database.sqlite.SQLiteDatabase epg = EpgDatabase.getInstance(context).getWritableDatabase();
        // The guide names below are lower-case and the playlist names are not. The logo found for
        // channel 1 shows they still match.
        epg.execSQL("INSERT INTO epgsources (id_epgsource, enable, isuse_logo) VALUES (?, ?, ?), (?, ?, ?)", new Object[]{7, 0, 0, 8, 1, 1});
        epg.execSQL("INSERT INTO channels (id_epgsource, id_epgchannel, id_multidata, icon) VALUES (?, ?, ?, ?), (?, ?, ?, ?)",
                new Object[]{7, "s1", 100, "http://127.0.0.1/s1.png", 8, "n1", 101, "http://127.0.0.1/n1.png"});
        epg.execSQL("INSERT INTO multidata (id_multidata, field_type, value) VALUES (?, ?, ?), (?, ?, ?)", new Object[]{100, 1, "sport one", 101, 1, "news one"});
        ContentLoader.parseChannels(context);
        ContentLoader.rebuildCaches(context);
        PlaylistManager manager = PlaylistManager.getInstance(context);
        // The test starts on channel 2, News One HD, the last channel of the News group.
        manager.setChannel(manager.findByNumber("2"), true);

        // as the channel grid sets it for the opened group
        manager.setSortMode(2, "News");
        // Without focus_fulllist the opened group is ignored, and next leaves News for Sport One.
        assertEquals("Sport One", manager.getNextChannel().getName());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("focus_fulllist", true).commit();
        manager.setSortMode(2, "News");
        // With focus_fulllist, next and previous stay in News. The group has only two channels, so
        // both lead from News One HD to News One.
        assertEquals("News One", manager.getNextChannel().getName());
        assertEquals("News One", manager.getPreviousChannel().getName());

        // only the source with logos on gives its icon
        assertEquals("http://127.0.0.1/n1.png", manager.findByNumber("1").getLogoUrl());
        // This only asserts that the disabled source's icon is not used, whatever else the channel
        // shows.
        assertNotEquals("http://127.0.0.1/s1.png", manager.findByNumber("3").getLogoUrl());
    }
}
