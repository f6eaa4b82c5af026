/*
 * Writes each playlist text to a cache file, registers it as source row 1 with type P and api m3u,
 * runs the app's playlist load and rebuilds the stored channels with Channel.load in _id order.
 * setUp empties the source and channel tables, so each load starts from nothing and the fixed
 * source id 1 can be inserted again. sourceColumn reads what the load wrote back onto that source
 * row. The tests cover attribute parsing, header defaults, badges, user agents and how source and
 * channel catchup settings combine.
 */
package team.anterra.player.m3u;

import android.content.Context;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import io.requery.android.database.sqlite.SQLiteDatabase;
import team.anterra.player.BaseContentProvider;
import team.anterra.player.ChannelDatabase;
import team.anterra.player.channel.DbSource;
import team.anterra.player.epg.CatchupMode;
import team.anterra.player.settings.Channel;
import team.anterra.player.settings.ChannelInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Playlists loaded as DbSource loads them: the source row names a local file, the parsed channels
 * are read back from the channel tables.
 */
@RunWith(RobolectricTestRunner.class)
public class M3uParserTest {

    private Context context;
    /**
     * Writable database of the channel singleton, shared by setUp, load and sourceColumn.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(BaseContentProvider.class, "team.halva.android.stb.home.tvplayerplus.release.base");
        // the database helper is a singleton that outlives a test
        db = ChannelDatabase.getInstance(context).getWritableDatabase();
        for (String table : new String[]{"sources", "channels", "streams", "channels_multidata"}) {
            db.execSQL("DELETE FROM " + table);
        }
    }

    /**
     * sourceCatchup is stored in source_catchup_enable. With 0, no channel of the source gets
     * catchup, as the last test shows.
     */
    private ArrayList<Channel> load(String playlist, int sourceCatchup) throws Exception {
        File file = new File(context.getCacheDir(), "list.m3u");
        FileOutputStream out = new FileOutputStream(file);
        out.write(playlist.getBytes("UTF-8"));
        out.close();
        db.execSQL("INSERT INTO sources (id_source, type, typeapi, url, source_catchup_enable) VALUES (1, 'P', 'm3u', ?, ?)",
                new Object[]{file.getPath(), sourceCatchup});
        DbSource.loadById(context, 1L).loadPlaylist(context, 1);

        ArrayList<Channel> channels = new ArrayList<>();
        // The tests rely on _id order matching playlist order when they use get(0) and get(1).
        Cursor c = db.rawQuery("SELECT _id FROM channels ORDER BY _id", null);
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            channels.add(Channel.load(context, c.getLong(0)));
        }
        c.close();
        return channels;
    }

    private String sourceColumn(String column) {
        // The column name is spliced into the SQL, so only the fixed names used by the tests go
        // here. The value comes back as text, and callers parse numeric columns themselves.
        Cursor c = db.rawQuery("SELECT " + column + " FROM sources WHERE id_source=1", null);
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    @Test
    public void playlistChannelsAreStoredWithTheirAttributes() throws Exception {
        // The second channel has two URL lines. Only the first becomes its url and the second adds
        // no channel, so the count stays at 2.
        ArrayList<Channel> channels = load("#EXTM3U playlist-name=\"My list\"\n"
                + "#EXTINF:-1 tvg-id=\"one.id\" tvg-name=\"One's HD\" tvg-logo=\"http://logo/1.png\" group-title=\"News\" ch-number=\"101\",One\n"
                + "http://s/1.m3u8\n"
                + "#EXTINF:-1,Two\n"
                + "http://s/2a.m3u8\n"
                + "http://s/2b.m3u8\n", 1);

        assertEquals(2, channels.size());
        Channel one = channels.get(0);
        assertEquals("One", one.getName());
        assertEquals("one.id", one.getIdentifier());
        // an apostrophe inside double quotes is part of the value
        assertEquals("one's hd", one.getTvgName());
        assertEquals("http://logo/1.png", one.getLogoUrl());
        // group-title is read back through getIndexName; a channel without one gets null, as Two
        // shows.
        assertEquals("News", one.getIndexName());
        assertEquals("101", one.getNumber());
        assertEquals("http://s/1.m3u8", one.getUrl());
        Channel two = channels.get(1);
        assertEquals("Two", two.getName());
        assertNull(two.getIndexName());
        assertEquals("http://s/2a.m3u8", two.getUrl());
        // the first load names the source after the playlist and marks it loaded
        assertEquals("My list", sourceColumn("name"));
        // last_modifed comes back as text and is parsed as a long; any positive value shows the
        // load recorded itself.
        assertTrue(Long.parseLong(sourceColumn("last_modifed")) > 0);
    }

    @Test
    public void headerDefaultsGroupsNamesAndBadges() throws Exception {
        // Every line ends in CRLF, so names, attributes and URLs must come out without the
        // carriage return for the plain-string assertions to hold.
        ArrayList<Channel> channels = load("#EXTM3U group-title=\"Misc\"\r\n"
                + "#EXTBADGE color=#ff0000 background=nocolour,HD\r\n"
                + "#EXTVLCOPT:http-user-agent=Agent/1.0\r\n"
                + "#EXTINF:-1 tvg-name=\"A,B\" group-title=\"News\",Two, the second\r\n"
                + "#EXTGRP:Films\r\n"
                + "http://s/2.m3u8\r\n"
                + "#EXTINF:-1 no comma so no channel\r\n"
                + "#EXTINF:-1,Three\r\n"
                + "#EXTBADGE color=#00ff00,NEW\r\n"
                + "#EXTVLCOPT:http-user-agent=\"Own/2.0\"\r\n"
                + "http://s/3.m3u8\r\n", 1);

        // The EXTINF line without a comma yields no channel and does not swallow Three, so two
        // channels remain.
        assertEquals(2, channels.size());
        Channel two = channels.get(0);
        // a comma inside quotes does not end the attributes, the name keeps its own commas
        assertEquals("Two, the second", two.getName());
        // tvg-name is stored in lower case, as A,B becoming a,b shows here and One's HD becoming
        // one's hd shows above.
        assertEquals("a,b", two.getTvgName());
        // #EXTGRP only fills a missing group
        assertEquals("News", two.getIndexName());
        // Two's badge line comes before its EXTINF and Three's comes after its EXTINF, and each
        // attaches to its own channel.
        assertEquals("HD", two.getBadge().getText());
        // #ff0000 is read with full alpha added, which gives 0xffff0000.
        assertEquals(0xffff0000, two.getBadge().getTextColor());
        // an unreadable colour shows the default one
        assertEquals(0xffee0000, two.getBadge().getBackgroundColor());
        // The EXTVLCOPT user agent is read back through getLogo of the selected entry. Two gets
        // Agent/1.0 from the line that precedes its EXTINF.
        assertEquals("Agent/1.0", two.getSelected().getLogo());
        assertEquals("http://s/2.m3u8", two.getUrl());

        Channel three = channels.get(1);
        assertEquals("Three", three.getName());
        assertEquals("Misc", three.getIndexName());
        assertEquals("NEW", three.getBadge().getText());
        // Three's own quoted agent replaces the earlier one, with the quotes removed.
        assertEquals("Own/2.0", three.getSelected().getLogo());
        // The source row keeps Agent/1.0, not Three's own agent.
        assertEquals("Agent/1.0", sourceColumn("useragent_items_fromsource"));
    }

    @Test
    public void channelCatchupAttributesWinOverThePlaylistOnes() throws Exception {
        // The header's catchup values are the defaults for each channel. Channel Two sets all of
        // them itself, plus a host and a template.
        String playlist = "#EXTM3U catchup-type=\"shift_1\" catchup-time=\"86400\" catchup-enable=\"1\" catchup-icon=\"1\"\n"
                + "#EXTINF:-1,One\n"
                + "http://s/1.m3u8\n"
                + "#EXTINF:-1 catchup-type=\"flussonic\" catchup-time=\"3600\" catchup-enable=\"0\" catchup-icon=\"0\""
                + " catchup-host=\"http://h\" catchup-template=\"{utc}\",Two\n"
                + "http://s/2.m3u8\n";
        ArrayList<Channel> channels = load(playlist, 1);

        ChannelInfo one = channels.get(0).getSelected();
        // One has no catchup attributes of its own, so it takes shift_1 and 86400 from the header.
        assertTrue(one.isTimeShift());
        assertEquals(CatchupMode.SHIFT_1, one.getEpgMode());
        assertEquals(86400, one.getArchiveDuration());
        assertTrue(one.hasEpg());
        ChannelInfo two = channels.get(1).getSelected();
        // Each of Two's own values replaces the header's: time shift and hasEpg are off, the mode
        // is FLUSSONIC and the duration is 3600.
        assertFalse(two.isTimeShift());
        assertEquals(CatchupMode.FLUSSONIC, two.getEpgMode());
        assertEquals(3600, two.getArchiveDuration());
        assertFalse(two.hasEpg());
        // catchup-host is read back through getDescription.
        assertEquals("http://h", two.getDescription());
        // the playlist's catchup settings are kept on the source on its first load
        assertEquals("shift_1", sourceColumn("catchup_type"));
        assertEquals("86400", sourceColumn("catchup_time"));

        // a source with catchup switched off gets none
        setUp();
        // The hand-called setUp cleared the tables, so this load sees empty tables and index 1 is
        // Two again. With the source flag at 0, even Two's own flussonic settings give mode NO and
        // duration 0.
        two = load(playlist, 0).get(1).getSelected();
        assertFalse(two.isTimeShift());
        assertEquals(CatchupMode.NO, two.getEpgMode());
        assertEquals(0, two.getArchiveDuration());
    }
}
