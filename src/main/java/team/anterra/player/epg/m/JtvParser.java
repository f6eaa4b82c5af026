/*
 * Imports a JTV guide archive into the EPG content provider for one source. init wipes this
 * source's old rows and creates the BatchWriter. importXmltv then unzips every entry into memory
 * and pairs each .ndx with its .pdt. For each pair it writes a channel row, its name multidata and
 * one programme row per index record, each queued with its target Uri.
 */
package team.anterra.player.epg.m;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import team.anterra.player.ApplicationBase;
import team.anterra.player.epg.ChannelEntry;
import team.anterra.player.epg.EPGContentProvider;
import team.anterra.player.epg.EpgDatabase;
import team.anterra.player.epg.EpgEvent;
import team.anterra.player.epg.EpgSource;
import team.anterra.player.overlay.BatchWriter;
import team.anterra.player.util.DebugLog;

/**
 * JTV guide: a zip with two files per channel, named after the channel. "name.ndx" holds a
 * 2-byte count and then 12-byte records (2 unused bytes, 8-byte FILETIME start, 2-byte offset
 * into the .pdt); "name.pdt" holds at each offset a 2-byte length and the title in CP1251. All
 * numbers are little-endian. A programme ends where the next one starts.
 */
public class JtvParser extends BaseEpgSource {
    // milliseconds between 1601-01-01 and 1970-01-01
    private static final long FILETIME_EPOCH_MS = 11644473600000L;

    private BatchWriter batchWriter;

    public JtvParser(File file, EpgSource source) {
        super(file, source);
    }

    @Override
    protected void init() {
        Context context = ApplicationBase.getAppContext();
        // Old data of this source is removed before any new rows are queued, so a re-import does
        // not leave stale channels or programmes; the cross-channel delete uses field "*".
        EpgDatabase.deleteCrossChannelsByFieldAndSource(context, "*", source.sourceId);
        context.getContentResolver().delete(EPGContentProvider.programsUri, "id_epgsource=?", new String[]{source.sourceId.toString()});
        EpgDatabase.deleteChannelsForSource(context, source.sourceId);
        // The writer is only created here, so importXmltv depends on init having run first, as
        // parse() ensures.
        batchWriter = new BatchWriter(5000);
    }

    @Override
    public boolean importXmltv(final Context context, long time) {
        DebugLog debugLog = new DebugLog("ANT:JtvParser");
        // Each queued batch carries its target Uri as the destination, so channels, programmes and
        // multidata all go through this one writer.
        batchWriter.setCallback(new BatchWriter.Callback() {
            @Override
            public void onBatch(Object destination, ContentValues[] values) {
                context.getContentResolver().bulkInsert((Uri) destination, values);
            }
        });
        try {
            LinkedHashMap<String, byte[]> files = readZip();
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                String name = e.getKey();
                if (!name.toLowerCase().endsWith(".ndx"))
                    continue;
                String base = name.substring(0, name.length() - 4);
                byte[] pdt = files.get(base + ".pdt");
                // Only an all-lowercase or all-uppercase .pdt extension is matched; an .ndx
                // without one of those partners is skipped.
                if (pdt == null)
                    pdt = files.get(base + ".PDT");
                if (pdt != null)
                    importChannel(context, base.substring(base.lastIndexOf('/') + 1), e.getValue(), pdt);
            }
            // Writes out rows still queued before success is reported; the listener is called
            // without a null check, so it must be set before parsing.
            batchWriter.flush();
            debugLog.log("Parsing & save DB");
            listener.onSuccess();
            return true;
        } catch (Exception e) {
            debugLog.log("Parse error: " + e.toString());
            e.printStackTrace();
            listener.onError(-1);
            return false;
        }
    }

    private void importChannel(Context context, String code, byte[] ndx, byte[] pdt) {
        ChannelEntry channel = new ChannelEntry(source.sourceId);
        channel.setId(EpgDatabase.nextId(context));
        channel.setCode(code);
        channel.setName(null, code);
        batchWriter.add(EPGContentProvider.channelsUri, EpgDatabase.channelValues(channel));
        batchWriter.add(EPGContentProvider.multidataUri, EpgDatabase.channelMultiValues(channel));

        ByteBuffer index = ByteBuffer.wrap(ndx).order(ByteOrder.LITTLE_ENDIAN);
        // Masked as unsigned, so a count stored as bytes FF FF reads as 65535 rather than -1.
        int count = index.getShort() & 0xffff;
        long[] starts = new long[count];
        int[] offsets = new int[count];
        for (int i = 0; i < count; i++) {
            index.getShort();
            // FILETIME counts 100-ns ticks, so dividing by 10000 gives milliseconds before the
            // epoch shift, e.g. 116444736000000000 ticks become 11644473600000 ms and then 0.
            starts[i] = index.getLong() / 10000 - FILETIME_EPOCH_MS;
            offsets[i] = index.getShort() & 0xffff;
        }
        Charset cp1251 = Charset.forName("windows-1251");
        EpgEvent event = new EpgEvent(source.sourceId);
        // Stops one short of count because each end time is the next record's start; the last
        // record only ends the one before it.
        for (int i = 0; i + 1 < count; i++) {
            // Little-endian length read by hand, e.g. bytes 0x05 0x00 give 5; the title follows
            // those two bytes.
            int length = (pdt[offsets[i]] & 0xff) | (pdt[offsets[i] + 1] & 0xff) << 8;
            event.reset();
            event.setCode(code);
            event.setChannelId(EpgDatabase.nextId(context));
            event.setStartTime(starts[i]);
            event.setEndTime(starts[i + 1]);
            event.setTitle(null, new String(pdt, offsets[i] + 2, length, cp1251).trim());
            if (event.isValid()) {
                batchWriter.add(EPGContentProvider.programsUri, EpgDatabase.programValues(event));
                batchWriter.add(EPGContentProvider.multidataUri, EpgDatabase.programMultiValues(event));
            }
        }
    }

    // entry names are CP866 unless the archive marks them as UTF-8
    private LinkedHashMap<String, byte[]> readZip() throws Exception {
        LinkedHashMap<String, byte[]> files = new LinkedHashMap<>();
        ZipInputStream zis = new ZipInputStream(new FileInputStream(file), Charset.forName("IBM866"));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory())
                    continue;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int n;
                while ((n = zis.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                files.put(entry.getName(), out.toByteArray());
            }
        } finally {
            zis.close();
        }
        return files;
    }
}
