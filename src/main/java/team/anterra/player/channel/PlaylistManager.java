/*
 * Holds the in-memory channel list that the player navigates, plus the playback clock and mode.
 * rebuildChannels reads the virtual playlist joined with channels, merges consecutive rows of one
 * group into a single ProgramItem and gives it a display number. Along the way it fills indexById,
 * nameIndex and keyIndex, rewrites the cross-channel rows in the EPG provider, and then attaches
 * logos. Navigation, search and EPG lookups all read those collections and the current item. The
 * instance is a lazily created singleton. release drops it but keeps its clock and mode in static
 * fields, so the next instance resumes where the old one stopped.
 */
package team.anterra.player.channel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import team.anterra.player.ActivityMain;
import team.anterra.player.ApplicationBase;
import team.anterra.player.ChannelDatabase;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.epg.EPGContentProvider;
import team.anterra.player.epg.EpgDatabase;
import team.anterra.player.epg.EpgEvent;
import team.anterra.player.epg.EpgProgramBuilder;
import team.anterra.player.ntp.Clock;
import team.anterra.player.overlay.BatchWriter;
import team.anterra.player.overlay.LongListMap;
import team.anterra.player.overlay.StringLongMultiMap;
import team.anterra.player.settings.Channel;
import team.anterra.player.settings.ProgramItem;
import team.anterra.player.settings.TvgidMode;

public class PlaylistManager {

    /**
     * All database and resolver access uses this application context; the Context passed to the
     * constructor is not stored.
     */
    Context context = ApplicationBase.getAppContext();

    public enum PlayMode {live, archive, record};
    /**
     * These static fields outlive release. The constructor reuses them when present, so a rebuilt
     * manager keeps the old playback time and mode.
     */
    private static Clock sharedPosition;
    private static PlayMode sharedMode;

    private static PlaylistManager   instance;

    public static PlaylistManager getInstance(Context ctx) {
        if (instance == null) instance = new PlaylistManager(ctx);
        return instance;
    }

    /**
     * Reuses or creates the instance, then clears and rebuilds the channel list. A newly created
     * instance therefore runs rebuildChannels twice.
     */
    public static PlaylistManager reload(Context ctx) {
        instance = getInstance(ctx);
        instance.clearAll();
        instance.rebuildChannels();

        instance.setPlayerState(ActivityMain.PlayerState.NOT_ACTIVATE);
        return instance;
    }

   // текущий список каналов
    private ArrayList<ProgramItem> channels = new ArrayList<>();
    private StringLongMultiMap nameIndex = new StringLongMultiMap();
    private StringLongMultiMap keyIndex = new StringLongMultiMap();

    // быстрый поиск по uid
    private HashMap<Long, Integer> indexById = new HashMap<>();

    // 1 - by position, 2 - by key
    private int sortMode = 1;

    private String sortKey;
    private Clock   position;
    private PlayMode mode;
    private Long timeOverride = null;

    private ProgramItem current = null;

    // ---------------------------------------------------------------------------------------------
    // constructor & destructor
    // ---------------------------------------------------------------------------------------------

    public PlaylistManager(Context ctx) {
        // On the first construction the clock starts at the current time in live mode. After that,
        // the saved clock object itself is shared.
        if (sharedPosition == null) {
            position = new Clock(ApplicationBase.getCurrentTimeMillis());
            mode = PlayMode.live;
        } else {
            position = sharedPosition;
            mode  = sharedMode;
        }
        sharedPosition = position;
        sharedMode = mode;

        rebuildChannels();
    }

    /**
     * Clears every collection and nulls the singleton, so the next getInstance call builds a fresh
     * instance from the database.
     */
    public static synchronized void release() {
        if (instance != null) {
            instance.channels.clear();
            instance.nameIndex.clear();
            instance.keyIndex.clear();
            instance.indexById.clear();
            sharedPosition = instance.position;
            sharedMode = instance.mode;
            instance = null;
        }
    }

