/*
 * Presents menu cards for MenuItem objects, taking the title and icon from each item's Action,
 * with the title limited to two lines and ellipsized at the end. Focus changes switch the title
 * colour and icon tint between the highlight and normal colours and fade a selection overlay in or
 * out over 200 ms. Both colours are resolved from the theme in the constructor into static fields
 * shared by all instances and holders; binding sets only text and icon, so colours change only
 * through the focus listener.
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
 * that are highlighted while the card has focus.
 */
public class MenuCardPresenter extends Presenter {
    /**
     * Static, so the most recently constructed presenter decides the colours for every card of
     * this class.
     */
    static int highlightColor;
    static int normalColor;

    /**
     * Opacity applied to each new card view; the one-argument constructor passes 1.0.
     */
    private float alpha;

    public MenuCardPresenter(Context context) {
        this(context, 1.0f);
    }

    public MenuCardPresenter(Context context, float alpha) {
        highlightColor = ThemeUtils.resolveColor(context, R.attr.colorMenuTextActive, R.color.base_highlight);
        normalColor = ThemeUtils.resolveColor(context, R.attr.colorMenuTextNoactive, R.color.white_soft);
        this.alpha = alpha;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        MenuItem menuItem = (MenuItem) item;
        Action itemsAction = menuItem.getAction();

        MenuCardViewHolder holder = (MenuCardViewHolder) viewHolder;
        // The label must be non-null, or toString throws.
        holder.setTitle(itemsAction.getLabel1().toString());
        holder.setIcon(itemsAction.getIcon());

        ViewUtils.applyFont(holder.view);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        final Context context = parent.getContext();
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent, so the width from resources and the wrap-content height are
        // set explicitly below.
        final View view = inflater.inflate(R.layout.card_setting, null);

        view.setAlpha(alpha);

        int width = context.getResources().getDimensionPixelSize(R.dimen.transparent_action_size);
        view.setLayoutParams(new ViewGroup.LayoutParams(width,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Focusable in touch mode so the focus listener also runs in that mode.
        view.setFocusableInTouchMode(true);
        view.setBackgroundColor(Color.TRANSPARENT);

        return new MenuCardViewHolder(view);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        MenuCardViewHolder holder = (MenuCardViewHolder) viewHolder;
        // Releases the icon drawable when the card is unbound.
        holder.setIcon(null);
    }

    public static class MenuCardViewHolder extends ViewHolder {
        private TextView title;
        private ImageView icon;
        private ImageView selection;

        public MenuCardViewHolder(View view) {
            super(view);

            title = view.findViewById(R.id.title);

            // Allows up to two lines and ends longer titles with an ellipsis, instead of the
            // single scrolling line used by the marquee variant.
            title.setSingleLine(false);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);

            icon = view.findViewById(R.id.icon);
            selection = view.findViewById(R.id.selection);
            // The overlay stays hidden until focus fades it in.
            selection.setAlpha(0);

            view.setOnFocusChangeListener(
                    new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            // Both branches start a fresh 200 ms alpha animation toward 1 or 0
                            // from the current alpha, and set the text and icon tint to the
                            // matching colour.
                            selection.clearAnimation();
                            if (hasFocus) {
                                title.setTextColor(highlightColor);
                                ObjectAnimator.ofFloat(selection, "alpha", 1.0f).setDuration(200).start();
                                DrawableCompat.setTint(icon.getDrawable(), highlightColor);
                            } else {
                                title.setTextColor(normalColor);
                                ObjectAnimator.ofFloat(selection, "alpha", 0.0f).setDuration(200).start();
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
    }
}
