/*
 * Text view that shows the current time and, when the extended-time setting is on, the date on a
 * second, smaller line. Attaching to a window creates a handler and a runnable that redraws the
 * text once a second. Detaching removes the pending runnable and sets a flag, so a tick already in
 * flight stops without rescheduling.
 */
package team.anterra.player.ui.widgets;

import android.content.Context;
import android.os.Handler;
import androidx.appcompat.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.widget.DigitalClock;

import java.util.TimeZone;

import team.anterra.player.ApplicationBase;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.util.TimeFormatter;
import team.anterra.player.util.ViewUtils;

public class TimezoneDigitalClock extends AppCompatTextView {
    private Handler tickHandler;
    private Runnable tickRunnable;

    /**
     * Set in onDetachedFromWindow and checked by each tick so the update loop ends after
     * detachment.
     */
    private boolean detached = false;

    private boolean showDate = false;
    RelativeSizeSpan dateSizeSpan;

    public TimezoneDigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSpan();
    }

    public TimezoneDigitalClock(Context context) {
        super(context);
        initSpan();
    }

    private void initSpan(){
        // The date line is drawn at 0.46 of the text size. One span object is reused for every
        // tick.
        dateSizeSpan = new RelativeSizeSpan(0.46f);
    }

    private TimeZone getCurrentTimeZone() {
        return TimeZone.getDefault();
    }

    public void refreshShowDate(){
        // Reads the setting once. A later call takes effect on the next tick, at most a second
        // later.
        showDate = SettingsPrefs.isShowExtendedTime(getContext());
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        // Reports the view to accessibility services as a DigitalClock instead of a plain text
        // view.
        return DigitalClock.class.getName();
    }

    @Override
    protected void onAttachedToWindow() {
        detached=false;
        super.onAttachedToWindow();
        // A new Handler is created on each attach and bound to the looper of the attaching thread.
        tickHandler = new Handler();

        ViewUtils.applyFont(this, ViewUtils.FontStyle.wide_light);
        setAllCaps(false);

        refreshShowDate();

        tickRunnable = new Runnable() {
            @Override
            public void run() {
                if(detached) return;
                long time = ApplicationBase.getCurrentTimeMillis();
                if (showDate) {
                    // the first 5 characters are the time, the smaller rest is the date
                    String text =
                            TimeFormatter.formatTime(time).concat("\n").concat(TimeFormatter.formatDate(time));
                    Spannable str = new SpannableString(text);
                    // The span covers index 5 to the end: for a time "09:41", that is the newline
                    // plus the date. The split is correct only when formatTime returns exactly
                    // five characters.
                    str.setSpan(dateSizeSpan, 5, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    setText(str);
                } else {
                    setText(TimeFormatter.formatTime(time));
                }
                // Each tick reschedules itself 1000 ms later without aligning to second
                // boundaries, so the displayed minute can change up to about a second late.
                tickHandler.postDelayed(tickRunnable, 1000);
            }
        };

        // Runs the first tick synchronously, so the text is filled in as soon as the view is
        // attached.
        tickRunnable.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes any queued tick, and the detached flag stops a tick that is already running from
        // posting another.
        tickHandler.removeCallbacks(tickRunnable);

        detached=true;
    }

}
