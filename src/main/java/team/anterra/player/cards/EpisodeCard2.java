/*
 * A main-only card that shows an episode thumbnail. Each bind puts up the placeholder centered
 * and, when a URL is present, starts an image load. The loaded bitmap is drawn center-cropped, but
 * only if its URL still matches the one bound last.
 */
package team.anterra.player.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import androidx.leanback.widget.BaseCardView;
import androidx.appcompat.content.res.AppCompatResources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import team.anterra.player.util.ImageLoader;
import team.anterra.player.util.ViewUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class EpisodeCard2 extends BaseCardView {
    private ImageView thumb;
    private Drawable placeholder;
    /**
     * The URL of the episode bound last; load callbacks check against it to drop results for
     * earlier binds.
     */
    private String boundImageUrl;

    public EpisodeCard2(Context context) {
        super(context);
        this.placeholder = AppCompatResources.getDrawable(getContext(), R.drawable.background_default_movie);
        setFocusable(true);
        initView();
    }

    public void initView() {
        setCardType(CARD_TYPE_MAIN_ONLY);
        LayoutInflater.from(getContext()).inflate(R.layout.card_episode, this);
        thumb = findViewById(R.id.thumb);
        ViewUtils.applyFont(this);
    }

    public void bindEpisode(EpisodeItem2 episodeItem) {
        boundImageUrl = episodeItem.getImageUrl();
        if (thumb != null) {
            // Reset to the placeholder first so a reused card never keeps the previous episode's
            // bitmap while the new one loads; only the load of the URL bound last may replace it.
            thumb.setImageDrawable(placeholder);
            thumb.setScaleType(ImageView.ScaleType.CENTER);
            // When the URL is null or empty, no load starts and the placeholder stays.
            if (!TextUtils.isEmpty(episodeItem.getImageUrl())) {
                ImageLoader.getInstance().loadImage(episodeItem.getImageUrl(), new ImageLoader.ImageLoadListener() {
                    @Override
                    public void onLoadingStarted(String str, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String str, View view) {
                    }

                    @Override
                    public void onLoadingComplete(String str, View view, Bitmap bitmap) {
                        // For example, if a card bound to URL A is rebound to URL B before A
                        // finishes loading, A's callback returns here and B's bitmap is kept.
                        if (!TextUtils.equals(str, boundImageUrl)) return;
                        EpisodeCard2.this.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        EpisodeCard2.this.thumb.setImageBitmap(bitmap);
                    }
                });
            }
        }
    }
}
