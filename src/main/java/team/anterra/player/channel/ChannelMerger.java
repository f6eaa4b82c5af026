/*
 * Groups the rows of the channels table into merge groups and stores the result in the virtual
 * playlist. mergeChannels seeds every channel uid with group 0. When the split-playlist setting is
 * on, it then runs a fixed series of SQL matchers, and each pair of uids they return goes through
 * link. Finally saveGroups replaces the whole virtual playlist with one row per uid. A second
 * mergeChannels call on the same object resets every group to 0, but group numbers keep counting
 * from where the first pass stopped.
 */
package team.anterra.player.channel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;
import java.util.Map;

import team.anterra.player.BaseContentProvider;
import team.anterra.player.ChannelDatabase;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.overlay.BatchWriter;

public class ChannelMerger {

    Context ctx;
    SQLiteDatabase db;

    public ChannelMerger(Context context) {
        ctx = context;
        groupIds = new LinkedHashMap<>();
        nextGroupId = 1L;
        // Every query here reads through this handle, while all writes go through the content
        // resolver instead.
        db = ChannelDatabase.getInstance(ctx).getReadableDatabase();
    }

    /**
     * Maps channel uid to group number, where 0 means ungrouped. Its insertion order, ascending
     * uid from mergeChannels, is the order in which saveGroups writes rows.
     */
    LinkedHashMap<Long, Long> groupIds;
    /**
     * Starts at 1 so that 0 stays free to mean "no group".
     */
    Long nextGroupId;

    /**
     * Expects the first two result columns to be channel uids and links each row's pair. A query
     * with no rows links nothing.
     */
    private void runQuery(String sql) {
        Cursor c = db.rawQuery(sql, null, null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            Long id = c.getLong(0);
            Long otherId = c.getLong(1);
            link(id, otherId);
            c.moveToNext();
        }
        c.close();
    }

    /**
     * Pairs channels whose 'I' entries in channels_multidata hold the same value, from two
     * distinct multidata rows, when both channels belong to the same EPG source.
     */
    private void linkByIdentifier() {
        String sql = "SELECT c1.uid_channel, c2.uid_channel FROM channels_multidata c1, channels ch1, channels_multidata c2, channels ch2 " +
                "WHERE c1.value=c2.value " +
                "AND c1._id<>c2._id " +
                "AND c1.field_type='I' " +
                "AND c2.field_type='I' " +
                "AND ch1._id=c1.uid_channel " +
                "AND ch2._id=c2.uid_channel " +
                "AND ch1.id_epgsource=ch2.id_epgsource";
        runQuery(sql);
    }

    private void linkByNameAndEpg() {
        // 1) merge by EPG
        String sql = "SELECT c._id, temp.uid_channel FROM channels c, channels_multidata cm, " +
                "(SELECT cm.uid_channel, ce.name, c.id_epgsource FROM channels c, channels_multidata cm, epg_channels ce " +
                "WHERE c._id=cm.uid_channel AND cm.field_type='I' AND " +
                "cm.value=ce.id_epgchannel) temp " +
                "WHERE c._id=cm.uid_channel AND " +
                "cm.field_type='N' AND " +
                "cm.value=temp.name AND " +
                "c._id<>temp.uid_channel AND " +
                "c.id_epgsource=temp.id_epgsource";

        runQuery(sql);

        // Same match as above, but compares the channel's own name column instead of its 'N'
        // entries.
        sql = "SELECT c._id,temp.uid_channel FROM channels c, (SELECT cm.uid_channel, ce.name, c.id_epgsource FROM channels c, channels_multidata cm, epg_channels ce " +
                "WHERE c._id=cm.uid_channel AND cm.field_type='I' AND " +
                "cm.value=ce.id_epgchannel) temp WHERE " +
                "c.name=temp.name AND " +
                "c._id<>temp.uid_channel AND " +
                "c.id_epgsource=temp.id_epgsource";

        runQuery(sql);

        // 2) merge by epg
        sql = "SELECT c._id, ce.id_epgchannel FROM channels c, epg_channels ce WHERE c.name_low=ce.name " +
                "UNION " +
                "SELECT c._id, ce.id_epgchannel FROM channels c, epg_channels ce, channels_multidata cm " +
                "WHERE cm.value=ce.name AND cm.uid_channel=c._id AND cm.field_type='N' ORDER BY 2";

        Cursor c = db.rawQuery(sql, null, null);
        c.moveToFirst();
        Long id = -1L;
        String name = "";
        Long prevId = id;
        String prevName = name;
        // Links each row to the row before it when both carry the same EPG channel id, which gives
        // a chain within each run. For rows (3,x), (8,x), (11,x), (5,y) this calls link(3,8) and
        // link(8,11), and 5 stays alone. The starting value of -1 keeps the first row from
        // linking.
        while (!c.isAfterLast()) {
            id = c.getLong(0);
            name = c.getString(1);
            if (id > -1 && prevId > -1 && prevName.equals(name)) link(prevId, id);
            prevId = id;
            prevName = name;
            c.moveToNext();
        }
        if (id > -1 && prevId > -1 && prevName.equals(name)) link(prevId, id);

        c.close();
    }

