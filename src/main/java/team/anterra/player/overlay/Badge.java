/*
 * Describes a small colored text badge and inflates it into a square view for overlaying on logos.
 * Text and colors are kept in serializable fields, and a color of 0 means unset. The getters then
 * substitute fixed fallback colors, so a color value of exactly 0 cannot be stored and reads back
 * as the fallback.
 */
package team.anterra.player.overlay;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.Serializable;

import team.anterra.player.util.StringUtils;
import team.anterra.player.util.ViewUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class Badge implements Serializable {

    private int backgroundColor;
    private int textColor;
    private String text;


    /**
     * Both colors start at 0 and so use the fallbacks until set.
     */
    public Badge(String text) {
        init(text, 0, 0);
    }

    public Badge(String text, int textColor, int backgroundColor) {
        init(text, textColor, backgroundColor);
    }


    private void init(String text, int textColor, int backgroundColor) {
        this.text = text;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
    }

    public int getBackgroundColor() {
        if (backgroundColor == 0) {
            return 0xffee0000;
        }
        return backgroundColor;
    }

    public View createView(Context context, int size) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated without a parent, so the caller must add it; attachTo does this.
        View mRootView = layoutInflater.inflate(R.layout.badge_renderer, null);

        RelativeLayout root = (RelativeLayout) mRootView.findViewById(R.id.badge_root);
        // The root is size by size pixels and the text size is a fifth of that, for example 20px
        // for 100. Integer division truncates, so 104 also gives 20.
        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(size, size);
        root.setLayoutParams(rootParams);
        TextView textView = (TextView) mRootView.findViewById(R.id.badge_text);

        textView.setText(text);
        textView.setTextColor(getTextColor());
        textView.setBackgroundColor(getBackgroundColor());

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size / 5);
        ViewUtils.applyFont(textView, ViewUtils.FontStyle.condenced_regular, true);
        return mRootView;
    }

    public View attachTo(Context context, int size, ViewGroup parent) {
        View v = createView(context, size);
        parent.addView(v);
        return v;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getTextColor() {
        if (textColor == 0) {
            return 0xffeeeeee;
        }
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setBackgroundColor(String color) {
        // parseColor receives 0 as its default, which the getter then treats as unset.
        this.backgroundColor = StringUtils.parseColor(color, 0);
    }

    public void setTextColor(String color) {
        this.textColor = StringUtils.parseColor(color, 0);
    }

    public String getText() {
        return text;
    }
}
