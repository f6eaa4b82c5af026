/*
 * Serves the EPG SQLite database from EpgDatabase through content URIs under a single authority. A
 * UriMatcher turns each path into an integer code, and every operation switches on that code.
 * query handles plain table reads, single-row lookups by id, aggregate queries and two joined EPG
 * queries across epgsources, crosschannels, channels, programs and multidata. bulkInsert loads
 * channels, programs, multidata or crosschannels in one transaction. insert and update act only on
 * epgsources, and delete covers four tables. Writes to URIs they don't handle return 0 or an id of
 * 0, while query throws for unmatched URIs.
 */
package team.anterra.player.epg;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import androidx.annotation.Nullable;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class EPGContentProvider extends ContentProvider {
    /**
     * Every public URI and every matcher pattern below is built from this one authority, so
     * changing it moves all of them together.
     */
    private static final String AUTHORITY = "team.halva.android.stb.home.tvplayerplus.release.epg";
    
    public static final Uri sourcesUri = Uri.parse("content://" + AUTHORITY + "/epgsources");
    public static final Uri channelsUri = Uri.parse("content://" + AUTHORITY + "/channels");
    public static final Uri programsUri = Uri.parse("content://" + AUTHORITY + "/programs");
    public static final Uri multidataUri = Uri.parse("content://" + AUTHORITY + "/multidata");
    public static final Uri crossChannelsUri = Uri.parse("content://" + AUTHORITY + "/crosschannels");
    
    /**
     * Used with two numeric segments appended, matching the "epg/#/#" pattern: first the reference
     * time, then the row limit for each channel.
     */
    public static final Uri epgUri = Uri.parse("content://" + AUTHORITY + "/epg");
    public static final Uri epgChannelUri = Uri.parse("content://" + AUTHORITY + "/epgchannel");
    
    public static final Uri multidataMaxIdUri = Uri.parse("content://" + AUTHORITY + "/multidatamaxid");
    public static final Uri epgSourceMaxIdUri = Uri.parse("content://" + AUTHORITY + "/epgsourcemaxid");
    
    /**
     * Takes one numeric segment, the epg source id whose programs are summarised.
     */
    public static final Uri programsPeriodUri = Uri.parse("content://" + AUTHORITY + "/programsperiod");
  
    
    /**
     * Match codes are used only by the switches in this class; each pattern needs a distinct code
     * so the switches can tell them apart.
     */
    private static final int EPGSOURCES = 1;
    private static final int EPGSOURCES_ID = 2;
    private static final int CHANNELS = 3;
    private static final int CHANNELS_ID = 4;
    private static final int PROGRAMS = 5;
    private static final int PROGRAMS_ID = 6;
    private static final int MULTIDATA = 7;
    private static final int CROSSCHANNELS = 9;
	private static final int EPG = 102;
    private static final int MULTIDATAMAXID = 100;
    private static final int EPGSOURCEMAXID = 101;
    private static final int EPGCHANNEL = 103;
    private static final int PROGRAMSPERIOD = 104;
    
    private static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "epgsources", EPGSOURCES);
        uriMatcher.addURI(AUTHORITY, "epgsources/#", EPGSOURCES_ID);
        uriMatcher.addURI(AUTHORITY, "channels", CHANNELS);
        uriMatcher.addURI(AUTHORITY, "channels/#", CHANNELS_ID);
        uriMatcher.addURI(AUTHORITY, "programs", PROGRAMS);
        uriMatcher.addURI(AUTHORITY, "programs/#", PROGRAMS_ID);
        uriMatcher.addURI(AUTHORITY, "multidata", MULTIDATA);
        uriMatcher.addURI(AUTHORITY, "multidatamaxid", MULTIDATAMAXID);
        uriMatcher.addURI(AUTHORITY, "crosschannels", CROSSCHANNELS);
        uriMatcher.addURI(AUTHORITY, "multidatamaxid", MULTIDATAMAXID);
        uriMatcher.addURI(AUTHORITY, "epgsourcemaxid", EPGSOURCEMAXID);
        // Both segments must be digits or the URI fails to match and query throws. For example,
        // epg/5000/2 gives path segments [epg, 5000, 2].
        uriMatcher.addURI(AUTHORITY, "epg/#/#", EPG);
        uriMatcher.addURI(AUTHORITY, "epgchannel", EPGCHANNEL);
        uriMatcher.addURI(AUTHORITY, "programsperiod/#", PROGRAMSPERIOD);
    }
    
    /**
     * Assigned in onCreate; every operation reads from it, so it is usable only once the provider
     * has been created.
     */
    EpgDatabase database;
    
    /**
     * Returns table name if known
     */
    public String getTableName(Uri uri) {
        switch (uriMatcher.match(uri)) {
        case CHANNELS: 
            return "channels";
        case PROGRAMS:
            return "programs";
        case MULTIDATA:
            return "multidata";
        case CROSSCHANNELS: 
            return "crosschannels";
        default:
            break;
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        database = EpgDatabase.getInstance(getContext());
        return true;
    }
    
    
  @Override
  public int bulkInsert(Uri uri, ContentValues[] values) {
      int count = 0;
      String tableName = getTableName(uri);
      if (tableName != null) {
          SQLiteDatabase db = database.getWritableDatabase();
          // If any insert throws, setTransactionSuccessful is skipped and endTransaction in the
          // finally block rolls back the whole batch, so a partial load is never kept.
          db.beginTransactionNonExclusive();
          try {
              for (ContentValues cv : values) {
                  db.insert(tableName, null, cv);
              }
              db.setTransactionSuccessful();
              count = values.length; 
          } finally {
              db.endTransaction();
          }
      }
      return count;
  }

    @Nullable
    @Override
    public String getType(Uri uri) {
        // Each type is a base type followed by "vnd.", the content scheme, the authority and the
        // path; the dir or item base type is chosen per code. Unmatched URIs return null.
        switch (uriMatcher.match(uri)) {
            case EPGSOURCES: return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY +"/epgsources";
            case EPGSOURCES_ID: return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY +"/epgsources";
            case CHANNELS: return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY +"/channels";
            case CHANNELS_ID: return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY +"/channels";
            case PROGRAMS: return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY +"/programs";
            case PROGRAMS_ID: return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY +"/programs";
            case MULTIDATA: return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY +"/multidata";
            case MULTIDATAMAXID: return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY +"/multidata";
            case CROSSCHANNELS: return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY +"/crosschannels";
            case EPG: return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY +"/epg";
            case EPGCHANNEL: return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY +"/epgchannel";
            case PROGRAMSPERIOD: return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY +"/programs";
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The id stays 0 for every URI except epgsources, so the returned URI then ends in "/0".
        // For epgsources it is the rowid that insert returns.
        Long recId = 0l;
        switch (uriMatcher.match(uri)) {
        case EPGSOURCES:
            SQLiteDatabase db = database.getWritableDatabase();
            recId = db.insert("epgsources", null, values);
            break;
        }
        return Uri.parse(uri + "/" + recId);
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor cursor;
        // Only the id, epg and programsperiod cases read these segments, at index 1 and, for epg,
        // also index 2.
        List<String> path = uri.getPathSegments();

        switch (uriMatcher.match(uri)) {
        case EPGSOURCES:
            cursor = db.query("epgsources", projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case EPGSOURCES_ID:
            // Id lookups return every column of the matching row and ignore the projection,
            // selection and sort arguments.
            cursor = db.rawQuery("SELECT * FROM epgsources WHERE id_epgsource"
                    + "=" + path.get(1), null);
            break;
        case CROSSCHANNELS:
            cursor = db.query("crosschannels", projection, selection, selectionArgs, null, null, sortOrder);
            break;

        case EPGCHANNEL:
            // The caller must pass exactly two selection arguments, in order: the channel uid and
            // the minimum end time. Crosschannels rows with field_type '*' link a channel uid to a
            // source channel id through value. The query yields one row per multidata field of
            // each program, sorted by start time, then by source priority.
            String sql = "SELECT cr.uid_channel, s.priority, p.time_start, p.time_end, mp.field_type, mp.language, mp.value, cr.id_epgsource"
                    + " FROM epgsources s, crosschannels cr, channels c, programs p, multidata mp"
                    + " WHERE s.id_epgsource = cr.id_epgsource AND cr.uid_channel=?"
                    + " AND cr.id_epgsource=c.id_epgsource"
                    + " AND cr.field_type='*' AND cr.value=c.id_epgchannel"
                    + " AND c.id_epgchannel = p.id_epgchannel"
                    + " AND c.id_epgsource=p.id_epgsource"
                    + " AND p.id_multidata=mp.id_multidata"
                    + " AND p.time_end>=?"
                    + " ORDER BY p.time_start, s.priority";
            cursor = db.rawQuery(sql, selectionArgs);
            break;

        
        case EPG: 
            String timeNow = path.get(1);
            String period = path.get(2);
            // Here selection is not a SQL clause but a comma-separated list of channel uids. For
            // example, "12, 15,,20" gives [12, 15, 20] and the placeholders "?,?,?".
            List<String> channelArgs = splitIdList(selection);
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < channelArgs.size(); i++) {
                placeholders.append(i == 0 ? "?" : ",?");
            }
            // The outer query keeps programs that end at or after the reference time. The inner
            // SELECT limits, for each source channel, the program ids it considers to the given
            // count. Rows are ordered by channel, so a reader can group them channel by channel.
            sql = "SELECT cr.uid_channel, cr.id_epgsource, s.priority, p.time_start, p.time_end, mp.field_type, mp.language, mp.value"
                    + "\nFROM epgsources s, crosschannels cr, channels c, programs p, multidata mp"
                    + "\nWHERE s.id_epgsource = cr.id_epgsource AND cr.uid_channel in (" + placeholders + ")"
                    + " AND cr.id_epgsource=c.id_epgsource"
                    + " AND cr.field_type='*' AND cr.value=c.id_epgchannel"
                    + "\nAND c.id_epgchannel = p.id_epgchannel"
                    + " AND c.id_epgsource=p.id_epgsource"
                    + " AND p.id_multidata=mp.id_multidata"
                    + "\nAND p.time_end>=?"
                    + "\nAND p._id IN (SELECT p1._id FROM programs p1 WHERE p1.time_end>=?"
                      + " AND p1.id_epgsource=cr.id_epgsource AND p1.id_epgchannel=cr.value LIMIT ?)"
                    + "\nORDER BY cr.uid_channel, p.time_start, s.priority"
                    ;
            // Bind order must follow the placeholder order: channel uids, the time for the outer
            // time_end test, the time for the subquery, then the limit. With three channels this
            // gives [12, 15, 20, 5000, 5000, 2].
            channelArgs.add(timeNow);
            channelArgs.add(timeNow);
            channelArgs.add(period);
            String selectionArgsN[] = channelArgs.toArray(new String[0]);
            cursor = db.rawQuery(sql, selectionArgsN);
            break;
            
        case MULTIDATAMAXID:
            cursor = db.rawQuery("SELECT max(id_multidata) FROM multidata", null);
            break;
        case EPGSOURCEMAXID:
            // Leaves out any row whose id is Integer.MAX_VALUE, so the maximum is taken over the
            // other sources only.
            cursor = db.rawQuery("SELECT max(id_epgsource) FROM epgsources WHERE id_epgsource<>2147483647", null);
            break;
        case PROGRAMSPERIOD:
            // Returns, for each channel of one source, its earliest start and latest end among the
            // stored programs.
            cursor = db.rawQuery("SELECT id_epgchannel, min(time_start) min_time, max(time_end) max_time"
                    + " FROM programs WHERE id_epgsource=" + path.get(1) + " GROUP BY id_epgchannel", null);
            break;
        default:
            // Unlike the write methods, which return 0 for unknown URIs, query rejects them with
            // an exception.
            throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        return cursor;
    }
    
    /**
     * A null or blank input gives an empty list; empty items are dropped. The list has to be
     * mutable because query appends the time and limit arguments to it.
     */
    private static List<String> splitIdList(String list) {
        List<String> result = new ArrayList<>();
        if (list != null) {
            for (String item : list.split(",")) {
                String value = item.trim();
                if (!value.isEmpty()) {
                    result.add(value);
                }
            }
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args) {
        // Only epgsources can be updated; every other URI returns 0 without opening the database.
        int recCount = 0;
        switch (uriMatcher.match(uri)) {
        case EPGSOURCES:
            SQLiteDatabase db = database.getWritableDatabase();
            recCount = db.update("epgsources", values, where, args);
            break;
        }
        return recCount;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes are handled for epgsources, crosschannels, channels and programs only; multidata
        // and id URIs return 0.
        int recCount = 0;
        SQLiteDatabase db;
        switch (uriMatcher.match(uri)) {
        case EPGSOURCES:
            db = database.getWritableDatabase();
            recCount = db.delete("epgsources", selection, selectionArgs);
            break;

        case CROSSCHANNELS:
            db = database.getWritableDatabase();
            recCount = db.delete("crosschannels", selection, selectionArgs);
            break;

        case CHANNELS:
            db = database.getWritableDatabase();
            recCount = db.delete("channels", selection, selectionArgs);
            break;

        case PROGRAMS:
            db = database.getWritableDatabase();
            recCount = db.delete("programs", selection, selectionArgs);
            break;
        }
        return recCount;
    }

}
