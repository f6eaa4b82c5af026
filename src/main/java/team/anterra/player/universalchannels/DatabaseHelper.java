/*
 * Creates and holds the SQLite database of universal channel data, opened through one shared
 * helper. onCreate builds five tables, and any version change drops all of them and creates them
 * empty again.
 */
package team.anterra.player.universalchannels;

import android.content.Context;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteOpenHelper;

/**
 * The universal channels database behind UCContentProvider.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "uchannels.db";
    private static final int DB_VERSION = 1;

    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized so concurrent first calls build a single helper; the application context is
     * kept so the singleton does not hold on to a caller's activity.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, baseid_channel TEXT)");
        db.execSQL("CREATE TABLE language (id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE diction (diction_type INTEGER, diction_id INTEGER, lang TEXT, value TEXT)");
        // Rows here name a channel field and point into diction by the pair diction_type,
        // diction_id, the same columns diction has; no key or index ties the two tables.
        db.execSQL("CREATE TABLE dictiondata (baseid_channel TEXT, field_type INTEGER, diction_type INTEGER, diction_id INTEGER)");
        db.execSQL("CREATE TABLE multidata (_id INTEGER PRIMARY KEY AUTOINCREMENT, baseid_channel TEXT, field_type INTEGER, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS channels");
        db.execSQL("DROP TABLE IF EXISTS language");
        db.execSQL("DROP TABLE IF EXISTS diction");
        db.execSQL("DROP TABLE IF EXISTS dictiondata");
        db.execSQL("DROP TABLE IF EXISTS multidata");
        onCreate(db);
    }
}
