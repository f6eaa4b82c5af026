/*
 * Stores electronic program guide (EPG) data in a single SQLite database held by one shared
 * helper. The database has EPG sources, the channels and programs each source supplies,
 * per-language text kept in a shared multidata table, and crosschannels rows that link app
 * channels to source channels. Static builders turn parsed entries into ContentValues rows, and
 * each channel or program row shares its id_multidata with its text rows. Maintenance methods
 * rebuild the '*' links from 'I' and 'N' rows, prune expired or unlinked programs, purge disabled
 * sources and reset download state in the separate channel database.
 */
package team.anterra.player.epg;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Pair;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Map;

import team.anterra.player.BaseContentProvider;
import team.anterra.player.ChannelDatabase;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.channel.DbSource;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.works.EpgCheckerWork;

public class EpgDatabase extends SQLiteOpenHelper implements BaseColumns {

    /**
     * Lazily created shared helper; getInstance is the only place that assigns it.
     */
    private static EpgDatabase instance;
    /**
     * Last multidata id handed out by nextId; null until first read from the provider, then
     * counted in memory for the rest of the process.
     */
    private static Long lastId;

    /**
     * Version is fixed at 1, so onCreate builds the schema on a fresh file and onUpgrade is never
     * reached with a different version.
     */
    public EpgDatabase(Context context) {
        super(context, "epg.db", null, 1);
    }

    /**
     * Builds a crosschannels row linking an app channel uid to a source; value2 is stored as
     * archive_time, and field_type takes values such as 'I' or 'N' that the rebuild queries read.
     */
    public static ContentValues newFieldValues(Long epgSourceId, Long uidChannelId, String fieldType, String value, Long value2) {
        ContentValues fieldValues = new ContentValues();
        fieldValues.put("id_epgsource", epgSourceId);
        fieldValues.put("uid_channel", uidChannelId);
        fieldValues.put("field_type", fieldType);
        fieldValues.put("value", value);
        fieldValues.put("archive_time", value2);
        return fieldValues;
    }

    /**
     * Builds a channels row; its id_multidata is what channelMultiValues uses for the channel's
     * name rows, which ties the two inserts together.
     */
    public static ContentValues channelValues(ChannelEntry chanEntry) {
        ContentValues values = new ContentValues();
        values.put("id_epgsource", chanEntry.getEpgSourceId());
        values.put("id_epgchannel", chanEntry.getEpgChannelId());
        values.put("id_multidata", chanEntry.getMultiDataId());
        values.put("icon", chanEntry.getIcon());
        return values;
    }

    /**
     * The event's getChannelId() goes into id_multidata, the same id programMultiValues uses for
     * the event's text rows. The program row and its multidata rows are therefore joined through
     * that value.
     */
    public static ContentValues programValues(EpgEvent event) {
        ContentValues values = new ContentValues();
        values.put("id_epgsource", event.getId());
        values.put("id_multidata", event.getChannelId());
        values.put("id_epgchannel", event.getCode());
        values.put("time_start", event.getStartTime());
        values.put("time_end", event.getEndTime());
        return values;
    }

    // 2147483647 is the id of the DVB source
    public static String formatChannelTag(boolean tag, Long epgSourceId) {
        // With tagging off, no prefix is produced whatever the id, so a null id is only read when
        // tag is true.
        if (!tag) {
            return "";
        }
        // Example: id 2147483647 gives "[DVB] ", id 5 gives "[5] ", and tag false gives "".
        if (epgSourceId.longValue() == 2147483647) {
            return "[DVB] ";
        }
        return "[".concat(epgSourceId.toString()).concat("] ");
    }

    /**
     * Emits one multidata row per non-empty string in each language's list. Example: {"en": ["A",
     * ""], "de": null} yields one row (en, "A"); null lists and empty strings are skipped.
     */
    public static ArrayList<ContentValues> listMultiValues(long multiDataId, ListMultiKeyValue<String, String> value) {
        ArrayList<ContentValues> result = new ArrayList<>();
        for (Map.Entry<String, ListMultiKeyValue.ValueList<String>> entry : value.mValues.entrySet()) {
            String language = entry.getKey();
            ArrayList<String> values = entry.getValue();
            if (values != null) {
                for (String s: values) {
                    if (!TextUtils.isEmpty(s)) {
                        ContentValues vals = new ContentValues();
                        vals.put("field_type", value.typeField);
                        vals.put("id_multidata", multiDataId);
                        vals.put("language", language);
                        vals.put("value", s);
                        result.add(vals);
                    }
                }
            }
        }
        return result;
    }


