/*
 * Keeps one program-guide source row in EPGContentProvider and refreshes its guide data. The
 * constructors either load the row by id or take a URL and a format name, and save() inserts a new
 * row or marks the row with a matching URL as in use. refresh() asks EpgChangeTracker whether the
 * URL changed, downloads stream URLs to a gz file or uses the URL as a local path, extracts an
 * xmltv/xml entry when possible, and hands the file to parseFile. parseFile picks a parser from
 * format and then writes the last-modified value and logo back to both the provider's sources and
 * the channel database's "sources" table. format must be set, through setFormatType or load,
 * before toContentValues or parseFile run.
 */
package team.anterra.player.epg;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.io.Serializable;

import team.anterra.player.ApplicationBase;
import team.anterra.player.ChannelDatabase;
import team.anterra.player.EpgChangeTracker;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.StorageFiles;
import team.anterra.player.epg.m.BaseEpgSource;
import team.anterra.player.epg.m.JtvParser;
import team.anterra.player.epg.m.XmltvEpgSource;
import team.anterra.player.overlay.LoadResult;
import team.anterra.player.model.base.BaseSource;
import team.anterra.player.util.ArchiveExtractor;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.DebugLog;
import team.anterra.player.util.SourceLoader;
import team.anterra.player.util.ToastUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class EpgSource extends BaseSource implements Serializable {
    /**
     * Seconds in one day: 24 * 60 * 60 = 86400.
     */
    public static int oneDaySeconds = 24 * 60 * 60;

    /**
     * Chooses the parser in parseFile: xmltv and jtv get one, while unknow and dvb get none, so
     * parsing reports false but the rows are still updated.
     */
    public FormatType format;

    /**
     * Stored in the last_modifed column; parseFile writes the name only while this is still 0.
     */
    public long lastModified;

    /**
     * Constant names double as the stored typeapi strings, since setFormatType uses valueOf and
     * toContentValues uses name().
     */
    public enum FormatType {unknow, xmltv , jtv, dvb }

    public boolean useLogo = true;

    /**
     * Fills every field from the provider row with this id; when no row matches, the fields keep
     * their defaults and format stays unset.
     */
    public EpgSource(Long id)  {
        super("");
        load(id);
    }

    /**
     * typeAPI must match a constant name exactly; anything else, null included, is caught in
     * setFormatType and becomes unknow.
     */
    public EpgSource(String url, String typeAPI) {
        super(url);
        setFormatType(typeAPI);
    }

    /**
     * Writes to lDebug every time, but shows a toast only when debug messages are enabled in
     * settings.
     */
    private void logDebugIfEnabled(Context ctx, String msgFormat, DebugLog lDebug) {
        String msgStr = ToastUtils.formatMessage(msgFormat, getDisplayName(), this.url);
        if (SettingsPrefs.isDebugMessages(ctx)) {
            ToastUtils.postDebug(ctx, msgStr);
        }
        if (lDebug != null)
            lDebug.log(msgStr);
    }

    /**
     * Unlike logDebugIfEnabled, the error toast is posted whatever the debug setting is.
     */
    private void logDebug(Context ctx, String msgFormat, DebugLog lDebug) {
        String msgStr = ToastUtils.formatMessage(msgFormat, getDisplayName(), this.url);
        ToastUtils.postError(ctx, msgStr);
        if (lDebug != null)
            lDebug.log(msgStr);
    }

    @Override
    public ContentValues toContentValues(Context ctx) {
        ContentValues cv = new ContentValues();

        cv.put("id_epgsource", this.sourceId);
        cv.put("type", this.type);
        cv.put("priority",this.priority);
        cv.put("visible", this.visible);
        cv.put("enable", this.enable);
        // An empty name is replaced by a generated one such as "EPG #12" and not stored empty.
        cv.put("name", TextUtils.isEmpty(this.name) ? getSourceName(ctx, this.sourceId, this.type) : this.name);
        cv.put("url", this.url);
        cv.put("login", this.login);
        cv.put("password", this.password);
        cv.put("typeapi", format.name());
        cv.put("refreshDescription", this.refreshDescription);
        cv.put("logo", this.logo);
        cv.put("badge", this.badge);
        cv.put("last_modifed", this.lastModified);
        cv.put("isuse_logo", this.useLogo);

        // Every row built here is marked as in use.
        cv.put("isuse", 1);
        return cv;
    }

    /**
     * Example: type "E" with id 12 gives the manual-source string followed by " #12", and an
     * unlisted type with id 12 gives "EPG #12"; id must be non-null.
     */
    public String getSourceName(Context ctx, Long id, String type) {
        StringBuilder sb = new StringBuilder();
        String name = null;
        switch (type) {
            case "P" :
                name = ctx.getResources().getString(R.string.setting_sources_epg_from_playlist) ;
                break;
            case "PO" :
                name = ctx.getResources().getString(R.string.setting_sources_epg_from_playlist) ;
                break;
            case "E": name = ctx.getResources().getString(R.string.source_epg_manual) ;
                break;
            case "EO": name = ctx.getResources().getString(R.string.source_epg_cloud);
                break;
            case "EDVB": name = ctx.getResources().getString(R.string.epg_dvb);
                break;
            default: name =  "EPG" ;

        }
        return sb.append(name).append(" #").append(id.toString()).toString();
    }

    /**
     * The lastModified argument is passed on to parseFile and stored there, independent of the
     * lastModified field.
     */
    public void refresh(Context ctx, long lastModified) {
        // refresh and parse
        String dLogName = new StringBuilder("ANT:REFRESHEPG:").append(sourceId).toString();
        DebugLog lDebug = new DebugLog(dLogName);

        CommonUtils.logDebug(dLogName, new StringBuilder("Process EPG: ").append(url).toString());
        try {

            // Stays null when the source did not change or the download failed, and a null file
            // skips parsing entirely.
            File epgFile = null;

            // A non-null pair means the source changed since the last check; it is recorded only
            // once the file is obtained, so a failed download is retried on the next refresh.
            Pair<Long, Long> fileParts = EpgChangeTracker.getChange(ctx, "EPG", this.url);
            if (fileParts != null) {
                logDebugIfEnabled(ctx, ctx.getString(R.string.toast_debug_epg_changed), lDebug);
                // Stream URLs are downloaded with login and password into the shared gz file; any
                // other URL is read as a local file path.
                if (CommonUtils.isStreamUrl(this.url)) {
                    logDebugIfEnabled(ctx, ctx.getString(R.string.toast_debug_start_loading_epg), lDebug);
                    File file = StorageFiles.getEpgGzFile();
                    LoadResult lr = SourceLoader.download(file, url, Pair.create(login, password));
                    if (lr.isSuccess()) {
                        logDebugIfEnabled(ctx, ctx.getString(R.string.toast_debug_end_loading_epg), lDebug);
                        epgFile = file;
                    } else
                        logDebug(ctx, new StringBuilder().append(lr.getErrorMessage()).append(ctx.getString(R.string.toast_debug_error_loading_epg)).toString(), lDebug);
                } else {
                    epgFile = new File(this.url);
                }
                if (epgFile != null)
                    EpgChangeTracker.saveChange(ctx, "EPG", this.url, fileParts);
            } else logDebugIfEnabled(ctx, ctx.getString(R.string.toast_debug_epg_notchanged), lDebug);

            // An empty or missing file is skipped, so a zero-length download is never parsed.
            if (epgFile != null  && epgFile != null && epgFile.exists() && epgFile.length() > 0) {
                File epgXmlFile = StorageFiles.getEpgXmlFile();
                // Removes the previous extraction so the target file starts absent before extract
                // writes to it.
                if (epgXmlFile.exists())
                    epgXmlFile.delete();
                boolean parseResult = false;
                // extract looks for an entry matching "xmltv,xml"; when it returns false, the
                // downloaded or local file itself is parsed.
                if (ArchiveExtractor.extract(ApplicationBase.getInstance(), epgFile, epgXmlFile, "xmltv,xml")) {
                    // Unlike the else branch, these two messages reach lDebug only when debug
                    // messages are enabled.
                    if (SettingsPrefs.isDebugMessages(ctx)) {
                        logDebugIfEnabled(ctx, ctx.getString(R.string.toast_debug_decompress_epg), lDebug);
                        logDebugIfEnabled(ctx, ctx.getString(R.string.toast_debug_start_parse_epg), lDebug);
                    }
                    parseResult = parseFile(ctx, epgXmlFile, lastModified);
                } else {
                    logDebugIfEnabled(ctx, ctx.getString(R.string.toast_debug_start_parse_epg), lDebug);
                    parseResult = parseFile(ctx, epgFile, lastModified);
                }
                if (parseResult)
                    logDebugIfEnabled(ctx, ctx.getString(R.string.toast_debug_end_parse_epg), lDebug);
                else
                    logDebug(ctx, ctx.getString(R.string.toast_debug_error_parse_epg), lDebug);
            }

        } catch (Exception e) {
            // Any failure in download, extraction or parsing ends here with an error toast, and
            // the closing log line below still runs.
            e.printStackTrace();
            logDebug(ctx, ctx.getString(R.string.toast_debug_error_process_epg), lDebug);
        }
        CommonUtils.logDebug(dLogName, new StringBuilder(ctx.getString(R.string.toast_debug_end_process_epg)).append(url).toString());
    }

    /**
     * enable, visible and useLogo become true only when their column holds exactly 1; format is
     * derived from the stored typeapi.
     */
    @Override
    public void load(Long id) {
        Uri uri = ContentUris.withAppendedId(EPGContentProvider.sourcesUri, id);
        Cursor cursor = ApplicationBase.getAppContext().getContentResolver().query(uri, null, null, null, null);

        if (cursor.moveToFirst()) {
            this.sourceId = cursor.getLong( cursor.getColumnIndex("id_epgsource"));
            this.type = cursor.getString(cursor.getColumnIndex( "type"));
            this.typeApi = cursor.getString(cursor.getColumnIndex( "typeapi"));
            this.enable = (cursor.getInt(cursor.getColumnIndex( "enable")) == 1 );
            this.visible = (cursor.getInt(cursor.getColumnIndex( "visible")) == 1);
            this.name = cursor.getString(cursor.getColumnIndex("name"));
            this.url = cursor.getString(cursor.getColumnIndex( "url"));
            this.login = cursor.getString(cursor.getColumnIndex( "login"));
            this.password = cursor.getString(cursor.getColumnIndex( "password"));
            this.logo =  cursor.getString(cursor.getColumnIndex("logo"));
            this.badge =  cursor.getString(cursor.getColumnIndex( "badge"));
            this.refreshDescription = cursor.getInt(cursor.getColumnIndex( "refreshDescription"));
            this.lastModified = cursor.getLong(cursor.getColumnIndex("last_modifed"));
            this.useLogo =  cursor.getInt(cursor.getColumnIndex( "isuse_logo")) == 1;
            setFormatType(this.typeApi);
        }
        cursor.close();
    }

    public void setFormatType(String s) {
        try {
            // valueOf throws for unknown names and for null, and both cases fall back to unknow.
            this.format = FormatType.valueOf(s);
        } catch (Exception ee) {
            ee.printStackTrace();
            this.format = FormatType.unknow;
        }
    }

    /**
     * Both tables are updated whether or not parsing succeeded, so the passed lastModified is
     * recorded even for a failed or skipped parse.
     */
    public boolean parseFile(Context ctx, File epgFile, long lastModified) {
        BaseEpgSource bes = null ;
        switch (format) {
            case xmltv: bes = new XmltvEpgSource(epgFile, this);
                break;
            case jtv: bes = new JtvParser(epgFile, this);
        }
        boolean parseResult = false;
        if (bes != null) {
           // The callbacks do nothing; the outcome is taken only from parse's return value.
           bes.setListener(new BaseEpgSource.ParseListener() {
                @Override
                public void onSuccess() {
                }
                @Override
                public void onError(int errorCode) {
                }
            });
            parseResult = bes.parse(ctx, lastModified);
        }

        ContentValues values = new ContentValues();
        values.put("last_modifed", lastModified);
        values.put("logo", this.logo);
        // The name is written only while this source has never stored a last-modified value, and
        // here it may be empty or null.
        if (this.lastModified == 0) {
            values.put("name", this.name);
        }

        ctx.getContentResolver().update(EPGContentProvider.sourcesUri,
                values,
                new StringBuilder().append("id_epgsource")
                        .append("=?").toString(),
                new String[]{this.sourceId.toString()});

        ContentValues cv = new ContentValues();
        cv.put("last_modifed", lastModified);
        cv.put("logo", this.logo);
        // This replaces the value put two lines above, so the channel database row gets the
        // current time in milliseconds, not the passed lastModified.
        cv.put("last_modifed", System.currentTimeMillis());
        // Unlike the provider update, an empty name is not written here.
        if (this.lastModified == 0 && !TextUtils.isEmpty(this.name)) {
            cv.put("name", this.name);
        }

        // Rows are matched by URL, not by source id.
        ChannelDatabase.getInstance(ctx).getWritableDatabase().update("sources", cv , "url" +"=?",  new String[]{this.url});

        return  parseResult;
    }


    @Override
    public Long findIdByUrl() {
        // 0 means no row matched either form of the URL.
        Long resId = 0L;
        Uri uri = EPGContentProvider.sourcesUri;
        String alternativeUrl = this.url.contains("//www.") ? this.url.replace("//www.", "//") : this.url.replace("//", "//www.");
        String where = new StringBuilder("url=?").append(" or ")
                .append("url=?").toString();

        Cursor cursor = ApplicationBase.getAppContext().getContentResolver().query(uri, null, where, new String[]{this.url, alternativeUrl}, null);
        if (cursor.moveToFirst()) {
            resId = cursor.getLong(cursor.getColumnIndex("id_epgsource"));
        }
        cursor.close();
        return resId;
    }

    /**
     * Example: name "Guide" with id 7 gives "Guide (id 7)", and an empty name gives " (id 7)".
     */
    @Override
    public String getDisplayName() {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(this.name)) {
            sb.append(this.name);
        }
        return sb.append(" (id ").append(this.sourceId.toString()).append(")").toString();
    }

    /**
     * synchronized only serialises saves on this one instance, because the lock is the object
     * itself.
     */
    @Override
    public synchronized long save() {
        Uri uri = EPGContentProvider.sourcesUri;
        ContentResolver contentResolver = ApplicationBase.getAppContext().getContentResolver();
        Long id = findIdByUrl();
        // New rows are inserted only for a non-empty URL with no match; an empty URL falls to the
        // update branch with whatever id the lookup returned, possibly 0.
        if (hasUrl() && id == 0L) {
            Cursor cursor = contentResolver.query(EPGContentProvider.epgSourceMaxIdUri, null, null, null, null);
            if (cursor.moveToFirst()) {
                // The new id is the provider's current maximum plus one; if the cursor is empty,
                // sourceId keeps its earlier value.
                this.sourceId = cursor.getLong(0) + 1;
            }
            cursor.close();
            int currentSourceId = this.sourceId != null ? this.sourceId.intValue() : 0;
            // Example with new id 10: "P" gets 110, "E" gets 1010, "PO" gets -4990, "EO" gets
            // -767, and "EDVB" gets Integer.MIN_VALUE + 1; any other type keeps its priority.
            switch (this.type) {
                case "PO":
                    this.priority = currentSourceId - 5000;
                    break;
                case "P":
                    this.priority =  currentSourceId + 100;
                    break;
                case "EO" :
                    this.priority = currentSourceId - 777;
                    break;
                case "E" :
                    this.priority = currentSourceId + 1000;
                    break;
                case "EDVB":
                    this.priority = Integer.MIN_VALUE + 1;
                    break;
            }
            this.enable = true;
            // The returned Uri is not read again; the method returns sourceId below.
            uri = contentResolver.insert(uri, toContentValues(ApplicationBase.getAppContext()));
        } else {
            ContentValues cv = new ContentValues();
            cv.put("isuse", 1);
            // Only "E" sources overwrite the user-editable fields on an existing row; every other
            // type is only marked in use.
            if (this.type.equals("E")) {
                cv.put("name", this.name);
                cv.put("url", this.url);
                cv.put("login", this.login);
                cv.put("password", this.password);
                cv.put("isuse_logo", this.useLogo);
                cv.put("refreshDescription", this.refreshDescription);
            }

            contentResolver.update(uri, cv, "id_epgsource" + "=" + id, null);
            return id;
        }
        return this.sourceId.longValue();
    }

    @Override
    public boolean hasUrl() {
        return !TextUtils.isEmpty(this.url);
    }
}
