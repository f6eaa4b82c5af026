/*
 * Shows the contact guided step as the root of the content view and is started for a result with
 * request code 106. Keys are handled in onKeyDown, which only sees presses that the window and
 * views did not consume. Of those, the fragment's handleKeyEvent gets the first try, and then
 * d-pad left on the root step ends the flow with result 1001.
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

import team.anterra.player.ContentLoader;
import team.anterra.player.ThemeUtils;
import team.anterra.player.screens.browse.settings.ContactFragment;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class ActivitySettingsContact extends BaseActivity {

    /**
     * Typed as ContactFragment rather than the base step so that onKeyDown can call handleKeyEvent
     * on it.
     */
    ContactFragment fragment;

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, ActivitySettingsContact.class);
        activity.startActivityForResult(intent, 106, ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        int theme = ThemeUtils.resolveThemeResourceId(this, R.attr.styleSettings, R.style.Theme_Base_Settings_Transparent);
        setTheme(theme);
        super.onCreate(savedInstanceState);
        fragment = ContactFragment.newInstance();
        GuidedStepSupportFragment.addAsRoot(this, fragment, android.R.id.content);
        ContentLoader.isConnected();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // onKeyDown only receives down events, so unlike the dispatchKeyEvent overrides no action
        // check is needed.
        boolean dispatch = super.onKeyDown(keyCode, event);
        if(!dispatch) {
            // The field is set in onCreate, which runs before any key can arrive.
            if (fragment.handleKeyEvent(event)) {
                return true;
            }
            FragmentManager fm = getSupportFragmentManager();
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && fm != null) {
                // An empty back stack means the root step is showing; on a pushed step, left falls
                // through to super's result.
                if(fm.getBackStackEntryCount() == 0) {
                    setResult(1001);
                    GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fm).finishGuidedStepSupportFragments();
                    return true;
                }
            }
        }
        // This is super's result when neither the fragment nor the left rule handled the key.
        return dispatch;
    }
}
