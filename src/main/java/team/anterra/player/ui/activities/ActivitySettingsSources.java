/*
 * Hosts the sources settings flow, rooted at SourcesSettingsStep, and is started for a result with
 * request code 102. D-pad left has three outcomes. On the root step it ends the flow with result
 * 1001. On a pushed step it returns false, bypassing normal dispatch, when one of five known
 * editor steps reports a focused button or a pending refresh. Otherwise the key goes through
 * super. If inspecting the steps throws, the exception is logged and the key still gets normal
 * dispatch.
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
import team.anterra.player.settings2.AppSourcesFragment;
import team.anterra.player.settings2.CatchupSourcesFragment;
import team.anterra.player.settings2.EpgSourcesFragment;
import team.anterra.player.settings2.SourcesDealsFragment;
import team.anterra.player.settings2.SourcesFragment;
import team.anterra.player.settings2.SourcesSettingsStep;
import team.anterra.player.util.CommonUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class ActivitySettingsSources extends BaseActivity {

    GuidedStepSupportFragment fragment;

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, ActivitySettingsSources.class);
        activity.startActivityForResult(intent, 102, ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            FragmentManager fm = getSupportFragmentManager();
            if (fm != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        // The count tells the root step, with zero entries, apart from a pushed
                        // editor step.
                        int backCount = fm.getBackStackEntryCount();
                        if (backCount == 0) {
                            setResult(1001);
                            GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fm).finishGuidedStepSupportFragments();
                            return true;
                        } else {
                            // Looked up again for the pushed-step branch; when it is null, the key
                            // falls through to super.
                            GuidedStepSupportFragment guide = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fm);
                            // leave the key to the step while its button has focus
                            if (guide != null) {
                                // Each check needs both the exact step class and its flag. For
                                // example, a PlaylistSourceFragment with buttonFocused false falls
                                // through to super like any other step.
                                if (guide instanceof SourcesFragment.PlaylistSourceFragment && ((SourcesFragment.PlaylistSourceFragment) guide).buttonFocused) {
                                    // Returning false skips super.dispatchKeyEvent, so the window
                                    // and its views do not receive this press, and it is reported
                                    // as unhandled.
                                    return false;
                                } else if (guide instanceof EpgSourcesFragment.EpgSourceEditFragment && ((EpgSourcesFragment.EpgSourceEditFragment) guide).buttonFocused) {
                                    return false;
                                } else if (guide instanceof CatchupSourcesFragment.SourceCatchupFragment && ((CatchupSourcesFragment.SourceCatchupFragment) guide).buttonFocused) {
                                    return false;
                                } else if (guide instanceof AppSourcesFragment.AppSourceEditFragment && ((AppSourcesFragment.AppSourceEditFragment) guide).buttonFocused) {
                                    return false;
                                } else if(guide instanceof SourcesDealsFragment.SourceEditFragment && ((SourcesDealsFragment.SourceEditFragment) guide).refreshPending) {
                                    return false;
                                }
                            }
                        }
                        // A left press that matched none of the flags reaches super after the
                        // break.
                        break;
                }
            }
        } catch (Exception e) {
            // The catch wraps the whole rule, so a failure while inspecting the steps is logged
            // under the activity's tag and the key still falls through to super.
            CommonUtils.logException("ActivitySettingsSources", e);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        int theme = ThemeUtils.resolveThemeResourceId(this, R.attr.styleSettings, R.style.Theme_Base_Settings_Transparent);
        setTheme(theme);
        super.onCreate(savedInstanceState);
        fragment = SourcesSettingsStep.newInstance();
        // Added as root, so the back stack is empty until an editor step is pushed, which is the
        // state the zero-count branch tests for.
        GuidedStepSupportFragment.addAsRoot(this, fragment, android.R.id.content);
    }
}
