/*
 * Builds a one-channel JTV zip in the app cache, registers it as a jtv EpgSource by its path,
 * refreshes that source and reads the stored rows back from the EPG database. writeGuide has to
 * run before saveSource, because the source keeps only the zip path and refresh reads whatever zip
 * is there at that moment. The programmes helper renders each stored programme as its channel,
 * then start and end in minutes after T0, so each expectation is one short string. setUp empties
 * the EPG tables so that rows and ids from one test never reach the next.
 */
package team.anterra.player.epg.m;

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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import team.anterra.player.BaseContentProvider;
import team.anterra.player.epg.EPGContentProvider;
import team.anterra.player.epg.EpgDatabase;
import team.anterra.player.epg.EpgSource;

import static org.junit.Assert.assertEquals;

/**
 * A JTV guide (a zip of name.ndx/name.pdt pairs) refreshed from a local file as EpgSource does it.
 */
@RunWith(RobolectricTestRunner.class)
public class JtvParserTest {

    // 2024-01-01 10:00 UTC
    private static final long T0 = 1704103200000L;
    /**
     * One hour in milliseconds; starts are built from T0 and HOUR, so T0 + HOUR + HOUR / 2 prints
     * as minute 90 in programmes.
     */
    private static final long HOUR = 3600000L;

