/*
 * Shows the settings guided flow in the settings theme and forwards a caller-chosen mode through
 * the "mode" extra to SettingsFragment.newInstance. launch starts it for a result with request
 * code 102. D-pad left on the root step ends the flow with result 1001, but only once normal
 * dispatch has declined the key.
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
import team.anterra.player.settings2.BaseGuidedFragment;
import team.anterra.player.settings2.SettingsFragment;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class ActivitySettings extends BaseActivity {

    BaseGuidedFragment settingsFragment;

    public static void launch(Activity activity, int mode) {
        Intent intent = new Intent(activity, ActivitySettings.class);
        intent.putExtra("mode", mode);
        // The caller's onActivityResult sees request code 102. The fade below covers versions
        // without scene transitions.
        activity.startActivityForResult(intent, 102, ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Super runs first, so left closes the flow only when no view or step consumed the key.
        boolean dispatch = super.dispatchKeyEvent(event);
        if (!dispatch) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                FragmentManager fm = getSupportFragmentManager();
                if (fm != null) {
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_BACK:
                            // Back gets no extra handling here; the method returns whatever super
                            // reported.
                            break;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            if (fm.getBackStackEntryCount() == 0) {
                                // Marking the event consumed stops any further handling of this
                                // left press while the flow is closing.
                                dispatch = true;
                                setResult(1001);
                                GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fm).finishGuidedStepSupportFragments();
                            }
                            break;
                    }
                }
            }
        }
        return dispatch;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        int theme = ThemeUtils.resolveThemeResourceId(this, R.attr.styleSettings, R.style.Theme_Base_Settings_Transparent);
        setTheme(theme);
        super.onCreate(savedInstanceState);
        // Mode 100 is used when the caller sent no "mode" extra.
        int mode = getIntent().getIntExtra("mode", 100);
        settingsFragment = SettingsFragment.newInstance(mode);
        // Added as root, so the back stack stays empty until the settings step pushes another
        // step.
        GuidedStepSupportFragment.addAsRoot(this, settingsFragment, android.R.id.content);
    }
}
