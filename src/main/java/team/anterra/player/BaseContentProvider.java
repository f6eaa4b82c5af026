/*
 * Exposes ChannelDatabase tables through content URIs, turning each URI into a small integer code
 * with a UriMatcher and then into a table name. Support differs per operation: query serves
 * channels, sources and virtual_playlist; insert handles only virtual_playlist; update handles
 * only sources; bulkInsert and delete cover every table except sources. getType answers for all
 * six paths. Unknown URIs make query throw, while the other operations return 0 or null.
 */
package team.anterra.player;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import androidx.annotation.Nullable;
import android.util.Log;

import io.requery.android.database.sqlite.SQLiteDatabase;

public class BaseContentProvider extends ContentProvider {

    /**
     * Codes are registered in the static block: 1 channels, 2 streams, 3 channels_multidata, 4
     * epg_channels, 5 sources, 6 virtual_playlist.
     */
    private static final UriMatcher URI_MATCHER;
    public static final Uri SOURCES_URI = Uri.parse("content://team.halva.android.stb.home.tvplayerplus.release.base/sources");
    public static final Uri CHANNELS_URI = Uri.parse("content://team.halva.android.stb.home.tvplayerplus.release.base/channels");
    private static final Uri STREAMS_URI = Uri.parse("content://team.halva.android.stb.home.tvplayerplus.release.base/streams");
    public static final Uri CHANNELS_MULTIDATA_URI = Uri.parse("content://team.halva.android.stb.home.tvplayerplus.release.base/channels_multidata");
    public static final Uri EPG_CHANNELS_URI = Uri.parse("content://team.halva.android.stb.home.tvplayerplus.release.base/epg_channels");
    public static final Uri VIRTUAL_PLAYLIST_URI = Uri.parse("content://team.halva.android.stb.home.tvplayerplus.release.base/virtual_playlist");

    /**
     * Assigned in onCreate; every operation goes through this shared instance.
     */
    ChannelDatabase database;

    /**
     * Returns null for sources (code 5) and for unmatched URIs, which makes bulkInsert skip them.
     */
    public String getTableName(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case 1:
                return "channels";
            case 2:
                return "streams";
            case 3:
                return "channels_multidata";
            case 4:
                return "epg_channels";
            case 6:
                return "virtual_playlist";
        }
        return null;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] contentValues) {
        int numValues = 0;
        String tableName = getTableName(uri);
        if (tableName != null) {
            SQLiteDatabase db = database.getWritableDatabase();
            // All rows go in one transaction; if an insert throws, endTransaction runs without
            // setTransactionSuccessful and the whole batch rolls back.
            db.beginTransactionNonExclusive();
            try {
                for (ContentValues values : contentValues) {
                    db.insert(tableName, null, values);
                }
                db.setTransactionSuccessful();
                // The count is the array length once the loop completes, e.g. 3 values give 3; an
                // unmapped URI or a rolled-back batch gives 0.
                numValues = contentValues.length;
            } finally {
                db.endTransaction();
            }
        }
        return numValues;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int delCount = 0;
        // Sources and unmatched URIs hit no case, so nothing is deleted and 0 is returned.
        switch (URI_MATCHER.match(uri)) {
            case 1:
                delCount = database.getWritableDatabase().delete("channels", selection, args);
                break;
            case 2:
                delCount = database.getWritableDatabase().delete("streams", selection, args);
                break;
            case 3:
                delCount = database.getWritableDatabase().delete("channels_multidata", selection, args);
                break;
            case 4:
                delCount = database.getWritableDatabase().delete("epg_channels", selection, args);
                Log.w("d", "d"+delCount);
                break;
            case 6:
                delCount = database.getWritableDatabase().delete("virtual_playlist", selection, args);
                break;
        }
        return delCount;
    }

    @Override
    @Nullable
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/" + "vnd." + CHANNELS_URI;
            case 2:
                return "vnd.android.cursor.dir/" + "vnd." + STREAMS_URI;
            case 3:
                return "vnd.android.cursor.dir/" + "vnd." + CHANNELS_MULTIDATA_URI;
            case 4:
                return "vnd.android.cursor.dir/" + "vnd." + EPG_CHANNELS_URI;
            case 6:
                return "vnd.android.cursor.dir/" + "vnd." + VIRTUAL_PLAYLIST_URI;
            case 5:
                return "vnd.android.cursor.dir/" + "vnd." + SOURCES_URI;
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only virtual_playlist accepts single inserts; the method returns null instead of a row
        // URI in every case.
        if (URI_MATCHER.match(uri) == 6) {
            database.getWritableDatabase().insert("virtual_playlist", null, values);
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        database = ChannelDatabase.getInstance(getContext());
        return true;
    }

    @Override
    @Nullable
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        // The readable database is opened before matching, so an unsupported URI still opens it
        // before the exception below.
        SQLiteDatabase db = database.getReadableDatabase();
        switch (URI_MATCHER.match(uri)) {
            case 1:
                cursor = db.query("channels", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 5:
                cursor = db.query("sources", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 6:
                cursor = db.query("virtual_playlist", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            default:
                // Streams, channels_multidata, epg_channels and unknown paths cannot be queried
                // here.
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (URI_MATCHER.match(uri)) {
            case 5:
                return database.getWritableDatabase().update("sources", values, selection, selectionArgs);
            default:
                // Every table other than sources is left untouched and reports 0 rows.
                return 0;
        }
    }

    static {
        // NO_MATCH as the root code makes unregistered paths match -1, which falls to the default
        // or no case in each switch.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("team.halva.android.stb.home.tvplayerplus.release.base", "sources", 5);
        URI_MATCHER.addURI("team.halva.android.stb.home.tvplayerplus.release.base", "channels", 1);
        URI_MATCHER.addURI("team.halva.android.stb.home.tvplayerplus.release.base", "streams", 2);
        URI_MATCHER.addURI("team.halva.android.stb.home.tvplayerplus.release.base", "channels_multidata", 3);
        URI_MATCHER.addURI("team.halva.android.stb.home.tvplayerplus.release.base", "epg_channels", 4);
        URI_MATCHER.addURI("team.halva.android.stb.home.tvplayerplus.release.base", "virtual_playlist", 6);
    }
}
