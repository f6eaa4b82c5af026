/*
 * Activity for overlay screens shown above the player. On creation it keeps the screen on,
 * broadcasts to ActivityMain to hide the TV interface, and registers a receiver for a close
 * action. It finishes itself on stop, when the app goes to the background or the screen turns off,
 * when that close action arrives, and on most remote shortcut keys. Shortcut keys usually set a
 * result code, finish, and then broadcast to ActivityMain so the player carries out the action
 * after the modal is gone. sendCloseBroadcast sends the same action the receiver listens for.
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

public class ActivityModal extends FragmentActivity {
    static {
        // Runs once when the class is loaded and enables AppCompat vector drawable loading from
        // resources for the whole process.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Finishes this activity whenever the close action arrives. It is registered in onCreate and
     * unregistered in onDestroy, so it only acts while the activity exists.
     */
    BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Can be called from any context. Every receiver registered for this action at that moment
     * finishes its activity, including ActivityModalLite instances and the caller itself if it is
     * one.
     */
    public static void sendCloseBroadcast(Context context) {
        Log.w("ANT:ActivityModal", "closeBroadcast");
        context.sendBroadcast(new Intent("team.halva.android.stb.home.tvplayerplus.release.search_finish"));
    }

    protected void attachBaseContext(Context newBase) {
        // The wrapped context is installed before super, so all resources this activity resolves
        // go through the context LocaleWrapper returns.
        super.attachBaseContext(LocaleWrapper.wrap(newBase));
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are intercepted. Key-up events and codes not listed below fall
        // through to the normal dispatch at the end.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_B:
                case KeyEvent.KEYCODE_ESCAPE:
                    // The result is set before finish so the caller receives 2001 for this
                    // dismissal.
                    setResult(2001);
                    finish();
                    return true;
                case KeyEvent.KEYCODE_F4:
                case KeyEvent.KEYCODE_LAST_CHANNEL:
                    finish();
                    ActivityMain.sendSwapChannelsBroadcast(this);
                    return true;
                case KeyEvent.KEYCODE_GRAVE:
                case KeyEvent.KEYCODE_F3:
                    finish();
                    ActivitySearch.start(this);
                    return true;
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_CTRL_RIGHT:
                    // When the navigation menu setting is off, the key is still consumed, so it
                    // does nothing at all.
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
                // These cases break instead of returning. After finishing and broadcasting, the
                // event still goes on to super.dispatchKeyEvent.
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
                // Returns false without calling super. The event is reported as unhandled and is
                // not passed on to the activity's views.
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
                // Mute does not finish the modal. The broadcast is sent and the event then
                // continues to super.dispatchKeyEvent.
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
                    // F11 and F12 are turned into synthetic volume key events through CommonUtils,
                    // and the modal stays open.
                    CommonUtils.sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
                    return true;
                case KeyEvent.KEYCODE_F12:
                    CommonUtils.sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP);
                    return true;
                case KeyEvent.KEYCODE_ALT_RIGHT:
                case KeyEvent.KEYCODE_GUIDE:
                case KeyEvent.KEYCODE_PROG_YELLOW:
                    // An ActivityEpgChannel instance only closes, with no result and no EPG
                    // broadcast. Any other instance sets 2003 and asks the main activity to show
                    // the EPG.
                    if (!(this instanceof ActivityEpgChannel)) {
                        setResult(2003);
                        finish();
                        ActivityMain.sendShowEpgBroadcast(this);
                    } else {
                        finish();
                    }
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
        // Keeps the display awake for as long as this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ActivityMain.sendHideTvInterfaceBroadcast(this);

        // Paired with the unregister in onDestroy. Both use the same field, so exactly one
        // registration exists per instance.
        registerReceiver(closeReceiver, new IntentFilter("team.halva.android.stb.home.tvplayerplus.release.search_finish"));
    }

    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(closeReceiver);
    }

    protected void onPause() {
        Log.w("ANT:ActivityModal", "onPause");
        super.onPause();
        // If the app is in the background or the screen is inactive, the overground layer is
        // hidden and the modal finishes. It is then not shown again when the user returns.
        if (CommonUtils.isAppInBackground(ApplicationBase.getAppContext()) || !DeviceInfo.isScreenActive(this)) {
            Log.w("ANT:ActivityModal", "onPause : finish");
            ActivityMain.sendHideOvergroundBroadcast(this);
            finish();
        }
    }

    protected void onStop() {
        Log.w("ANT:ActivityModal", "onStop");
        super.onStop();
        // Finishing on every stop means the modal never survives becoming invisible and is never
        // restored from the back stack.
        finish();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Re-hides the system UI each time the window regains focus.
            DeviceInfo.hideSystemUi(this);
        }
    }
}
