/*
 * Each test empties the source tables, inserts rows with an enable flag and a period in seconds,
 * and sets the refresh setting through SettingsPrefs. It then asserts what getRefreshPeriod
 * returns: the smaller of the setting and the enabled rows' periods, or 86400 when the setting is
 * 0 and no rows exist.
 */
package team.anterra.player.works;

import android.content.ContentValues;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.requery.android.database.sqlite.SQLiteDatabase;
import team.anterra.player.ChannelDatabase;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.epg.EpgDatabase;
import team.anterra.player.settings2.RefreshSettingsFragment;

import static org.junit.Assert.assertEquals;

// The refresh period from settings and the sources' own periods cap each other
@RunWith(RobolectricTestRunner.class)
public class RefreshPeriodTest {

    private Context context;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class,
                "team.halva.android.stb.home.tvplayerplus.release.androidx-startup");
        context = RuntimeEnvironment.getApplication();
        // The tables are emptied first so that no row inserted before this test can lower the
        // minimum being checked.
        ChannelDatabase.getInstance(context).getWritableDatabase().execSQL("DELETE FROM sources");
        EpgDatabase.getInstance(context).getWritableDatabase().execSQL("DELETE FROM epgsources");
    }

    private static void addSource(SQLiteDatabase db, String table, String type, int enable, int seconds) {
        ContentValues cv = new ContentValues();
        cv.put("type", type);
        cv.put("enable", enable);
        // refreshDescription holds the source's period in seconds.
        cv.put("refreshDescription", seconds);
        db.insert(table, null, cv);
    }

    @Test
    public void epgPeriodIsTheSmallerOfEnabledSourcesAndSetting() {
        SQLiteDatabase db = EpgDatabase.getInstance(context).getWritableDatabase();
        addSource(db, "epgsources", "", 1, 7200);
        // This row is disabled, so its 600 s must not count; if it did, the result would be 600.
        addSource(db, "epgsources", "", 0, 600);
        SettingsPrefs.setEpgsRefresh(context, 3 * 3600);
        // The setting is 10800 s, which is above the enabled source's 7200, so 7200 wins.
        assertEquals(7200, EpgCheckerWork.getRefreshPeriod());
        SettingsPrefs.setEpgsRefresh(context, 3600);
        assertEquals(3600, EpgCheckerWork.getRefreshPeriod());
        // A setting of 3600 s is reported as a 1-hour interval.
        assertEquals(1, RefreshSettingsFragment.getEpgIntervalHours(context));
    }

    @Test
    public void playlistPeriodCountsOnlyEnabledPlaylistsAndFallsBackToADay() {
        SettingsPrefs.setPlaylistsRefresh(context, 0);
        // A setting of 0 with no sources falls back to 86400 s, which is one day.
        assertEquals(86400, PlaylistCheckerWork.getRefreshPeriod());
        SQLiteDatabase db = ChannelDatabase.getInstance(context).getWritableDatabase();
        addSource(db, "sources", "P", 1, 7200);
        addSource(db, "sources", "PO", 0, 300);
        // Both the enabled A row at 600 s and the disabled PO row at 300 s must be left out, so
        // the minimum stays at the P row's 7200.
        addSource(db, "sources", "A", 1, 600);
        SettingsPrefs.setPlaylistsRefresh(context, 3 * 3600);
        assertEquals(7200, PlaylistCheckerWork.getRefreshPeriod());
    }
}