    public static synchronized boolean hasChannels() {
        return instance != null && instance.channels != null && instance.channels.size() > 0;
    }

    private void clearAll() {
        channels.clear();
        nameIndex.clear();
        keyIndex.clear();
        indexById.clear();
    }

    private synchronized void applyLogos() {

        // collect logos per channel uid from EPG sources with logos enabled
        LongListMap logoMap = new LongListMap<String>();
        // Collects icons from the '*' cross-channel rows of enabled EPG sources that have logos
        // turned on, skipping empty icon values. One channel uid can gather several icons.
        String selectLogos = "SELECT cr.uid_channel, c.icon FROM " +
                "crosschannels cr, channels c, epgsources e WHERE " +
                "cr.id_epgsource=e.id_epgsource AND e.enable=1 AND e.isuse_logo=1 AND cr.field_type='*' AND " +
                "cr.id_epgsource=c.id_epgsource AND cr.value=c.id_epgchannel AND c.icon<>''";

        SQLiteDatabase db = EpgDatabase.getInstance(context).getReadableDatabase();
        Cursor cursor = db.rawQuery(selectLogos, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            logoMap.add(cursor.getLong(0), cursor.getString(1));
            cursor.moveToNext();
        }
        // Channels are looked up through indexById, so this must run after the list is built. Uids
        // that are not in the current list are skipped.
        for (Map.Entry<Long, ArrayList<String>> e : (Set<Map.Entry<Long, ArrayList<String>>>) logoMap.entrySet()) {
            Long id = e.getKey();
            ArrayList<String> logos = e.getValue();
            ProgramItem ch = channelById(id);
            if (ch != null) {
                ch.setLogos(logos);
            }
        }
        cursor.close();
        logoMap.clear();
    }

    /**
     * Returns null for a null id, an unknown uid or an index outside the list.
     */
    public ProgramItem channelById(Long id) {
        ProgramItem result = null;
        if (id != null) {
            Integer index = indexById.get(id);
            if (index != null && index >= 0 && index < channels.size()) {
                result = channels.get(index);
            }
        }
        return result;
    }