    private Context context;
    /**
     * Every writeGuide call rewrites this same file, which is how the second test swaps the guide
     * under a source that already exists.
     */
    private File zip;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Registers the base and EPG content providers under the authorities the app resolves, so
        // code reaching them through a resolver finds them under Robolectric.
        Robolectric.setupContentProvider(BaseContentProvider.class, "team.halva.android.stb.home.tvplayerplus.release.base");
        Robolectric.setupContentProvider(EPGContentProvider.class, "team.halva.android.stb.home.tvplayerplus.release.epg");
        // the database helper is a singleton that outlives a test
        for (String table : new String[]{"epgsources", "channels", "programs", "multidata", "crosschannels"}) {
            // Deleting rows rather than dropping tables keeps the schema the singleton has already
            // created.
            EpgDatabase.getInstance(context).getWritableDatabase().execSQL("DELETE FROM " + table);
        }
        zip = new File(context.getCacheDir(), "guide.zip");
    }

    // programmes start at the given times, the last time ends the one before
    private void writeGuide(String channel, long[] starts, String[] titles) throws Exception {
        // The index is a two-byte entry count, then twelve bytes per programme: a zero short, an
        // eight-byte start and a two-byte offset into the data file. Three starts give 2 + 36 = 38
        // bytes.
        ByteBuffer ndx = ByteBuffer.allocate(2 + 12 * starts.length).order(ByteOrder.LITTLE_ENDIAN);
        // 1024 bytes holds the header and short titles; a larger total would make put throw
        // BufferOverflowException.
        ByteBuffer pdt = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        // This header is 26 bytes long, so the first title's offset is 26.
        pdt.put("JTV 3.x TV Program Data\n\n\n".getBytes("US-ASCII"));
        ndx.putShort((short) starts.length);
        for (int i = 0; i < starts.length; i++) {
            // There are fewer titles than starts, so the closing start gets an empty title. In the
            // first test the entry at minute 180 has none.
            String title = i < titles.length ? titles[i] : "";
            // Each start is shifted by a fixed millisecond offset and multiplied by 10000 before
            // it goes into the little-endian long. The recorded offset is where this title's
            // length prefix begins in the data file.
            ndx.putShort((short) 0).putLong((starts[i] + 11644473600000L) * 10000).putShort((short) pdt.position());
            // windows-1251 gives one byte per Cyrillic letter. Новости takes 7 bytes, so the next
            // offset is 26 + 2 + 7 = 35; after Кино it is 35 + 2 + 4 = 41.
            byte[] text = title.getBytes("windows-1251");
            pdt.putShort((short) text.length).put(text);
        }
        // FileOutputStream truncates the file, so a second writeGuide leaves nothing of the first
        // guide.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry(channel + ".ndx"));
        // The index array is written whole because it was sized exactly, while the data array is
        // cut at its position to drop the unused tail.
        out.write(ndx.array());
        out.putNextEntry(new ZipEntry(channel + ".pdt"));
        out.write(pdt.array(), 0, pdt.position());
        // an index without programme data is left out
        out.putNextEntry(new ZipEntry("lost.ndx"));
        // The same index bytes under another name, with no matching .pdt entry.
        out.write(ndx.array());
        // Closing writes the zip's central directory; without it the archive cannot be read back.
        out.close();
    }

    /**
     * Stores a jtv source whose url is the local zip path, and returns the row id the tests hand
     * to EpgSource and programmes.
     */
    private long saveSource() {
        EpgSource source = new EpgSource("E", "jtv");
        source.url = zip.getPath();
        return source.save();
    }

    // "channel start-end title" of the stored programmes
    private String programmes(long sourceId) {
        // Joins each programme of this source to its multidata row of field type 10, whose value
        // the assertions read as the title, ordered by start so the output follows the guide.
        Cursor c = EpgDatabase.getInstance(context).getReadableDatabase().rawQuery(
                "SELECT p.id_epgchannel, p.time_start, p.time_end, m.value FROM programs p, multidata m"
                        + " WHERE p.id_epgsource=? AND m.id_multidata=p.id_multidata AND m.field_type=10 ORDER BY p.time_start",
                new String[]{String.valueOf(sourceId)});
        StringBuilder sb = new StringBuilder();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            // Integer division turns times into minutes after T0, so T0 plus 90 minutes prints 90.
            // An empty cursor yields an empty string.
            sb.append(c.getString(0)).append(' ').append((c.getLong(1) - T0) / 60000).append('-')
                    .append((c.getLong(2) - T0) / 60000).append(' ').append(c.getString(3)).append('\n');
        }
        c.close();
        return sb.toString();
    }

    @Test
    public void guideProgrammesAndChannelLandInTheEpgTables() throws Exception {
        // Three starts and two titles give two programmes, 0-90 and 90-180; the start at three
        // hours only closes the second one.
        writeGuide("ch1", new long[]{T0, T0 + HOUR + HOUR / 2, T0 + 3 * HOUR}, new String[]{"Новости", "Кино"});
        long id = saveSource();
        // Refreshes an EpgSource loaded fresh by id, passing T0 as the time argument.
        new EpgSource(id).refresh(context, T0);

        assertEquals("ch1 0-90 Новости\nch1 90-180 Кино\n", programmes(id));
        Cursor c = EpgDatabase.getInstance(context).getReadableDatabase().rawQuery(
                "SELECT c.id_epgchannel, m.value FROM channels c, multidata m WHERE c.id_epgsource=? AND m.id_multidata=c.id_multidata AND m.field_type=1",
                new String[]{String.valueOf(id)});
        // Exactly one channel row is expected. The entry name without .ndx serves as both the
        // channel id and its field type 1 value.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("ch1", c.getString(0));
        assertEquals("ch1", c.getString(1));
        c.close();
    }

    @Test
    public void aChangedGuideReplacesTheStoredOne() throws Exception {
        // Starts at T0 and T0 + HOUR with one title give the single programme Old, 0-60.
        writeGuide("ch1", new long[]{T0, T0 + HOUR}, new String[]{"Old"});
        long id = saveSource();
        new EpgSource(id).refresh(context, T0);

        // The rewritten zip holds only ch2. Refreshing the same source id has to drop every ch1
        // row, so the result lists only 60-120 and 120-240.
        writeGuide("ch2", new long[]{T0 + HOUR, T0 + 2 * HOUR, T0 + 4 * HOUR}, new String[]{"New", "Next"});
        new EpgSource(id).refresh(context, T0);
        assertEquals("ch2 60-120 New\nch2 120-240 Next\n", programmes(id));
    }
}
