/*
 * Shows the info guided step from InfoFragment.newInstance as the root of the content view in the
 * settings theme. launch starts it for a result with request code 106. D-pad left on the root step
 * is caught before normal dispatch and ends the flow with result 1001; other keys go to super.
 */
package team.anterra.player.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.FragmentManager;
import android.view.KeyEvent;

import team.anterra.player.ThemeUtils;
import team.anterra.player.settings2.InfoFragment;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class ActivitySettingsInfo extends BaseActivity {

    GuidedStepSupportFragment fragment;

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, ActivitySettingsInfo.class);
        // The caller's onActivityResult receives request code 106. The fade below covers versions
        // without scene transitions.
        activity.startActivityForResult(intent, 106, ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        FragmentManager fm = getSupportFragmentManager();
        // Key-ups skip the check, so only the down press of left can close the flow.
        if(fm!=null && event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if(fm.getBackStackEntryCount() == 0) {
                        setResult(1001);
                        GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fm).finishGuidedStepSupportFragments();
                        // Consumed here, so super and the step's views never see this press.
                        return true;
                    }
                    break;
            }
        }
        // Back, key-ups and left on a pushed step take default dispatch.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        int theme = ThemeUtils.resolveThemeResourceId(this, R.attr.styleSettings, R.style.Theme_Base_Settings_Transparent);
        // The theme is set before super.onCreate so it applies before the step's views are
        // inflated.
        setTheme(theme);
        super.onCreate(savedInstanceState);
        fragment = InfoFragment.newInstance();
        GuidedStepSupportFragment.addAsRoot(this, fragment, android.R.id.content);
    }
}
