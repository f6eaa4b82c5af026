/*
 * Builds channel logos from layout templates and turns them into bitmaps for image views.
 * createLogoView inflates the template chosen by LogoStyle and sizes the logo image, channel text
 * and badge from a single height. viewToBitmap then measures, lays out and draws that view
 * offscreen. loadLogo renders immediately from text when there is no logo URL; otherwise it asks
 * ImageLoader for the image and renders the template with the loaded bitmap on success or without
 * one on failure. showBitmap places the result with a short fade-in, and no state is kept between
 * calls.
 */
package team.anterra.player.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import androidx.core.view.ViewCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import team.anterra.player.ThemeUtils;
import team.anterra.player.settings.ProgramItem;
import team.anterra.player.util.ImageLoader;
import team.anterra.player.util.ViewUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class LogoRenderer {
    /**
     * Text-only rendering: the logo bitmap is null, so the template shows the channel text and
     * badge without an image.
     */
    public static Bitmap renderLogoBitmap(
            Context context,
            LogoStyle logoStyle, int height, String logoText, Badge badge, int defaultTextColor) {
        View v = createLogoView(context, logoStyle, height, null, logoText, badge, defaultTextColor);
        return viewToBitmap(v);
    }


    /**
     * Returns null if measuring, allocating or drawing throws, for example when
     * Bitmap.createBitmap rejects a zero width or height.
     */
    public static Bitmap viewToBitmap(View v) {
        try {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // WRAP_CONTENT params and UNSPECIFIED measure specs let the view take its natural
            // size. Layout must follow measure so the children have positions before drawing.
            v.setLayoutParams(lp);
            v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
            Bitmap b = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            v.draw(c);
            return b;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    public static View createLogoView(
            final Context context,
            final LogoStyle logoStyle,
            int height,
            Bitmap logoBitmap,
            String logoText,
            Badge badge, int defaultTextColor) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The image height is the full height divided by about 1.739 and truncated, so height 100
        // gives 57; the image width stays at the full height.
        int logoHeight = (int) ((float) height / 1.73913043478f);
        View v = null;
        // logo_icon_inverse is rendered with the plain icon layout.
        switch (logoStyle) {
            case logo_complex_icon_channel:
            case logo_complex_icon_channel_shadow:
                v = inflater.inflate(logoStyle == LogoStyle.logo_complex_icon_channel ? R.layout.logo_template_complex_icon_channel
                        : R.layout.logo_template_complex_icon_channel_shadow, null);
                TextView channel = (TextView) v.findViewById(R.id.channel);
                ImageView logo = (ImageView) v.findViewById(R.id.logo);
                channel.setTextColor(defaultTextColor);
                // In the complex templates the channel text box is a logoHeight square with text
                // at logoHeight/2.6 pixels, about 21.9px when logoHeight is 57.
                channel.getLayoutParams().width = logoHeight;
                channel.getLayoutParams().height = logoHeight;
                channel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) logoHeight / 2.6f);
                ViewUtils.applyFont(channel, ViewUtils.FontStyle.condenced_regular);
                logo.getLayoutParams().width = height;
                logo.getLayoutParams().height = logoHeight;

                // Without a bitmap the image keeps the template's content and background. The
                // color resolved from colorLogoIconBackground, with white_soft passed as fallback,
                // is applied only behind a loaded bitmap.
                if (logoBitmap != null) {
                    logo.setImageBitmap(logoBitmap);
                    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    logo.setBackgroundColor(ThemeUtils.resolveColor(context, R.attr.colorLogoIconBackground, R.color.white_soft));
                }
                channel.setText(logoText.toString());

                if (badge != null) {
                    // The badge is sized to the image height, not the full height, and goes into
                    // the template's badge container.
                    badge.attachTo(context, logoHeight, (ViewGroup) v.findViewById(R.id.badge));
                }


                break;
            case logo_icon_channel:
            case logo_icon_channel_shadow:
                v = inflater.inflate(logoStyle == LogoStyle.logo_icon_channel ? R.layout.logo_template_icon_channel
                        : R.layout.logo_template_icon_channel_shadow, null);
                channel = (TextView) v.findViewById(R.id.channel);
                logo = (ImageView) v.findViewById(R.id.logo);
                channel.setTextColor(defaultTextColor);
                // Here the channel text box is a full-height square and the text is height/2.6
                // pixels, for example 38.5px for height 100.
                channel.getLayoutParams().width = height;
                channel.getLayoutParams().height = height;
                channel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) height / 2.6f);
                ViewUtils.applyFont(channel, ViewUtils.FontStyle.condenced_regular);

                logo.getLayoutParams().width = height;
                logo.getLayoutParams().height = logoHeight;
                if (logoBitmap != null) {
                    logo.setImageBitmap(logoBitmap);
                    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    logo.setBackgroundColor(ThemeUtils.resolveColor(context, R.attr.colorLogoIconBackground, R.color.white_soft));
                }

                if (badge != null) {
                    badge.attachTo(context, logoHeight, (ViewGroup) v.findViewById(R.id.badge));
                }
                channel.setText(logoText);
                break;

            case logo_icon:
            case logo_icon_inverse:
            case logo_icon_shadow:
                // Icon templates have no channel text, so logoText is not used and the badge goes
                // directly on the root layout.
                v = inflater.inflate(logoStyle != LogoStyle.logo_icon_shadow ? R.layout.logo_template_icon
                        : R.layout.logo_template_icon_shadow, null);
                logo = (ImageView) v.findViewById(R.id.logo);
                RelativeLayout root = (RelativeLayout) v.findViewById(R.id.root);
                logo.getLayoutParams().width = height;
                logo.getLayoutParams().height = logoHeight;
                if (logoBitmap != null) {
                    logo.setImageBitmap(logoBitmap);
                    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    logo.setBackgroundColor(ThemeUtils.resolveColor(context, R.attr.colorLogoIconBackground, R.color.white_soft));
                }
                if (badge != null) {
                    badge.attachTo(context, logoHeight, root);
                }
                break;
        }
        ViewUtils.applyFont(v);
        return v;
    }

    public static void loadLogo(
            final Context context, final ImageView imageView, final LogoStyle logoStyle, final int height,
            String logoText,
            String logoUrl, Badge badge, final int defaultTextColor) {
        // An empty or null URL skips loading and shows the text-only rendering synchronously.
        if (TextUtils.isEmpty(logoUrl)) {
            Bitmap bitmap = renderLogoBitmap(context, logoStyle, height, logoText, badge, defaultTextColor);
            showBitmap(imageView, bitmap);
        } else {
            // Each outcome rebuilds the view, with the loaded bitmap on success and text-only on
            // failure, so the image view gets a rendering either way.
            ImageLoader.getInstance().loadImage(logoUrl, new ImageLoader.ImageLoadListener() {
                @Override
                public void onLoadingStarted(String url, View loadingView) {

                }

                @Override
                public void onLoadingComplete(String url, View loadingView, Bitmap loadedBitmap) {
                    View vc = createLogoView(context, logoStyle, height, loadedBitmap, logoText, badge, defaultTextColor);
                    Bitmap b = viewToBitmap(vc);
                    showBitmap(imageView, b);

                }

                @Override
                public void onLoadingFailed(String url, View loadingView) {

                    View vc = createLogoView(context, logoStyle, height, null, logoText, badge, defaultTextColor);
                    Bitmap b = viewToBitmap(vc);
                    showBitmap(imageView, b);
                }
            });
        }
    }

    public static void loadLogo(
            final Context context, final ImageView imageView, final LogoStyle logoStyle, final int height, final ProgramItem info, final int defaultTextColor) {
        // Nothing is shown when there is no target view or no program item.
        if (imageView == null || info == null || info == null) {
            return;
        }

        // The URL and name come from the program item, and getSingleItem supplies the badge for
        // every rendering below.
        String logoUrl = info.getLogoUrl();
        final String logoText = info.getName();

        if (TextUtils.isEmpty(logoUrl)) {
            Bitmap bitmap = renderLogoBitmap(context, logoStyle, height, logoText, info.getSingleItem(), defaultTextColor);
            showBitmap(imageView, bitmap);
        } else {
            ImageLoader.getInstance().loadImage(logoUrl, new ImageLoader.ImageLoadListener() {
                @Override
                public void onLoadingStarted(String url, View loadingView) {

                }

                @Override
                public void onLoadingComplete(String url, View loadingView, Bitmap loadedBitmap) {
                    View vc = createLogoView(context, logoStyle, height, loadedBitmap, logoText, info.getSingleItem(), defaultTextColor);
                    Bitmap b = viewToBitmap(vc);
                    showBitmap(imageView, b);

                }

                @Override
                public void onLoadingFailed(String url, View loadingView) {

                    View vc = createLogoView(context, logoStyle, height, null, logoText, info.getSingleItem(), defaultTextColor);
                    Bitmap b = viewToBitmap(vc);
                    showBitmap(imageView, b);
                }
            });
        }
    }


    /**
     * A null view is ignored. Any Animation set on the view is cleared first, then the bitmap is
     * set fully transparent and faded in over 200 ms.
     */
    public static void showBitmap(ImageView imageView, Bitmap bitmap) {
        if (imageView != null) {
            imageView.clearAnimation();
            imageView.setAlpha(0.0f);
            imageView.setImageBitmap(bitmap);
            ViewCompat.animate(imageView).setDuration(200).alpha(1.0f);
        }
    }


    /**
     * Three families: icon only, icon with channel text, and complex icon whose channel text box
     * uses the image height. Each family has a shadow variant that selects a shadow template.
     */
    public enum LogoStyle {logo_icon, logo_icon_shadow, logo_icon_inverse, logo_icon_channel, logo_icon_channel_shadow, logo_complex_icon_channel, logo_complex_icon_channel_shadow}


}
