/*
 * Hosts one of six leanback guided-step screens chosen by the integer "mode" extra: stream
 * settings, program settings, refresh settings, program actions, an option list and program info.
 * The three start overloads pack the mode, one or two Serializable payloads and a result code into
 * the intent, and each launches with request code 105. The stored result code is reported only
 * when the user leaves the root step with D-pad left. Key-downs go first to the top fragment when
 * it implements KeyEventHandler. In mode 5 the picked option is broadcast to ActivityMain as an
 * audio track index, and the activity then finishes.
 */
package team.anterra.player.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import android.view.KeyEvent;

import media.player.engine.StreamInfo;

import java.io.Serializable;
import java.util.ArrayList;

import team.anterra.player.ActivityMain;
import team.anterra.player.ApplicationBase;
import team.anterra.player.ThemeUtils;
import team.anterra.player.settings2.RefreshSettingsFragment;
import team.anterra.player.screens.browse.steps.KeyEventHandler;
import team.anterra.player.screens.browse.steps.OptionListFragment;
import team.anterra.player.screens.browse.steps.ProgramActionsFragment;
import team.anterra.player.screens.browse.steps.ProgramInfoFragment;
import team.anterra.player.screens.browse.steps.ProgramSettingsFragment;
import team.anterra.player.screens.browse.steps.StreamSettingsFragment;
import team.anterra.player.settings.ProgramItem;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class ActivityGuidestepModes extends BaseActivity {

    /**
     * The root step, built in onCreate from the mode.
     */
    GuidedStepSupportFragment stepFragment;
    /**
     * Read from the "result" extra, 0 when absent, and passed to setResult only on a left-exit.
     */
    private int resultCode;

    private Fragment currentFragment() {
        return getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // handled only records that the event is a key-down; it gates both the fragment hook and
        // the left exit.
        boolean handled = event.getAction() == KeyEvent.ACTION_DOWN;

        if (handled) {
            // The top fragment may consume a key before any activity handling runs.
            if (currentFragment() instanceof KeyEventHandler) {
                if (((KeyEventHandler) currentFragment()).handleKey(event)) {
                    return true;
                }
            }
        }
        FragmentManager mgr = getSupportFragmentManager();
        if (handled && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Left closes the flow only at the root step; with steps on the back stack, left is
            // dispatched normally.
            if (mgr != null && mgr.getBackStackEntryCount() == 0) {
                setResult(resultCode);
                // finishGuidedStepSupportFragments closes the whole guided-step stack, not just
                // the top step.
                GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(mgr).finishGuidedStepSupportFragments();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeUtils.resolveThemeResourceId(this, R.attr.styleSettings,
                R.style.Theme_Base_Settings_Transparent));
        super.onCreate(savedInstanceState);

        // mode is 0 when the extra is missing; 0 and any value outside 1 to 6 match no case and
        // leave stepFragment null when addAsRoot is called.
        int mode = getIntent().getIntExtra("mode", 0);
        resultCode = getIntent().getIntExtra("result", 0);
        switch (mode) {
            case 1:
                // Mode 1 expects a StreamInfo in "object" and a ProgramItem in "object_secondary",
                // as the two-payload start overload supplies.
                Serializable streamInfo = getIntent().getSerializableExtra("object");
                Serializable item = getIntent().getSerializableExtra("object_secondary");

                this.stepFragment = StreamSettingsFragment.newInstance((StreamInfo) streamInfo,
                        (ProgramItem) item);
                break;
            case 2:
                Serializable programItem = getIntent().getSerializableExtra("object");
                this.stepFragment = ProgramSettingsFragment.newInstance((ProgramItem) programItem);
                break;
            case 3:{
                stepFragment = RefreshSettingsFragment.newInstance();
                break;
            }
            case 4:{
                Serializable object = getIntent().getSerializableExtra("object");
                stepFragment = ProgramActionsFragment.newInstance((ProgramItem) object);
                break;
            }
            case 5:{
                // Mode 5 reads the options overload's extras: labels in "object", the channel in
                // "object_secondary" and the preselected index in "default".
                ArrayList<String> object = getIntent().getStringArrayListExtra("object");
                Serializable chn = getIntent().getSerializableExtra("object_secondary");
                int selected = getIntent().getIntExtra("default", 0);
                stepFragment = OptionListFragment.newInstance((ProgramItem) chn, object, selected);
                ((OptionListFragment) stepFragment).setOptionSelectListener(new OptionListFragment.OptionSelectListener() {
                    @Override
                    public void onOptionSelected(int value) {
                        // Sends the selected index through the application context, because the
                        // activity finishes on the next line.
                        ActivityMain.sendAudiotrackBroadcast(ApplicationBase.getAppContext(), value);
                        finish();
                    }
                });
                break;
            }
            case 6:{
                Serializable object = getIntent().getSerializableExtra("object");
                stepFragment = ProgramInfoFragment.newInstance((ProgramItem) object);
                break;
            }
        }

        // Adding the step as root leaves the back stack empty, which is the state the left-exit
        // check tests for.
        GuidedStepSupportFragment.addAsRoot(this, stepFragment, android.R.id.content);
    }

    public static void start(Activity a, int mode, Serializable value, int result) {
        Intent n = new Intent(a, ActivityGuidestepModes.class);
        n.putExtra("mode", mode);
        // A null value leaves "object" out, so the chosen mode reads null from
        // getSerializableExtra.
        if (value != null) {
            n.putExtra("object", value);
        }
        n.putExtra("result", result);
        // Request code 105 is shared by all three overloads; only the result code passed in
        // distinguishes them in the caller's onActivityResult.
        a.startActivityForResult(n, 105,
                ActivityOptionsCompat.makeSceneTransitionAnimation(a).toBundle());
        // Before Lollipop, a fade is applied on top of the launch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            a.overridePendingTransition(android.R.anim.fade_in,
                    android.R.anim.fade_out);
        }
    }

    public static void start(Activity a, int mode, Serializable value, Serializable second, int result) {
        Intent n = new Intent(a, ActivityGuidestepModes.class);
        n.putExtra("mode", mode);
        // Unlike the first overload, both payloads are put even when null.
        n.putExtra("object", value);
        n.putExtra("object_secondary", second);
        n.putExtra("result", result);
        a.startActivityForResult(n, 105,
                ActivityOptionsCompat.makeSceneTransitionAnimation(a).toBundle());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            a.overridePendingTransition(android.R.anim.fade_in,
                    android.R.anim.fade_out);
        }
    }

    public static void start(Activity a, ArrayList<String> options, int selected, Serializable item, int result) {
        Intent n = new Intent(a, ActivityGuidestepModes.class);
        // The mode is fixed to 5, the option list.
        n.putExtra("mode", 5);
        n.putExtra("object", options);
        n.putExtra("object_secondary", item);
        n.putExtra("default", selected);
        n.putExtra("result", result);
        a.startActivityForResult(n, 105,
                ActivityOptionsCompat.makeSceneTransitionAnimation(a).toBundle());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            a.overridePendingTransition(android.R.anim.fade_in,
                    android.R.anim.fade_out);
        }
    }

}
