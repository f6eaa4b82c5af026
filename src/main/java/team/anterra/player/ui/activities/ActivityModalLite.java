package team.anterra.player.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.app.AppCompatDelegate;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import team.anterra.player.ActivityMain;
import team.anterra.player.ApplicationBase;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.settings.menu.EpgAction;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.DeviceInfo;
import team.anterra.player.util.LocaleWrapper;

/**
 * Same key handling and lifecycle as ActivityModal, except the codes noted below.
 */
public class ActivityModalLite extends FragmentActivity {
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Closes this screen when the search-finish broadcast arrives, like ActivityModal.
     */
    BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleWrapper.wrap(newBase));
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down (action 0) is handled; others go to the default dispatch.
        if (event.getAction() == 0) {
            switch (event.getKeyCode()) {
                case 4:
                case 30:
                case 111:
                    // Here back returns 2003, the same result as the EPG key, while onBackPressed
                    // sets 2001.
                    setResult(2003);
                    finish();
                    return true;
                case 134:
                case 0xe5:
                    finish();
                    ActivityMain.sendSwapChannelsBroadcast(this);
                    return true;
                // Only key code 68 opens search here; 133 is not handled.
                case 68:
                    finish();
                    ActivitySearch.start(this);
                    return true;
                case 82:
                case 114:
                    // With the navigation menu off the key is consumed and the modal stays open.
                    if (SettingsPrefs.getNavigationMenu(this) != EpgAction.off) {
                        setResult(2002);
                        finish();
                    }
                    return true;
                case 85:
                case 108:
                case 121:
                case 138:
                case 186:
                    // The overlay is hidden before play/pause is sent.
                    setResult(1006);
                    finish();
                    ActivityMain.sendHideOvergroundBroadcast(this);
                    ActivityMain.sendPlayPauseBroadcast(this);
                    return true;
                case 87:
                case 103:
                case 136:
                    finish();
                    ActivityMain.sendShowEpgNextBroadcast(this);
                    // break lets the key continue to super.dispatchKeyEvent after finishing.
                    break;
                case 88:
                case 102:
                case 135:
                    finish();
                    ActivityMain.sendShowEpgPrevBroadcast(this);
                    break;
                case 90:
                case 139:
                    finish();
                    ActivityMain.sendShowEpgSeekNextBroadcast(this);
                    // false reports the key as unconsumed even though the modal is finishing.
                    return false;
                case 89:
                case 137:
                    finish();
                    ActivityMain.sendShowEpgSeekPrevBroadcast(this);
                    return false;
                case 140:
                case 164:
                    // Mute keeps the modal open and passes the key on.
                    ActivityMain.sendMuteBroadcast(this);
                    break;
                case 132:
                case 165:
                case 184:
                    finish();
                    ActivityMain.sendShowInfoChannelBroadcast(this);
                    return true;
                case 141:
                    CommonUtils.sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
                    return true;
                case 142:
                    CommonUtils.sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP);
                    return true;
                case 58:
                case 172:
                case 185:
                    // Unlike ActivityModal there is no EPG-screen check; the EPG is always
                    // requested.
                    setResult(2003);
                    finish();
                    ActivityMain.sendShowEpgBroadcast(this);
                    return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    public void onBackPressed() {
        super.onBackPressed();
        setResult(2001);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ActivityMain.sendHideTvInterfaceBroadcast(this);

        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(closeReceiver, new IntentFilter("team.halva.android.stb.home.tvplayerplus.release.search_finish"));
    }

    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(closeReceiver);
    }

    protected void onPause() {
        Log.w("ANT:ActivityModal", "onPause");
        super.onPause();
        // Closes only when the app is in background or the screen is inactive.
        if (CommonUtils.isAppInBackground(ApplicationBase.getAppContext()) || !DeviceInfo.isScreenActive(this)) {
            Log.w("ANT:ActivityModal", "onPause : finish");
            ActivityMain.sendHideOvergroundBroadcast(this);
            finish();
        }
    }

    protected void onStop() {
        Log.w("ANT:ActivityModal", "onStop");
        super.onStop();
        // Any stop finishes the modal.
        finish();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Hides the system bars again whenever focus returns.
            DeviceInfo.hideSystemUi(this);
        }
    }

}
