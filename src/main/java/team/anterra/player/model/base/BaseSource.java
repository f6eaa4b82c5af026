/*
 * Maps one source between its fields and a sources-table row. load fills the fields from the row
 * with a given id, and toContentValues writes them back. save inserts or updates that row,
 * matching an existing one by url and type rather than by sourceId.
 */
package team.anterra.player.model.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;

import team.anterra.player.ApplicationBase;
import team.anterra.player.BaseContentProvider;
import team.anterra.player.ChannelDatabase;

/**
 * Fields of a source row shared by playlist sources (table sources) and EPG sources (table
 * epgsources). The methods work on the sources table; EpgSource overrides them for its own table.
 */
public class BaseSource implements Serializable {
    public Long sourceId;
    // "P", "PO", "E", "EO", "D", "DO", "A", "AO", "AU"...
    public String type;
    public String typeApi;
    public String name;
    public String url;
    public String login;
    public String password;
    public String logo;
    public String badge;
    public int priority;
    public boolean visible = true;
    public boolean enable = true;
    public int refreshDescription;

    public BaseSource(String type) {
        this.type = type;
    }

    public ContentValues toContentValues(Context context) {
        ContentValues cv = new ContentValues();
        // sourceId goes in as well, so save must set it before building the values.
        cv.put("id_source", sourceId);
        cv.put("type", type);
        cv.put("priority", priority);
        cv.put("visible", visible);
        cv.put("enable", enable);
        cv.put("name", name);
        cv.put("url", url);
        cv.put("login", login);
        cv.put("password", password);
        cv.put("typeapi", typeApi);
        cv.put("refreshDescription", refreshDescription);
        cv.put("logo", logo);
        cv.put("badge", badge);
        return cv;
    }

    public void load(Long id) {
        Cursor c = ApplicationBase.getAppContext().getContentResolver().query(BaseContentProvider.SOURCES_URI,
                null, "id_source=?", new String[]{String.valueOf(id)}, null);
        // Only the first matching row is read; with no row every field keeps its value.
        if (c.moveToFirst()) {
            sourceId = c.getLong(c.getColumnIndex("id_source"));
            type = c.getString(c.getColumnIndex("type"));
            typeApi = c.getString(c.getColumnIndex("typeapi"));
            priority = c.getInt(c.getColumnIndex("priority"));
            // visible and enable are true only for a stored value of exactly 1.
            visible = c.getInt(c.getColumnIndex("visible")) == 1;
            enable = c.getInt(c.getColumnIndex("enable")) == 1;
            name = c.getString(c.getColumnIndex("name"));
            url = c.getString(c.getColumnIndex("url"));
            login = c.getString(c.getColumnIndex("login"));
            password = c.getString(c.getColumnIndex("password"));
            logo = c.getString(c.getColumnIndex("logo"));
            badge = c.getString(c.getColumnIndex("badge"));
            refreshDescription = c.getInt(c.getColumnIndex("refreshDescription"));
        }
        c.close();
    }

    // 0 when no source of this type has the url
    public Long findIdByUrl() {
        // Matches on both url and type, so the same url under another type counts as not found.
        Long id = ChannelDatabase.getSourceId(ApplicationBase.getAppContext(), url, type);
        return id != null ? id : 0L;
    }

    public String getDisplayName() {
        return name;
    }

    /**
     * Inserts the row when no source of this type has the url yet, otherwise updates it; returns
     * the id.
     */
    public synchronized long save() {
        // Synchronized on this object, so concurrent saves of the same instance run the lookup and
        // the write one after the other.
        Context context = ApplicationBase.getAppContext();
        Long id = findIdByUrl();
        if (id == 0L) {
            // A new id is taken first, because toContentValues writes sourceId into the inserted
            // row.
            sourceId = ChannelDatabase.nextSourceId(context);
            // The insert goes straight to the writable database, while the update below goes
            // through the content resolver.
            ChannelDatabase.getInstance(context).getWritableDatabase().insert("sources", null, toContentValues(context));
        } else {
            // On a match the found id replaces sourceId, so an object loaded with a different id
            // updates the row that holds its url.
            sourceId = id;
            context.getContentResolver().update(BaseContentProvider.SOURCES_URI, toContentValues(context),
                    "id_source=?", new String[]{id.toString()});
        }
        return sourceId;
    }

    public boolean hasUrl() {
        return !TextUtils.isEmpty(url);
    }
}
