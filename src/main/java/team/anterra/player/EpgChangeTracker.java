/*
 * Tells whether a remote or local file has changed since it was last recorded, by comparing its
 * (last modified, length) pair with the row stored in download_checker for a kind and url.
 * getChange builds the current pair and returns it only when it differs from the stored row.
 * saveChange stores a pair and replaces any earlier row for the same kind and url, so a later
 * getChange that sees the same pair returns null.
 */
package team.anterra.player;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Date;

import okhttp3.Request;
import okhttp3.Response;

import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.SourceLoader;

/**
 * Tells whether a downloadable file changed, by its (last modified, length) pair kept in the
 * download_checker table under a kind ("EPG") and the url. Web urls are asked with a HEAD
 * request, other urls are local files.
 */
public class EpgChangeTracker {

    /**
     * The current pair when it differs from the saved one, or when the server gives neither
     * value; null when unchanged.
     */
    public static Pair<Long, Long> getChange(Context context, String kind, String url) {
        Pair<Long, Long> current = CommonUtils.isStreamUrl(url) ? headOf(url) : fileOf(url);
        // When neither value is known (a failed HEAD, missing headers, or a missing file), the
        // pair counts as changed and the table is not read, so an unknown state never counts as
        // unchanged.
        if (current.first <= 0 && current.second <= 0)
            return current;
        Cursor c = ChannelDatabase.getInstance(context).getReadableDatabase().rawQuery(
                "SELECT last_modifed, content_length FROM download_checker WHERE submodule=? AND url=?",
                new String[]{kind, url});
        // A missing row counts as changed. For example, a saved (1000, 500) against a current
        // (1000, 501) is not the same, so the current pair is returned.
        boolean same = c.moveToFirst() && c.getLong(0) == current.first && c.getLong(1) == current.second;
        c.close();
        return same ? null : current;
    }

    public static void saveChange(Context context, String kind, String url, Pair<Long, Long> parts) {
        SQLiteDatabase db = ChannelDatabase.getInstance(context).getWritableDatabase();
        // The delete and the insert run in one transaction, so the row is replaced as a whole, and
        // if the insert fails the delete is rolled back.
        db.beginTransactionNonExclusive();
        try {
            db.execSQL("DELETE FROM download_checker WHERE submodule=? AND url=?", new String[]{kind, url});
            ContentValues cv = new ContentValues();
            cv.put("submodule", kind);
            cv.put("url", url);
            cv.put("last_modifed", parts.first);
            cv.put("content_length", parts.second);
            db.insert("download_checker", null, cv);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static Pair<Long, Long> headOf(String url) {
        long modified = 0;
        long length = 0;
        try {
            // Any failure is caught here, whether a network error or an unparsable Content-Length.
            // Values read before it are kept, and the others stay 0.
            Response resp = SourceLoader.getHttpClient().newCall(new Request.Builder().url(url).head().build()).execute();
            // A response that is not successful gives (0, 0).
            if (resp.isSuccessful()) {
                // A missing or unparsable Last-Modified header gives null, which leaves modified
                // at 0.
                Date date = resp.headers().getDate("Last-Modified");
                if (date != null)
                    modified = date.getTime();
                String contentLength = resp.header("Content-Length");
                if (contentLength != null)
                    length = Long.parseLong(contentLength);
            }
            resp.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Pair.create(modified, length);
    }

    private static Pair<Long, Long> fileOf(String path) {
        // For a missing file, both File methods return 0, which gives (0, 0).
        File file = new File(path);
        return Pair.create(file.lastModified(), file.length());
    }
}
