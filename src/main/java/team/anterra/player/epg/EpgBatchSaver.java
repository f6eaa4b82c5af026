/*
 * Buffers EPG programs received for one channel at a time and writes them to the EPG content
 * provider under the fixed source id 2147483647. save deduplicates against rows read by
 * loadExisting: an unseen start time becomes a pending program, while a known one only adds
 * language texts not yet stored. flush runs from a debounced handler task, or when save sees a
 * different channel. It registers the source, the channel mapping and the channel entry if they
 * are missing, then sends all pending rows through a BatchWriter. save and flush are synchronized,
 * and nothing is stored while the source is disabled.
 */
package team.anterra.player.epg;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import team.anterra.player.PlayerFeatures;
import team.anterra.player.overlay.BatchWriter;
import team.anterra.player.overlay.ChannelControlListener;
import team.anterra.player.settings.ProgramItem;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class EpgBatchSaver {

    Context context;
    Handler handler;

    /**
     * Programs with start times not yet known for the current channel, waiting for the next flush.
     */
    ArrayList<EpgEvent> pendingPrograms;
    /**
     * Extra language texts for programs that already exist, keyed by the program's multidata id.
     */
    ArrayList<Pair<Long, MultiKeyValue>> pendingMultiKeys;
    /**
     * Start time to multidata id for the current channel, from the database plus programs queued
     * since.
     */
    HashMap<Long, Long> programStartIds;
    /**
     * Keys "<multidata id>+<language>" already stored or queued, built the same way in
     * loadExisting and save.
     */
    HashSet<String> multiKeys;
    BatchWriter uploader;
    ChannelControlListener normalizer;
    ProgramItem channel;

    boolean epgEnabled;

    /**
     * The first flush comes 5 s after the last new program; once the flush task has run, the delay
     * is 20 s until save switches channel.
     */
    private long flushDelayMs = 5000;

    /**
     * Raises the delay even when nothing is pending.
     */
    Runnable flushTask = new Runnable() {

        @Override
        public void run() {
            flushDelayMs = 20000;
            if (pendingPrograms.size() > 0) {
                flush();
            }
        }
    };

    public EpgBatchSaver(Context context) {
        this.context = context;
        // Bound to the looper of the constructing thread, which must have one; flushTask runs
        // there.
        this.handler = new Handler();
        this.pendingPrograms = new ArrayList<>();
        this.pendingMultiKeys = new ArrayList<>();
        this.programStartIds = new HashMap<>();
        this.multiKeys = new HashSet<>();
        this.normalizer = new ChannelControlListener();
        this.flushDelayMs = 5000;

        // Each batch is bulk-inserted through the content resolver at the URI it was added under.
        this.uploader = new BatchWriter(10000, new BatchWriter.Callback() {
            @Override
            public void onBatch(Object uri, ContentValues[] cv) {
                context.getContentResolver().bulkInsert((Uri) uri, cv);
            }
        });

        this.loadEnabledState();
    }

    /**
     * Empty until the first save sets a channel.
     */
    private String getChannelId() {
        return channel != null ? channel.getIdentifier() : "";
    }

    /**
     * programStartIds is cleared first, while multiKeys keeps the entries from earlier channels.
     */
    private void loadExisting() {
        programStartIds.clear();
        String channelId = getChannelId();
        Cursor cursor = EpgDatabase.getInstance(context).getReadableDatabase().rawQuery("SELECT " +
                "time_start, " +
                "id_multidata " +
                "FROM programs " +
                "WHERE " +
                "id_epgsource=? AND " +
                "id_epgchannel=?",
            new String[] {
                    String.valueOf(2147483647L),
                    channelId });
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            programStartIds.put(cursor.getLong(0), cursor.getLong(1));
            cursor.moveToNext();
        }
        cursor.close();

        // Each row yields "id+language", the same key format that save checks.
        cursor = EpgDatabase.getInstance(context).getReadableDatabase().rawQuery("SELECT " +
                        "m.id_multidata||'+'||m.language " +
                        "FROM programs p, multidata m " +
                        "WHERE " +
                        "p.id_multidata=m.id_multidata AND " +
                        "p.id_epgsource=? AND " +
                        "p.id_epgchannel=? ",
                new String[] {
                        String.valueOf(2147483647L),
                        channelId });
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            multiKeys.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Called from the handler and from save, so it is synchronized with save to keep
     * the pending lists stable during the write.
     */
    private synchronized void flush() {
        Log.w("EPG", "SAVE ALL!");
        SQLiteDatabase sqLiteDatabase = EpgDatabase.getInstance(context).getWritableDatabase();
        String channelId = getChannelId();
        // The checks for the source and the mapping run in a transaction on the writable database;
        // program rows go through the content provider via uploader.
        sqLiteDatabase.beginTransactionNonExclusive();
        try {
            Cursor cursor = sqLiteDatabase.rawQuery("SELECT _id FROM epgsources WHERE id_epgsource=?",
                    new String[]{String.valueOf(2147483647L)});
            if (!cursor.moveToFirst()) {
                // Registers the DVB epg source (id 2147483647) on first save
                this.epgEnabled = PlayerFeatures.isDvbEnabled();
                sqLiteDatabase.execSQL("INSERT INTO epgsources (id_epgsource, priority, name, type, isuse, enable) VALUES (?,?,?,?,1,?)",
                        new String[]{
                                String.valueOf(2147483647L),
                                String.valueOf(-2147483647),
                                context.getResources().getString(R.string.epg_dvb),
                                "EDVB",
                                this.epgEnabled ? "1" : "0"
                        });
            }
            cursor.close();

            if (this.epgEnabled) {
                // Maps the channel uid to its identifier for this source, once per channel.
                cursor = sqLiteDatabase.rawQuery("SELECT uid_channel FROM crosschannels WHERE id_epgsource=? AND value=?",
                        new String[]{String.valueOf(2147483647L), channelId});
                if (!cursor.moveToFirst()) {
                    sqLiteDatabase.execSQL("INSERT INTO crosschannels (uid_channel, id_epgsource, field_type, value) VALUES (?,?,?,?)",
                            new String[]{
                                    channel.getUid().toString(),
                                    String.valueOf(2147483647L),
                                    "*",
                                    channelId
                            });
                }
                cursor.close();

                // A channel entry and its multidata are queued only while no program row exists
                // for this channel.
                cursor = sqLiteDatabase.rawQuery("SELECT _id FROM programs WHERE id_epgsource=? AND id_epgchannel=?",
                        new String[]{String.valueOf(2147483647L), channelId});
                if (!cursor.moveToFirst()) {
                    long newChannelId = EpgDatabase.nextId(context);
                    ChannelEntry entry = new ChannelEntry(2147483647L);
                    entry.setNameAndCode("", this.channel.getIdentifier());
                    entry.setId(newChannelId);
                    entry.setCode(channelId);
                    uploader.add(EPGContentProvider.channelsUri, EpgDatabase.channelValues(entry));
                    uploader.add(EPGContentProvider.multidataUri, EpgDatabase.channelMultiValues(entry));
                }
                cursor.close();

                for (EpgEvent entry : pendingPrograms) {
                    uploader.add(EPGContentProvider.programsUri, EpgDatabase.programValues(entry));
                    uploader.add(EPGContentProvider.multidataUri, EpgDatabase.programMultiValues(entry));
                }

                for (Pair<Long, MultiKeyValue> pair : pendingMultiKeys) {
                    uploader.add(EPGContentProvider.multidataUri, EpgDatabase.multiKeyValues(pair.first, pair.second));
                }

                // Writes out whatever the batches still hold before the transaction ends.
                uploader.flush();
            }

            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            sqLiteDatabase.endTransaction();
        }

        // Cleared whatever the outcome, and also when the source is disabled, so these entries are
        // never written later.
        this.pendingPrograms.clear();
        this.pendingMultiKeys.clear();
    }

    public void loadEnabledState() {
        this.epgEnabled = true;
        Cursor cursor = EpgDatabase.getInstance(context).getReadableDatabase().rawQuery(
                "SELECT enable FROM epgsources WHERE id_epgsource=?",
                new String[]{String.valueOf(2147483647L)});
        if (cursor.moveToFirst()) {
            this.epgEnabled = cursor.getInt(0) == 1;
        }
        cursor.close();
    }
    /**
     * Switching to a different channel uid first flushes the old channel's rows and resets the
     * delay to 5 s. The first channel, or a changed one, then reloads the rows already stored.
     */
    public synchronized void save(ProgramItem channel, long startTime, long endTime, int free, String code, String title, String description, String extDescription) {
        if (this.epgEnabled) {
            boolean refresh = this.channel == null;
            if (this.channel != null && channel.getUid() != this.channel.getUid()) {
                flush();
                flushDelayMs = 5000;
                refresh = true;
            }

            this.channel = channel;
            if (refresh) loadExisting();

            Long newId = null;
            // Matched by exact start time: a repeated start time counts as the same program,
            // whatever its end time or title.
            Long programStart = programStartIds.get(startTime);
            code = normalizer.normalize(code);

            if (programStart == null) {
                // The new id serves as the program's multidata id and is recorded under its start
                // time, so a repeat in this session is not queued twice.
                newId = EpgDatabase.nextId(context);
                EpgEvent entry = new EpgEvent(2147483647L);
                entry.setCode(getChannelId());
                entry.setStartTime(startTime);
                entry.setEndTime(endTime);
                entry.setChannelId(newId);
                entry.setTitle(code, title);
                entry.setDescription(code, description);
                entry.setSubtitle(code, extDescription);
                pendingPrograms.add(entry);
                programStartIds.put(startTime, entry.getChannelId());

                multiKeys.add(newId + "+" + code);

                // Rescheduling on each new program debounces the write: with the 5 s delay,
                // programs arriving 1 s apart are flushed together 5 s after the last one.
                handler.removeCallbacks(flushTask);
                handler.postDelayed(flushTask, flushDelayMs);
            } else {
                // Texts for a known program are added once per program and language, and empty
                // title, description or extended text is skipped. No flush is scheduled here, so
                // they wait for the next one.
                String key = programStart + "+" + code;
                if (!multiKeys.contains(key)) {
                    if (!TextUtils.isEmpty(title)) {
                        pendingMultiKeys.add(Pair.create(programStart, new MultiKeyValue(10, code, title)));
                    }
                    if (!TextUtils.isEmpty(description)) {
                        pendingMultiKeys.add(Pair.create(programStart, new MultiKeyValue(12, code, description)));
                    }
                    if (!TextUtils.isEmpty(extDescription)) {
                        pendingMultiKeys.add(Pair.create(programStart, new MultiKeyValue(11, code, extDescription)));
                    }
                    multiKeys.add(key);
                }
            }
        }
    }
}
