/*
 * Presents a Leanback Action in a caller-supplied layout with an icon, a label and a clickable
 * button view. Binding sets the icon, the first label and an accessibility description. The holder
 * hides the label at creation and fades it in and out as the button gains or loses focus. Click
 * listeners go to the inner button view, the same view whose focus drives the fade.
 */
package team.anterra.player.ui.presenter;

import android.os.Build;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.Presenter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.work.R;
import team.anterra.player.util.ViewUtils;

public class FocusFadeActionPresenter extends Presenter {

    /**
     * The layout must contain the icon, label and button ids looked up in FocusFadeViewHolder.
     */
    private int layoutResId;

    public FocusFadeActionPresenter(int layoutResId) {
        super();
        this.layoutResId = layoutResId;
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        FocusFadeViewHolder vh = new FocusFadeViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final Presenter.ViewHolder viewHolder, Object item) {
        final Action action = (Action) item;
        final FocusFadeViewHolder vh = (FocusFadeViewHolder) viewHolder;
        vh.iconView.setImageDrawable(action.getIcon());

        if (vh.labelView != null) {
            vh.labelView.setText(vh.labelView != null ? action.getLabel1().toString() : null);
        }

        // The description prefers label2 and falls back to label1 when label2 is empty.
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
        FocusFadeViewHolder vh = (FocusFadeViewHolder) viewHolder;
        vh.iconView.setImageDrawable(null);
        if (vh.labelView != null) {
            vh.labelView.setText(null);
        }
        vh.buttonView.setContentDescription(null);
    }

    @Override
    public void setOnClickListener(Presenter.ViewHolder viewHolder, View.OnClickListener listener) {
        FocusFadeViewHolder vh = (FocusFadeViewHolder) viewHolder;
        vh.buttonView.setOnClickListener(listener);
    }

    static class FocusFadeViewHolder extends Presenter.ViewHolder {
        ImageView iconView;
        TextView labelView;
        View buttonView;

        public FocusFadeViewHolder(View v) {
            super(v);
            iconView = v.findViewById(R.id.icon);
            labelView = v.findViewById(team.halva.android.stb.home.tvplayerplus.release.R.id.label);
            buttonView = v.findViewById(com.google.android.gms.R.id.button);

            ViewUtils.applyFont((View) labelView);
            // The label starts fully transparent and becomes visible only through the focus
            // animation below.
            labelView.setAlpha(0);

            // The label is shown only while the button has focus
            buttonView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // ViewPropertyAnimator starts from the current alpha, so a quick focus change
                    // reverses the fade from where it stands. Below Lollipop the duration is set
                    // to 200 ms; otherwise the framework default applies.
                    final ViewPropertyAnimator animator;

                    if (hasFocus) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            animator = labelView.animate().alpha(1f).setDuration(200);
                        } else {
                            animator = labelView.animate().alpha(1f);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            animator = labelView.animate().alpha(0f).setDuration(200);
                        } else {
                            animator = labelView.animate().alpha(0f);
                        }
                    }
                    animator.start();
                }
            });
        }
    }
}
