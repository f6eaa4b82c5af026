/*
 * Renders a thumbnail logo to a Bitmap without putting it on screen. inflateLogo fills the thumb
 * template, setting the logo image size, the bitmap and an optional badge. viewToBitmap then
 * measures the view at its natural size, lays it out and draws it onto an ARGB_8888 canvas.
 */
package team.anterra.player.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import team.anterra.player.ThemeUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class LogoRenderer2 {
    /**
     * Both styles currently inflate the same shadow template.
     */
    public enum LogoStyle {
        logo_thumb,
        logo_thumb_shadow,
    }

    public static Bitmap renderLogo(Context context, LogoStyle style, int width, Bitmap logo, Badge badge) {
        View view = inflateLogo(context, style, width, logo, badge);
        Bitmap bitmap = viewToBitmap(view);
        return bitmap;
    }

    /**
     * The view is given WRAP_CONTENT parameters and UNSPECIFIED measure specs so that it reports
     * its natural size. Any failure returns null instead of throwing, including the zero-size case
     * where Bitmap.createBitmap rejects the measured dimensions.
     */
    public static Bitmap viewToBitmap(View view) {
        Bitmap bitmap = null;
        try {
            view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    public static View inflateLogo(Context context, LogoStyle style, int width, Bitmap logo, Badge badge) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        // Height is one and a half times the width, a 2:3 portrait shape; a width of 200 gives
        // 300.
        int height = (int)(width * 1.5f);
        ImageView logoView;
        switch (style) {
            case logo_thumb:
            case logo_thumb_shadow:
                view = inflater.inflate(R.layout.logo_template_thumb_shadow, null);
                logoView = (ImageView) view.findViewById(R.id.logo);
                logoView.getLayoutParams().width = width;
                logoView.getLayoutParams().height = height;
                // With a null logo, the template's own image and background stay unchanged.
                if (logo != null) {
                    logoView.setImageBitmap(logo);
                    logoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    logoView.setBackgroundColor(ThemeUtils.resolveColor(context, R.attr.colorLogoIconBackground, R.color.white_soft));
                }
                if (badge != null) {
                    // The badge is sized from the same width and attached inside the template's
                    // badge container.
                    badge.attachTo(context, width, (ViewGroup) view.findViewById(R.id.badge));
                }
                break;
        }
        return view;
    }
}
