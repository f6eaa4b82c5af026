/*
 * Serves the player's channel and dictionary SQLite tables to ContentResolver clients through
 * content URIs. A static UriMatcher maps each single-segment path under the authority to an int
 * code. getTableName, delete, getType and query switch on that code to pick a table. Every data
 * method gets its database from dbHelper, which onCreate sets; the platform runs onCreate before
 * it routes any call. The dictiondatachannel path names no table. Only query serves it, with a
 * fixed join over diction, dictiondata and language for one channel and one language.
 */
package team.anterra.player.universalchannels;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import androidx.annotation.Nullable;

import io.requery.android.database.sqlite.SQLiteDatabase;

public class UCContentProvider extends ContentProvider {
    /**
     * Every content URI and matcher entry below is built from this string, so a client URI reaches
     * these handlers only when its authority equals it exactly.
     */
    static final String AUTHORITY = "team.halva.android.stb.home.tvplayerplus.release.uchannels";

    static final String TABLE_CHANNELS = "channels";
    static final String TABLE_DICTION = "diction";
    static final String TABLE_DICTION_DATA = "dictiondata";
    static final String TABLE_LANGUAGE = "language";
    static final String TABLE_MULTIDATA = "multidata";
    // Пути доступа
    static final String PATH_CHANNELS = "channels";
    static final Uri CHANNEL_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH_CHANNELS);
    static final String PATH_LANGUAGE = "language";
    static final String PATH_DICTION = "diction";
    static final String PATH_DICTION_DATA = "dictiondata";
    static final Uri LANGUAGE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH_LANGUAGE);
    static final Uri DICTION_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH_DICTION);
    static final Uri DICTION_DATA_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH_DICTION_DATA);
    static final String PATH_DICTION_DATA_CHANNEL = "dictiondatachannel";
    static final Uri DICTION_DATA_CHANNEL_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH_DICTION_DATA_CHANNEL);
    static final String PATH_MULTIDATA = "multidata";
    static final Uri MULTIDATA_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH_MULTIDATA);
    // Типы данных
