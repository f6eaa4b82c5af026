/*
 * Shows an account screen as a leanback guided step, hosted as the root fragment of the activity's
 * content area. Its guidance panel carries an "Account" title, empty description and breadcrumb,
 * and a logo drawable. The activity turns D-pad left into Back only while the fragment back stack
 * is empty. At the root step, left therefore leaves the screen, while deeper steps keep their
 * normal left navigation. Clicking any action finishes the hosting activity.
 */
package team.anterra.player.ui.activities;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.content.res.AppCompatResources;
import android.view.KeyEvent;

import java.util.List;

import team.anterra.player.ThemeUtils;
import team.anterra.player.util.CommonUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class ActivityAccount extends BaseActivity {

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        FragmentManager mgr = getSupportFragmentManager();
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (mgr != null && mgr.getBackStackEntryCount() == 0) {
                // The synthesized Back keeps the original event's action, so a down/up pair on
                // left becomes a down/up pair on Back.
                KeyEvent backKey = new KeyEvent(event.getAction(), KeyEvent.KEYCODE_BACK);
                return super.dispatchKeyEvent(backKey);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that inflated views pick it up; the
        // styleAccount attribute wins over the transparent settings fallback.
        setTheme(ThemeUtils.resolveThemeResourceId(this, R.attr.styleAccount,
                R.style.Theme_Base_Settings_Transparent));
        super.onCreate(savedInstanceState);

        GuidedStepSupportFragment.addAsRoot(this, AccountFragment.create(), android.R.id.content);
    }

    public static class AccountFragment extends GuidedStepSupportFragment {

        public static AccountFragment create() {
            return new AccountFragment();
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            getActivity();
        }

        @NonNull
        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance("Account",
                    "",
                    "",
                    AppCompatResources.getDrawable(getActivity(), R.drawable.ic_badge_logo_square));
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            // Every action ends the whole activity rather than popping a single step.
            getActivity().finish();
        }

        @Override
        public int onProvideTheme() {
            // Resolves the same attribute and fallback as the activity, so the guided step's theme
            // matches its host.
            return ThemeUtils.resolveThemeResourceId(getActivity(), R.attr.styleAccount,
                    R.style.Theme_Base_Settings_Transparent);
        }

        @Override
        public void onStart() {
            super.onStart();
            // Runs in onStart, after the fragment's views are created, so the guidance stylist has
            // views for the back button to attach to.
            CommonUtils.addGuidanceBackButton(getActivity(), getGuidanceStylist());
        }

    }

}
