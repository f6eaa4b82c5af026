/*
 * Builds the licence activity through its full setup and checks that its content view got at least
 * one child, that is, that a layout was set.
 */
package team.anterra.player.ui.activities;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ActivityLicenceTest {

    @Test
    public void opensWithTheLicenceLayout() {
        ActivityLicence activity = Robolectric.buildActivity(ActivityLicence.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildCount() > 0);
    }
}
