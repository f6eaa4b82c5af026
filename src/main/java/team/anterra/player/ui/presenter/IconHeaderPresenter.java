/*
 * Presents side-menu row headers as an icon plus a label, using theme colours resolved once when
 * the presenter is built. While a header has focus, its label colour and icon tint animate from
 * the inactive to the active colour over 400 ms and the label scrolls as a marquee; losing focus
 * reverses both. Binding separates CustomRow items (non-focusable, dimmed, with delimiter),
 * DividerRow items (delimiter only), and any other item, which is treated as a PageRow (focusable,
 * full opacity). Headers of the icon rows must be HeaderItem2.
 */
package team.anterra.player.ui.presenter;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import androidx.leanback.widget.DividerRow;
import androidx.leanback.widget.PageRow;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowHeaderPresenter;
import androidx.appcompat.content.res.AppCompatResources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import team.anterra.player.ThemeUtils;
import team.anterra.player.overlay.CustomRow;
import team.anterra.player.util.ViewUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class IconHeaderPresenter extends RowHeaderPresenter {
    /**
     * Colours are resolved in the constructor, so a theme change needs a new presenter.
     */
    int activeTextColor;
    int inactiveTextColor;

    public IconHeaderPresenter(Context context) {
        activeTextColor = ThemeUtils.resolveColor(context, R.attr.colorMenuTextActive, R.color.base_highlight);
        inactiveTextColor = ThemeUtils.resolveColor(context, R.attr.colorMenuTextNoactive, R.color.white_soft);
    }

    /**
     * Left empty so the base class does not alter headers for their select level; focus handling
     * below drives their look instead.
     */
    @Override
    protected void onSelectLevelChanged(ViewHolder holder) {
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.icon_header_item, null);

        v.setAlpha(1.0f);
        v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                TextView label = v.findViewById(R.id.header_label);
                ImageView icon = v.findViewById(R.id.header_icon);
                ArgbEvaluator evaluator = new ArgbEvaluator();
                ObjectAnimator animator = null;

                if (hasFocus) {
                    label.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    // ArgbEvaluator interpolates each colour channel separately, which keeps the
                    // in-between values valid colours. Each animation starts from the fixed
                    // endpoint colour, not from the current colour.
                    animator = ObjectAnimator.ofInt(label, "textColor",
                            inactiveTextColor, activeTextColor);
                    animator.setEvaluator(evaluator);
                    animator.setDuration(400);
                    animator.start();

                    // The 0, 0 values are placeholders that setObjectValues replaces. The animator
                    // calls the ImageView's colorFilter setter with each interpolated colour.
                    animator = ObjectAnimator.ofObject(icon, "colorFilter", evaluator, 0, 0);
                    animator.setObjectValues(inactiveTextColor, activeTextColor);
                } else {
                    label.setEllipsize(null);
                    animator = ObjectAnimator.ofInt(label, "textColor",
                            activeTextColor, inactiveTextColor);
                    animator.setEvaluator(evaluator);
                    animator.setDuration(400);
                    animator.start();

                    animator = ObjectAnimator.ofObject(icon, "colorFilter", evaluator, 0, 0);
                    animator.setObjectValues(activeTextColor, inactiveTextColor);
                }
                animator.setDuration(400);
                animator.start();
            }
        });

        ViewUtils.applyFont(v);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder holder, Object item) {
        View v = holder.view;
        View headerIcon = v.findViewById(R.id.header_container);
        View headerDelimiter = v.findViewById(R.id.delimeter);

        if (item instanceof CustomRow) {
            // CustomRow headers are shown but cannot take focus, and the 0.4 alpha marks them as
            // inactive.
            v.setFocusable(false);
            headerIcon.setVisibility(View.VISIBLE);
            headerDelimiter.setVisibility(View.VISIBLE);
            headerIcon.setAlpha(0.4f);

            HeaderItem2 headerItem = ((HeaderItem2) ((CustomRow) item).getHeaderItem());
            ImageView icon = v.findViewById(R.id.header_icon);

            // An icon resource id of 0 or below means no icon, and the icon view is hidden.
            if (headerItem.getIconResId() > 0) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageDrawable(AppCompatResources.getDrawable(v.getContext(), headerItem.getIconResId()));
            } else {
                icon.setVisibility(View.GONE);
            }

            TextView label = v.findViewById(R.id.header_label);
            label.setText(headerItem.getName());

            ViewUtils.applyFont((View) label);
        } else if (item instanceof DividerRow) {
            // A divider shows only the delimiter; the icon container is hidden.
            v.setFocusable(false);
            headerIcon.setVisibility(View.GONE);
            headerDelimiter.setVisibility(View.VISIBLE);
        } else {
            v.setFocusable(true);
            headerIcon.setVisibility(View.VISIBLE);
            headerDelimiter.setVisibility(View.GONE);
            // Restores full alpha and focusability that a recycled CustomRow holder may have
            // changed.
            headerIcon.setAlpha(1.0f);

            // Any item that is neither a CustomRow nor a DividerRow must be a PageRow with a
            // HeaderItem2, or the casts fail.
            HeaderItem2 headerItem = ((HeaderItem2) ((PageRow) item).getHeaderItem());
            v.setFocusable(true);

            ImageView icon = v.findViewById(R.id.header_icon);
            if (headerItem.getIconResId() > 0) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageDrawable(AppCompatResources.getDrawable(v.getContext(),
                        headerItem.getIconResId()));
            } else {
                icon.setVisibility(View.GONE);
                // The old drawable is cleared so a recycled view keeps no icon from an earlier
                // row.
                icon.setImageDrawable(null);
            }

            TextView label = v.findViewById(R.id.header_label);
            label.setText(headerItem.getName());
        }
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder holder) {
    }
}
