/*
 * Checks how channels from two playlist sources are grouped in virtual_playlist and numbered, with
 * the split playlist setting off and then on. A dispatcher serves the three-channel resource for
 * /a.m3u and an inline playlist for any other path, and both urls are added as user playlists. The
 * test seeds one guide channel under two names, runs ContentLoader's guide rebuild, channel parse
 * and cache rebuild, and reads the grouping straight from SQL. Numbering is read from
 * PlaylistManager, before and after turning split playlist on.
 */
package team.anterra.player.channel;

import android.content.Context;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

import io.requery.android.database.sqlite.SQLiteDatabase;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import team.anterra.player.ActivityMainTest;
import team.anterra.player.ChannelDatabase;
import team.anterra.player.ContentLoader;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.epg.EpgDatabase;
import team.anterra.player.settings.ProgramItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChannelMergerTest {

    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        ActivityMainTest.startHost();
        InputStream in = getClass().getResourceAsStream("/three_channels.m3u");
        final String first = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        // a second source: the same tvg-id under another name, the same name, and another name
        // of one guide channel
        final String second = "#EXTM3U\n#EXTINF:-1 tvg-id=\"news1\",First News\nhttp://127.0.0.1/b/1.ts\n"
                + "#EXTINF:-1,News Two\nhttp://127.0.0.1/b/2.ts\n#EXTINF:-1,Sport 1\nhttp://127.0.0.1/b/3.ts\n";
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // A dispatcher answers any number of requests by path, unlike a queue that serves
                // each response once; every path other than /a.m3u gets the second playlist.
                return new MockResponse().setBody("/a.m3u".equals(request.getPath()) ? first : second);
            }
        });
        server.start();
        ActivityMainTest.addUserPlaylist(server.url("/a.m3u").toString(), 1);
        ActivityMainTest.addUserPlaylist(server.url("/b.m3u").toString(), 2);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Channel names by virtual_playlist group, groups joined by '|'. */
    private static String groups(Context context) {
        // The inner query pairs each channel's group id with its name, ordered by group and then
        // name; the outer query joins the names of each group with commas and orders the groups,
        // for example "Sport 1,Sport One" for one group.
        Cursor c = ChannelDatabase.getInstance(context).getReadableDatabase().rawQuery(
                "SELECT group_concat(name) FROM (SELECT vp.splitid_channel g, c.name FROM virtual_playlist vp, channels c "
                        + "WHERE vp.uid_channel=c._id ORDER BY 1, 2) GROUP BY g ORDER BY g", null);
        StringBuilder sb = new StringBuilder();
        // An empty result leaves the builder empty, so the method returns "".
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            sb.append(sb.length() > 0 ? "|" : "").append(c.getString(0));
        }
        c.close();
        return sb.toString();
    }

    private static String names(ArrayList<ProgramItem> channels) {
        StringBuilder sb = new StringBuilder();
        for (ProgramItem pi : channels) {
            // Each entry is the number, a space and the name, for example "2-1 First News".
            sb.append(sb.length() > 0 ? "|" : "").append(pi.getNumber()).append(' ').append(pi.getName());
        }
        return sb.toString();
    }

    @Test
    public void splitPlaylistMergesChannelsOfSeveralSourcesByTvgIdGuideNameAndName() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase epg = EpgDatabase.getInstance(context).getWritableDatabase();
        // One guide channel, in source 5, whose names are stored under multidata 100.
        epg.execSQL("INSERT INTO channels (id_epgsource, id_epgchannel, id_multidata) VALUES (5, 'sp', 100)");
        // Two names of field type 1 for the same multidata id, so one guide channel is known as
        // both "Sport One" and "Sport 1".
        epg.execSQL("INSERT INTO multidata (id_multidata, field_type, value) VALUES (100, 1, 'Sport One'), (100, 1, 'Sport 1')");
        // The guide channels are rebuilt before the playlists are parsed and the caches built, so
        // the names inserted above are present when channels are matched.
        ContentLoader.rebuildEpgChannels(context);
        ContentLoader.parseChannels(context);

        // without split playlist every channel stays on its own, numbered per source
        ContentLoader.rebuildCaches(context);
        // All six names come back as one group, with no '|', so the SQL sees a single group id
        // when the setting is off.
        assertEquals("First News,News One,News Two,News Two,Sport 1,Sport One", groups(context));
        assertEquals("1-1 News One|1-2 News Two|1-3 Sport One|2-1 First News|2-2 News Two|2-3 Sport 1",
                names(PlaylistManager.getInstance(context).getChannels()));

        SettingsPrefs.setSplitPlaylist(context, true);
        ContentLoader.rebuildCaches(context);
        // groups are numbered in pass order: tvg-id, guide channel name, channel name
        assertEquals("First News,News One|Sport 1,Sport One|News Two,News Two", groups(context));
        ArrayList<ProgramItem> channels = PlaylistManager.getInstance(context).getChannels();
        // Three merged channels are numbered 1 to 3 in group order, each shown under its name from
        // the first source.
        assertEquals("1 News One|2 Sport One|3 News Two", names(channels));
        // The first channel merges the two streams that share tvg-id news1.
        assertTrue(channels.get(0).hasMultipleSources());
    }
}
