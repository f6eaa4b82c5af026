package team.anterra.virtualmediaplayer.aspect;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The view the video is shown in: a surface for the player, sized by the player's AspectMode, and
 * a black cover that hides the picture while the aspect is blocked after a stream starts.
 */
public class VirtualAspectView extends FrameLayout {

    /**
     * Both children are created once in init() and kept for the life of the view.
     */
    private SurfaceView surfaceView;
    private View blockView;

    private final Runnable unblock = new Runnable() {
        @Override
        public void run() {
            blockView.setVisibility(View.GONE);
        }
    };

    public VirtualAspectView(Context context) {
        super(context);
        init(context);
    }

    public VirtualAspectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        blockView = new View(context);
        blockView.setBackgroundColor(Color.BLACK);
        blockView.setVisibility(View.GONE);
        // Added after the surface, so the black cover draws on top of the picture.
        addView(blockView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    /**
     * Covers the picture for ms milliseconds; 0 lifts the cover.
     */
    public void setBlockingDelay(int ms) {
        // A pending unblock is removed first, so a new delay replaces the old one instead of an
        // earlier timer lifting the cover early.
        removeCallbacks(unblock);
        if (ms > 0) {
            blockView.setVisibility(View.VISIBLE);
            postDelayed(unblock, ms);
        } else {
            // Hides the cover at once; a negative delay acts like 0.
            unblock.run();
        }
    }

    public void resetBlocking() {
        setBlockingDelay(0);
    }

    /**
     * Grows from the given scale back to full size.
     */
    public void animateIn(float scale, int durationMs) {
        // Cancelled first so a running animation stops updating the scale. The view jumps to
        // scale, then grows.
        animate().cancel();
        setScaleX(scale);
        setScaleY(scale);
        animate().scaleX(1f).scaleY(1f).setDuration(durationMs).start();
    }

    /**
     * Shrinks to the given scale, making room for the interface around it.
     */
    public void animateOut(float scale, int durationMs) {
        animate().cancel();
        // Starts from the current scale, with no jump, even if animateIn was still running.
        animate().scaleX(scale).scaleY(scale).setDuration(durationMs).start();
    }
}
