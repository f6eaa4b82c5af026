package team.anterra.player;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import team.anterra.player.channel.DbSource;
import team.anterra.player.overlay.LoadResult;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.SourceLoader;

/**
 * Cloud source lists: a list url whose lines are source urls, kept as the rows of one type in the
 * sources table (e.g. "PO" playlists, "DO" deals, "AO" apps), and the walk over the stored sources.
 */
public class SourceListLoader {

    /**
     * Every load with a url calls onLoadStarted first and onLoadFinished last, with at most one of
     * error or empty in between; an empty url calls none of them.
     */
    public interface LoadCallback {
        void onLoadStarted(boolean debug, String url);

        void onLoadFinished(boolean debug, String url);

        void onLoadEmpty(boolean debug, String url);

        void onLoadError(boolean debug, LoadResult result, String url);
    }

    public interface ChannelCallback {
        // order counts the sources from 1; operator is true for rows of the operator type
        void onSource(DbSource source, int order, boolean operator);
    }

    /**
     * Loads the list and makes the rows of the type follow it: a known url keeps its row and gets
     * the line's position as priority, a new url is added as "title #n" with the given typeapi
     * format, and rows whose url is no longer listed are deleted. A failed load leaves the rows
     * as they are; an empty url removes them all. param is not read here.
     */
    public static void loadFromUrl(Context context, String url, String param, String type, String format, String title, LoadCallback callback) {
        SQLiteDatabase db = ChannelDatabase.getInstance(context).getWritableDatabase();
        String[] typeArg = new String[]{type};
        if (TextUtils.isEmpty(url)) {
            // An empty url clears the type right away, with no load and no callbacks.
            db.execSQL("DELETE FROM sources WHERE type=?", typeArg);
            return;
        }
        boolean debug = SettingsPrefs.isDebugMessages(context);
        callback.onLoadStarted(debug, url);
        LoadResult result = SourceLoader.load(url);
        if (!result.isSuccess()) {
            callback.onLoadError(debug, result, url);
        } else {
            if (result.isEmpty())
                callback.onLoadEmpty(debug, url);
            // An empty result is saved as an empty list rather than skipped, so the stored rows
            // follow it.
            saveList(context, db, result.isEmpty() ? "" : result.content, type, format, title);
        }
        callback.onLoadFinished(debug, url);
    }

    private static void saveList(Context context, SQLiteDatabase db, String content, String type, String format, String title) {
        String[] typeArg = new String[]{type};
        db.beginTransactionNonExclusive();
        try {
            // All rows of the type are marked unused first, and each listed url marks its row in
            // use again. The delete after the loop then drops only rows no line named, so these
            // steps must stay in this order.
            db.execSQL("UPDATE sources SET isuse=0 WHERE type=?", typeArg);
            // Ids for new rows count up from here within this one pass.
            long freeId = ChannelDatabase.computeNextSourceId(db);
            // added numbers only the new rows, while priority counts every accepted line. For
            // lines A (known), B (new) and C (new), the priorities are 1, 2 and 3 and the names
            // are "title #1" and "title #2".
            int added = 1;
            int priority = 1;
            for (String line : content.split("\n")) {
                String url = PlayerFeatures.resolveUrl(line.replace("\r", "").trim());
                if (TextUtils.isEmpty(url) || !CommonUtils.isStreamUrl(url))
                    continue;
                ContentValues cv = new ContentValues();
                cv.put("isuse", 1);
                cv.put("priority", priority);
                // A url listed twice is inserted at its first line and then takes the later line's
                // priority.
                Long oldId = findSource(db, url, type);
                if (oldId != null) {
                    db.update("sources", cv, "id_source=?", new String[]{oldId.toString()});
                } else {
                    cv.put("id_source", freeId++);
                    cv.put("type", type);
                    cv.put("name", title + " #" + added++);
                    cv.put("url", url);
                    cv.put("typeapi", format);
                    cv.put("enable", 1);
                    cv.put("visible", 1);
                    db.insert("sources", null, cv);
                }
                priority++;
            }
            db.execSQL("DELETE FROM sources WHERE type=? AND isuse=0", typeArg);
            db.setTransactionSuccessful();
        } finally {
            // If an exception skips setTransactionSuccessful, ending the transaction rolls
            // everything back and the old rows stay.
            db.endTransaction();
        }
    }

    private static Long findSource(SQLiteDatabase db, String url, String type) {
        Cursor c = db.rawQuery("SELECT id_source FROM sources WHERE url=? AND type=?", new String[]{url, type});
        Long id = c.moveToFirst() ? c.getLong(0) : null;
        c.close();
        return id;
    }

    /**
     * Calls back for each enabled source of the two types, in priority order.
     */
    public static void loadChannels(Context context, String operatorType, String userType, ChannelCallback callback) {
        SQLiteDatabase db = ChannelDatabase.getInstance(context).getReadableDatabase();
        // Rows of both types come in one priority order, mixed together.
        Cursor c = db.rawQuery("SELECT id_source FROM sources WHERE enable=1 AND (type=? OR type=?) ORDER BY priority",
                new String[]{operatorType, userType});
        ArrayList<Long> ids = new ArrayList<>();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        // The ids are gathered and the cursor closed before any callback runs.
        c.close();
        int order = 1;
        for (Long id : ids) {
            DbSource source = DbSource.loadById(context, id);
            // Rows that do not load are skipped without using up a number, so order has no gaps.
            if (source != null) {
                callback.onSource(source, order++, operatorType.equals(source.type));
            }
        }
    }
}
