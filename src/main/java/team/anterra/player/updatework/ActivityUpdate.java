/*
 * Hosts the update guided step as a full-screen activity. launch opens it only while no instance
 * is alive, using a static flag that onCreate sets and onDestroy clears. Back, B and Escape tell
 * the step it is closing before the default handling runs. Left closes the whole flow when the
 * step allows it.
 */
package team.anterra.player.updatework;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.FragmentManager;
import android.view.KeyEvent;

import team.anterra.player.ui.activities.BaseActivity;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class ActivityUpdate extends BaseActivity {
    private static boolean active = false;
    UpdateGuidedStep updateGuide;

    /**
     * When fromOuter is true and no download is running, pending check and download work are
     * cancelled and the shared status is reset before the screen opens; a running download is left
     * alone.
     */
    public static void launch(Activity activity, boolean fromOuter) {
        boolean mustActivate = !active;
        if(mustActivate)
        {
                // останавливаем все работы с обновлялкой
            if(fromOuter && !UpdateStatus.isDownloading()) {
                UpdateCheckWork.cancelWork();
                UpdateDownloadWork.cancelDownload();
                UpdateStatus.getLiveData().reset();
            }
            Intent intent = new Intent(activity, ActivityUpdate.class);
            ActivityOptionsCompat compat= ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
            activity.startActivityForResult(intent, 102, compat.toBundle());
            // Scene transitions apply from Lollipop on; older versions get a plain fade instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    updateGuide.onClosing();
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Left finishes only when the step says it can and the activity's own back
                    // stack is empty; the event is then consumed, otherwise it goes on to super
                    // like every other key.
                    if(updateGuide.canFinish()) {
                        final FragmentManager mFragmentManager = getSupportFragmentManager();
                        if (mFragmentManager != null && 0 == mFragmentManager.getBackStackEntryCount()) {
                            setResult(1001);
                            updateGuide.onClosing();
                            updateGuide.finishGuidedStepSupportFragments();
                            return true;
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_B:
                case KeyEvent.KEYCODE_ESCAPE:
                    updateGuide.onClosing();
                    break;
            }

        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Base_Settings);
        super.onCreate(savedInstanceState);

        updateGuide = UpdateGuidedStep.newInstance();
        // After a recreation addAsRoot keeps the restored step, which the keys then act on.
        if (GuidedStepSupportFragment.addAsRoot(this, updateGuide, android.R.id.content) < 0)
            updateGuide = (UpdateGuidedStep) getSupportFragmentManager().findFragmentById(android.R.id.content);
        active=true;
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        active=false;
    }
}
