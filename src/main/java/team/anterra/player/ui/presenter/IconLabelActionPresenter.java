/*
 * Presents a Leanback Action in a caller-supplied layout with an icon, a label and a clickable
 * button view. The presenter remembers the parent of the last holder it created, which lets
 * focusButton move focus to a child's button by index. An action shows its button and icon only
 * when it has an icon and its id is not -1. The label gets text only for actions without an icon.
 */
package team.anterra.player.ui.presenter;

import androidx.leanback.widget.Action;
import androidx.leanback.widget.Presenter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.R;
import team.anterra.player.util.ViewUtils;

public class IconLabelActionPresenter extends Presenter {

    private int layoutResId;
    /**
     * Set from the parent passed to the latest onCreateViewHolder call. That parent must be a
     * LinearLayout, or the cast fails.
     */
    private LinearLayout container;

    public IconLabelActionPresenter(int layoutResId) {
        super();
        this.layoutResId = layoutResId;
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        container = (LinearLayout) parent;
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        IconLabelViewHolder vh = new IconLabelViewHolder(v);
        return vh;
    }

    /**
     * Does nothing before any holder is created or when index is beyond the current child count.
     * Any exception, such as a child without a button view, is printed and not rethrown.
     */
    public void focusButton(int index) {
        if (container == null) {
            return;
        }

        try {
            if (index < container.getChildCount()) {
                container.getChildAt(index).findViewById(R.id.button).requestFocus();
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    @Override
    public void onBindViewHolder(final Presenter.ViewHolder viewHolder, Object item) {
        final Action action = (Action) item;
        final IconLabelViewHolder vh = (IconLabelViewHolder) viewHolder;

        // INVISIBLE rather than GONE keeps the slot's space, so entries without an icon or with id
        // -1 stay aligned with the rest.
        if (action.getIcon() != null && action.getId() != -1L) {
            vh.buttonView.setVisibility(View.VISIBLE);
            vh.iconView.setVisibility(View.VISIBLE);
            vh.iconView.setImageDrawable(action.getIcon());
        } else {
            vh.buttonView.setVisibility(View.INVISIBLE);
            vh.iconView.setVisibility(View.INVISIBLE);
        }

        if (vh.labelView != null) {
            // The label holds text only for actions without an icon; with an icon it is cleared.
            vh.labelView.setText(action.getIcon() == null ? action.getLabel1().toString() : null);
        }

        CharSequence desc = TextUtils.isEmpty(action.getLabel2()) ? action.getLabel1()
                : action.getLabel2();
        // The description is set and announced only when it changes, so rebinding the same action
        // does not repeat the accessibility event.
        if (!TextUtils.equals(vh.buttonView.getContentDescription(), desc)) {
            vh.buttonView.setContentDescription(desc);
            vh.buttonView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
        }
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        IconLabelViewHolder vh = (IconLabelViewHolder) viewHolder;
        vh.iconView.setImageDrawable(null);
        if (vh.labelView != null) {
            vh.labelView.setText(null);
        }
        vh.buttonView.setContentDescription(null);
    }

    @Override
    public void setOnClickListener(Presenter.ViewHolder viewHolder, View.OnClickListener listener) {
        IconLabelViewHolder vh = (IconLabelViewHolder) viewHolder;
        // Clicks are routed through the inner button view, the same view focusButton focuses.
        vh.buttonView.setOnClickListener(listener);
    }

    static class IconLabelViewHolder extends Presenter.ViewHolder {
        ImageView iconView;
        TextView labelView;
        View buttonView;

        public IconLabelViewHolder(View v) {
            super(v);
            iconView = v.findViewById(androidx.work.R.id.icon);
            labelView = v.findViewById(team.halva.android.stb.home.tvplayerplus.release.R.id.label);
            buttonView = v.findViewById(R.id.button);

            if (labelView != null) {
                ViewUtils.applyFont((View) labelView);
                // The label starts fully transparent, and nothing in this class raises its alpha.
                labelView.setAlpha(0);
            }
        }
    }
}
