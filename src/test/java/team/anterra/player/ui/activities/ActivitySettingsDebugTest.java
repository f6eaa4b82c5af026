/*
 * Robolectric tests that drive the debug settings screen on a landscape television configuration.
 * One test opens the key-code viewer and checks how it logs and clears presses. The other opens
 * the test web browser and works its overlay controls. Both start from a plain host activity, call
 * the screen's launch method, and build the next started activity from the recorded intent, using
 * the click and enter helpers shared with the settings tests. Browser controls are found by
 * walking the view tree for views with the button id, and that traversal order is the index
 * control() clicks. The QR code is checked by decoding the dialog's bitmap with ZXing.
 */
package team.anterra.player.ui.activities;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import team.anterra.player.ActivityMainTest;
import team.anterra.player.webview.ActivityWebview;
import team.anterra.player.works.sleep.SleepModeData;
import team.halva.android.stb.home.tvplayerplus.release.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static team.anterra.player.ui.activities.ActivitySettingsTest.click;
import static team.anterra.player.ui.activities.ActivitySettingsTest.enter;

/**
 * Native graphics mode makes views draw real pixels, which the screenshot helper and the QR bitmap
 * read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ActivitySettingsDebugTest {

    @Before
    public void setUp() {
        ActivityMainTest.startHost();
    }

    /**
     * Sends a whole press, key down then key up, as a remote would; the browser test depends on
     * both halves, since Back's up must not close the screen after its down hid the overlay.
     */
    private static void press(FragmentActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void keyCodesShowsEachKeyPressedAndAConfirmTwiceClears() throws Exception {
        FragmentActivity host = ActivitySettingsTest.host();
        // The launch method records its intent on the host, which is read back with
        // getNextStartedActivity and built into a running activity.
        ActivitySettingsDebug.launch(host);
        FragmentActivity debug = ActivitySettingsTest.start(ActivitySettingsDebug.class,
                shadowOf(host).getNextStartedActivity()).get();
        // Action 7 of the debug step starts the key-code screen; that intent is taken from the
        // debug activity, not from the host.
        click(debug, 7);
        Intent intent = shadowOf(debug).getNextStartedActivity();
        FragmentActivity keys = ActivitySettingsTest.start(ActivityKeycodes.class, intent).get();
        TextView current = keys.findViewById(R.id.cur_code);
        TextView history = keys.findViewById(R.id.codes);
        assertEquals("Press a key", current.getText().toString());
        ActivityMainTest.screenshot(keys, "settings_keycodes");

        // KEYCODE_DPAD_UP is 19 and KEYCODE_DPAD_CENTER is 23, so after these two presses the
        // current code shows the last one, 23, and the history holds each as "(code) " in order.
        press(keys, KeyEvent.KEYCODE_DPAD_UP);
        press(keys, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("23", current.getText().toString());
        assertEquals("(19) (23) ", history.getText().toString());
        // A second center right after the first empties the history.
        press(keys, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("", history.getText().toString());

        // back is logged once, the second back closes the screen
        press(keys, KeyEvent.KEYCODE_BACK);
        assertFalse(keys.isFinishing());
        press(keys, KeyEvent.KEYCODE_BACK);
        assertTrue(keys.isFinishing());
    }

    /** Clicks the browser's control (back, reload, forward, QR code, close, share), opening them with Back when hidden. */
    private static void control(FragmentActivity web, int index) throws Exception {
        // Buttons are collected afresh on each call, since the overlay may have been hidden since
        // the previous one.
        List<View> buttons = new ArrayList<>();
        findButtons(web.findViewById(R.id.frame_container), buttons);
        // An empty list means the overlay is hidden; Back brings it up, and the 300 ms wait lets
        // its views attach before the search is repeated.
        if (buttons.isEmpty()) {
            press(web, KeyEvent.KEYCODE_BACK);
            ActivityMainTest.waitFor(null, 300);
            findButtons(web.findViewById(R.id.frame_container), buttons);
        }
        // Exactly six buttons must be found, so indexes 0 to 5 follow the depth-first order
        // findButtons returns.
        assertEquals(6, buttons.size());
        buttons.get(index).performClick();
        // The wait lets the click's posted work, such as navigation or a dialog, run before the
        // caller checks its result.
        ActivityMainTest.waitFor(null, 300);
    }

    /**
     * Depth-first, parent before children and children in order; every view with the button id is
     * added, nested ones included, so list order is the index used by control.
     */
    private static void findButtons(View view, List<View> buttons) {
        if (view.getId() == R.id.button) buttons.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findButtons(((ViewGroup) view).getChildAt(i), buttons);
            }
        }
    }

    private static ImageView imageView(View view) {
        // Returns the first ImageView, depth-first, whose drawable is a BitmapDrawable, passing
        // over image views with other drawables; null when there is none.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) return (ImageView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = imageView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void testWebBrowserOpensThePageAndItsQrButtonShowsTheUrlAsAQrCode() throws Exception {
        // the main screen sets the connection state when it starts
        SleepModeData.applyPreference(RuntimeEnvironment.getApplication());
        // the WebView shadow records the address and fetches nothing
        String page = "http://localhost/page.html";
        String link = "http://localhost/link.html";
        FragmentActivity host = ActivitySettingsTest.host();
        ActivitySettingsDebug.launch(host);
        FragmentActivity debug = ActivitySettingsTest.start(ActivitySettingsDebug.class,
                shadowOf(host).getNextStartedActivity()).get();
        // Action 8 opens an address dialog, and the URL typed there is the page the browser loads.
        click(debug, 8);
        assertTrue(enter(page));
        FragmentActivity web = ActivitySettingsTest.start(ActivityWebview.class,
                shadowOf(debug).getNextStartedActivity()).get();
        assertEquals("Test web browser", ((TextView) web.findViewById(R.id.title)).getText().toString());
        WebView view = web.findViewById(R.id.web_view);
        ShadowWebView shadow = shadowOf(view);
        // getLastLoadedUrl is the address last passed to loadUrl, which must be exactly the one
        // entered.
        assertEquals(page, shadow.getLastLoadedUrl());

        // the shadow keeps no history of its own: the page, then a link followed on it
        shadow.pushEntryToHistory(page);
        shadow.pushEntryToHistory(link);
        // With the history page then link, control 0 goes back to page and control 2 forward to
        // link, so the QR code checked below must encode link.
        control(web, 0);
        assertEquals(page, view.getUrl());
        control(web, 2);
        assertEquals(link, view.getUrl());
        // Control 1 reloads; the shadow counts reload calls, expected once.
        control(web, 1);
        assertEquals(1, shadow.getReloadInvocations());

        // Control 3 opens an alert dialog whose decor view holds the QR image as a BitmapDrawable.
        control(web, 3);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        Bitmap bitmap = ((BitmapDrawable) imageView(dialog.getWindow().getDecorView()).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // getPixels fills a row-major ARGB array of width times height with stride width, the
        // layout RGBLuminanceSource takes; HybridBinarizer turns it black and white for
        // QRCodeReader, whose decode throws if it finds no code.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        assertEquals(link, new QRCodeReader().decode(image).getText());
        // The neutral button copies the shown address, and after a 100 ms wait the clipboard's
        // first item must be link.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ActivityMainTest.waitFor(null, 100);
        ClipboardManager clipboard = (ClipboardManager) web.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // with the overlay still up, Back hides it and its key up leaves the screen open
        List<View> buttons = new ArrayList<>();
        findButtons(web.findViewById(R.id.frame_container), buttons);
        // Six buttons are still present after the dialog closes, so the overlay is showing and the
        // following Back hides it.
        assertEquals(6, buttons.size());
        press(web, KeyEvent.KEYCODE_BACK);
        ActivityMainTest.waitFor(null, 300);
        buttons.clear();
        findButtons(web.findViewById(R.id.frame_container), buttons);
        assertFalse(web.isFinishing());
        assertTrue(buttons.isEmpty());

        // control now finds no buttons, presses Back to show the overlay again, then clicks index
        // 4, which closes the browser.
        control(web, 4);
        assertTrue(web.isFinishing());
    }
}
