/*
 * Shows a review as a card with its text, author and a five-star rating, and recolors the info
 * container on focus through CardBase.
 */
package team.anterra.player.cards;

import android.content.Context;
import androidx.leanback.widget.BaseCardView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import team.anterra.player.util.ViewUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class ReviewCard extends CardBase {

    private TextView reviewText;
    private TextView authorText;
    private RatingBar ratingBar;

    public ReviewCard(Context context) {
        super(context);
        initViews();
    }

    public void bind(ReviewItem item) {
        reviewText.setText(item.getText());
        authorText.setText(item.getAuthor());
        ratingBar.setNumStars(5);
        ratingBar.setRating(item.getRating());
    }

    public void initViews() {
        setCardType(BaseCardView.CARD_TYPE_INFO_UNDER);
        // Inflating with a root attaches the layout to this card and returns the card, so
        // card.findViewById searches the same tree as findViewById.
        View card = LayoutInflater.from(getContext()).inflate(R.layout.card_review, this);
        reviewText = (TextView) card.findViewById(R.id.review);
        authorText = (TextView) card.findViewById(R.id.author);
        ratingBar = (RatingBar) card.findViewById(R.id.rating);
        ViewUtils.applyFont(this);
        ViewUtils.applyFont(reviewText);
        // The author text drives the focus helper while the whole info container changes color.
        bindFocusTarget(authorText, findViewById(R.id.info_container));
        setupFocusListener();
    }
}
