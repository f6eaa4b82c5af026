/*
 * Shows a deal as a card with a banner, a favicon, a title and an optional badge, and uses
 * CardBase to recolor the title's parent on focus. bind resets both images before requesting new
 * ones through ImageLoader, so a reused card does not keep the previous deal's pictures while a
 * request is pending. An empty URL hides the matching view instead of loading.
 */
package team.anterra.player.cards;

import android.content.Context;
import android.graphics.drawable.Drawable;
import androidx.leanback.widget.BaseCardView;
import androidx.appcompat.content.res.AppCompatResources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import team.anterra.player.deals.page.Deal;
import team.anterra.player.overlay.Badge;
import team.anterra.player.util.ImageLoader;
import team.anterra.player.util.ViewUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class DealCard extends CardBase {

    ImageView iconView;
    ImageView favicon;
    TextView titleView;
    ViewGroup badgeContainer;

    Drawable placeholderIcon;
    int badgeHeight;

    public DealCard(Context context) {
        super(context);

        initViews();

        setFocusable(true);
        placeholderIcon = AppCompatResources.getDrawable(context, R.drawable.ic_menu_deals);
        // The badge height reuses the card_app_height dimension, in whole pixels.
        badgeHeight = context.getResources().getDimensionPixelSize(R.dimen.card_app_height);
    }

    public void bind(DealItem item) {
        Context context = getContext();
        Deal deal = item.getDeal();
        iconView.setImageDrawable(null);
        // The placeholder is set before the request, so the favicon never keeps the previous
        // deal's image while the new one is requested.
        favicon.setImageDrawable(placeholderIcon);
        if (!TextUtils.isEmpty(deal.faviconUrl)) {
            favicon.setVisibility(VISIBLE);
            ImageLoader.getInstance().load(deal.faviconUrl, favicon);
        } else {
            favicon.setVisibility(GONE);
        }
        if (!TextUtils.isEmpty(deal.bannerUrl)) {
            iconView.setVisibility(VISIBLE);
            ImageLoader.getInstance().load(deal.bannerUrl, iconView);
        } else {
            iconView.setVisibility(GONE);
        }
        titleView.setText(deal.title);
        if (!TextUtils.isEmpty(deal.badge)) {
            Badge badge = new Badge(deal.badge);
            // A non-empty badge text is attached through Badge; an empty one clears the container
            // so a badge from an earlier deal does not remain.
            badge.attachTo(context, badgeHeight, badgeContainer);
        } else {
            badgeContainer.removeAllViews();
        }
    }

    public void initViews() {
        setCardType(BaseCardView.CARD_TYPE_INFO_UNDER);
        setInfoVisibility(VISIBLE);
        LayoutInflater.from(getContext()).inflate(R.layout.card_deal, this);
        iconView = (ImageView) findViewById(R.id.banner);
        favicon = (ImageView) findViewById(R.id.favicon);
        titleView = (TextView) findViewById(R.id.title);
        badgeContainer = (ViewGroup) findViewById(R.id.badge_container);
        ViewUtils.applyFont(this);
        titleView.setAllCaps(false);

        // The title and its parent become the focus helper and focus target; this runs after the
        // views are found.
        bindFocusTarget(titleView, (View) titleView.getParent());
        setupFocusListener();
    }
}
