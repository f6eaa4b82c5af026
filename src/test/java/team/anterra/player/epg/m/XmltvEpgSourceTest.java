/*
 * Checks that refreshing a gzipped XMLTV file through EpgSource fills the EPG tables of a
 * Robolectric database, with T0 standing as the refresh time. Each test starts from tables emptied
 * in setUp, where playlist channel 5 is linked to guide channel c1. The refresh helper writes the
 * guide to a cache file, creates or reuses a source and refreshes it. The programmes and column
 * helpers read the stored rows back as text, so the asserts compare plain strings covering window
 * filtering, channel linking, repeated refreshes and a second guide that overlaps the first.
 */
package team.anterra.player.epg.m;

import android.content.ContentValues;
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
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import team.anterra.player.BaseContentProvider;
import team.anterra.player.epg.EPGContentProvider;
import team.anterra.player.epg.EpgDatabase;
import team.anterra.player.epg.EpgEvent;
import team.anterra.player.epg.EpgProgramBuilder;
import team.anterra.player.epg.EpgSource;

import static org.junit.Assert.assertEquals;

/**
 * An XMLTV guide (gzipped, local file) refreshed as EpgSource does it, for a playlist channel
 * linked to the guide channel "c1" by its tvg-id.
 */
@RunWith(RobolectricTestRunner.class)
public class XmltvEpgSourceTest {

    // 2024-01-01 10:00 UTC
    private static final long T0 = 1704103200000L;

    /**
     * Leaves the tv element open so each test can append its own programmes and then the closing
     * tag; c2 has no icon, and the expected "c2  Two" row shows an empty icon stored for it.
     */
    private static final String CHANNELS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<tv source-info-name=\"Guide\">\n"
            + "<channel id=\"c1\"><display-name lang=\"en\">One</display-name><icon src=\"http://i/1.png\"/></channel>\n"
            + "<channel id=\"c2\"><display-name>Two</display-name></channel>\n";
    /**
     * Given out of time order and with one +0200 offset: News starts at 11:30 +0200, which is
     * 09:30 UTC, or 30 minutes before T0, and ends at 11:00 UTC, 60 minutes after it; Early ends
     * at 09:30 UTC, before T0.
     */
    private static final String PROGRAMMES =
            "<programme start=\"20240101080000 +0000\" stop=\"20240101093000 +0000\" channel=\"c1\"><title>Early</title></programme>\n"
            + "<programme start=\"20240101113000 +0200\" stop=\"20240101130000 +0200\" channel=\"c1\"><title lang=\"en\">News</title><desc>Daily</desc></programme>\n"
            + "<programme start=\"20240101110000 +0000\" stop=\"20240101120000 +0000\" channel=\"c1\"><title>Film</title></programme>\n"
            + "<programme start=\"20240101100000 +0000\" stop=\"20240101110000 +0000\" channel=\"c2\"><title>Unlinked</title></programme>\n";

