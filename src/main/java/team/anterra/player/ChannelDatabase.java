package team.anterra.player;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Pair;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import team.anterra.player.epg.EpgDatabase;

public class ChannelDatabase extends SQLiteOpenHelper implements BaseColumns {
    private static ChannelDatabase instance;

    public ChannelDatabase(Context ctx) {
        super(ctx, "base.db", null, 14);
    }

    public static void completeLoad(Context ctx) {
    }

    public static boolean hasTypeASources(Context ctx) {
        boolean bl = false;
        // Any enabled source of type A or AO makes this true; the settings flag is checked only
        // after the query, so the query runs and the cursor is closed either way.
        Cursor cursor = ChannelDatabase.getInstance(ctx).getReadableDatabase().rawQuery("SELECT name, url FROM sources WHERE enable=1 AND (type='A' OR type='AO') ORDER BY priority", null);
        if (cursor.moveToFirst()) {
            bl = true;
        }
        cursor.close();
        return bl || SettingsPrefs.isShowApp(ctx);
    }

    public static boolean hasTypeDSources(Context ctx) {
        Cursor cursor = ChannelDatabase.getInstance(ctx).getReadableDatabase().rawQuery("SELECT name, url FROM sources WHERE enable=1 AND (type='D' OR type='DO') ORDER BY priority", null);
        boolean bl = cursor.moveToFirst();
        cursor.close();
        return bl;
    }

    public static boolean hasAtMostOneChannelSource(Context ctx) {
        // Counts distinct id_source values in channels. Example: rows with sources 3, 3 and 7 give
        // 2, so the result is false; an empty table gives 0 and stays true.
        Cursor cursor = ChannelDatabase.getInstance(ctx).getReadableDatabase().rawQuery("SELECT count(*) FROM (SELECT id_source FROM channels GROUP BY id_source)", null, null);
        boolean atMostOne = true;
        if (cursor.moveToFirst()) {
            if (cursor.getInt(0) >= 2) {
                atMostOne = false;
            }
        }
        cursor.close();
        return atMostOne;
    }

