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

/**
 * Trailer card with a thumbnail and a title underneath it.
 */
public class TrailerCard extends CardBase {
    private TextView title;
    private ImageView thumb;

    public TrailerCard(Context context) {
        super(context);
        initView();
    }

    /**
     * Unlike the episode card, no placeholder is set here, so a reused card can show the previous
     * bitmap until the new load completes. Without a URL, the thumb keeps whatever it had, only
     * re-centered.
     */
    public void bindTrailer(TrailerItem trailerItem) {
        if (this.thumb != null) {
            this.thumb.setScaleType(ImageView.ScaleType.CENTER);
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
                        TrailerCard.this.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        TrailerCard.this.thumb.setImageBitmap(bitmap);
                    }
                });
            }
        }
        this.title.setText(trailerItem.getTitle());
        // Reapplies the view style after every bind, not just in initView.
        ViewUtils.applyFont(this);
    }

    public void initView() {
        setCardType(CARD_TYPE_INFO_UNDER);
        View inflate = LayoutInflater.from(getContext()).inflate(R.layout.card_trailer, this);
        this.title = inflate.findViewById(R.id.title);
        this.thumb = inflate.findViewById(R.id.thumb);
        ViewUtils.applyFont(this);
        // Focus styling targets the title and its parent container.
        bindFocusTarget(this.title, (View) this.title.getParent());
        setupFocusListener();
    }
}
