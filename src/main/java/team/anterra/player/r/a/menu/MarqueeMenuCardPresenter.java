/*
 * Presents menu cards for MenuItem objects, taking the title and icon from each item's Action.
 * While a card has focus its title colour and icon tint switch to the highlight colour, a
 * selection overlay fades in over 200 ms, and the title becomes a scrolling marquee; losing focus
 * reverses each of these. Both colours are resolved from the theme in the constructor into static
 * fields shared by every instance and holder of this class. Binding sets the title and icon and
 * then resets the colours with initColors, and unbinding drops the icon.
 */
package team.anterra.player.r.a.menu;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.Presenter;
import androidx.core.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import team.anterra.player.ThemeUtils;
import team.anterra.player.cards.MenuItem;
import team.anterra.player.util.ViewUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

/**
 * Presenter for menu action cards with a title and an icon
 * that are highlighted while the card has focus; the focused title scrolls as a marquee.
 */
public class MarqueeMenuCardPresenter extends Presenter {
    /**
     * Static, so each constructor call overwrites the colours used by every card of this class,
     * including cards that already exist, from their next focus change or bind onward.
     */
    static int highlightColor;
    static int normalColor;

    /**
     * Applied to each card view when it is created; the one-argument constructor uses 1.0, fully
     * opaque.
     */
    private float alpha;

    public MarqueeMenuCardPresenter(Context context) {
        this(context, 1.0f);
    }

    public MarqueeMenuCardPresenter(Context context, float alpha) {
        highlightColor = ThemeUtils.resolveColor(context, R.attr.colorMenuTextActive, R.color.base_highlight);
        normalColor = ThemeUtils.resolveColor(context, R.attr.colorMenuTextNoactive, R.color.white_soft);
        this.alpha = alpha;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        MenuItem menuItem = (MenuItem) item;
        Action itemsAction = menuItem.getAction();

        MarqueeMenuCardViewHolder holder = (MarqueeMenuCardViewHolder) viewHolder;
        // A null label1 would throw on toString here.
        holder.setTitle(itemsAction.getLabel1().toString());
        holder.setIcon(itemsAction.getIcon());
        // Runs after setIcon so that the normal tint applies to the newly bound drawable, and so a
        // recycled card starts with normal colours.
        holder.initColors();

        ViewUtils.applyFont(holder.view);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        final Context context = parent.getContext();
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent, so the layout params are set explicitly: a fixed width from
        // resources and a wrap-content height.
        final View view = inflater.inflate(R.layout.card_setting, null);

        view.setAlpha(alpha);

        int width = context.getResources().getDimensionPixelSize(R.dimen.transparent_action_size);
        view.setLayoutParams(new ViewGroup.LayoutParams(width,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Keeps the card focusable in touch mode so the focus listener still fires there.
        view.setFocusableInTouchMode(true);
        view.setBackgroundColor(Color.TRANSPARENT);

        return new MarqueeMenuCardViewHolder(view);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        MarqueeMenuCardViewHolder holder = (MarqueeMenuCardViewHolder) viewHolder;
        // Clears the drawable so an unbound card keeps no reference to the item's icon.
        holder.setIcon(null);
    }

    public static class MarqueeMenuCardViewHolder extends ViewHolder {
        private TextView title;
        private ImageView icon;
        private ImageView selection;

        public MarqueeMenuCardViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);

            icon = view.findViewById(R.id.icon);
            selection = view.findViewById(R.id.selection);
            // The selection overlay starts invisible and is faded only by the focus listener.
            selection.setAlpha(0);

            view.setOnFocusChangeListener(
                    new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            selection.clearAnimation();
                            if (hasFocus) {
                                title.setTextColor(highlightColor);
                                // Each focus change starts a new 200 ms alpha animation from the
                                // overlay's current alpha, so a quick change mid-fade continues
                                // smoothly.
                                ObjectAnimator.ofFloat(selection, "alpha", 1.0f).setDuration(200).start();

                                // A TextView scrolls a marquee only while it is selected or
                                // focused, so the title is selected after switching to MARQUEE.
                                title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                title.setSelected(true);
                                DrawableCompat.setTint(icon.getDrawable(), highlightColor);
                            } else {
                                title.setTextColor(normalColor);
                                ObjectAnimator.ofFloat(selection, "alpha", 0.0f).setDuration(200).start();
                                // On focus loss the title goes back to an end ellipsis, so long
                                // titles stop scrolling and are truncated instead.
                                title.setEllipsize(TextUtils.TruncateAt.END);
                                DrawableCompat.setTint(icon.getDrawable(), normalColor);
                            }
                        }
                    });

            ViewUtils.applyFont(view);
        }

        public void setIcon(Drawable drawable) {
            icon.setImageDrawable(drawable);
        }

        public void setTitle(String text) {
            title.setText(text);
        }

        public void initColors() {
            title.setTextColor(normalColor);
            // An Action without an icon leaves the drawable null, so the tint is skipped.
            if (icon.getDrawable() != null) {
                DrawableCompat.setTint(icon.getDrawable(), normalColor);
            }
        }
    }
}