    private Context context;
    private File file;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Registers both providers under these authorities so that the content resolver calls
        // below reach them.
        Robolectric.setupContentProvider(BaseContentProvider.class, "team.halva.android.stb.home.tvplayerplus.release.base");
        Robolectric.setupContentProvider(EPGContentProvider.class, "team.halva.android.stb.home.tvplayerplus.release.epg");
        // the database helper is a singleton that outlives a test
        for (String table : new String[]{"epgsources", "channels", "programs", "multidata", "crosschannels"}) {
            EpgDatabase.getInstance(context).getWritableDatabase().execSQL("DELETE FROM " + table);
        }
        // playlist channel 5 asks for tvg-id c1 from any guide, as PlaylistManager stores it
        context.getContentResolver().bulkInsert(EPGContentProvider.crossChannelsUri,
                new ContentValues[]{EpgDatabase.newFieldValues(0L, 5L, "I", "c1", 0L)});
        // Each refresh overwrites this file; a test that needs a second guide points it at another
        // name first.
        file = new File(context.getCacheDir(), "guide.xml.gz");
    }

    /**
     * A sourceId of 0 saves a new "xmltv" source whose url is the local file path and uses the id
     * that save returns; a non-zero id refreshes that existing source again, at T0 each time. The
     * id is returned so that a later call can refresh the same source.
     */
    private long refresh(String xml, long sourceId) throws Exception {
        OutputStream out = new GZIPOutputStream(new FileOutputStream(file));
        out.write(xml.getBytes("UTF-8"));
        // Closing finishes the gzip stream, so the refresh reads a complete archive.
        out.close();
        if (sourceId == 0) {
            EpgSource source = new EpgSource("E", "xmltv");
            source.url = file.getPath();
            sourceId = source.save();
        }
        new EpgSource(sourceId).refresh(context, T0);
        return sourceId;
    }

    // "channel start-end title" of the stored programmes, minutes from T0
    private String programmes(long sourceId) {
        // Joins each programme to its multidata row of field type 10, whose value is the text
        // printed after the times, and orders the rows by start.
        Cursor c = EpgDatabase.getInstance(context).getReadableDatabase().rawQuery(
                "SELECT p.id_epgchannel, p.time_start, p.time_end, m.value FROM programs p, multidata m"
                        + " WHERE p.id_epgsource=? AND m.id_multidata=p.id_multidata AND m.field_type=10 ORDER BY p.time_start",
                new String[]{String.valueOf(sourceId)});
        StringBuilder sb = new StringBuilder();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            // Converts times to whole minutes from T0, e.g. an 11:00 UTC end is 3,600,000 ms after
            // T0 and prints as 60.
            sb.append(c.getString(0)).append(' ').append((c.getLong(1) - T0) / 60000).append('-')
                    .append((c.getLong(2) - T0) / 60000).append(' ').append(c.getString(3)).append('\n');
        }
        c.close();
        return sb.toString();
    }

    /**
     * Binds sourceId to the query's single placeholder and returns the first column of each row,
     * one per line.
     */
    private String column(long sourceId, String sql) {
        Cursor c = EpgDatabase.getInstance(context).getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(sourceId)});
        StringBuilder sb = new StringBuilder();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            sb.append(c.getString(0)).append('\n');
        }
        c.close();
        return sb.toString();
    }

    @Test
    public void linkedProgrammesInTheWindowLandInTheEpgTables() throws Exception {
        // Early ended before T0 and Unlinked is on c2, which no playlist channel asks for, so only
        // News and Film remain.
        long id = refresh(CHANNELS + PROGRAMMES + "</tv>", 0);

        // ended before the refresh time, or on a channel no playlist channel asks for: left out
        assertEquals("c1 -30-60 News\nc1 60-120 Film\n", programmes(id));
        // Both guide channels are stored even though only c1 is linked; ORDER BY 1 sorts the rows
        // on the joined text.
        assertEquals("c1 http://i/1.png One\nc2  Two\n", column(id, "SELECT c.id_epgchannel || ' ' || c.icon || ' ' || m.value"
                + " FROM channels c, multidata m WHERE c.id_epgsource=? AND m.id_multidata=c.id_multidata ORDER BY 1"));
        // The source name becomes the tv element's source-info-name, not the "E" it was saved
        // with.
        assertEquals("Guide\n", column(id, "SELECT name FROM epgsources WHERE id_epgsource=?"));
        // the guide's channel is now the playlist channel's guide channel
        assertEquals("5 c1\n", column(id, "SELECT uid_channel || ' ' || value FROM crosschannels WHERE field_type='*' AND id_epgsource=?"));
    }

    @Test
    public void aRefreshedGuideKeepsStoredProgrammesOnceAndAddsNewOnes() throws Exception {
        // The second refresh reuses the same source id with one more programme added.
        long id = refresh(CHANNELS + PROGRAMMES + "</tv>", 0);
        refresh(CHANNELS + PROGRAMMES
                + "<programme start=\"20240101120000 +0000\" stop=\"20240101130000 +0000\" channel=\"c1\"><title>Late</title></programme>\n"
                + "</tv>", id);

        // News and Film appear once each, so the repeated rows were not stored twice, and Late is
        // added after them.
        assertEquals("c1 -30-60 News\nc1 60-120 Film\nc1 120-180 Late\n", programmes(id));
    }

    @Test
    public void aSecondGuidesLongerProgrammeOfTheSameStartLeavesTheFirstGuidesListWhole() throws Exception {
        // The first guide ends with Late, from 120 to 180 minutes.
        refresh(CHANNELS + PROGRAMMES
                + "<programme start=\"20240101120000 +0000\" stop=\"20240101130000 +0000\" channel=\"c1\"><title>Late</title></programme>\n"
                + "</tv>", 0);
        // A new file keeps the first source's guide on disk apart from the second one.
        file = new File(context.getCacheDir(), "guide2.xml.gz");
        // The second guide has one programme, Long, starting at the same 11:00 UTC as Film but
        // ending an hour later.
        refresh(CHANNELS + "<programme start=\"20240101110000 +0000\" stop=\"20240101130000 +0000\" channel=\"c1\"><title>Long</title><desc>Two hours</desc></programme>\n</tv>", 0);

        StringBuilder sb = new StringBuilder();
        // Reads the programmes of playlist channel 5, which both guides now feed, as the player
        // would query them.
        for (EpgEvent event : EpgProgramBuilder.queryProgramsLimited(5L, "ru", T0, 0)) {
            sb.append((event.getStartTime() - T0) / 60000).append('-').append((event.getEndTime() - T0) / 60000)
                    .append(' ').append(event.getTitleText()).append('\n');
        }
        // Long does not appear and none of the first guide's entries are cut, so the list stays
        // exactly the first guide's.
        assertEquals("-30-60 News\n60-120 Film\n120-180 Late\n", sb.toString());
    }
}
