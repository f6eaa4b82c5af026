package team.anterra.player.ui.activities;

import android.content.Context;
import androidx.fragment.app.FragmentActivity;

import team.anterra.player.util.DeviceInfo;
import team.anterra.player.util.LocaleWrapper;

/**
 * Base of the settings and option screens: they run in the app's language and, like the modals,
 * hide the system bars again whenever they get focus.
 */
public class BaseActivity extends FragmentActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping before attach makes every resource this screen loads resolve in the app's
        // language.
        super.attachBaseContext(LocaleWrapper.wrap(newBase));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The bars come back after dialogs or other windows, so they are hidden again each time
        // focus returns.
        if (hasFocus) {
            DeviceInfo.hideSystemUi(this);
        }
    }
}
