/*
 * Tests the Download action on an app card's options screen against a MockWebServer that serves
 * the build's resource archive as the apk body. Each test opens the options from a plain host
 * activity through the OptionStepsTest helpers and clicks Download. It then polls WorkManager,
 * using the download url as the tag, until the work has finished, and drains the activities
 * started on the application looking for an install intent. One test gives the card a package
 * other than PACKAGE and expects no installer and a toast. The other serves a 404 first and
 * expects a failed work, then a second click that fetches again.
 */
package team.anterra.player.applications;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import team.anterra.player.ActivityMainTest;
import team.anterra.player.applications.catalog.AppCard;
import team.anterra.player.browse.OptionStepsTest;
import team.anterra.player.cards.AppItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Download on a recommended app's options: the apk is fetched by DownloadApkWork and handed to
 * the installer when it is the app's package.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadApkWorkTest {

    // an apk whose package is the player's own (aapt's package of the build)
    static final String PACKAGE = "team.halva.android.stb.home.tvplayerplus.release";

    /**
     * A new server per test, shut down after it; queued responses are served once each, in the
     * order requests arrive.
     */
    private MockWebServer server;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        ActivityMainTest.startHost();
        server = new MockWebServer();
        server.start();
        // A bare activity used as the context that cards are parsed with and that starts the
        // options screen.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static MockResponse apk() throws Exception {
        // Reads the whole archive into memory on each call, so each queued response has its own
        // body; the relative path resolves against the working directory of the test run, and the
        // file must exist there.
        return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(new File("target/resources.ap_").toPath())));
    }

    /** Opens the app's options from its card and picks Download. */
    private void download(String packageName) throws Exception {
        // org.json accepts the single-quoted JSON; the download url points at this test's server,
        // so the click's request takes the next queued response.
        AppCard card = AppCard.fromJson(host, new JSONObject("{'app-card_title':'Player','app-card_package_name':'"
                + packageName + "','app-card_download_url':'" + server.url("/player.apk") + "'}"));
        FragmentActivity options = OptionStepsTest.open(host, new AppItem(card));
        GuidedStepSupportFragment step = OptionStepsTest.step(options);
        // The click goes straight to the fragment's handler, with no view or key event in between.
        step.onGuidedActionClicked(OptionStepsTest.titled(step, "Download"));
    }

    /** The installer's intent once the work has started it, or null. */
    private static Intent waitForInstaller(long millis) throws Exception {
        // The deadline is wall-clock time, but the do-while runs the body once before checking it,
        // so waitForInstaller(0) is a single 100 ms pump followed by one scan.
        long end = System.currentTimeMillis() + millis;
        do {
            ActivityMainTest.waitFor(null, 100);
            Intent intent;
            // getNextStartedActivity consumes what it returns, so every start is looked at once
            // and non-install starts are dropped; the first install intent ends the wait.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (Intent.ACTION_INSTALL_PACKAGE.equals(intent.getAction())) {
                    return intent;
                }
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** The download's work once it has ended. */
    private WorkInfo waitForWork() throws Exception {
        String url = server.url("/player.apk").toString();
        // The work is found by its url tag; get(0) throws if nothing was enqueued under that tag,
        // so this must run after download().
        WorkInfo work = WorkManager.getInstance().getWorkInfosByTag(url).get().get(0);
        // At most 100 polls of 100 ms, about ten seconds; if the work is still unfinished then,
        // its last state is returned and the caller's assertions decide.
        for (int i = 0; i < 100 && !work.getState().isFinished(); i++) {
            ActivityMainTest.waitFor(null, 100);
            work = WorkManager.getInstance().getWorkInfosByTag(url).get().get(0);
        }
        // One more pump after the work ends, so main-thread steps that follow it, such as the
        // toast or the installer start, can run before the caller checks.
        ActivityMainTest.waitFor(null, 100);
        return work;
    }

    @Test
    public void anApkOfAnotherPackageIsNotInstalled() throws Exception {
        server.enqueue(apk());
        download("com.example.weather");
        waitForWork();
        assertNull(waitForInstaller(0));
        assertEquals("Could not install the update", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedDownloadCanBeStartedAgainAndTheApkGoesToTheInstaller() throws Exception {
        // The two responses are served in order: the first click gets the 404 and the second click
        // gets the apk.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(apk());
        download(PACKAGE);
        // the download's work ends failed; nothing is installed
        assertEquals(WorkInfo.State.FAILED, waitForWork().getState());
        assertNull(waitForInstaller(0));
        // the failed url is no longer pending, so a second click downloads it again
        download(PACKAGE);
        Intent install = waitForInstaller(10000);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Two requests show that the second click went back to the server rather than ending
        // without a fetch.
        assertEquals(2, server.getRequestCount());
    }
}