    /**
     * Runs on first create and on every upgrade, so repeated statements must not abort the
     * upgrade. Only the CREATE TABLE statements say IF NOT EXISTS; the indexes and triggers fail
     * when they already exist, and execSafely swallows those errors. Each %s in a format string is
     * filled by the name at the same position after it. A new column needs both a placeholder and
     * a name, because String.format throws when an argument is missing and silently ignores extra
     * ones.
     */
    public void createTables(SQLiteDatabase db) {
        this.execSafely(db, String.format("CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER DEFAULT 0, %s TEXT DEFAULT '',%s INTEGER DEFAULT 0, %s INTEGER DEFAULT 0, %s INTEGER DEFAULT 0, %s TEXT DEFAULT '',%s TEXT DEFAULT '',%s TEXT DEFAULT '',%s TEXT DEFAULT '',%s TEXT DEFAULT '',%s INTEGER DEFAULT 0,%s TEXT DEFAULT '',%s TEXT DEFAULT '',%s INTEGER DEFAULT 0,%s INTEGER DEFAULT 1,%s INTEGER DEFAULT 1,%s INTEGER DEFAULT 1,%s INTEGER DEFAULT 1,%s TEXT DEFAULT '',%s TEXT DEFAULT '',%s TEXT DEFAULT '',%s INTEGER DEFAULT 0,%s TEXT DEFAULT '',%s INTEGER DEFAULT 0,%s TEXT DEFAULT '',%s TEXT DEFAULT '')", "sources", "id_source", "type", "priority", "visible", "enable", "name", "url", "login", "password", "typeapi", "refreshDescription", "logo", "badge", "last_modifed", "isuse", "isuse_logo", "source_catchup_enable", "catchup_enable", "catchup_host", "catchup_type", "catchup_template", "catchup_time", "mode_tvgid", "internal_sources", "useragent_items", "useragent_items_fromsource"));
        this.execSafely(db, "CREATE INDEX IF NOT EXISTS idx_sources_idsource ON sources(id_source)");
        this.execSafely(db, String.format("CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT,%s INTEGER DEFAULT 0,%s TEXT DEFAULT '',%s TEXT DEFAULT '',%s TEXT DEFAULT '',%s INTEGER DEFAULT 0,%s INTEGER DEFAULT 0,%s INTEGER DEFAULT 0,%s INTEGER DEFAULT 0,%s INTEGER DEFAULT 0,%s INTEGER DEFAULT 0,%s INTEGER DEFAULT 0,%s INTEGER DEFAULT 0,%s TEXT DEFAULT '',%s INTEGER DEFAULT 0,%s INTEGER DEFAULT 0)", "channels", "id_source", "name", "name_low", "logo_url", "have_archive", "archive_past_duration", "archive_future_duration", "archive_period_duration", "id_epgsource", "show_number_playlist", "show_number", "order_pos", "badge_text", "badge_color", "badge_background"));
        this.execSafely(db, "CREATE INDEX idx_channels_idsource ON channels(id_source)");
        this.execSafely(db, "CREATE INDEX idx_channels_namelow ON channels(name_low)");
        // Deleting a channel row also deletes its streams and its channels_multidata rows, so
        // callers need not clean those tables themselves.
        this.execSafely(db, "CREATE TRIGGER delete_channels_streams BEFORE DELETE ON channels FOR EACH ROW BEGIN DELETE FROM streams WHERE uid_channel=OLD._id; END");
        this.execSafely(db, "CREATE TRIGGER delete_channels_multidata BEFORE DELETE ON channels FOR EACH ROW BEGIN DELETE FROM channels_multidata WHERE uid_channel=OLD._id; END");
        this.execSafely(db, String.format("CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT,%s INTEGER DEFAULT 0,%s TEXT DEFAULT '',%s TEXT DEFAULT '',%s INTEGER DEFAULT 0,%s TEXT DEFAULT '',%s INTEGER DEFAULT 0,%s INTEGER DEFAULT 0,%s INTEGER DEFAULT 0,%s INTEGER DEFAULT 0,%s INTEGER DEFAULT 0,%s TEXT DEFAULT '',%s TEXT DEFAULT '',%s INTEGER DEFAULT 0,%s TEXT DEFAULT '',%s TEXT DEFAULT '',%s INTEGER DEFAULT 0,%s TEXT DEFAULT '',%s INTEGER DEFAULT 0,%s INTEGER DEFAULT 0,%s INTEGER DEFAULT 0,%s INTEGER DEFAULT 0,%s INTEGER DEFAULT 0,%s INTEGER DEFAULT 0,%s INTEGER DEFAULT 0,%s TEXT DEFAULT '')", "streams", "uid_channel", "channel_nick", "url", "is_radio", "aspect", "audiotrack", "crop_left", "crop_top", "crop_right", "crop_bottom", "catchup_host", "catchup_url", "catchup_enable", "catchup_type", "catchup_template", "catchup_seconds", "player_type", "catchup_icon", "audiotrack_icon", "parentcontrol_icon", "subtitle_icon", "action_icon", "teletext_icon", "ads_icon", "useragent"));
        this.execSafely(db, "CREATE INDEX idx_diction_type ON streams (uid_channel)");
        this.execSafely(db, String.format("CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT,%s INTEGER DEFAULT 0,%s TEXT DEFAULT '',%s INTEGER DEFAULT 0)", "channels_multidata", "uid_channel", "field_type", "value"));
        this.execSafely(db, "CREATE INDEX idx_multidata_baseid_channel ON channels_multidata (uid_channel)");
        this.execSafely(db, "CREATE INDEX idx_multidata_field_type ON channels_multidata (field_type)");
        // Unlike the other statements, this one calls execSQL directly, so a failure here
        // propagates out of createTables and stops the statements after it.
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT,%s INTEGER DEFAULT 0,%s TEXT DEFAULT '',%s TEXT DEFAULT '')", "epg_channels", "id_epgsource", "id_epgchannel", "name"));
        this.execSafely(db, "CREATE INDEX idx_epgchannels_tvgid ON epg_channels (id_epgchannel)");
        this.execSafely(db, "CREATE INDEX idx_epgchannels_name ON epg_channels (name)");
        this.execSafely(db, String.format("CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT,%s INTEGER DEFAULT 0,%s INTEGER DEFAULT 0,%s INTEGER DEFAULT 0)", "virtual_playlist", "uid_channel", "splitid_channel", "baseid_channel"));
        this.execSafely(db, String.format("CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT,%s TEXT DEFAULT 0,%s TEXT DEFAULT 0,%s INTEGER DEFAULT 0,%s INTEGER DEFAULT 0)", "download_checker", "submodule", "url", "last_modifed", "content_length"));
    }

    /**
     * Catches any exception, prints its stack trace and returns normally, so the caller cannot
     * tell whether the statement took effect.
     */
    public void execSafely(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void enableWal(Context ctx) {
        ChannelDatabase db = ChannelDatabase.getInstance(ctx);
        SQLiteDatabase w = db.getWritableDatabase();
        try {
            // Turns WAL on only when it is off; any failure is printed, not thrown.
            if (!w.isWriteAheadLoggingEnabled()) {
                w.enableWriteAheadLogging();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void closeDatabases(Context ctx) {
        ChannelDatabase dbh = ChannelDatabase.getInstance(ctx);
        SQLiteDatabase w = dbh.getWritableDatabase();
        try {
            // An open transaction on this connection is ended first, which rolls it back unless it
            // was marked successful. Disabling WAL while a transaction is open would fail.
            if (w.inTransaction()) {
                w.endTransaction();
            }
            w.disableWriteAheadLogging();
            // Closes only the EPG helper; this helper stays open. If an earlier step throws, this
            // line is skipped.
            EpgDatabase.getInstance(ctx).close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Runs on every open before onCreate or onUpgrade. Temporary tables live in memory,
        // foreign keys are enforced, and the page cache is sized to 100000 pages.
        db.execSQL("PRAGMA temp_store = MEMORY;");
        db.execSQL("PRAGMA foreign_keys=ON;");
        db.execSQL("PRAGMA cache_size = 100000;");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        this.createTables(db);
    }

    // Adds columns introduced after the first schema; errors for columns that already exist are ignored.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion is never checked, so every upgrade replays all of these ALTERs. A column
        // added to createTables must also be added here, or databases that already exist never get
        // it.
        this.createTables(db);
        this.execSafely(db, "ALTER TABLE streams ADD COLUMN catchup_enable INTEGER");
        this.execSafely(db, "ALTER TABLE sources ADD COLUMN mode_tvgid TEXT DEFAULT 'n'");
        this.execSafely(db, "ALTER TABLE sources ADD COLUMN internal_sources INTEGER DEFAULT 0");
        this.execSafely(db, "ALTER TABLE streams ADD COLUMN catchup_icon INTEGER");
        this.execSafely(db, "ALTER TABLE streams ADD COLUMN audiotrack_icon INTEGER");
        this.execSafely(db, "ALTER TABLE streams ADD COLUMN parentcontrol_icon INTEGER");
        this.execSafely(db, "ALTER TABLE streams ADD COLUMN subtitle_icon INTEGER");
        this.execSafely(db, "ALTER TABLE streams ADD COLUMN action_icon INTEGER");
        this.execSafely(db, "ALTER TABLE streams ADD COLUMN teletext_icon INTEGER");
        this.execSafely(db, "ALTER TABLE streams ADD COLUMN ads_icon INTEGER");
        this.execSafely(db, "ALTER TABLE sources ADD COLUMN catchup_host TEXT default ''");
        this.execSafely(db, "ALTER TABLE sources ADD COLUMN catchup_enable INTEGER default 1");
        this.execSafely(db, "ALTER TABLE sources ADD COLUMN source_catchup_enable INTEGER default 1");
        this.execSafely(db, "ALTER TABLE streams ADD COLUMN channel_nick TEXT default ''");
        this.execSafely(db, "ALTER TABLE streams ADD COLUMN catchup_host TEXT default ''");
        this.execSafely(db, "ALTER TABLE streams ADD COLUMN catchup_url TEXT default ''");
        this.execSafely(db, "ALTER TABLE streams ADD COLUMN useragent TEXT");
        this.execSafely(db, "ALTER TABLE sources ADD COLUMN useragent_items_fromsource TEXT");
        this.execSafely(db, "ALTER TABLE sources ADD COLUMN useragent_items TEXT");
    }

    /**
     * A type is matched only when its include flag is set; otherwise its slot is bound to an empty
     * string and matches only rows whose type is empty. Example: true, false, "A", "D" binds {"A",
     * ""}. The caller must close the returned cursor.
     */
    public static Cursor querySourcesByType(SQLiteDatabase db, boolean includeFirst, boolean includeSecond, String firstType, String secondType) {
        return db.rawQuery("SELECT * FROM sources WHERE enable=1 AND (type=? OR type=?)", new String[]{includeFirst ? firstType : "", includeSecond ? secondType : ""});
    }

    /**
     * Only PO, EO, AO and DO count; a null type throws NullPointerException.
     */
    public static boolean isAdvancedType(String type) {
        if (type.equals("PO")) return true;
        if (type.equals("EO")) return true;
        if (type.equals("AO")) return true;
        if (type.equals("DO")) return true;
        return false;
    }

    /**
     * Creates the helper lazily, once per process. Synchronization gives concurrent first callers
     * the same instance, and the application context keeps the helper from holding a shorter-lived
     * context.
     */
    synchronized public static ChannelDatabase getInstance(Context ctx) {
        if (instance == null) {
            instance = new ChannelDatabase(ctx.getApplicationContext());
        }
        return instance;
    }

    public static long nextSourceId(Context ctx) {
        SQLiteDatabase db = ChannelDatabase.getInstance(ctx).getReadableDatabase();
        return ChannelDatabase.computeNextSourceId(db);
    }

    /**
     * Returns one more than the largest id in use. Example: ids 2 and 5 give 6. If the row with 5
     * is later deleted, the next call gives 3, so a freed top id is handed out again.
     */
    public static long computeNextSourceId(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT max(id_source) FROM sources", null);
        long ans = c.moveToFirst() ? c.getLong(0) + 1 : 1;
        c.close();
        return ans;
    }

    public static ArrayList<Pair<String, String>> getSourceNamesAndUrls(Context ctx, String type) {
        ArrayList<Pair<String, String>> ans = new ArrayList<Pair<String, String>>();
        // Ignores the enable flag. On an empty result, moveToFirst leaves the cursor after the
        // last row, so the loop does not run and an empty list is returned.
        Cursor c = ChannelDatabase.getInstance(ctx).getReadableDatabase().rawQuery("SELECT name, url FROM sources WHERE type=? ORDER BY priority", new String[]{type});
        c.moveToFirst();
        while (!c.isAfterLast()) {
            ans.add(Pair.create(c.getString(0), c.getString(1)));
            c.moveToNext();
        }
        c.close();
        return ans;
    }

    public static ArrayList<Pair<Long, String>> getSourceIdsAndNames(Context ctx, String type) {
        ArrayList<Pair<Long, String>> ans = new ArrayList<Pair<Long, String>>();
        // Same walk as getSourceNamesAndUrls, but each pair holds the source id and its name, in
        // priority order.
        Cursor c = ChannelDatabase.getInstance(ctx).getReadableDatabase().rawQuery("SELECT id_source, name FROM sources WHERE type=? ORDER BY priority", new String[]{type});
        c.moveToFirst();
        while (!c.isAfterLast()) {
            ans.add(Pair.create(c.getLong(0), c.getString(1)));
            c.moveToNext();
        }
        c.close();
        return ans;
    }

    public static Long getSourceId(Context ctx, String url, String type) {
        Cursor c = ChannelDatabase.getInstance(ctx).getReadableDatabase().rawQuery("SELECT id_source FROM sources WHERE url=? and type=?", new String[]{url, type});
        // Returns the first matching id, or null when none exists, so callers that unbox the
        // result must check for null.
        Long ans = c.moveToFirst() ? Long.valueOf(c.getLong(0)) : null;
        c.close();
        return ans;
    }

    public static boolean hasMultipleSources(SQLiteDatabase db, boolean firstEnabled, boolean secondEnabled, boolean includeFirst, boolean includeSecond, String firstType, String secondType) {
        // A type is counted only when both its include flag and its enabled flag are true.
        // Example: includeFirst true with firstEnabled false binds "" in the first slot, so only
        // rows of secondType are counted.
        Cursor c = ChannelDatabase.querySourcesByType(db, includeFirst, includeSecond, includeFirst && firstEnabled ? firstType : "", includeSecond && secondEnabled ? secondType : "");
        c.moveToLast();
        // True only when more than one enabled source matches.
        boolean ans = c.getCount() > 1;
        c.close();
        return ans;
    }

    public static boolean isNeverModified(Context ctx, String firstType, String secondType, String url) {
        Cursor c = ChannelDatabase.getInstance(ctx).getReadableDatabase().rawQuery("SELECT last_modifed FROM sources WHERE (type=? OR type=?) AND url=?", new String[]{firstType, secondType, url});
        // False when no row matches; otherwise only the first returned row is checked, with no
        // ordering and no filter on enable.
        boolean ans = c.moveToFirst() && c.getLong(0) == 0;
        c.close();
        return ans;
    }
}
