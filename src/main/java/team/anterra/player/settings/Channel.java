/*
 * Holds a channel built by the playlist parser and converts it to and from database rows. The
 * parser fills it through the setters. toContentValues, getStreamValues and getMultidataValues
 * then produce the rows for the three tables, and load rebuilds a channel from them by uid. Each
 * stream field goes to one fixed column, and load reads that same column back into the same field,
 * so a stored stream comes back unchanged. Multidata rows are written only for non-empty values,
 * so a missing row simply leaves the field null after load.
 */
package team.anterra.player.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import team.anterra.player.ChannelDatabase;
import team.anterra.player.overlay.Badge;

/**
 * A playlist channel: built by the parser and stored as one "channels" row, one "streams" row per
 * stream and "channels_multidata" rows ('I' tvg-id, 'N' tvg-name in lower case, 'G' group,
 * 'C' class title); load() reads it back.
 */
public class Channel extends ChannelBase {
    /**
     * Kept as parsed. getMultidataValues lower-cases it, so after load it is the lower-case form.
     */
    private String tvgName;
    private String group;
    private String classTitle;
    // EPG source named by the playlist header, 0 when none
    private long epgSourceId;
    private int position;
    /**
     * Starts at the default mode and is replaced only by load, from the source's mode_tvgid
     * column.
     */
    private TvgidMode tvgidMode = TvgidMode.getDefault();

    /**
     * Starts with no streams, so isValid stays false until addProgram is called at least once.
     */
    public Channel(long sourceId, String prefix) {
        this.sourceId = sourceId;
        this.prefix = prefix;
        this.sources = new ArrayList<>();
    }

    /**
     * Returns null when no channel row has this uid. Otherwise it fills the channel from three
     * queries that reuse the same uid argument.
     */
    public static Channel load(Context context, Long uid) {
        SQLiteDatabase db = ChannelDatabase.getInstance(context).getReadableDatabase();
        String[] args = new String[]{uid.toString()};
        // The LEFT JOIN still returns the channel when its source row is missing; mode_tvgid is
        // then null.
        Cursor c = db.rawQuery("SELECT c.*, s.mode_tvgid FROM channels c LEFT JOIN sources s ON s.id_source=c.id_source WHERE c._id=?", args);
        Channel ch = null;
        if (c.moveToFirst()) {
            // The constructor's prefix comes from show_number, and the playlist number comes from
            // show_number_playlist, mirroring toContentValues.
            ch = new Channel(c.getLong(c.getColumnIndex("id_source")), c.getString(c.getColumnIndex("show_number")));
            ch.id = uid;
            ch.setName(c.getString(c.getColumnIndex("name")));
            ch.setLogo(c.getString(c.getColumnIndex("logo_url")));
            ch.epgSourceId = c.getLong(c.getColumnIndex("id_epgsource"));
            ch.number = c.getString(c.getColumnIndex("show_number_playlist"));
            ch.position = c.getInt(c.getColumnIndex("order_pos"));
            ch.tvgidMode = TvgidMode.fromCode(c.getString(c.getColumnIndex("mode_tvgid")));
            // A badge is rebuilt only when text is stored, matching toContentValues, which writes
            // badge columns only when a badge exists.
            String badgeText = c.getString(c.getColumnIndex("badge_text"));
            if (!TextUtils.isEmpty(badgeText)) {
                ch.setBadge(new Badge(badgeText, c.getInt(c.getColumnIndex("badge_color")), c.getInt(c.getColumnIndex("badge_background"))));
            }
        }
        // The cursor is closed before the early return so a missing channel leaves no cursor open.
        c.close();
        if (ch == null)
            return null;

        // Ordering by _id returns the streams in row-id order, so the first stream inserted stays
        // first in sources.
        c = db.rawQuery("SELECT * FROM streams WHERE uid_channel=? ORDER BY _id", args);
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            ChannelInfo info = new ChannelInfo(c.getString(c.getColumnIndex("url")));
            info.setTitle(c.getString(c.getColumnIndex("channel_nick")));
            info.setGroup(c.getString(c.getColumnIndex("aspect")));
            info.setDescription(c.getString(c.getColumnIndex("catchup_host")));
            info.setCustomUrl(c.getString(c.getColumnIndex("catchup_url")));
            // Integer flags become booleans through > 0, the reverse of the 1/0 that
            // getStreamValues writes.
            info.setTimeShift(c.getInt(c.getColumnIndex("catchup_enable")) > 0);
            info.setEpgMode(c.getString(c.getColumnIndex("catchup_type")));
            info.setEpgId(c.getString(c.getColumnIndex("catchup_template")));
            info.setArchiveDuration(c.getInt(c.getColumnIndex("catchup_seconds")));
            info.setMediaUrl(c.getString(c.getColumnIndex("player_type")));
            info.setHasEpg(c.getInt(c.getColumnIndex("catchup_icon")) > 0);
            info.setHasArchive(c.getInt(c.getColumnIndex("audiotrack_icon")) > 0);
            info.setHidden(c.getInt(c.getColumnIndex("parentcontrol_icon")) > 0);
            info.setLocked(c.getInt(c.getColumnIndex("subtitle_icon")) > 0);
            info.setFavorite(c.getInt(c.getColumnIndex("action_icon")) > 0);
            info.setActive(c.getInt(c.getColumnIndex("teletext_icon")) > 0);
            info.setPlaying(c.getInt(c.getColumnIndex("ads_icon")) > 0);
            info.setLogo(c.getString(c.getColumnIndex("useragent")));
            ch.addProgram(info);
        }
        c.close();