    public synchronized void rebuildChannels() {
        clearAll();
        SQLiteDatabase db = team.anterra.player.ChannelDatabase.getInstance(context).getReadableDatabase();
        String sql;
        if (SettingsPrefs.isSplitPlaylist(context)) {
            // Split mode reads three blocks: rows with baseid_channel above 0 first, then rows
            // with splitid_channel above 0, then rows where both are 0. Each block is sorted by
            // baseid, splitid and uid, so the members of one group arrive in adjacent rows.
            sql = "SELECT 1 order_view,baseid_channel, splitid_channel, uid_channel,id_source FROM virtual_playlist vp, channels c WHERE vp.baseid_channel>0 AND vp.uid_channel=c._id UNION " +
                    "SELECT 2,baseid_channel, splitid_channel, uid_channel,id_source FROM virtual_playlist vp, channels c WHERE vp.uid_channel=c._id AND vp.splitid_channel>0 UNION " +
                    "SELECT 3,baseid_channel, splitid_channel, uid_channel,id_source FROM virtual_playlist vp, channels c WHERE vp.uid_channel=c._id AND vp.splitid_channel=0 AND vp.baseid_channel=0 " +
                    "ORDER BY 1,2,3,4";
        } else {
            // Without split mode, rows from sources of type 'P' or 'PO' are sorted by source
            // priority, then position within the source, then uid.
            sql = "SELECT s.priority, c.order_pos, vp.baseid_channel, vp.splitid_channel, vp.uid_channel, s.id_source FROM virtual_playlist vp, channels c, sources s " +
                    "WHERE vp.uid_channel=c._id AND c.id_source = s.id_source AND (s.type='P' OR s.type='PO') ORDER BY 1,2,5";
        }

        Cursor cursor = db.rawQuery(sql,null);

        int index = 0;
        ProgramItem main = null;
        long prevBase = -1L;
        long prevEpg = -1L;
        long prevSource = -1L;
        Integer position = 1;
        boolean onesource = ChannelDatabase.hasAtMostOneChannelSource(context);

        int ifu = cursor.getColumnIndex("uid_channel");
        int ifb = cursor.getColumnIndex("splitid_channel");
        int ifc = cursor.getColumnIndex("baseid_channel");
        int ifs = cursor.getColumnIndex("id_source");

        // Removes every cross-channel row except the '*' rows, which applyLogos reads later. The
        // loop below writes the 'I' and 'N' rows again.
        context.getContentResolver().delete(EPGContentProvider.crossChannelsUri, "field_type<>'*'", null);

        BatchWriter bw = new BatchWriter(5000, new BatchWriter.Callback() {

            @Override
            public void onBatch(Object destination, ContentValues[] values) {
                Uri uri = (Uri)destination;
                context.getContentResolver().bulkInsert(uri, values);
            }
        });

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            Long uid = cursor.getLong(ifu);
            Long baseid = cursor.getLong(ifb);
            Long master = cursor.getLong(ifc);
            Long sourceid = cursor.getLong(ifs);

            // If a channel fails to load, its row is skipped without updating prevBase or prevEpg.
            Channel e = Channel.load(context, uid);
            if (e == null) {
                cursor.moveToNext();
                continue;
            }

            // A row joins the previous item when its baseid_channel (master) or its
            // splitid_channel (baseid) is positive and equals the value in the previous loaded
            // row. This is how consecutive group members collapse into one ProgramItem.
            boolean isRoot = (master > 0 && master == prevBase) || (baseid > 0 && baseid == prevEpg);
            if (main != null && isRoot) {
                main.mergeFrom(e);
            } else {
                main = new ProgramItem(e);
                // the position counter advances only for split ids and automatically numbered channels
                if (baseid > 0) {
                    main.setNumber(baseid.toString());
                    position = position + 1;
                } else {
                    // Numbering restarts at 1 whenever the source changes between rows without a
                    // split id.
                    if (prevSource != sourceid) position = 1;
                    prevSource = sourceid;
                    // With a single source, only an empty number takes the counter value; existing
                    // numbers stay as they are. With several sources, the number gets the source
                    // prefix. For example, with prefix A and counter 3, an empty number becomes
                    // A-3 and the counter becomes 4, while number 12 becomes A-12 and the counter
                    // stays at 3.
                    if (onesource) {
                        if (TextUtils.isEmpty(main.getNumber())) {
                            main.setNumber(position.toString());
                            position = position + 1;
                        } else
                            main.setNumber(main.getNumber());
                    } else {
                        String addition = main.getSourcePrefix() + "-";
                        if (TextUtils.isEmpty(main.getNumber())) {
                            main.setNumber(addition + position.toString());
                            position = position + 1;
                        } else {
                            main.setNumber(addition + main.getNumber());
                        }
                    }
                }
                // Maps the new item's uid to its position in the channels list. Merged rows never
                // get an entry of their own.
                indexById.put(main.getUid(), index ++);
                channels.add(main);

                // cross-channel rows: 'I' for the tvg id, 'N' for names; archive_time is the
                // channel's catch-up window in ms, 0 without catch-up
                TvgidMode tvgidMode = e.getTvgidMode();
                // For example, a timeshift of 259200 seconds (three days) with EPG enabled gives
                // 259200000 ms.
                long archiveTime = main.isTimeShift() && main.getSelected().getEpgMode().isEnabled() ? main.getTimeShiftSec() * 1000 : 0;

                // The 'I' row is written only in mode all, or in mode internal when the channel
                // has an EPG source. Mode all stores it under EPG source 0, and mode internal
                // under the channel's own source.
                if (tvgidMode == TvgidMode.all || (tvgidMode == TvgidMode.internal && e.hasEpgSource())) {
                    String identifier = e.getIdentifier();
                    if (!TextUtils.isEmpty(identifier)) {
                        long id_epgsource = tvgidMode == TvgidMode.internal ? e.getEpgSourceId() : 0;
                        ContentValues cv = EpgDatabase.newFieldValues(id_epgsource, main.getUid(), "I", identifier, archiveTime);
                        bw.add(EPGContentProvider.crossChannelsUri, cv);
                    }
                }

                String name = e.getTvgName();
                if (!TextUtils.isEmpty(name)) {
                    ContentValues cv = EpgDatabase.newFieldValues(e.getEpgSourceId(), main.getUid(), "N", name, archiveTime);
                    bw.add(EPGContentProvider.crossChannelsUri, cv);
                }

                // A lowercase copy of the name is always stored under EPG source 0, which gives
                // the cross-channel matching a name entry for every new item.
                ContentValues cv = EpgDatabase.newFieldValues(0L, main.getUid(), "N", (e.getName()).toLowerCase(), archiveTime);
                bw.add(EPGContentProvider.crossChannelsUri, cv);

            }

            // Merged rows also reach this point, so their index names and keys point to the uid of
            // the item they were merged into.
            nameIndex.put(e.getIndexName(), main.getUid());
            keyIndex.put(e.getIndexKey(), main.getUid());
            prevEpg = baseid;
            prevBase = master;

            cursor.moveToNext();
        }
        cursor.close();

