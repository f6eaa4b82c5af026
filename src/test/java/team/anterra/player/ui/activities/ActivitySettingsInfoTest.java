/*
 * Robolectric tests drive the settings info screen on a landscape television configuration. Each
 * test starts the host and opens the info activity from the intent the host records. It then
 * clicks actions by id with helpers from ActivitySettingsTest and reads the current guided step.
 * The tests cover the version row, developer rows unlocked by repeated taps, storage figures and a
 * playlist connection check against a local HTTP server.
 */
package team.anterra.player.ui.activities;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Paths;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import team.anterra.player.ActivityMainTest;
import team.anterra.player.settings2.BuildInfoFragment;
import team.anterra.player.settings2.ConnectionCheckFragment;
import team.anterra.player.util.DeviceInfo;
import team.anterra.player.util.StringUtils;
import team.anterra.player.works.sleep.SleepModeData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static team.anterra.player.ui.activities.ActivitySettingsTest.click;
import static team.anterra.player.ui.activities.ActivitySettingsTest.step;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ActivitySettingsInfoTest {

    @Before
    public void setUp() {
        // Runs before every test, because openInfo launches from ActivitySettingsTest.host().
        ActivityMainTest.startHost();
    }

    private FragmentActivity openInfo() throws Exception {
        FragmentActivity host = ActivitySettingsTest.host();
        ActivitySettingsInfo.launch(host);
        // Under Robolectric, launch only records the intent on the host's shadow, so it is read
        // back here and the info activity is built from it.
        return ActivitySettingsTest.start(ActivitySettingsInfo.class, shadowOf(host).getNextStartedActivity()).get();
    }

    @Test
    public void infoShowsTheVersion() throws Exception {
        FragmentActivity screen = openInfo();
        assertEquals(DeviceInfo.getVersionName(), step(screen).findActionById(5).getDescription().toString());
    }

    @Test
    public void fiveQuickTapsOnTheVersionOpenTheDeveloperRows() throws Exception {
        FragmentActivity screen = openInfo();
        // Action 18 must be absent before the taps, so the test proves that the taps reveal it.
        assertNull(step(screen).findActionById(18));
        // Clicks action 5 five times with no delay, and action 5 holds the version text.
        for (int i = 0; i < 5; i++) {
            click(screen, 5);
        }
        click(screen, 18);
        assertTrue(step(screen) instanceof BuildInfoFragment);
        click(screen, 20);
        String text = step(screen).getGuidanceStylist().getDescriptionView().getText().toString();
        assertTrue(text, text.contains("STANDARD DECODERS: Activated"));
    }

    @Test
    public void freeMemoryReportsTheInternalStorageOnItsRow() throws Exception {
        // external storage on another volume than the app's files
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/dev/shm"));
        FragmentActivity screen = openInfo();
        click(screen, 13);
        click(screen, 1);
        File files = screen.getFilesDir();
        // Index 1 is the second action of the step reached via actions 13 then 1. Its description
        // must end with the total space of the volume holding getFilesDir().
        String internal = step(screen).getActions().get(1).getDescription().toString();
        assertTrue(internal, internal.endsWith(" / " + StringUtils.formatBytes(files.getTotalSpace())));
    }

    @Test
    public void connectionCheckReportsEachPlaylistAsLoadedOrNot() throws Exception {
        MockWebServer server = new MockWebServer();
        // MockWebServer hands out queued responses in arrival order, not by path, so one request
        // gets a minimal M3U body and the other gets a 404.
        server.enqueue(new MockResponse().setBody("#EXTM3U\n"));
        server.enqueue(new MockResponse().setResponseCode(404));
        server.start();
        ActivityMainTest.addUserPlaylist(server.url("/good.m3u").toString());
        ActivityMainTest.addUserPlaylist(server.url("/missing.m3u").toString(), 2);
        // the main screen sets the connection state when it starts
        SleepModeData.applyPreference(RuntimeEnvironment.getApplication());
        FragmentActivity screen = openInfo();
        click(screen, 16);
        assertTrue(step(screen) instanceof ConnectionCheckFragment);
        click(screen, 6);
        String text = "";
        long end = System.currentTimeMillis() + 5000;
        // Polls every 100 ms for up to five seconds until both requests have arrived and the 404
        // appears. On timeout it breaks, and the asserts report the last text read.
        while (server.getRequestCount() < 2 || !text.contains("404")) {
            if (System.currentTimeMillis() > end) break;
            ActivityMainTest.waitFor(null, 100);
            text = step(screen).getGuidanceStylist().getDescriptionView().getText().toString();
        }
        // Shuts down before the asserts, so a failed assert cannot leave the server running.
        server.shutdown();
        assertTrue(text, text.contains(": Ok"));
        assertTrue(text, text.contains("404"));
    }
}
