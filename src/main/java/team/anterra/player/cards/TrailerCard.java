/*
 * A card that shows a trailer thumbnail with its title underneath. Each bind clears the thumb and
 * loads the image for the new URL; only a load that matches the URL bound last is drawn,
 * center-cropped. The layout and focus targets are set up once in initView, and the title is set
 * on every bind.
 */
package team.anterra.player.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import team.anterra.player.util.ImageLoader;
import team.anterra.player.util.ViewUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class TrailerCard extends CardBase {
    private TextView title;
    private ImageView thumb;
    /**
     * The URL from the latest bind; the load callback compares against it.
     */
    private String boundImageUrl;

    public TrailerCard(Context context) {
        super(context);
        initView();
    }

    /**
     * Unlike the episode card, no placeholder is set here; the thumb is cleared on every bind and
     * only a load for the currently bound URL may fill it. Without a URL, the thumb stays empty.
     */
    public void bindTrailer(TrailerItem trailerItem) {
        this.boundImageUrl = trailerItem.getImageUrl();
        if (this.thumb != null) {
            this.thumb.setScaleType(ImageView.ScaleType.CENTER);
            this.thumb.setImageDrawable(null);
            if (!TextUtils.isEmpty(trailerItem.getImageUrl())) {
                ImageLoader.getInstance().loadImage(trailerItem.getImageUrl(), new ImageLoader.ImageLoadListener() {
                    @Override
                    public void onLoadingStarted(String str, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String str, View view) {
                    }

                    @Override
                    public void onLoadingComplete(String str, View view, Bitmap bitmap) {
                        // A bitmap for a URL bound earlier is ignored, so a fast rebind cannot
                        // show the wrong trailer's image.
                        if (!TextUtils.equals(str, TrailerCard.this.boundImageUrl)) return;
                        TrailerCard.this.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        TrailerCard.this.thumb.setImageBitmap(bitmap);
                    }
                });
            }
        }
        this.title.setText(trailerItem.getTitle());
        // The font is applied again on each bind as well as in initView.
        ViewUtils.applyFont(this);
    }

    public void initView() {
        setCardType(CARD_TYPE_INFO_UNDER);
        View inflate = LayoutInflater.from(getContext()).inflate(R.layout.card_trailer, this);
        this.title = inflate.findViewById(R.id.title);
        this.thumb = inflate.findViewById(R.id.thumb);
        ViewUtils.applyFont(this);
        // The title must already be found here, because its parent is passed as the second focus
        // target.
        bindFocusTarget(this.title, (View) this.title.getParent());
        setupFocusListener();
    }
}
