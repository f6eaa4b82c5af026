/*
 * Hosts the clear-data guided step from ClearDataFragment.newInstance as the root of the content
 * view, in the settings theme. D-pad left on the root step is caught before normal dispatch and
 * ends the flow with result 1001. Every other key goes to super.
 */
package team.anterra.player.ui.activities;

import android.os.Bundle;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.fragment.app.FragmentManager;
import android.view.KeyEvent;

import team.anterra.player.ThemeUtils;
import team.anterra.player.settings2.ClearDataFragment;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class ActivitySettingsClear extends BaseActivity {

    GuidedStepSupportFragment fragment;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        FragmentManager fm = getSupportFragmentManager();
        if(fm!=null && event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // addAsRoot leaves the back stack empty, so this holds until the step pushes
                    // another one.
                    if(fm.getBackStackEntryCount() == 0) {
                        setResult(1001);
                        GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fm).finishGuidedStepSupportFragments();
                        // Returning true without calling super keeps the press from reaching the
                        // step's views.
                        return true;
                    }
                    break;
            }
        }
        // Key-ups, back and left on a pushed step all take normal dispatch.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        int theme = ThemeUtils.resolveThemeResourceId(this, R.attr.styleSettings, R.style.Theme_Base_Settings_Transparent);
        setTheme(theme);
        super.onCreate(savedInstanceState);
        fragment = ClearDataFragment.newInstance();
        GuidedStepSupportFragment.addAsRoot(this, fragment, android.R.id.content);
    }
}