    /**
     * Emits at most one row per language, skipping languages whose value is null or empty.
     */
    public static ArrayList<ContentValues> multiKeyValues(long multiDataId, MultiKeyValue value) {
        ArrayList<ContentValues> result = new ArrayList<>();
        for (Map.Entry<String, String> entry : value.mValues.entrySet()) {
            String language = entry.getKey();
            String v = entry.getValue();
            if (!TextUtils.isEmpty(v)) {
                ContentValues vals = new ContentValues();
                vals.put("field_type", value.typeField);
                vals.put("id_multidata", multiDataId);
                vals.put("language", language);
                vals.put("value", v);
                result.add(vals);
            }
        }
        return result;
    }


    /**
     * Unlike the two builders above, this one filters nothing: every pair becomes a row, even with
     * a null or empty value, tagged with the list's typeField.
     */
    public static ArrayList<ContentValues> pairValues(long multiDataId, LanguageValues languageValues) {
        ArrayList<ContentValues> result = new ArrayList<>();
        for (Pair<String, String> pair : languageValues.values) {
            String language = pair.first;
            String value = pair.second;
            ContentValues vals = new ContentValues();
            vals.put("field_type", languageValues.typeField);
            vals.put("id_multidata", multiDataId);
            vals.put("language", language);
            vals.put("value", value);
            result.add(vals);
        }
        return result;
    }

