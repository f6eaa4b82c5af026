/*
 * Hosts the account guided step built by AccountFragment.newInstance as the root of the content
 * view, in the settings theme. launch starts it for a result with request code 106. Unlike
 * ActivitySettings, this class checks d-pad left before normal dispatch, so on the root step it
 * closes the flow with result 1001 even if a view would have taken the key.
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
import team.anterra.player.screens.browse.settings.AccountFragment;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class ActivitySettingsAccount extends BaseActivity {

    GuidedStepSupportFragment fragment;

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, ActivitySettingsAccount.class);
        activity.startActivityForResult(intent, 106, ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        FragmentManager fm = getSupportFragmentManager();
        // Only key-down is checked; the matching key-up goes through super as usual.
        if (fm != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (fm.getBackStackEntryCount() == 0) {
                        setResult(1001);
                        GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fm).finishGuidedStepSupportFragments();
                        // Returning early skips super, so the step's views never see this left
                        // press.
                        return true;
                    }
                    break;
            }
        }
        // Back, left on a pushed step, key-ups and all other keys get default dispatch.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the views the step inflates.
        int theme = ThemeUtils.resolveThemeResourceId(this, R.attr.styleSettings, R.style.Theme_Base_Settings_Transparent);
        setTheme(theme);
        super.onCreate(savedInstanceState);
        fragment = AccountFragment.newInstance();
        GuidedStepSupportFragment.addAsRoot(this, fragment, android.R.id.content);
    }
}
