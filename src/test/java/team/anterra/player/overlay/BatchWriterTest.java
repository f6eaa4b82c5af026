/*
 * Fills the channel table with 1001 rows, runs the channel merge with split_playlist on, and
 * checks the virtual_playlist table it writes with one aggregate query. With batches of 500, the
 * rows arrive as 500, 500 and a final 1 written on flush, so a dropped or repeated batch would
 * change the counts.
 */
package team.anterra.player.overlay;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.requery.android.database.sqlite.SQLiteDatabase;
import team.anterra.player.BaseContentProvider;
import team.anterra.player.ChannelDatabase;
import team.anterra.player.channel.ChannelMerger;

import static org.junit.Assert.assertEquals;

/**
 * Batched writes as ChannelMerger makes them: 500 rows a batch, the rest on flush.
 */
@RunWith(RobolectricTestRunner.class)
public class BatchWriterTest {

    @Test
    public void everyMergedChannelIsWrittenOnceAcrossBatches() {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(BaseContentProvider.class, "team.halva.android.stb.home.tvplayerplus.release.base");
        // With split_playlist on, the assertion expects exactly two rows with a split id, as many
        // as the channels that share the name Same.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("split_playlist", true).commit();
        // the database helper is a singleton that outlives a test
        SQLiteDatabase db = ChannelDatabase.getInstance(context).getWritableDatabase();
        for (String table : new String[]{"channels", "channels_multidata", "epg_channels", "virtual_playlist"}) {
            db.execSQL("DELETE FROM " + table);
        }
        // One transaction around the 1001 inserts commits them together instead of once per row.
        db.beginTransaction();
        for (int i = 1; i <= 1001; i++) {
            // Ids 1 and 2 share the name Same; every other name is unique.
            db.execSQL("INSERT INTO channels (_id, name) VALUES (?, ?)", new Object[]{i, i <= 2 ? "Same" : "ch" + i});
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        new ChannelMerger(context).mergeChannels();

        Cursor c = db.rawQuery("SELECT count(*), count(DISTINCT uid_channel), sum(splitid_channel>0), min(uid_channel), max(uid_channel) FROM virtual_playlist", null);
        c.moveToFirst();
        // One string compares all five aggregates at once: 1001 rows and 1001 distinct uids
        // spanning 1 to 1001, so no channel is missing or written twice.
        assertEquals("1001 1001 2 1 1001", c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2) + " " + c.getInt(3) + " " + c.getInt(4));
        c.close();
    }
}
