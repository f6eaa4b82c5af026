/*
 * Checks two build rules through the code that reads them: a stored default decoder is returned
 * only when this build has an engine for it, otherwise SettingsPrefs falls back to
 * PlayerFeatures.getPreferredEngine(); and cloud EPG sources are read from the list at the
 * epg_sources_url setting, one row per URL line, with none while that setting is empty.
 */
package team.anterra.player;

import android.content.Context;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import media.player.engine.DecoderType;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import team.anterra.player.epg.EPGContentProvider;
import team.anterra.player.epg.EpgDatabase;

import static org.junit.Assert.assertEquals;

// The build configuration's rules, through the code that reads them
@RunWith(RobolectricTestRunner.class)
public class PlayerFeaturesTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void defaultDecoderIsKeptOnlyWhenItsEngineIsAllowed() {
        SettingsPrefs.setDefPlayer(context, DecoderType.EXOPLAYER);
        assertEquals(DecoderType.EXOPLAYER, SettingsPrefs.getDefaultPlayer(context));
        // a decoder this build has no engine for
        SettingsPrefs.putString(context, "def_player", "VLC");
        // The stored VLC value has no engine in this build, so the read falls back to the
        // preferred engine.
        assertEquals(PlayerFeatures.getPreferredEngine(), SettingsPrefs.getDefaultPlayer(context));
    }

    @Test
    public void epgSourcesComeFromTheEpgSourcesUrlSettingAndNoneWhenItIsEmpty() throws Exception {
        ActivityMainTest.startHost();
        Robolectric.setupContentProvider(EPGContentProvider.class, "team.halva.android.stb.home.tvplayerplus.release.epg");
        // The EPG source table is emptied so only rows from this test are counted.
        EpgDatabase.getInstance(context).getWritableDatabase().execSQL("DELETE FROM epgsources");
        MockWebServer server = new MockWebServer();
        // The list mixes two URLs with a blank line and a non-URL line; only the two URLs become
        // rows.
        server.enqueue(new MockResponse().setBody("http://localhost/a.xml\n\nnot a url\nhttp://localhost/b.xml.gz\n"));
        server.start();
        try {
            // The build leaves the URL empty, so the first load adds no rows.
            assertEquals("", PlayerFeatures.getEpgSourcesUrl());
            ContentLoader.loadEpgSources(context);
            assertEquals("", epgSources());

            SettingsPrefs.putString(context, "epg_sources_url", server.url("/epg.txt").toString());
            ContentLoader.loadEpgSources(context);
            // takeRequest waits up to 5 s for the fetch and shows the configured path was
            // requested.
            assertEquals("/epg.txt", server.takeRequest(5, TimeUnit.SECONDS).getPath());
            // Each URL becomes a row of type EO with refresh value 86400.
            assertEquals("http://localhost/a.xml|86400\nhttp://localhost/b.xml.gz|86400\n", epgSources());
        } finally {
            server.shutdown();
        }
    }

    // "url|refresh" of the cloud EPG sources
    private String epgSources() {
        Cursor c = EpgDatabase.getInstance(context).getReadableDatabase().rawQuery(
                "SELECT url, refreshDescription FROM epgsources WHERE type='EO' ORDER BY url", null);
        StringBuilder sb = new StringBuilder();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            // refreshDescription is read as an int.
            sb.append(c.getString(0)).append('|').append(c.getInt(1)).append('\n');
        }
        c.close();
        return sb.toString();
    }
}