        // flush rows
        bw.flush();

        // The EPG-side rebuild runs only after flush, so that it sees all the rows written here.
        EpgDatabase.rebuildCrossChannels(context);
        applyLogos();
    }

    // ---------------------------------------------------------------------------------------------
    //  getters
    // ---------------------------------------------------------------------------------------------

    public synchronized ProgramItem getCurrent() {
        return current;
    }

    public Long getStartAtOverride() {
        return timeOverride;
    }

    public PlayMode getMode() {
        return mode;
    }

    public Long getTime() {
        // While a time override is set, it takes priority over the running clock.
        return timeOverride != null ? timeOverride : position.getTime();
    }

    public ArrayList<ProgramItem> getChannels() {
        // Returns the live list itself, not a copy, so callers see later rebuilds and clears.
        return channels;
    }

    /**
     * Works on a copy of the list. A null entry becomes 0 in the result.
     */
    public synchronized long[] getChannelIds() {
        ArrayList<ProgramItem> ch = new ArrayList<>(channels);
        int size = ch.size();
        long result[] = new long[size];
        for (int i = 0; i < size; i ++) {
            ProgramItem pi = ch.get(i);
            if (pi != null)
                result[i] = pi.getUid();
            else
                result[i] = 0;
        }
        ch.clear();
        return result;
    }

    public ArrayList<String> getKeys() {
        return this.nameIndex.getKeys(false);

    }

    public EpgEvent getNowProgram() {
        // Returns the program that follows the one on air at the playback time.
        return nextProgram(getTime());
    }


    public synchronized ProgramItem getNextChannel() {
        if (current != null) {
            Long curid = current.getUid();
            if (curid != null) {
                switch (sortMode) {
                    case 1:
                        Integer index = indexById.get(curid);
                        if (index != null) {
                            // In list order, stepping past the last channel wraps to the first.
                            // With 5 channels, index 4 leads to 0.
                            Integer i = index >= channels.size() - 1 ? 0 : index + 1;
                            if (i >= 0 && i < channels.size()) {
                                return channels.get(i);
                            }
                        }
                        break;
                    case 2:
                        // In key order, the neighbour comes from nameIndex for the current sort
                        // key and is then mapped back through indexById. The result is null if
                        // either lookup fails.
                        Long id = nameIndex.nextAfter(sortKey, curid);
                        if (id != null) {
                            Integer i = indexById.get(id);
                            if (i != null && channels != null) {
                                return channels.get(i);
                            }
                        }
                        break;
                }
            }
        }
        return null;
    }

    public EpgEvent getPreviousNowProgram() {
        long time = getTime();
        return previousProgram(time);
    }

    public synchronized ProgramItem getPreviousChannel() {
        if (current != null) {
            Long curid = current.getUid();
            if (curid != null) {
                switch (sortMode) {
                    case 1:
                        Integer index = indexById.get(curid);
                        if (index != null) {
                            // Stepping back from the first channel wraps to the last. With 5
                            // channels, index 0 gives 5, and minus 1 gives 4.
                            Integer i = index > 0 ? index : channels.size();
                            i = i - 1;
                            if (i >= 0 && i < channels.size()) {
                                return channels.get(i);
                            }
                        }
                        break;
                    case 2:
                        Long id = nameIndex.previousBefore(sortKey, curid);
                        if (id != null) {
                            Integer i = indexById.get(id);
                            if (i != null && channels != null) {
                                return channels.get(i);
                            }
                        }
                        break;
                }
            }
        }
        return null;
    }

    /**
     * Returns 0 when there is no current channel, when it cannot be found, or when a lookup
     * throws, so 0 does not prove that the first channel is selected.
     */
    public int getChannelIndex() {
        try {
            if (current != null) {
                Long curid = current.getUid();
                switch (sortMode) {
                    case 1:
                        Integer index = indexById.get(curid);
                        if (index != null) {
                            return index;
                        }
                        break;
                    case 2:
                        return nameIndex.indexOf(sortKey, curid);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Searches a snapshot of the list and returns the first channel whose name matches exactly, or
     * null if none does.
     */
    public synchronized ProgramItem findByName(String name) {
        ArrayList<ProgramItem> ch = copyChannels();
        for (ProgramItem ci : ch) {
            if (ci.getName().equals(name)) {
                return ci;
            }
        }
        return null;
    }

    public synchronized ProgramItem findByNumber(String number) {
        ArrayList<ProgramItem> ch = copyChannels();
        for (ProgramItem ci : ch) {
            // The number argument must be non-null, since equals is called on it.
            if (number.equals(ci.getNumber().toString()))
                return ci;
        }
        return null;
    }

    public synchronized ProgramItem findByCode(String code) {
        ArrayList<ProgramItem> ch = copyChannels();

        for (ProgramItem ci : ch) {
            if (ci.getIdentifier().equals(code)) {
                return ci;
            }
        }
        return null;
    }

    private ArrayList<ProgramItem> copyChannels() {
        return new ArrayList<ProgramItem>(channels);
    }

    /**
     * Returns null when the key is absent or a lookup throws. Otherwise the uids come back in the
     * set's insertion order.
     */
    public synchronized long[] getIdsByKey(String key) {
        long result[] = null;
        try {
            LinkedHashSet<Long> keys = nameIndex.get(key);
            if (keys != null) {
                result = new long[keys.size()];
                int i = 0;
                for (Long id : keys) result[i ++] = id;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns an empty list when the key is absent, and skips uids that are not in the current
     * list.
     */
    public ArrayList<ProgramItem> getChannelsByKey(String key) {
        ArrayList<ProgramItem> result = new ArrayList<>();
        LinkedHashSet<Long> keys = nameIndex.get(key);
        if (keys != null)
        for (Long id : keys) {
            Integer index = indexById.get(id);
            if (index != null && index >= 0 && index < channels.size()) {
                result.add(channels.get(index)) ;
            }
        }
        return result;
    }


    // ---------------------------------------------------------------------------------------------
    //  setters
    // ---------------------------------------------------------------------------------------------

    public void setSortMode(int sortMode, String sortKey) {
        // When the full-list focus setting is off, any requested mode is replaced by list order
        // with an empty key.
        if (!SettingsPrefs.isFocusFullList(ApplicationBase.getAppContext())) {
            this.sortMode = 1;
            this.sortKey = "";
        } else {
            this.sortMode = sortMode;
            this.sortKey = sortKey;
        }

    }

    public void setPlayerState(ActivityMain.PlayerState state) {

    }

    /**
     * Changes only the current item; the clock and mode keep their values.
     */
    public void reloadChannel(ProgramItem pi) {
        current = pi;
    }

    /**
     * Selecting a channel this way always resets playback to live at the current time.
     */
    public void setChannel(ProgramItem pi, boolean record) {
        this.current = pi;
        this.position.setTime(ApplicationBase.getCurrentTimeMillis());
        mode = PlayMode.live;

    }

    // текущий последний выбранный канал
    public void setChannel(ProgramItem pi, boolean record, Long time) {
        // Moves the clock to the given time, but switches to archive mode only if the new channel
        // has an archive; otherwise the mode stays live. An existing time override is kept.
        setChannel(pi, record);
        position.setTime(time);
        if (hasArchive())
            mode = PlayMode.archive;

    }

    /**
     * True only in live mode, when both items carry non-empty identifiers and isSameAs matches
     * them.
     */
    public boolean wasPlayed(ProgramItem pi) {
        return mode != null && current != null && pi != null &&
                !TextUtils.isEmpty(current.getIdentifier()) && !TextUtils.isEmpty(pi.getIdentifier())
                && mode == PlayMode.live
                && current.isSameAs(pi);
    }

    public void startTimeshift() {
        // Freezes the reported time at the current clock position.
        setTimeOverride(position.getTime());
    }

    public void setTimeOverride(long time) {
        // This call does nothing when the current channel has no archive.
        if (hasArchive()) {
            timeOverride = time;
            this.mode = PlayMode.archive;
        }
    }

    public void clearTimeOverride() {
        timeOverride = null;
    }

    public boolean hasArchive() {
        return current != null && current.isWithinArchive(0);
    }

    //================= EPG =======================================================================


    public EpgEvent programAt(ProgramItem pi, long time) {
        EpgEvent result = null;
        // Fetches at most one program for the uid at the given time, with language "ru". If that
        // program is not on air at the time, it falls back to EpgEvent.forTime.
        ArrayList<EpgEvent> programs = EpgProgramBuilder.queryProgramsLimited(pi.getUid(), "ru", time, 1);
        if (programs != null && programs.size() > 0 && programs.get(0).isOnAir(time)) {
            result = programs.get(0);
        } else {
            result = EpgEvent.forTime(time);
        }
        return result;
    }

    public EpgEvent getCurrentProgram() {
        EpgEvent result = null;
        // Returns null unless the current channel has an archive.
        if (hasArchive() && current != null) {
            result = programAt(current, getTime());
        }
        return result;
    }

    public EpgEvent nextProgram(long time) {
        EpgEvent result = null;
        ProgramItem pi = this.getCurrent();
        if (pi != null) {
            EpgEvent ececurrent = programAt(pi, time);
            // Steps to the next program by asking for the moment 1 ms after the current program
            // ends. The result is returned only if the channel is available when that program
            // starts.
            result = programAt(pi, ececurrent.getEndTime() + 1);
            if (result != null && pi.isAvailableAt(result.getStartTime())) return result;
        }
        return null;
    }

    public EpgEvent previousProgram(long time) {
        EpgEvent result = null;
        ProgramItem pi = this.getCurrent();
        if (pi != null) {
            EpgEvent curne = programAt(pi, time);
            // Steps back by asking for the moment 1 ms before the current program starts. Like
            // nextProgram, it returns null when the channel is not available at the found start
            // time.
            result = programAt(pi, curne.getStartTime() - 1);
            if (result != null && pi.isAvailableAt(result.getStartTime())) return result;
        }
        return null;
    }

}
