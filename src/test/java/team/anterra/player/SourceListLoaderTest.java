/*
 * Tests ContentLoader.loadCloudChannels, which fetches the list at the config_url preference and
 * mirrors its URL lines into sources rows of type PO. A URL still listed keeps its row and id but
 * takes its new position as priority, counted from 1; new URLs get new rows and dropped ones are
 * deleted, while rows of other types are untouched. A failed fetch leaves the rows as they were,
 * and a blank list or an empty config URL removes them all.
 */
package team.anterra.player;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import team.anterra.player.channel.DbSource;
import team.anterra.player.m3u.M3uParser;
import team.halva.android.stb.home.tvplayerplus.release.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SourceListLoaderTest {

    private Context context;
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // the database helper is a singleton that outlives a test
        ChannelDatabase.getInstance(context).getWritableDatabase().execSQL("DELETE FROM sources");
        // the device's id and home app, which the request headers name
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "home.app";
        home.activityInfo.name = "Home";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        server = new MockWebServer();
        server.start();
        // The list URL goes into config_url in the default shared preferences, where the loader
        // reads it.
        setConfigUrl(server.url("/list").toString());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void setConfigUrl(String url) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("config_url", url).commit();
    }

    private void serveList(String body) {
        server.enqueue(new MockResponse().setBody(body));
        // The rows are checked right after this returns, so the load completes within the call.
        ContentLoader.loadCloudChannels(context);
    }

    // "id|url|priority" of the rows of a type, by priority
    private String rows(String type) {
        Cursor c = ChannelDatabase.getInstance(context).getReadableDatabase().rawQuery(
                "SELECT id_source, url, priority FROM sources WHERE type=? ORDER BY priority", new String[]{type});
        StringBuilder sb = new StringBuilder();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            sb.append(c.getLong(0)).append('|').append(c.getString(1)).append('|').append(c.getInt(2)).append('\n');
        }
        c.close();
        return sb.toString();
    }

    @Test
    public void cloudListBecomesPlaylistRowsAndRowsFollowTheList() {
        // A user playlist row of type P with id 1 shows that cloud rows take the following ids and
        // leave it alone.
        ChannelDatabase.getInstance(context).getWritableDatabase().execSQL(
                "INSERT INTO sources (id_source, type, url) VALUES (1, 'P', 'http://user/list.m3u')");

        // CRLF line endings are accepted and the non-URL and empty lines are skipped, so the two
        // URLs get ids 2 and 3 with priorities 1 and 2.
        serveList("http://a/1.m3u\r\nnot a url\n\nhttp://a/2.m3u\n");
        assertEquals("2|http://a/1.m3u|1\n3|http://a/2.m3u|2\n", rows("PO"));
        DbSource source = DbSource.loadById(context, 3L);
        // The name is the cloud label followed by the list position, #2 for the second URL.
        assertEquals(context.getString(R.string.source_channels_cloud) + " #2", source.name);
        assertTrue(source.enable && source.visible);
        assertTrue(source.createParser(context) instanceof M3uParser);

        // a kept url keeps its row and takes its new place, a new one is added, a dropped one goes
        serveList("http://a/2.m3u\nhttp://a/3.m3u\n");
        // a/2.m3u keeps id 3 and moves to priority 1, a/3.m3u is added as id 4, and a/1.m3u with
        // id 2 is deleted.
        assertEquals("3|http://a/2.m3u|1\n4|http://a/3.m3u|2\n", rows("PO"));
        // The user row is unchanged; its priority reads 0 because the insert set none.
        assertEquals("1|http://user/list.m3u|0\n", rows("P"));
    }

    @Test
    public void failedLoadKeepsRowsEmptyListOrNoUrlClearsThem() {
        serveList("http://a/1.m3u\n");
        // A 500 response leaves the rows of the last good list in place.
        server.enqueue(new MockResponse().setResponseCode(500));
        ContentLoader.loadCloudChannels(context);
        assertEquals("1|http://a/1.m3u|1\n", rows("PO"));

        // A list holding only whitespace counts as empty and removes every cloud row.
        serveList(" \n");
        assertEquals("", rows("PO"));

        serveList("http://a/1.m3u\n");
        // With the config URL emptied, the next load removes the cloud rows.
        setConfigUrl("");
        ContentLoader.loadCloudChannels(context);
        assertEquals("", rows("PO"));
    }
}
