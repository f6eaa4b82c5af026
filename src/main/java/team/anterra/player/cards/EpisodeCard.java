/*
 * Shows an episode as a card with a thumbnail, a title and an optional description. bind records
 * the image URL, clears the thumb and starts a load through ImageLoader; the load's listener fills
 * the thumb only if its URL still matches the recorded one. On focus, CardBase recolors the
 * title's parent and drives the focus helper, which here is bound to the description view rather
 * than the title.
 */
package team.anterra.player.cards;

import android.content.Context;
import android.graphics.Bitmap;
import androidx.leanback.widget.BaseCardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import team.anterra.player.util.ImageLoader;
import team.anterra.player.util.ViewUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class EpisodeCard extends CardBase {

    private ImageView thumb;
    /**
     * URL of the last bind, compared against each finished load; it is set before the load starts.
     */
    private String boundImageUrl;
    private TextView titleView;
    private TextView descriptionView;

    public EpisodeCard(Context context) {
        super(context);

        initViews();
    }

    /**
     * The thumb starts centred, and only a loaded bitmap switches it to center-crop. A failed load
     * leaves the thumb empty.
     */
    public void bind(EpisodeItem item) {
        // Recording first also voids a pending load when the new item has no image: for a null or
        // empty URL no load starts, and an earlier load's URL no longer matches.
        boundImageUrl = item.getImageUrl();
        if (thumb != null) {
            thumb.setScaleType(ImageView.ScaleType.CENTER);
            thumb.setImageDrawable(null);
            if (!TextUtils.isEmpty(item.getImageUrl())) {
                // The listener holds this card, so on a reused card only the load of the URL
                // bound last may fill the thumb.
                ImageLoader.getInstance().loadImage(item.getImageUrl(), new ImageLoader.ImageLoadListener() {

                    @Override
                    public void onLoadingFailed(String url, View v) {}

                    @Override
                    public void onLoadingComplete(String url, View v, Bitmap loadedImage) {
                        // Example: bind A, then B before A's load finishes; A's callback compares
                        // url A with boundImageUrl B and returns.
                        if (!TextUtils.equals(url, boundImageUrl)) return;
                        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        thumb.setImageBitmap(loadedImage);
                    }

                    @Override
                    public void onLoadingStarted(String url, View v) {}
                });
            }
        }
        titleView.setText(item.getTitle());
        // An empty or null description removes the view from layout.
        if (!TextUtils.isEmpty(item.getDescription())) {
            descriptionView.setText(item.getDescription());
            descriptionView.setVisibility(VISIBLE);
        } else {
            descriptionView.setVisibility(GONE);
        }
    }

    public void initViews() {
        setCardType(BaseCardView.CARD_TYPE_INFO_UNDER);
        LayoutInflater.from(getContext()).inflate(R.layout.card_episode, this);

        titleView = (TextView) findViewById(R.id.title);
        descriptionView = (TextView) findViewById(R.id.description);
        thumb = (ImageView) findViewById(R.id.thumb);
        ViewUtils.applyFont(this);

        // The description, not the title, is handed to the focus helper, while the title's parent
        // gets the focus color.
        bindFocusTarget(descriptionView, (View) titleView.getParent());
        setupFocusListener();
    }
}
