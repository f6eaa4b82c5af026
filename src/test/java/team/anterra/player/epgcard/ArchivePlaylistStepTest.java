/*
 * Drives the sources settings activity from the source list into the archive playlist picker and
 * checks that it offers only the user playlist that has no archive. It then picks that playlist
 * and checks the archive settings step it opens. setUp starts the host, adds one user playlist,
 * turns on the upper_case preference and inserts a second playlist row that carries a flussonic
 * catchup type. step and click settle the main looper around each click, so the step they read is
 * the one the last click produced.
 */
package team.anterra.player.epgcard;

import android.content.ContentValues;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import team.anterra.player.ActivityMainTest;
import team.anterra.player.ChannelDatabase;
import team.anterra.player.settings2.CatchupSourcesFragment;
import team.anterra.player.ui.activities.ActivitySettingsSources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Settings > Sources > Archive > add archive: the playlists without an archive to pick from.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ArchivePlaylistStepTest {

    /**
     * Set by the test before step or click is used; both read the current step from this
     * activity's fragment manager.
     */
    private FragmentActivity activity;

    @Before
    public void setUp() {
        ActivityMainTest.startHost();
        ActivityMainTest.addUserPlaylist("http://localhost/playlist.m3u");
        // commit writes the preference synchronously, so it is in place before any screen reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("upper_case", true).commit();
        // a playlist that has its own archive is not offered
        ContentValues cv = new ContentValues();
        cv.put("name", "With archive");
        cv.put("url", "http://localhost/archive.m3u");
        cv.put("type", "P");
        cv.put("enable", 1);
        cv.put("id_source", 2);
        cv.put("catchup_type", "flussonic");
        ChannelDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("sources", null, cv);
    }

    private GuidedStepSupportFragment step() {
        // Pending fragment transactions run only when the looper idles, so the current step is
        // read after idling.
        ShadowLooper.idleMainLooper();
        return GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.getSupportFragmentManager());
    }

    private void click(long id) {
        GuidedStepSupportFragment step = step();
        // Calls the click handler directly instead of sending keys. The id must exist, otherwise a
        // null action is passed on.
        step.onGuidedActionClicked(step.findActionById(id));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches the tree depth-first for the first TextView whose whole text equals text. It
     * returns null when nothing matches, which is how the test checks that a button is absent.
     */
    private static TextView textView(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = textView(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void listsThePlaylistsAndThePickedOneOpensItsArchiveSettings() throws Exception {
        activity = Robolectric.buildActivity(ActivitySettingsSources.class).setup().get();
        click(3);
        click(2147483646L);
        GuidedStepSupportFragment step = step();
        assertTrue(step instanceof ArchivePlaylistStep);
        ActivityMainTest.screenshot(activity, "archiveplaylist");
        // Action 0 is the user playlist, titled Local with its URL as the description. Action 1
        // does not exist, so the With archive row is not offered.
        assertEquals("Local", step.findActionById(0).getTitle().toString());
        assertEquals("http://localhost/playlist.m3u", step.findActionById(0).getDescription().toString());
        assertNull(step.findActionById(1));

        // Picking the playlist replaces the picker with the archive settings step for that
        // playlist.
        click(0);
        assertTrue(step() instanceof CatchupSourcesFragment.SourceCatchupFragment);
        // a new archive offers Apply only, its button upper-cased as the setting asks
        TextView apply = textView(activity.getWindow().getDecorView(), "Apply");
        assertTrue(apply.isAllCaps());
        assertNull(textView(activity.getWindow().getDecorView(), "Delete"));
    }
}