    /**
     * CREATE INDEX and CREATE TRIGGER lack IF NOT EXISTS, so this fails on a database that already
     * has the schema; it is meant for the fresh-file path through onCreate.
     */
    public void createTables(SQLiteDatabase db) {
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", %s INTEGER DEFAULT 0" +
                ", %s TEXT DEFAULT ''" +
                ", %s INTEGER DEFAULT 0" +
                ", %s INTEGER DEFAULT 0" +
                ", %s INTEGER DEFAULT 0" +
                ", %s TEXT DEFAULT ''" +
                ",%s TEXT DEFAULT ''" +
                ",%s TEXT DEFAULT ''" +
                ",%s TEXT DEFAULT ''" +
                ",%s TEXT DEFAULT ''" +
                ",%s INTEGER DEFAULT 0" +
                ",%s TEXT DEFAULT ''" +
                ",%s TEXT DEFAULT ''" +
                ",%s INTEGER DEFAULT 0" +
                ",%s INTEGER DEFAULT 1" +
                ",%s INTEGER DEFAULT 1)", "epgsources", "id_epgsource", "type", "priority", "visible", "enable", "name", "url", "login", "password"
                , "typeapi", "refreshDescription", "logo", "badge", "last_modifed", "isuse", "isuse_logo"));

        db.execSQL("CREATE INDEX idx_epgsources_id_epgsource ON epgsources(id_epgsource)");

        // crosschannels holds link rows: 'I' rows name a source channel id directly (id_epgsource
        // 0 meaning any source), 'N' rows hold a channel name, and '*' rows are the resolved links
        // derived from both.
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                ",%s INTEGER DEFAULT 0" +
                ",%s INTEGER DEFAULT 0" +
                ",%s TEXT DEFAULT ''" +
                ",%s TEXT DEFAULT ''" +
                ",%s INTEGER DEFAULT 0)", "crosschannels", "uid_channel", "id_epgsource", "field_type", "value", "archive_time"));

        db.execSQL("CREATE INDEX idx_crosschannels_uidchannel ON crosschannels(uid_channel)");

        db.execSQL("CREATE INDEX idx_crosschannels_idepgsource ON crosschannels(id_epgsource)");

        db.execSQL("CREATE INDEX idx_crosschannels_fieldtype ON crosschannels(field_type)");

        db.execSQL("CREATE INDEX idx_crosschannels_value ON crosschannels(value)");

        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                        ",%s INTEGER DEFAULT 0" +
                        ",%s TEXT DEFAULT ''" +
                        ",%s INTEGER DEFAULT 0" +
                        ",%s TEXT DEFAULT '')"
                , "channels", "id_epgsource", "id_epgchannel", "id_multidata", "icon"));

        db.execSQL("CREATE INDEX idx_channels_idepgsource ON channels(id_epgsource)");

        db.execSQL("CREATE INDEX idx_channels_idepgchanels ON channels(id_epgchannel)");

        db.execSQL("CREATE INDEX idx_channels_idmultidata ON channels(id_multidata)");

        // Deleting a channel row also deletes every multidata row carrying the same id_multidata,
        // so its text goes with it without a separate delete.
        db.execSQL("CREATE TRIGGER delete_channels BEFORE DELETE ON channels FOR EACH ROW BEGIN " +
                "DELETE FROM multidata WHERE id_multidata=OLD.id_multidata; END");

        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                        ",%s INTEGER DEFAULT 0" +
                        ",%s TEXT DEFAULT ''" +
                        ",%s INTEGER DEFAULT 0" +
                        ",%s INTEGER DEFAULT 0" +
                        ",%s INTEGER DEFAULT 0)"
                , "programs", "id_epgsource", "id_epgchannel", "id_multidata", "time_start", "time_end"));

        db.execSQL("CREATE INDEX idx_programs_id_epgsource ON programs(id_epgsource)");

        db.execSQL("CREATE INDEX idx_programs_id_epgchannel ON programs(id_epgchannel)");

        db.execSQL("CREATE INDEX idx_programs_id_multidata ON programs(id_multidata)");

        db.execSQL("CREATE INDEX idx_programs_time_start ON programs(time_start)");

        db.execSQL("CREATE INDEX idx_programs_time_end ON programs(time_end)");

        // Composite index matching the join used when pruning programs: source, source channel and
        // end time.
        db.execSQL("CREATE INDEX idx_programs_opt1 on programs (id_epgsource ASC, id_epgchannel ASC, time_end ASC)");

        // Same cascade as for channels: deleting a program removes its multidata text rows.
        db.execSQL("CREATE TRIGGER delete_programs BEFORE DELETE ON programs FOR EACH ROW BEGIN " +
                "DELETE FROM multidata WHERE id_multidata=OLD.id_multidata; END");

        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                ",%s INTEGER DEFAULT 0" +
                ",%s INTEGER DEFAULT 0" +
                ",%s TEXT DEFAULT ''" +
                ",%s TEXT DEFAULT '')", "multidata", "id_multidata", "field_type", "language", "value"));

        db.execSQL("CREATE INDEX idx_multidata_id ON multidata (id_multidata)");
        db.execSQL("CREATE INDEX idx_multidata_fieldtype ON multidata (field_type)");
        db.execSQL("CREATE INDEX idx_multidata_value ON multidata (value)");
    }

    public static void rebuildCrossChannels(Context context) {
        // Old '*' links are removed through the content provider before the transaction starts, so
        // the delete and the rebuild below are not one atomic step.
        deleteCrossChannelsByField(context, "*");
        SQLiteDatabase db = getInstance(context).getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {

            // Three branches build '*' rows. First, 'I' rows with a set source are copied. Second,
            // 'N' rows whose value equals a multidata value of field_type 1 resolve to the channel
            // owning that multidata, giving its source and id_epgchannel. Third, 'I' rows with
            // source 0 are cross-joined with epgsources, giving one link per source. UNION drops
            // duplicate rows across the branches.
            db.execSQL("INSERT INTO crosschannels (uid_channel, id_epgsource, field_type, value, archive_time) " +
                    "SELECT cr.uid_channel, cr.id_epgsource, '*', cr.value, cr.archive_time FROM crosschannels cr WHERE cr.field_type='I' AND id_epgsource<>0 " +
                    "UNION SELECT cr.uid_channel, c.id_epgsource, '*', c.id_epgchannel, cr.archive_time FROM multidata md, crosschannels cr, channels c " +
                    "WHERE md.field_type=1 AND cr.field_type='N' AND cr.value=md.value AND c.id_multidata=md.id_multidata  " +
                    "UNION SELECT cr.uid_channel, e.id_epgsource, '*', cr.value, cr.archive_time FROM crosschannels cr, epgsources e " +
                    "WHERE cr.field_type='I' AND cr.id_epgsource=0");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void deleteExpiredPrograms(Context context, long now) {
        SQLiteDatabase db = getInstance(context).getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {

            // Drops multidata rows no longer referenced by any program or channel; rows of
            // programs deleted below are removed by the delete_programs trigger.
            db.execSQL("DELETE FROM multidata WHERE id_multidata not in (SELECT id_multidata from programs UNION SELECT id_multidata from channels)");

            // A linked program is removed only when it ended before both now minus the link's
            // archive_time and now minus the configured past depth. Example: now 1000,
            // archive_time 300, depth 100 gives limits 700 and 900, so only programs ending before
            // 700 go.
            db.execSQL("DELETE FROM programs WHERE _id in (SELECT p._id FROM programs p, crosschannels cr WHERE p.id_epgsource=cr.id_epgsource AND cr.field_type='*' " +
                    "AND p.id_epgchannel=cr.value AND (p.time_end<" + now + "-cr.archive_time AND p.time_end<" + Long.valueOf(now - SettingsPrefs.getEpgDepthPast(context)).toString() + "))");

            // Then every program with no '*' link at all is removed, whatever its times.
            db.execSQL("DELETE FROM programs WHERE _id not in (SELECT p._id FROM programs p, crosschannels cr WHERE p.id_epgsource=cr.id_epgsource AND cr.field_type='*'" +
                    " AND p.id_epgchannel=cr.value)");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Clearing last_modifed and the channel database's EPG download_checker entry for this url
     * makes the source look never downloaded. The two databases are written in separate
     * transactions, so they are not updated atomically together.
     */
    public static void resetSource(Context context, long epgSourceId, String sourceUrl) {
        SQLiteDatabase db = getInstance(context).getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            db.execSQL("UPDATE epgsources SET last_modifed=0 WHERE id_epgsource=?", new String[] {String.valueOf(epgSourceId)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        SQLiteDatabase dbSources = ChannelDatabase.getInstance(context).getWritableDatabase();
        dbSources.beginTransactionNonExclusive();
        try {
            dbSources.execSQL("DELETE FROM download_checker WHERE submodule=? AND url=?", new String[] {"EPG", sourceUrl});
            dbSources.setTransactionSuccessful();
        } finally {
            dbSources.endTransaction();
        }
    }

    /**
     * Same three-branch derivation as rebuildCrossChannels, limited to one source. It inserts
     * without first removing that source's existing '*' rows, and UNION only removes duplicates
     * within this select, so earlier rows for the source stay unless deleted beforehand, for
     * example with deleteCrossChannelsByFieldAndSource.
     */
    public static void rebuildSourceCrossChannels(Context context, Long epgSourceId) {
        SQLiteDatabase db = getInstance(context).getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            String sql;
            sql = String.format("INSERT INTO crosschannels (uid_channel, id_epgsource, field_type, value, archive_time) " +
                    "SELECT cr.uid_channel, cr.id_epgsource, '*', cr.value, cr.archive_time FROM crosschannels cr WHERE cr.field_type='I' AND cr.id_epgsource=%s " +
                    "UNION SELECT cr.uid_channel, c.id_epgsource, '*', c.id_epgchannel, cr.archive_time FROM multidata md, crosschannels cr, channels c " +
                    "WHERE md.field_type=1 AND cr.field_type='N' AND cr.value=md.value AND c.id_multidata=md.id_multidata AND c.id_epgsource=%s " +
                    "UNION SELECT cr.uid_channel, e.id_epgsource, '*', cr.value, cr.archive_time FROM crosschannels cr, epgsources e " +
                    "WHERE cr.field_type='I' AND cr.id_epgsource=0 AND e.id_epgsource=%s", epgSourceId.toString(), epgSourceId.toString(), epgSourceId.toString());

            db.execSQL(sql);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void deleteCrossChannelsByFieldAndSource(Context context, String field_type, Long epgSourceId) {
        // The source id is appended as text; a null id yields "id_epgsource=null", which SQL never
        // matches, so nothing is deleted.
        String where = "field_type=? AND id_epgsource=" + epgSourceId;
        context.getContentResolver().delete(EPGContentProvider.crossChannelsUri, where, new String[] {field_type});
    }

    // Checks both EPG sources and playlist sources, also matching the url with or without "www."
    public static boolean hasUrl(Context context, String url) {
        String where = "url=?";
        String[] whereArgs = new String[] {url};
        if (CommonUtils.isStreamUrl(url)) {
            String altUrl = url.contains("//www.") ? url.replace("//www.", "//") : url.replace("//", "//www.");
            where = where + " or url=?";
            whereArgs = new String[] {url, altUrl};
        }
        boolean result = false;
        Cursor cursor = context.getContentResolver().query(EPGContentProvider.sourcesUri, null, where, whereArgs, null);
        if (cursor.moveToFirst()) {
            result = true;
        }
        cursor.close();
        // The playlist sources provider is queried too, so a url known to either store counts as
        // present.
        cursor = context.getContentResolver().query(BaseContentProvider.SOURCES_URI, null, where, whereArgs, null);
        if (cursor.moveToFirst()) {
            result = true;
        }
        cursor.close();
        return result;
    }


    public static ArrayList<ContentValues> channelMultiValues(ChannelEntry entry) {
        ArrayList<ContentValues> valuesList = new ArrayList<>();
        // Only the channel's names are stored as multidata; other channel fields live in the
        // channels row itself.
        valuesList.addAll(multiKeyValues(entry.getMultiDataId().longValue(), entry.getNames()));
        return valuesList;
    }

    public static ArrayList<ContentValues> programMultiValues(EpgEvent event) {
        ArrayList<ContentValues> valuesList = new ArrayList<>();
        // All attribute lists share this one id, so each row is told apart only by its field_type
        // and language.
        Long idMultiData = event.getChannelId();

        valuesList.addAll(pairValues(idMultiData.longValue(), event.getTitle()));
        valuesList.addAll(pairValues(idMultiData.longValue(), event.getSubtitle()));
        valuesList.addAll(pairValues(idMultiData.longValue(), event.getDescription()));
        valuesList.addAll(pairValues(idMultiData.longValue(), event.directors));
        valuesList.addAll(pairValues(idMultiData.longValue(), event.cast));
        valuesList.addAll(pairValues(idMultiData.longValue(), event.writers));
        valuesList.addAll(pairValues(idMultiData.longValue(), event.summary));
        valuesList.addAll(pairValues(idMultiData.longValue(), event.producers));
        valuesList.addAll(pairValues(idMultiData.longValue(), event.seriesTitle));
        valuesList.addAll(pairValues(idMultiData.longValue(), event.season));
        valuesList.addAll(pairValues(idMultiData.longValue(), event.episode));
        valuesList.addAll(pairValues(idMultiData.longValue(), event.shortDescription));

        valuesList.addAll(pairValues(idMultiData.longValue(), event.originalTitle));
        valuesList.addAll(pairValues(idMultiData.longValue(), event.category));
        valuesList.addAll(pairValues(idMultiData.longValue(), event.releaseYear));
        valuesList.addAll(pairValues(idMultiData.longValue(), event.tags));
        valuesList.addAll(pairValues(idMultiData.longValue(), event.language));
        valuesList.addAll(pairValues(idMultiData.longValue(), event.genre));
        valuesList.addAll(pairValues(idMultiData.longValue(), event.duration));

        valuesList.addAll(pairValues(idMultiData.longValue(), event.logoUrl));
        valuesList.addAll(pairValues(idMultiData.longValue(), event.country));
        valuesList.addAll(pairValues(idMultiData.longValue(), event.trailers));

        valuesList.addAll(pairValues(idMultiData.longValue(), event.year));
        valuesList.addAll(pairValues(idMultiData.longValue(), event.quality));
        valuesList.addAll(pairValues(idMultiData.longValue(), event.images));

        valuesList.addAll(pairValues(idMultiData.longValue(), event.newMarker));
        valuesList.addAll(pairValues(idMultiData.longValue(), event.subGenre));
        valuesList.addAll(pairValues(idMultiData.longValue(), event.ratings));
        valuesList.addAll(pairValues(idMultiData.longValue(), event.ageRating));
        valuesList.addAll(pairValues(idMultiData.longValue(), event.reviews));
        valuesList.addAll(pairValues(idMultiData.longValue(), event.liveMarker));
        valuesList.addAll(pairValues(idMultiData.longValue(), event.posterUrl));
        valuesList.addAll(pairValues(idMultiData.longValue(), event.backdropUrl));
        valuesList.addAll(pairValues(idMultiData.longValue(), event.ageLimit));
        return valuesList;
    }

    public static void resetAllSources(Context context) {
        SQLiteDatabase db = getInstance(context).getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            // Every source gets last_modifed 0 and all EPG download_checker rows are removed, the
            // all-source form of resetSource.
            db.execSQL("UPDATE epgsources SET last_modifed=0");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        SQLiteDatabase dbSources = ChannelDatabase.getInstance(context).getWritableDatabase();
        dbSources.beginTransactionNonExclusive();
        try {
            dbSources.execSQL("DELETE FROM download_checker WHERE submodule=?", new String[] {"EPG"});
            dbSources.setTransactionSuccessful();
        } finally {
            dbSources.endTransaction();
        }
    }

    public static void deleteChannelsForSource(Context context, Long epgSourceId) {
        SQLiteDatabase db = getInstance(context).getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            // Multidata is deleted explicitly first; the delete_channels trigger would also remove
            // it when the channel rows go next.
            db.execSQL("DELETE from multidata WHERE id_multidata in (SELECT id_multidata from channels WHERE id_epgsource=" + epgSourceId + ")");
            db.execSQL("DELETE from channels WHERE id_epgsource="+ epgSourceId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void deleteCrossChannelsByField(Context context, String field_type) {
        String where = "field_type=?";
        context.getContentResolver().delete(EPGContentProvider.crossChannelsUri, where, new String[] {field_type});
    }

    public static ArrayList<Pair<String, String>> getSourcesByType(Context context, String type) {
        ArrayList<Pair<String, String>> result = new ArrayList<>();
        SQLiteDatabase db = getInstance(context).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT name, url FROM epgsources WHERE type=? ORDER BY priority", new String[] {type});
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned; rows come in ascending priority.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            String name = c.getString(0);
            String url = c.getString(1);
            Pair<String, String> entry = Pair.create(name, url);
            result.add(entry);
            c.moveToNext();
        }
        c.close();
        return result;
    }

    public static void purgeDisabledSources(Context context) {
        SQLiteDatabase db = getInstance(context).getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            // A source counts as inactive when isuse=0 or enable=0; its programs, channels, links
            // and their multidata are all removed in the steps below.
            db.execSQL("DELETE FROM multidata WHERE id_multidata in (SELECT id_multidata FROM programs WHERE id_epgsource in (SELECT id_epgsource FROM epgsources WHERE isuse=0 OR enable=0))");
            db.execSQL("DELETE FROM multidata WHERE id_multidata in (SELECT id_multidata FROM channels WHERE id_epgsource in (SELECT id_epgsource FROM epgsources WHERE isuse=0 OR enable=0))");
            db.execSQL("DELETE FROM channels WHERE id_epgsource in (SELECT id_epgsource FROM epgsources WHERE isuse=0 OR enable=0)");
            db.execSQL("DELETE FROM crosschannels WHERE id_epgsource in (SELECT id_epgsource FROM epgsources WHERE isuse=0 OR enable=0)");
            db.execSQL("DELETE FROM programs WHERE id_epgsource in (SELECT id_epgsource FROM epgsources WHERE isuse=0 OR enable=0)");
            // Only unused sources that are still enabled lose their row; disabled sources keep
            // their configuration row but none of their data.
            db.execSQL("DELETE FROM epgsources WHERE isuse=0 and enable=1");
            // Finally channels and programs whose source row no longer exists are dropped; the
            // triggers remove their multidata.
            db.execSQL("DELETE FROM channels WHERE id_epgsource not in (SELECT id_epgsource FROM epgsources)");
            db.execSQL("DELETE FROM programs WHERE id_epgsource not in (SELECT id_epgsource FROM epgsources)");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Any transaction left open is ended and WAL is turned off before closing. The singleton stays
     * set, so a later getWritableDatabase reopens the file; exceptions are only printed.
     */
    public static void closeDatabase(Context context) {
        SQLiteDatabase db = getInstance(context).getWritableDatabase();
        try {
            if (db.inTransaction()) {
                db.endTransaction();
            }
            db.disableWriteAheadLogging();
            getInstance(context).close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void enableWriteAheadLogging(Context context) {
        SQLiteDatabase db = getInstance(context).getWritableDatabase();
        try {
            // Enabling is skipped when WAL is already on, so repeated calls are harmless.
            if (!db.isWriteAheadLoggingEnabled())
                db.enableWriteAheadLogging();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so concurrent first calls create only one helper; the application context keeps
     * it from holding a short-lived Activity.
     */
    public static synchronized EpgDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new EpgDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Runs on each connection open, before onCreate. temp_store keeps temporary tables and indexes
     * in memory, foreign_keys turns on constraint checks, and a positive cache_size counts pages.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        db.execSQL("PRAGMA temp_store = MEMORY;");
        db.execSQL("PRAGMA foreign_keys=ON;");
        db.execSQL("PRAGMA cache_size = 100000;");
    }

    // The starting value is read once from the provider, later ids are counted in memory
    public static synchronized Long nextId(Context context) {
        // Synchronized, so concurrent callers always get distinct ids. Example: if the provider
        // reports a maximum of 41, calls return 42, 43 and so on without touching the database
        // again.
        if (lastId == null) {
            Cursor cursor = context.getContentResolver().query(EPGContentProvider.multidataMaxIdUri, null, null, null, null);
            if (cursor.moveToFirst()) {
                lastId = cursor.getLong(0);
            }
            cursor.close();
        }
        lastId++;
        return lastId;
    }


    /**
     * The DVB source is recognised only by its fixed id 2147483647, the same value
     * formatChannelTag tests.
     */
    public static boolean hasDvbSource(Context context) {
        boolean result = false;
        SQLiteDatabase db = EpgDatabase.getInstance(context).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT _id FROM epgsources WHERE id_epgsource=?", new String[] {String.valueOf(2147483647L)});
        if (cursor.moveToFirst()) {
            result = true;
        }
        cursor.close();
        return result;
    }

    public static void deactivateSources(Context context) {
        SQLiteDatabase db = getInstance(context).getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            // Every source except the DVB one is marked unused; purgeDisabledSources later removes
            // rows left that way while still enabled.
            db.execSQL("UPDATE epgsources SET isuse=0 WHERE id_epgsource<>2147483647");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Background checks are cancelled before the reset so they do not run against half-reset
     * state; the refresh flag then asks for a fresh download.
     */
    public static void resetEpg(Context context) {
        EpgCheckerWork.cancelWork();
        EpgDatabase.resetAllSources(context.getApplicationContext());
        SettingsPrefs.flagRefreshNeeded();
    }
    /**
     * Runs on a plain new thread, so callers return at once and get no completion signal.
     */
    public static void updateSourcesAsync(Context context) {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = getInstance(context).getWritableDatabase();
                db.beginTransactionNonExclusive();
                int priority = 1;
                try {
                    // All playlist-type sources are first marked unused; this commits before the
                    // imports below start.
                    db.execSQL("UPDATE epgsources SET isuse=0 WHERE type=?", new String []{"P"});
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                SQLiteDatabase dbChan = ChannelDatabase.getInstance(context).getWritableDatabase();

                // Only enabled sources of type P or PO from the channel database are imported, in
                // the order the query returns them.
                Cursor cursor = dbChan.rawQuery("SELECT id_source FROM sources WHERE enable=1 AND (type='P' OR type='PO')", null,
                        null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    DbSource src = DbSource.loadById(context, cursor.getLong(0));
                    // Sources that fail to load are skipped without using a priority. Example:
                    // with three ids where the second does not load, the others import with
                    // priorities 1 and 2.
                    if (src != null) {
                        src.importPlaylist(context, priority);
                        priority++;
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
        });
        th.start();
    }
}
