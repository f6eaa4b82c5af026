/*
 * Registers UCContentProvider under its AUTHORITY with Robolectric and calls it through the
 * application's ContentResolver. One test bulk-inserts rows into the diction, language and
 * diction-data tables, then queries one channel's localized fields in one language. The other
 * checks that a path the provider does not know inserts and deletes nothing.
 */
package team.anterra.player.universalchannels;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UCContentProviderTest {

    /**
     * Taken from the application after the provider is registered in setUp, so its calls reach the
     * UCContentProvider instance for that authority.
     */
    private ContentResolver resolver;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(UCContentProvider.class, UCContentProvider.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Takes alternating key and value arguments, so an odd count fails on pairs[i + 1]; every
     * value is stored as a String, so 7 goes in as "7".
     */
    private static ContentValues values(Object... pairs) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            cv.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return cv;
    }

    @Test
    public void rowsInsertedInBulkAreReadBackThroughDictionDataChannel() {
        // bulkInsert returns the number of rows stored: 2 for the diction table, 1 for the
        // language table and 2 for the diction-data table.
        assertEquals(2, resolver.bulkInsert(UCContentProvider.DICTION_CONTENT_URI, new ContentValues[]{
                values("diction_type", 1, "diction_id", 7, "lang", "en", "value", "News"),
                values("diction_type", 1, "diction_id", 7, "lang", "de", "value", "Nachrichten")}));
        assertEquals(1, resolver.bulkInsert(UCContentProvider.LANGUAGE_CONTENT_URI, new ContentValues[]{
                values("id", 2, "name", "English")}));
        assertEquals(2, resolver.bulkInsert(UCContentProvider.DICTION_DATA_CONTENT_URI, new ContentValues[]{
                values("baseid_channel", "ch_one", "field_type", 3, "diction_type", 1, "diction_id", 7),
                // diction type 0 names a row of the language table
                values("baseid_channel", "ch_one", "field_type", 4, "diction_type", 0, "diction_id", 2)}));

        // The selection arguments are the channel's base id and the language; columns 0, 1 and 2
        // are read as field type, diction id and value.
        Cursor cursor = resolver.query(UCContentProvider.DICTION_DATA_CHANNEL_URI, null, null,
                new String[]{"ch_one", "de"}, null);
        assertTrue(cursor.moveToFirst());
        // Field 3 points to diction type 1, id 7, and with language "de" it resolves to
        // "Nachrichten", not the "en" row.
        assertEquals(3, cursor.getInt(0));
        assertEquals(7, cursor.getInt(1));
        assertEquals("Nachrichten", cursor.getString(2));
        // the language row is the requested channel's own
        assertTrue(cursor.moveToNext());
        // Field 4 has diction type 0, so id 2 is looked up in the language table and gives
        // "English", even though the query asked for "de".
        assertEquals(4, cursor.getInt(0));
        assertEquals("English", cursor.getString(2));
        assertFalse(cursor.moveToNext());
        cursor.close();

        cursor = resolver.query(UCContentProvider.DICTION_DATA_CHANNEL_URI, null, null,
                new String[]{"ch_two", "de"}, null);
        // "ch_two" has no diction-data rows, so the query returns an empty cursor.
        assertEquals(0, cursor.getCount());
        cursor.close();
    }

    @Test
    public void unknownPathIsNotATable() {
        Uri unknown = Uri.parse("content://" + UCContentProvider.AUTHORITY + "/unknown");
        // For an unmatched path, both bulkInsert and delete report 0 rows.
        assertEquals(0, resolver.bulkInsert(unknown, new ContentValues[]{values("a", 1)}));
        assertEquals(0, resolver.delete(unknown, null, null));
    }
}
