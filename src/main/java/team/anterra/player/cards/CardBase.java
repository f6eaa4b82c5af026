/*
 * Shared base for cards that recolor a chosen view and notify an AutoFitText helper when the card
 * gains or loses focus. Subclasses call bindFocusTarget and setupFocusListener from their own
 * setup. The listener reads the target and helper fields at each focus change, so the two calls
 * may come in either order. A card with no target only updates the helper.
 */
package team.anterra.player.cards;

import android.content.Context;
import androidx.leanback.widget.BaseCardView;
import android.view.View;
import android.widget.TextView;

import team.anterra.player.ThemeUtils;
import team.anterra.player.overlay.AutoFitText;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class CardBase extends BaseCardView {

    private AutoFitText focusHelper;
    private View focusTarget;

    private int unfocusedColor;
    private int focusedColor;

    public CardBase(Context context) {
        super(context);
        setFocusable(true);
        // Both colors are resolved once here through ThemeUtils from a theme attribute and a color
        // resource; an existing card keeps these values.
        unfocusedColor = ThemeUtils.resolveColor(context,
                R.attr.colorCardChannelShortDetailsBackground, R.color.base_brand_additional);
        focusedColor = ThemeUtils.resolveColor(context,
                R.attr.colorCardChannelShortDetailsSelectedBackground, R.color.base_brand_selected);
    }

    public void setupFocusListener() {
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                AutoFitText hh = focusHelper;
                if (hasFocus) {
                    if (hh != null) {
                        focusHelper.onFocusGained();
                    }
                    if (focusTarget == null) {
                        return;
                    }
                    focusTarget.setBackgroundColor(focusedColor);
                } else {
                    if (hh != null) {
                        focusHelper.onFocusLost();
                    }
                    if (focusTarget == null) {
                        return;
                    }
                    focusTarget.setBackgroundColor(unfocusedColor);
                }
            }
        });
    }

    public void bindFocusTarget(TextView titleView, View target) {
        focusTarget = target;
        // A null title view keeps whatever helper was bound before, or none.
        if (titleView != null) {
            focusHelper = new AutoFitText(titleView);
        }
    }
}
