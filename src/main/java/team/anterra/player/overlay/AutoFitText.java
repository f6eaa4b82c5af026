package team.anterra.player.overlay;

import android.text.Editable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Fits a one-line TextView's text: apply() shrinks the text size until the text fits the width
 * (down to MIN_SCALE of the size the view had), reset() brings the size back, enable() refits on
 * every text change. On cards the text scrolls as a marquee while the card has focus.
 */
public class AutoFitText {

    private static final float MIN_SCALE = 0.6f;

    private TextView view;
    // the view's own text size, taken when first fitted
    private float originalSize;

    private final Runnable fitRunnable = new Runnable() {
        @Override
        public void run() {
            fitNow();
        }
    };

    public AutoFitText() {
    }

    public AutoFitText(TextView view) {
        this.view = view;
    }

    public void attach(TextView view) {
        if (this.view != view) {
            this.view = view;
            // A new view takes its own base size at its next fit.
            originalSize = 0;
        }
    }

    /**
     * Fits after the next layout pass, when the view has its width.
     */
    public void apply() {
        if (view != null) {
            // Posting defers the fit to the view's message queue, after the pending layout.
            view.post(fitRunnable);
        }
    }

    public void enable() {
        if (view == null) {
            return;
        }
        // Each call adds another watcher, so call enable() once per view.
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                apply();
            }
        });
        apply();
    }

    public void reset() {
        // Does nothing before the first fit, when no base size is known.
        if (view != null && originalSize > 0) {
            // Cancels a posted fit that would shrink the text again.
            view.removeCallbacks(fitRunnable);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalSize);
        }
    }

    public void onFocusGained() {
        if (view != null) {
            view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // -1 repeats the marquee without end.
            view.setMarqueeRepeatLimit(-1);
            // A marquee scrolls only while the view is selected.
            view.setSelected(true);
        }
    }

    public void onFocusLost() {
        if (view != null) {
            view.setSelected(false);
            view.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    private void fitNow() {
        // Taken once, so later fits start from the base size, not from an already shrunk size.
        if (originalSize == 0) {
            originalSize = view.getTextSize();
        }
        int width = view.getWidth() - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight();
        CharSequence text = view.getText();
        // Before layout the width is 0, and the size is left unchanged.
        if (width <= 0 || text == null) {
            return;
        }
        // Measures the text as displayed, after any transformation such as all caps.
        String shown = view.getTransformationMethod() != null
                ? String.valueOf(view.getTransformationMethod().getTransformation(text, view)) : text.toString();
        TextPaint paint = new TextPaint(view.getPaint());
        float size = originalSize;
        float min = originalSize * MIN_SCALE;
        paint.setTextSize(size);
        // Shrinks in 1 px steps down to 60% of the base. Example: a base of 30 px stops at 18 px,
        // even if the text is still too wide.
        while (size > min && paint.measureText(shown) > width) {
            size -= 1f;
            paint.setTextSize(size);
        }
        // Skipping an equal size avoids a needless relayout.
        if (size != view.getTextSize()) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