    /**
     * Links channels that share an 'N' value, taken from two different multidata rows.
     */
    private void linkByNameValue() {
        String sql = "SELECT c1.uid_channel, c2.uid_channel FROM channels_multidata c1, channels_multidata c2 " +
                "WHERE c1.value=c2.value " +
                "AND c1._id<>c2._id " +
                "AND c1.field_type='N' AND c2.field_type='N'";

        runQuery(sql);
        // existing names

        sql = "SELECT c._id, cm.uid_channel FROM channels c, channels_multidata cm " +
                "WHERE c.name_low=cm.value AND cm.field_type='N' AND c._id<>cm.uid_channel";

        runQuery(sql);

    }

    private void linkByChannelName() {
        // Each matching pair comes back in both orders, (a,b) and (b,a), and link treats the
        // second as a no-op.
        String sql = "SELECT c1._id, c2._id FROM channels c1, channels c2 WHERE c1.name=c2.name AND c1._id<>c2._id";
        runQuery(sql);
    }

    /**
     * A pair of ungrouped uids opens a new group. If only one uid is grouped, the other joins that
     * group. If both are already grouped, nothing changes, even when the groups differ. For
     * example, link(5,7) on fresh uids puts both in group 1 and sets the counter to 2. A later
     * link(7,9) then puts 9 into group 1.
     */
    public void link(Long id1, Long id2) {
        if (id1 == id2) return;

        Long group1 = groupIds.get(id1);
        Long group2 = groupIds.get(id2);

        boolean single1 = group1 == null || group1 == 0;
        boolean single2 = group2 == null || group2 == 0;

        if (single1 && single2) {
            groupIds.put(id1, nextGroupId);
            groupIds.put(id2, nextGroupId);
            nextGroupId = nextGroupId + 1;
        } else if (single1 || single2) {
            if (single1) {
                groupIds.put(id1, group2);
            } else {
                groupIds.put(id2, group1);
            }
        }
    }

    public boolean hasEpgChannels() {
        String sql = "SELECT count(*) FROM epg_channels";
        Cursor c = db.rawQuery(sql, null, null);
        // Returns false both when the count is 0 and when the cursor has no row.
        boolean result = c.moveToFirst() && c.getInt(0) > 0;
        c.close();
        return result;
    }

    public void saveGroups() {
        // remove old
        ctx.getContentResolver().delete(BaseContentProvider.VIRTUAL_PLAYLIST_URI, null, null);

        // save new
        BatchWriter batchWriter = new BatchWriter(500);
        batchWriter.setCallback(new BatchWriter.Callback(){

            @Override
            public void onBatch(Object destination, ContentValues[] values) {
                Uri u = (Uri)destination;
                ctx.getContentResolver().bulkInsert(u, values);
            }

        });

        // Writes one row per seeded uid. Ungrouped channels are stored with splitid_channel 0.
        for (Map.Entry<Long, Long> e : groupIds.entrySet()) {
            Long id = e.getKey();
            Long group = e.getValue();
            ContentValues cv = new ContentValues();
            cv.put("uid_channel", id);
            cv.put("splitid_channel", group);
            batchWriter.add(BaseContentProvider.VIRTUAL_PLAYLIST_URI, cv);
        }
        // Called after the loop so that rows added since the last full batch of 500 are also
        // written.
        batchWriter.flush();
    }

    public void mergeChannels() {
        // link channels into groups
        // read list of uids
        Cursor c = db.rawQuery("SELECT _id FROM channels ORDER BY 1", null, null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            // The 0 entries make sure that channels no matcher touches are still saved.
            groupIds.put(c.getLong(0), 0L);
            c.moveToNext();
        }
        c.close();
        // The matchers run in priority order, because link never moves a uid that already has a
        // group. With the setting off, every channel is saved with group 0.
        if (SettingsPrefs.isSplitPlaylist(ctx)) {
            // link by epg channel id
            linkByIdentifier();

            if (hasEpgChannels()) {
                // link by epg and name compare
                // link by name compare
                linkByNameAndEpg();

                linkByNameValue();

            }
            // link by name compare
            linkByChannelName();

        }

        // save
        saveGroups();
    }

}
