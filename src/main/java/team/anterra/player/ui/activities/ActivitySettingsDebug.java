/*
 * Shows the debug settings guided step, titled with the setting_title string, as the root of the
 * content view in the settings theme. launch starts it for a result with request code 106. D-pad
 * left is checked before normal dispatch: on the root step it ends the flow with result 1001, and
 * every other key goes to super.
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
import team.anterra.player.settings2.DebugSettingsFragment;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class ActivitySettingsDebug extends BaseActivity {

    GuidedStepSupportFragment fragment;

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, ActivitySettingsDebug.class);
        // Request code 106 comes back in the caller's onActivityResult. The fade below stands in
        // for scene transitions before Lollipop.
        activity.startActivityForResult(intent, 106, ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        FragmentManager fm = getSupportFragmentManager();
        // Only key-down is inspected, so the key-up of a left press still reaches super.
        if(fm!=null && event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Zero entries means the root step added in onCreate is showing.
                    if(fm.getBackStackEntryCount() == 0) {
                        setResult(1001);
                        GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fm).finishGuidedStepSupportFragments();
                        // Returning without super keeps the press from reaching the step's views.
                        return true;
                    }
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        int theme = ThemeUtils.resolveThemeResourceId(this, R.attr.styleSettings, R.style.Theme_Base_Settings_Transparent);
        setTheme(theme);
        super.onCreate(savedInstanceState);
        // The title is resolved here from the activity's resources and passed to the step as a
        // plain string.
        fragment = DebugSettingsFragment.newInstance(getString(R.string.setting_title));
        GuidedStepSupportFragment.addAsRoot(this, fragment, android.R.id.content);
    }
}
