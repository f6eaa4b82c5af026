package team.anterra.player.overlay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.ArrayList;

import team.anterra.player.channel.PlaylistManager;
import team.anterra.player.settings.ProgramItem;

/**
 * Channel number typed on the remote's digit keys. Each digit shows the number so far; the number
 * is entered after a pause, on OK, or at once when it is as long as the longest channel number.
 * Back clears it.
 */
public class KeyHandler {

    public static abstract class KeyHandlerCallback {
        public void hideNumber() {
        }

        public void showNumber(String text) {
        }

        public void onNumberEntered(String text) {
        }
    }

    private static final long INPUT_TIMEOUT = 2000L;

    private final KeyHandlerCallback callback;
    /**
     * Main-looper handler, so the timeout and the callbacks run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final StringBuilder number = new StringBuilder();
    // 0 while the channel numbers are not known
    private int maxLength;

    private final Runnable complete = new Runnable() {
        @Override
        public void run() {
            // The buffer is cleared before the callback, so the callback can start a new input.
            String text = number.toString();
            number.setLength(0);
            callback.onNumberEntered(text);
        }
    };

    public KeyHandler(Context context, KeyHandlerCallback callback) {
        this.callback = callback;
    }

    /**
     * Reads the length of the longest channel number from the loaded playlist.
     */
    public void attach(Context context) {
        // Numbers "7", "42" and "125" give 3, so the third digit enters the number at once.
        int length = 0;
        ArrayList<ProgramItem> channels = PlaylistManager.getInstance(context).getChannels();
        if (channels != null) {
            for (ProgramItem channel : channels) {
                String channelNumber = channel.getNumber();
                if (channelNumber != null && channelNumber.length() > length) {
                    length = channelNumber.length();
                }
            }
        }
        // The length stays as read here until attach() runs again.
        maxLength = length;
    }

    /**
     * Returns true when the key went to the number input.
     */
    public boolean handleKey(KeyEvent event) {
        int code = event.getKeyCode();
        int digit = -1;
        if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) {
            digit = code - KeyEvent.KEYCODE_0;
        } else if (code >= KeyEvent.KEYCODE_NUMPAD_0 && code <= KeyEvent.KEYCODE_NUMPAD_9) {
            digit = code - KeyEvent.KEYCODE_NUMPAD_0;
        }
        // Any key cancels the pending timeout; the branches below post it again where the input
        // goes on.
        handler.removeCallbacks(complete);
        if (digit >= 0) {
            number.append(digit);
            callback.showNumber(number.toString());
            // With maxLength 0 the number is entered only after the pause or on OK.
            if (maxLength > 0 && number.length() >= maxLength) {
                complete.run();
            } else {
                handler.postDelayed(complete, INPUT_TIMEOUT);
            }
            return true;
        }
        // With nothing typed, the key is left to the caller.
        if (number.length() == 0) {
            return false;
        }
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                complete.run();
                return true;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                number.setLength(0);
                callback.hideNumber();
                return true;
            default:
                // Other keys keep the digits and restart the 2 s pause, but they are not consumed.
                handler.postDelayed(complete, INPUT_TIMEOUT);
                return false;
        }
    }
}
