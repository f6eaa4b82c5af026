/*
 * Tests that a full ContentLoader load replaces the previous channels with those of the playlist
 * served by MockWebServer, removes EPG sources no longer listed among the sources together with
 * their guide channels, and links each playlist channel to the guide channel whose name matches.
 * setUp reuses ActivityMainTest's host reset and playlist row, and the test waits for the loader's
 * base-load callback before checking both databases.
 */
package team.anterra.player;

import android.content.Context;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.Scanner;

import io.requery.android.database.sqlite.SQLiteDatabase;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import team.anterra.player.epg.EpgDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContentLoaderTest {

    private MockWebServer server;
    /**
     * Set by the listener when the base load finishes; the wait loop polls it.
     */
    private boolean done;

    @Before
    public void setUp() throws Exception {
        ActivityMainTest.startHost();
        InputStream in = getClass().getResourceAsStream("/three_channels.m3u");
        final String playlist = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only the playlist path is answered and both guide URLs get 404, so guide data
                // comes only from the rows the test inserts.
                return "/playlist.m3u".equals(request.getPath())
                        ? new MockResponse().setBody(playlist) : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        ActivityMainTest.addUserPlaylist(server.url("/playlist.m3u").toString());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static String one(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        // Returns the first column of the first row, or null when the query yields no rows.
        String result = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return result;
    }

    @Test
    public void loadClearsOldChannelsKeepsListedEpgSourcesAndLinksChannelsToThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String guide = server.url("/guide.xml").toString();
        SQLiteDatabase db = ChannelDatabase.getInstance(context).getWritableDatabase();
        // a channel of an earlier load, and the user's EPG source
        db.execSQL("INSERT INTO channels (id_source, name, name_low) VALUES (1, 'Old', 'old')");
        // An enabled xmltv EPG source, type E, whose URL equals that of epgsource 5 but not
        // epgsource 6.
        db.execSQL("INSERT INTO sources (id_source, type, typeapi, enable, priority, url) VALUES (2, 'E', 'xmltv', 1, 1002, ?)",
                new Object[]{guide});
        // the user's source (5) and one no longer listed (6), each with a guide channel named
        // like a playlist channel
        SQLiteDatabase epg = EpgDatabase.getInstance(context).getWritableDatabase();
        epg.execSQL("INSERT INTO epgsources (id_epgsource, type, typeapi, enable, isuse, url) VALUES (5, 'E', 'xmltv', 1, 1, ?), (6, 'E', 'xmltv', 1, 1, ?)",
                new Object[]{guide, server.url("/old.xml").toString()});
        // Each guide channel points at a multidata row of field type 1 holding a lowercase name
        // that matches a playlist channel.
        epg.execSQL("INSERT INTO channels (id_epgsource, id_epgchannel, id_multidata) VALUES (5, 'n1', 100), (6, 'n2', 101)");
        epg.execSQL("INSERT INTO multidata (id_multidata, field_type, value) VALUES (100, 1, 'news one'), (101, 1, 'news two')");

        ContentLoader loader = new ContentLoader(context, new ContentLoader.LoadingListener() {
            public void onBaseLoadStarted() {
            }

            public void onBaseLoadDone() {
                done = true;
            }

            public void onRefreshStarted() {
            }

            public void onRefreshDone() {
            }
        });
        loader.start();
        // Polls for up to 20 s of wall-clock time, running due main looper tasks every 50 ms so
        // that callbacks delivered there can run.
        long end = System.currentTimeMillis() + 20000;
        while (!done && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(loader.isReady());

        // Only the three playlist channels remain; the Old row of the earlier load is gone.
        assertEquals("News One,News Two,Sport One", one(db, "SELECT group_concat(name) FROM (SELECT name FROM channels ORDER BY name)"));
        // Source 6, whose URL is not among the sources, is removed and 5 is kept.
        assertEquals("5", one(epg, "SELECT group_concat(id_epgsource) FROM epgsources"));
        // Guide channel n2 went with source 6.
        assertEquals("n1", one(epg, "SELECT group_concat(id_epgchannel) FROM channels"));
        String newsOne = one(db, "SELECT _id FROM channels WHERE name='News One'");
        // One cross link of field type * joins News One's _id to source 5 and guide channel n1;
        // News Two gets none because its guide channel was removed.
        assertEquals(newsOne + " 5 n1", one(epg, "SELECT group_concat(uid_channel || ' ' || id_epgsource || ' ' || value) FROM crosschannels WHERE field_type='*'"));
        loader.release();
    }
}