        c = db.rawQuery("SELECT field_type, value FROM channels_multidata WHERE uid_channel=?", args);
        // Unknown field codes are ignored. If a code appears twice, the later row overwrites the
        // earlier value.
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            String field = c.getString(0);
            String value = c.getString(1);
            if ("I".equals(field)) {
                ch.identifier = value;
            } else if ("N".equals(field)) {
                ch.tvgName = value;
            } else if ("G".equals(field)) {
                ch.group = value;
            } else if ("C".equals(field)) {
                ch.classTitle = value;
            }
        }
        c.close();
        return ch;
    }

    public TvgidMode getTvgidMode() {
        return tvgidMode;
    }

    public boolean hasEpgSource() {
        // Any positive id counts as a source, so 0 (nothing from the header) and negative values
        // read as "none".
        return epgSourceId > 0;
    }

    public long getEpgSourceId() {
        return epgSourceId;
    }

    public long getSourceId() {
        return sourceId;
    }

    public String getTvgName() {
        return tvgName;
    }

    // channels are listed by group
    public String getIndexName() {
        return group;
    }

    public String getIndexKey() {
        // Returns the class title stored under the 'C' code.
        return classTitle;
    }

    public boolean isValid() {
        // A channel with no stream is invalid.
        return sources.size() > 0;
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("id_source", sourceId);
        cv.put("name", name);
        // A lower-case copy of the name, or "" when the name is null.
        cv.put("name_low", name != null ? name.toLowerCase() : "");
        cv.put("logo_url", logo);
        cv.put("id_epgsource", epgSourceId);
        cv.put("show_number_playlist", number);
        cv.put("show_number", prefix);
        cv.put("order_pos", position);
        Badge badge = getBadge();
        // Without a badge the three badge columns are left out entirely rather than written as
        // null.
        if (badge != null) {
            cv.put("badge_text", badge.getText());
            cv.put("badge_color", badge.getTextColor());
            cv.put("badge_background", badge.getBackgroundColor());
        }
        return cv;
    }

    public ArrayList<ContentValues> getStreamValues() {
        ArrayList<ContentValues> result = new ArrayList<>();
        for (ChannelInfo info : sources) {
            ContentValues cv = new ContentValues();
            // Uses the current id, so setId must run with the stored channel's id before this or
            // getMultidataValues is called.
            cv.put("uid_channel", id);
            cv.put("url", info.url);
            cv.put("channel_nick", info.title);
            cv.put("aspect", info.group);
            cv.put("catchup_host", info.description);
            cv.put("catchup_url", info.customUrl);
            cv.put("catchup_enable", info.timeShift ? 1 : 0);
            cv.put("catchup_type", info.epgMode);
            cv.put("catchup_template", info.epgId);
            cv.put("catchup_seconds", info.archiveDuration);
            cv.put("player_type", info.mediaUrl);
            cv.put("catchup_icon", info.hasEpg ? 1 : 0);
            cv.put("audiotrack_icon", info.hasArchive ? 1 : 0);
            cv.put("parentcontrol_icon", info.hidden ? 1 : 0);
            cv.put("subtitle_icon", info.locked ? 1 : 0);
            cv.put("action_icon", info.favorite ? 1 : 0);
            cv.put("teletext_icon", info.active ? 1 : 0);
            cv.put("ads_icon", info.playing ? 1 : 0);
            cv.put("useragent", info.logo);
            result.add(cv);
        }
        return result;
    }

    public ArrayList<ContentValues> getMultidataValues() {
        ArrayList<ContentValues> result = new ArrayList<>();
        addMultidata(result, "I", identifier);
        // Lower-cased on write. For example, "Sport HD" is stored as "sport hd".
        addMultidata(result, "N", tvgName != null ? tvgName.toLowerCase() : null);
        addMultidata(result, "G", group);
        addMultidata(result, "C", classTitle);
        return result;
    }

    private void addMultidata(ArrayList<ContentValues> result, String field, String value) {
        // Null and empty values are both skipped. A group of "" therefore writes no 'G' row.
        if (!TextUtils.isEmpty(value)) {
            ContentValues cv = new ContentValues();
            cv.put("uid_channel", id);
            cv.put("field_type", field);
            cv.put("value", value);
            result.add(cv);
        }
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        // The subtitle always follows the name.
        this.name = name;
        this.subtitle = name;
    }

    public void setTvgName(String name) {
        this.tvgName = name;
    }

    public void setTvgId(String id) {
        this.identifier = id;
    }

    public void setLogo(String url) {
        this.logo = url;
        // A non-empty url is also added as a label through addLabel. An empty one only clears
        // logo.
        if (!TextUtils.isEmpty(url))
            addLabel(url);
    }

    public void setChannelNumber(String number) {
        this.number = number;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void addProgram(ChannelInfo info) {
        sources.add(info);
    }

    public void setEpgOffset(long offset) {
        // The value goes into epgSourceId, so it decides hasEpgSource and is saved as
        // id_epgsource.
        this.epgSourceId = offset;
    }

    public void setBadge(Badge badge) {
        // Replaces any earlier badges with a list of zero or one badge, so a null argument clears
        // them.
        badges = new ArrayList<>();
        if (badge != null)
            badges.add(badge);
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setClassTitle(String title) {
        this.classTitle = title;
    }
}