// набор строк
    static final String CHANNEL_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + CHANNEL_CONTENT_URI;
    /**
     * Each type is ContentResolver.CURSOR_DIR_BASE_TYPE, then "/vnd.", then the whole content URI
     * text with its scheme; all are directory types because no path takes a row id.
     */
    static final String LANGUAGE_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + LANGUAGE_CONTENT_URI;
    static final String DICTION_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + DICTION_CONTENT_URI;
    static final String DICTION_DATA_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + DICTION_DATA_CONTENT_URI;
    // набор строк
    static final String MULTIDATA_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + MULTIDATA_CONTENT_URI;
    // Описание и создание БД
    DatabaseHelper dbHelper;

    // Константы для идентификации команд Uri
    static final int URI_CHANNELS = 1;
    /**
     * The codes only need to be distinct and differ from UriMatcher.NO_MATCH (-1), which match
     * returns for any URI not registered below.
     */
    static final int URI_MULTIDATA = 7;
    // Сам объект UriMatcher
    private static final UriMatcher uriMatcher;
    private static final int URI_LANGUAGE = 3;
    private static final int URI_DICTION = 4;
    private static final int URI_DICTION_DATA = 5;
    private static final int URI_DICTION_DATA_CHANNEL = 6;

    // Статический инициализатор
    static {
        // Пустой объект UriMatcher соответствует корневому пути
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Зададим соответствие Uri
        uriMatcher.addURI(AUTHORITY, PATH_CHANNELS, URI_CHANNELS);
        // Each pattern is one literal segment with no # or * wildcard, so a URI with an extra
        // segment, such as channels/5, gets NO_MATCH.
        uriMatcher.addURI(AUTHORITY, PATH_LANGUAGE, URI_LANGUAGE);
        uriMatcher.addURI(AUTHORITY, PATH_DICTION, URI_DICTION);
        uriMatcher.addURI(AUTHORITY, PATH_DICTION_DATA, URI_DICTION_DATA);
        uriMatcher.addURI(AUTHORITY, PATH_DICTION_DATA_CHANNEL, URI_DICTION_DATA_CHANNEL);
        uriMatcher.addURI(AUTHORITY, PATH_MULTIDATA, URI_MULTIDATA);
    }

    /**
     * Dictiondatachannel and unmatched URIs fall through the switch and yield null, which
     * bulkInsert treats as nothing to insert.
     */
    public String getTableName(Uri uri) {
        String table = null;
        switch (uriMatcher.match(uri)) {
            case URI_CHANNELS:
                table = TABLE_CHANNELS;
                break;
            case URI_MULTIDATA:
                table = TABLE_MULTIDATA;
                break;
            case URI_LANGUAGE:
                table = TABLE_LANGUAGE;
                break;
            case URI_DICTION:
                table = TABLE_DICTION;
                break;
            case URI_DICTION_DATA:
                table = TABLE_DICTION_DATA;
                break;
        }
        return table;
    }

    /**
     * All rows go in one transaction: if an insert throws, endTransaction rolls back every row and
     * the exception propagates. Otherwise the method reports values.length. A URI with no table
     * returns 0 and opens no database.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int rowsInsertCount = 0;
        String table = getTableName(uri);
        if (table != null) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                for (ContentValues val : values) {
                    db.insert(table, null, val);
                }
                db.setTransactionSuccessful();
                rowsInsertCount = values.length;
            } finally {
                db.endTransaction();
            }
        }
        return rowsInsertCount;
    }

    /**
     * A null selection is passed straight to the database delete, which then removes every row of
     * the table; unmatched and dictiondatachannel URIs return 0 without opening the database.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // проверяем Uri
        SQLiteDatabase db = null;
        String table;
        switch (uriMatcher.match(uri)) {
            case URI_CHANNELS:
                db = dbHelper.getWritableDatabase();
                table = TABLE_CHANNELS;
                break;
            case URI_MULTIDATA:
                db = dbHelper.getWritableDatabase();
                table = TABLE_MULTIDATA;
                break;
            case URI_LANGUAGE:
                db = dbHelper.getWritableDatabase();
                table = TABLE_LANGUAGE;
                break;
            case URI_DICTION:
                db = dbHelper.getWritableDatabase();
                table = TABLE_DICTION;
                break;
            case URI_DICTION_DATA:
                db = dbHelper.getWritableDatabase();
                table = TABLE_DICTION_DATA;
                break;
            default:
                return 0;
        }
        int cnt = db.delete(table, selection, selectionArgs);
        // возвращаем кол-во удаленных записей
        return cnt;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        // по Uri определеяем что вернуть
        switch (uriMatcher.match(uri)) {
            case URI_CHANNELS:
                return CHANNEL_CONTENT_TYPE;
            case URI_LANGUAGE:
                return LANGUAGE_CONTENT_TYPE;
            case URI_DICTION:
                return DICTION_CONTENT_TYPE;
            case URI_DICTION_DATA:
                return DICTION_DATA_CONTENT_TYPE;
            case URI_MULTIDATA:
                return MULTIDATA_CONTENT_TYPE;
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        return null;
    }

    /**
     * No database is opened here; each data method calls getReadableDatabase or
     * getWritableDatabase itself when it runs.
     */
    @Override
    public boolean onCreate() {
        dbHelper = DatabaseHelper.getInstance(getContext());
        return true;
    }

    /**
     * Channels, multidata and dictiondata pass the caller's projection, selection and sort order
     * straight through. Language and diction URIs are registered in the matcher but still reach
     * default and throw, like unknown URIs.
     */
    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;

        // Opened before the URI is checked, so a rejected URI still opens the database.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        switch (uriMatcher.match(uri)) {
            case URI_CHANNELS:
                cursor = db.query(TABLE_CHANNELS, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case URI_MULTIDATA:
                cursor = db.query(TABLE_MULTIDATA, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case URI_DICTION_DATA_CHANNEL:
                // selectionArgs[0] - канал, selectionArgs[1] - язык
                String query = "SELECT dd.field_type, dd.diction_id, d.value FROM diction d, dictiondata dd" + " WHERE dd.baseid_channel=?" + " AND d.lang=?" + " AND dd.diction_type=d.diction_type" + " AND dd.diction_id=d.diction_id";
                // UNION adds the language names stored for entries of diction_type 0 to the
                // localized dictionary values and drops duplicate rows; projection, selection and
                // sortOrder are ignored for this path.
                query += " UNION";
                query += " SELECT dd.field_type, dd.diction_id, l.name FROM dictiondata dd, language l" + " WHERE dd.baseid_channel=?" + " AND dd.diction_type=0" + " AND dd.diction_id=l.id";
                // The channel id is bound twice, once for each half: channel "7" and language "en"
                // bind as ("7", "en", "7"). selectionArgs must hold at least two items or the
                // indexing throws.
                cursor = db.rawQuery(query, new String[]{selectionArgs[0], selectionArgs[1], selectionArgs[0]});
                break;
            case URI_DICTION_DATA:
                cursor = db.query(TABLE_DICTION_DATA, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
