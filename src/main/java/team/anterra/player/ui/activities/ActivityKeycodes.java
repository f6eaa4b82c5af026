/*
 * A full-screen diagnostic that prints the key code of each key press. dispatchKeyEvent consumes
 * every event, so no view ever receives keys. Each key-down updates the current code view and
 * appends to a history line, with lastKeyCode and lastKeyTime carrying state between presses.
 * Repeating a confirm key clears the display, and repeating or holding a back-type key closes the
 * screen.
 */
package team.anterra.player.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import team.anterra.player.util.DeviceInfo;
import team.anterra.player.util.LocaleWrapper;
import team.anterra.player.util.ViewUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class ActivityKeycodes extends AppCompatActivity {

    private TextView currentCodeView;
    private TextView historyView;
    /**
     * Set to 0 in onCreate, which matches none of the checked keys, so the first press never
     * counts as a repeat.
     */
    private int lastKeyCode;
    /**
     * Time of the previous logged key-down, used to compute the gap shown in repeat entries.
     */
    long lastKeyTime = 0;

    public static void start(Activity a) {
        Intent n = new Intent(a, ActivityKeycodes.class);
        a.startActivity(n);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            a.overridePendingTransition(android.R.anim.fade_in,
                    android.R.anim.fade_out);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so string lookups use the locale chosen by LocaleWrapper.
        super.attachBaseContext(LocaleWrapper.wrap(newBase));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // pressing the same confirm key twice clears the log
            if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
                    event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER ||
                    event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A) &&
                    (lastKeyCode == event.getKeyCode() ||
                            lastKeyCode == event.getKeyCode())) {
                currentCodeView.setText(getString(R.string.setting_debug_keycode_presskey));
                historyView.setText("");
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK ||
                    event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE ||
                    event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B) {
                // A single Back is only logged. For example, pressing Back (code 4) once logs "(4)
                // " and sets lastKeyCode to 4; a second Back in a row, or a held auto-repeat,
                // finishes the screen.
                if (event.getRepeatCount() > 0 || lastKeyCode == event.getKeyCode()) {
                    finish();
                    return false;
                }
            }
            Log.w("!!!", event.toString());
            String code = event.getKeyCode() + "";
            String current = historyView.getText().toString();
            String keyCode;
            if (event.getRepeatCount() > 0) {
                // Held keys log their repeat count and the milliseconds since the previous
                // key-down; a second repeat of code 19 arriving 50 ms later appends "(19: r2,
                // 50ms) ".
                keyCode = "(" + code + ": r" + event.getRepeatCount() + ", " + (System.currentTimeMillis() - lastKeyTime) + "ms) ";
            } else {
                keyCode = "(" + code + ") ";
            }
            lastKeyTime = System.currentTimeMillis();
            historyView.setText(current + keyCode);
            currentCodeView.setText(code);
            lastKeyCode = event.getKeyCode();

        }
        // Returning true for key-ups as well keeps them from reaching views or the default back
        // handling.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keycodes);

        currentCodeView = (TextView) findViewById(R.id.cur_code);
        historyView = (TextView) findViewById(R.id.codes);
        lastKeyCode = 0;

        ViewUtils.applyFont(historyView.getRootView());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Hides the system UI again each time the window regains focus.
            DeviceInfo.hideSystemUi(this);
        }
    }
}
