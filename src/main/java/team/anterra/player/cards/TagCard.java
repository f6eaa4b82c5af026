/*
 * A main-only card that shows a tag's title and an optional icon on a rounded background. On
 * focus, the title scrolls as a marquee and the background turns to the focused colour. On losing
 * focus, the title is cut off with an ellipsis and the normal colour returns. Both colours come
 * from theme attributes when the card is built.
 */
package team.anterra.player.cards;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import androidx.leanback.widget.BaseCardView;
import androidx.appcompat.content.res.AppCompatResources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import team.anterra.player.ThemeUtils;
import team.anterra.player.util.ViewUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class TagCard extends BaseCardView {
    private TextView title;
    private ImageView icon;
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean z) {
            // The title's parent is expected to have a GradientDrawable background. mutate() keeps
            // the colour change on this view, so other views that share the same drawable state
            // are left untouched.
            GradientDrawable drawable = (GradientDrawable) ((ViewGroup) TagCard.this.title.getParent()).getBackground().mutate();
            int color;
            if (z) {
                // A marquee scrolls only while the TextView is selected, so both calls are needed
                // together.
                TagCard.this.title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                TagCard.this.title.setSelected(true);
                color = TagCard.this.focusedColor;
            } else {
                TagCard.this.title.setEllipsize(TextUtils.TruncateAt.END);
                TagCard.this.title.setSelected(false);
                color = TagCard.this.normalColor;
            }
            drawable.setColor(color);
            drawable.invalidateSelf();
        }
    };
    int normalColor;
    int focusedColor;
    public TagCard(Context context) {
        super(context);
        this.normalColor = ThemeUtils.resolveColor(context, R.attr.colorCardChannelShortDetailsBackground, R.color.base_brand_additional);
        this.focusedColor = ThemeUtils.resolveColor(context, R.attr.colorCardChannelShortDetailsSelectedBackground, R.color.base_brand_selected);
        setFocusable(true);
        initView();
    }

    public void initView() {
        setCardType(CARD_TYPE_MAIN_ONLY);
        LayoutInflater.from(getContext()).inflate(R.layout.card_tag, this);
        // The card itself is transparent, so only the title parent's rounded background shows the
        // colour.
        setBackgroundColor(Color.TRANSPARENT);
        setOnFocusChangeListener(this.focusListener);
        this.title = findViewById(R.id.title);
        this.icon = findViewById(R.id.icon);
        ViewUtils.applyFont(this);
    }

    public void bindTag(TagItem tagItem) {
        this.title.setText(tagItem.getTitle());
        Integer resId = tagItem.getIconRes();
        // A null icon resource hides the icon; otherwise the icon is shown again, which matters
        // when a reused card shows a tag that has an icon.
        if (resId == null) {
            this.icon.setVisibility(View.GONE);
        } else {
            this.icon.setVisibility(View.VISIBLE);
            this.icon.setImageDrawable(AppCompatResources.getDrawable(this.icon.getContext(), resId));
        }
    }
}
