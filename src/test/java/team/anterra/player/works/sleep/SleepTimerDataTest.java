/*
 * Runs with no active network: opens the debug settings screen, clicks the guided action with id
 * 9, and polls SleepTimerData until it holds a value. It then expects that action's description to
 * show the check's result.
 */
package team.anterra.player.works.sleep;

import android.content.Context;
import android.net.ConnectivityManager;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import team.anterra.player.ActivityMainTest;
import team.anterra.player.ui.activities.ActivitySettingsDebug;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings > Debug > network adapter: the check's result shows on the action.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepTimerDataTest {

    @Before
    public void setUp() {
        ActivityMainTest.startHost();
    }

    @Test
    public void theAdapterCheckShowsItsResultOnTheDebugScreen() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network, the check runs with no network to find.
        shadowOf(cm).setActiveNetworkInfo(null);
        FragmentActivity activity = Robolectric.buildActivity(ActivitySettingsDebug.class).setup().get();
        GuidedStepSupportFragment step = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.getSupportFragmentManager());

        step.onGuidedActionClicked(step.findActionById(9));
        // Polls for at most 100 rounds, each calling waitFor with 100, until the check posts its
        // value.
        for (int i = 0; i < 100 && SleepTimerData.getInstance().getValue() == null; i++) {
            ActivityMainTest.waitFor(null, 100);
        }
        // One more wait after the value arrives gives the action's description time to update
        // before it is read.
        ActivityMainTest.waitFor(null, 100);
        // no adapter: off, checked again in 30 s
        assertEquals("Off (30 sec)", step.findActionById(9).getDescription().toString());
    }
}
