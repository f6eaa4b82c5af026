package team.anterra.player.ui.activities;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import team.anterra.player.ActivityMainTest;
import team.halva.android.stb.home.tvplayerplus.release.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static team.anterra.player.ui.activities.ActivitySettingsTest.click;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ActivitySettingsDebugTest {

    @Before
    public void setUp() {
        ActivityMainTest.startHost();
    }

    private static void press(FragmentActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void keyCodesShowsEachKeyPressedAndAConfirmTwiceClears() throws Exception {
        FragmentActivity host = ActivitySettingsTest.host();
        ActivitySettingsDebug.launch(host);
        FragmentActivity debug = ActivitySettingsTest.start(ActivitySettingsDebug.class,
                shadowOf(host).getNextStartedActivity()).get();
        click(debug, 7);
        Intent intent = shadowOf(debug).getNextStartedActivity();
        FragmentActivity keys = ActivitySettingsTest.start(ActivityKeycodes.class, intent).get();
        TextView current = keys.findViewById(R.id.cur_code);
        TextView history = keys.findViewById(R.id.codes);
        assertEquals("Press a key", current.getText().toString());
        ActivityMainTest.screenshot(keys, "settings_keycodes");

        press(keys, KeyEvent.KEYCODE_DPAD_UP);
        press(keys, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("23", current.getText().toString());
        assertEquals("(19) (23) ", history.getText().toString());
        press(keys, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("", history.getText().toString());

        // back is logged once, the second back closes the screen
        press(keys, KeyEvent.KEYCODE_BACK);
        assertFalse(keys.isFinishing());
        press(keys, KeyEvent.KEYCODE_BACK);
        assertTrue(keys.isFinishing());
    }
}
