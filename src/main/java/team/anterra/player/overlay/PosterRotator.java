/*
 * Shows a program item's poster in one ImageView and cycles it through the item's labels every
 * five seconds on the supplied Handler. setSource stores the item and restarts the rotation when
 * the item or its label count calls for it. start and stop only add or remove rotateTask on the
 * handler. rotateTask reads the shared source and index fields, so those fields should be changed
 * on the handler's thread. A placeholder bitmap with an empty name is rendered once in the
 * constructor and reused.
 */
package team.anterra.player.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import java.util.ArrayList;

import team.anterra.player.ThemeUtils;
import team.anterra.player.settings.ChannelBase;
import team.anterra.player.settings.ProgramItem;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class PosterRotator {
    private Context context;
    private ImageView imageView;
    private LogoRenderer.LogoStyle style;
    private int targetWidth;
    private ProgramItem source;
    private Handler handler;
    private Bitmap placeholder;
    private int index;

    public ProgramItem getSource() {
        return source;
    }

    public void setSource(ProgramItem source) {
        // Setting the same item again restarts rotation when it has two or more labels, which
        // sends the index back to the first label. Setting null also counts as a change, and start
        // then just cancels the queued run.
        ChannelBase previous = this.source;
        // rotation restarts unless the same item with at most one label is set again
        boolean needStart = !(previous != null && source != null
                && (previous == null || source == null || previous.getUid() == source.getUid())
                && (source == null || source.getLabels() == null || source.getLabels().size() <= 1));

        this.source = source;
        if (needStart)
            start();
    }

    public PosterRotator(Context context, Handler handler, ImageView imageView, LogoRenderer.LogoStyle style, int targetWidth) {
        this.context = context;
        this.imageView = imageView;
        this.style = style;
        this.targetWidth = targetWidth;
        this.source = null;
        this.handler = handler;
        placeholder = LogoRenderer.renderLogoBitmap(context, style, targetWidth, "", null, 0);

    }

    Runnable rotateTask = new Runnable() {
        @Override
        public void run() {
            // Removing any queued copy first keeps at most one pending run, even if run is entered
            // both from start and from its own repost.
            handler.removeCallbacks(rotateTask);
            // Assumes source is non-null; start() only posts when it is, and setSource(null)
            // removes a queued run.
            ArrayList<String> labels = source.getLabels();
            String label;

            boolean reschedule;
            // With no labels, the poster is drawn once without a label and is not reposted.
            if (labels == null || labels.size() <= 0) {
                label = null;
                reschedule = false;
            }
            else {
                label = labels.get(index);
                reschedule = labels.size() > 1;
            }
            // Items with multiple sources use the colorSplittedText attribute, falling back to
            // base_highlight; other items use colorNotSplittedText with white_soft as the
            // fallback.
            LogoRenderer.loadLogo(context, imageView, style, targetWidth, source.getName(), label, source.getSingleItem(), ThemeUtils.resolveColor(source.hasMultipleSources() ? context : context, source.hasMultipleSources() ? R.attr.colorSplittedText : R.attr.colorNotSplittedText,  source.hasMultipleSources() ? R.color.base_highlight : R.color.white_soft));
            // The index moves forward after drawing and wraps to 0 after the last label, so three
            // labels show 0, 1, 2, 0 and so on.
            if (labels == null || index >= labels.size() - 1)
                index = 0;
            else
                ++index;
            if (reschedule) {
                handler.postDelayed(rotateTask, 5 * 1000);
            }
        }
    };

    /**
     * Stopping first prevents a queued rotation from replacing the placeholder a moment later.
     */
    public void showPlaceholder() {
        stop();
        imageView.setImageBitmap(placeholder);
    }

    /**
     * The current item is drawn without a label, and a running rotation is left untouched, so its
     * next run can overwrite this image.
     */
    public void showCurrent() {
        if (source == null) {
            imageView.setImageBitmap(placeholder);
            return;
        }
        Bitmap bitmap = LogoRenderer.renderLogoBitmap(context, style, targetWidth, source.getName(), source.getSingleItem(), ThemeUtils.resolveColor(source.hasMultipleSources() ? context : context, source.hasMultipleSources() ? R.attr.colorSplittedText : R.attr.colorNotSplittedText,  source.hasMultipleSources() ? R.color.base_highlight : R.color.white_soft));
        imageView.setImageBitmap(bitmap);
    }

    public void start() {
        handler.removeCallbacks(rotateTask);
        if (source == null)
            return;
        // Every start begins from the first label.
        index = 0;
        handler.post(rotateTask);
    }

    public void stop() {
        handler.removeCallbacks(rotateTask);
    }

}
