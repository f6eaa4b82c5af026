/*
 * Checks the programme times and texts built by EpgEvent, and the time zone label from
 * SettingsPrefs, under the "time_timezone" preference. T0 is an instant on a whole UTC hour, and
 * programme and empty-slot times are checked as they shift in Asia/Kolkata (GMT+05:30). Further
 * assertions cover labels for other zones, and which empty parts the programme lines leave out.
 */
package team.anterra.player.util;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import team.anterra.player.SettingsPrefs;
import team.anterra.player.epg.EpgEvent;
import team.halva.android.stb.home.tvplayerplus.release.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Times and texts the screens show for a programme and for the time zone setting, through
 * EpgEvent and SettingsPrefs.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest {

    // 2024-01-01 10:00 UTC
    private static final long T0 = 1704103200000L;
    /**
     * One hour in milliseconds; HOUR / 2 and HOUR / 4 give the half-hour and quarter-hour steps
     * used below.
     */
    private static final long HOUR = 3600000L;

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Stores the zone id in the default preferences with commit(), so the next EpgEvent or
     * SettingsPrefs call already sees it.
     */
    private void setZone(String zone) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("time_timezone", zone).commit();
    }

    @Test
    public void programmeTimesAndEmptySlotsFollowTheChosenZone() {
        setZone("Asia/Kolkata");
        EpgEvent event = new EpgEvent(1L, "c1", T0, T0 + HOUR + HOUR / 2);
        // At +05:30, 10:00 UTC is 15:30 local, and 90 minutes later is 17:00.
        assertEquals("01.01.2024 • 15:30 - 17:00", event.getTimeInfo());

        // without a guide the hour holding the time is shown, counted from the local midnight
        EpgEvent slot = EpgEvent.forTime(T0 + HOUR / 4);
        // T0 + 15 min is 15:45 in Kolkata; its hour runs from 15:00 to 16:00 local, which is 09:30
        // to 10:30 UTC, so T0 - 30 min and T0 + 30 min.
        assertEquals(T0 - HOUR / 2, slot.getStartTime().longValue());
        assertEquals(T0 + HOUR / 2, slot.getEndTime().longValue());
    }

    @Test
    public void zoneLabelShowsTheOffset() {
        // With no zone stored, the label is the "def" string; once a zone is set, it ends with
        // that zone's GMT offset.
        assertEquals(context.getString(R.string.def), SettingsPrefs.getTimeZoneLabel(context));
        setZone("Asia/Kolkata");
        assertTrue(SettingsPrefs.getTimeZoneLabel(context).endsWith(" GMT+05:30"));
        setZone("America/Caracas");
        assertTrue(SettingsPrefs.getTimeZoneLabel(context).endsWith(" GMT-04:00"));
    }

    @Test
    public void programmeLinesLeaveOutEmptyParts() {
        EpgEvent event = new EpgEvent(1L, "c1", T0, T0 + HOUR);
        event.setTitle("", "Film");
        event.seriesTitle.setValue("", "Show");
        event.season.setValue("", "2");
        event.duration.setValue("", "90");
        // Series title and season are joined as "Show, Season 2"; with no description, the full
        // info is only the duration with " min".
        assertEquals("Show, Season 2", event.getSeriesLabel(context));
        assertEquals("90 min", event.getFullInfo());
        // With no original title, the original line is only the title.
        assertEquals("Film", event.getOriginalLine());

        event.setDescription("", "Daily");
        event.originalTitle.setValue("", "Das Film");
        // A description comes before the duration, joined by " • ", and an original title is added
        // after the title with " / ".
        assertEquals("Daily • 90 min", event.getFullInfo());
        assertEquals("Film / Das Film", event.getOriginalLine());
    }
}
