/*
 * Overlay activity with the same lifecycle as ActivityModal. It keeps the screen on, hides the TV
 * interface on creation, finishes on stop or when the app goes to the background, and closes when
 * the shared close action arrives, so ActivityModal.sendCloseBroadcast closes it too. Most keys
 * act as they do in ActivityModal: the activity finishes and then broadcasts the matching player
 * command to ActivityMain. The key map differs in three ways: Back, B and Escape return 2003
 * instead of 2001, F3 is not bound, and the guide keys always set 2003 and request the EPG.
 */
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

public class ActivityModalLite extends FragmentActivity {
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Finishes this activity when the close action arrives. It is registered in onCreate and
     * removed in onDestroy.
     */
    BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    protected void attachBaseContext(Context newBase) {
        // Installs the context returned by LocaleWrapper before super, so resources resolve
        // through it.
        super.attachBaseContext(LocaleWrapper.wrap(newBase));
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled here. Everything else reaches super.dispatchKeyEvent at
        // the end.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_B:
                case KeyEvent.KEYCODE_ESCAPE:
                    // Back, B and Escape report 2003 here, the same code the guide keys use below.
                    setResult(2003);
                    finish();
                    return true;
                case KeyEvent.KEYCODE_F4:
                case KeyEvent.KEYCODE_LAST_CHANNEL:
                    finish();
                    ActivityMain.sendSwapChannelsBroadcast(this);
                    return true;
                // Only KEYCODE_GRAVE opens search here; KEYCODE_F3 is not handled.
                case KeyEvent.KEYCODE_GRAVE:
                    finish();
                    ActivitySearch.start(this);
                    return true;
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_CTRL_RIGHT:
                    // When the navigation menu is off, the key is swallowed without any effect.
                    if (SettingsPrefs.getNavigationMenu(this) != EpgAction.off) {
                        setResult(2002);
                        finish();
                    }
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_BUTTON_START:
                case KeyEvent.KEYCODE_BREAK:
                case KeyEvent.KEYCODE_F8:
                case KeyEvent.KEYCODE_PROG_BLUE:
                    setResult(1006);
                    finish();
                    ActivityMain.sendHideOvergroundBroadcast(this);
                    ActivityMain.sendPlayPauseBroadcast(this);
                    return true;
                // These cases break, so after the broadcast the event is also passed to
                // super.dispatchKeyEvent.
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_BUTTON_R1:
                case KeyEvent.KEYCODE_F6:
                    finish();
                    ActivityMain.sendShowEpgNextBroadcast(this);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_BUTTON_L1:
                case KeyEvent.KEYCODE_F5:
                    finish();
                    ActivityMain.sendShowEpgPrevBroadcast(this);
                    break;
                // Returns false without calling super, so the event is neither consumed nor
                // dispatched further.
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                case KeyEvent.KEYCODE_F9:
                    finish();
                    ActivityMain.sendShowEpgSeekNextBroadcast(this);
                    return false;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_F7:
                    finish();
                    ActivityMain.sendShowEpgSeekPrevBroadcast(this);
                    return false;
                case KeyEvent.KEYCODE_F10:
                // Mute leaves the modal open, and the event still continues to super.
                case KeyEvent.KEYCODE_VOLUME_MUTE:
                    ActivityMain.sendMuteBroadcast(this);
                    break;
                case KeyEvent.KEYCODE_F2:
                case KeyEvent.KEYCODE_INFO:
                case KeyEvent.KEYCODE_PROG_GREEN:
                    finish();
                    ActivityMain.sendShowInfoChannelBroadcast(this);
                    return true;
                case KeyEvent.KEYCODE_F11:
                    // F11 and F12 inject volume key events and keep the modal open.
                    CommonUtils.sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
                    return true;
                case KeyEvent.KEYCODE_F12:
                    CommonUtils.sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP);
                    return true;
                case KeyEvent.KEYCODE_ALT_RIGHT:
                case KeyEvent.KEYCODE_GUIDE:
                case KeyEvent.KEYCODE_PROG_YELLOW:
                    // Unlike ActivityModal, there is no instance check: these keys always set
                    // 2003, finish, and request the EPG.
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
        // Keeps the display awake while this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ActivityMain.sendHideTvInterfaceBroadcast(this);

        // Uses the same action string as ActivityModal, so one close broadcast dismisses both
        // kinds of modal.
        registerReceiver(closeReceiver, new IntentFilter("team.halva.android.stb.home.tvplayerplus.release.search_finish"));
    }

    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(closeReceiver);
    }

    protected void onPause() {
        // The log tag is shared with ActivityModal, so entries from the two classes cannot be told
        // apart by tag.
        Log.w("ANT:ActivityModal", "onPause");
        super.onPause();
        // Finishes and hides the overground layer when the app is in the background or the screen
        // is inactive.
        if (CommonUtils.isAppInBackground(ApplicationBase.getAppContext()) || !DeviceInfo.isScreenActive(this)) {
            Log.w("ANT:ActivityModal", "onPause : finish");
            ActivityMain.sendHideOvergroundBroadcast(this);
            finish();
        }
    }

    protected void onStop() {
        Log.w("ANT:ActivityModal", "onStop");
        super.onStop();
        // Always finishing on stop keeps this modal from being restored later.
        finish();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Hides the system UI again each time the window regains focus.
            DeviceInfo.hideSystemUi(this);
        }
    }

}
