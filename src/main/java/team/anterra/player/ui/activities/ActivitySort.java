/*
 * Presents a single guided step with three sort choices (name, number and used) in a theme
 * resolved from the sort style attribute. Clicking any choice finishes the activity without
 * setting a result. The activity also turns d-pad left on the root step into a back key press, so
 * the default back handling closes the screen.
 */
package team.anterra.player.ui.activities;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.content.res.AppCompatResources;
import android.view.KeyEvent;

import java.util.List;

import team.anterra.player.ThemeUtils;
import team.anterra.player.util.CommonUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class ActivitySort extends BaseActivity {
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        FragmentManager fm = getSupportFragmentManager();
        // left on the root step acts as back
        if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT  && fm!=null && fm.getBackStackEntryCount() == 0) {
            // The condition ignores the action and the new event copies it, so both the down and
            // the up of a left press are replaced, giving the default back handling a complete
            // press.
            return super.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_BACK));
        }
        // Every other key, and left once a step has been pushed, is dispatched unchanged.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Uses the styleSort attribute, with the transparent settings style as fallback, before
        // super.onCreate so it applies to the inflated step.
        int theme = ThemeUtils.resolveThemeResourceId(this, R.attr.styleSort, R.style.Theme_Base_Settings_Transparent);
        setTheme(theme);
        super.onCreate(savedInstanceState);
        GuidedStepSupportFragment.addAsRoot(this, SortFragment.newInstance(), android.R.id.content);
    }

    public static class SortFragment extends GuidedStepSupportFragment {

        public static SortFragment newInstance() {
            SortFragment fragment = new SortFragment();
            return fragment;
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions,
                                    Bundle savedInstanceState) {
            FragmentActivity context = getActivity();
            // The actions get ids 1, 2 and 3 in display order. They are not editable, so each row
            // is a plain clickable choice.
            actions.add(new GuidedAction.Builder(context)
                    .id(1)
                    .title(getResources().getString(R.string.sorting_name))
                    .editable(false)
                    .build());
            actions.add(new GuidedAction.Builder(context)
                    .id(2)
                    .title(getResources().getString(R.string.sorting_number))
                    .editable(false)
                    .build());
            actions.add(new GuidedAction.Builder(context)
                    .id(3)
                    .title(getResources().getString(R.string.sorting_used))
                    .editable(false)
                    .build());
        }

        @Override
        public @NonNull
        GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            Resources res = getResources();
            String title = res.getString(R.string.sorting);
            // The empty breadcrumb and description leave only the title and icon in the guidance.
            // The constructor takes title, description, breadcrumb and icon, in that order.
            String breadcrumb = "";
            String description = "";
            Drawable icon = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_badge_logo_square);
            return new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
        }

        @Override
        public void onStart() {
            super.onStart();
            // Runs on each start, after the base class has started, to add a back button to the
            // guidance area.
            CommonUtils.addGuidanceBackButton(getActivity(), getGuidanceStylist());
        }

        @Override
        public int onProvideTheme() {
            // Resolves the same attribute and fallback as the activity, so the step and its host
            // use the same style.
            return ThemeUtils.resolveThemeResourceId(getActivity(), R.attr.styleSort, R.style.Theme_Base_Settings_Transparent);
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            // The action's id is not examined, so any of the three choices closes the screen the
            // same way.
            getActivity().finish();
        }
    }
}
