/*
 * Converts and colours Drawables: it renders them to a Bitmap, wraps a Bitmap back into a
 * Drawable, and applies greyscale and tint filters. No state is kept. tintForEnabledState works on
 * a fresh mutable copy, while toGrayscale and setTint change the drawable they receive.
 */
package team.anterra.player.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import team.anterra.player.ApplicationBase;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class DrawableUtils {

    /**
     * Bitmap drawables return their existing bitmap, and width and height are ignored. Vector and
     * adaptive icons are drawn into a new ARGB_8888 bitmap of width by height, both of which must
     * be positive, and the drawable's bounds are changed as a side effect. Any other type throws
     * IllegalArgumentException.
     */
    public static Bitmap toBitmap(Drawable drawable, int width, int height) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof VectorDrawableCompat
                || drawable instanceof VectorDrawable
                || drawable instanceof AdaptiveIconDrawable){
            Bitmap output = Bitmap.createBitmap(
                    width,
                    height,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return output;
        }

        throw new IllegalArgumentException("unsupported drawable type");
    }

    /**
     * Copies the icon through its constant state and mutates the copy, so the original stays
     * untinted. The tint is white_soft when enabled and guideaction_icon_disable otherwise. A null
     * constant state throws.
     */
    public static Drawable tintForEnabledState(Context context, Drawable actionIcon, boolean enabled) {
        Drawable.ConstantState cs = actionIcon.getConstantState();
        Drawable drawable = cs.newDrawable().mutate();
        setTint(drawable, ContextCompat.getColor(context, enabled ? R.color.white_soft : R.color.guideaction_icon_disable));
        return drawable;
    }

    /**
     * Any exception while wrapping is printed and null is returned.
     */
    public static Drawable bitmapToDrawable(Bitmap bitmap) {
        BitmapDrawable result = null;
        try {
            result = new BitmapDrawable(ApplicationBase.getAppContext().getResources(), bitmap);
        } catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Saturation 0 removes all colour and keeps luminance. The filter is set on the drawable
     * passed in, which is then returned.
     */
    public static Drawable toGrayscale(Drawable drawable) {
        if (drawable != null){
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);

            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            drawable.setColorFilter(filter);

            return drawable;
        }
        return null;
    }

    public static void setTint(Drawable drawable, int color){
        if (drawable != null){
            DrawableCompat.setTint(drawable, color);
        }
    }

}
