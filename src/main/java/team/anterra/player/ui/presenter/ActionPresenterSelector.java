/*
 * Picks a presenter for each Leanback Action: one line when its second label is empty, two lines
 * otherwise. Both presenters inflate the Leanback action layouts into an ActionViewHolder. They
 * set the padding depending on whether an icon is present and place the icon by the layout
 * direction captured when the holder was created. The two-line presenter joins both labels with a
 * newline in a single button.
 */
package team.anterra.player.ui.presenter;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import team.anterra.player.util.ViewUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class ActionPresenterSelector extends PresenterSelector {

    private final Presenter mOneLinePresenter;
    private final Presenter mTwoLinePresenter;
    /**
     * Lists every presenter that getPresenter can return; the array is built once, so the set
     * stays fixed.
     */
    private final Presenter[] mPresenters;

    public ActionPresenterSelector() {
        mOneLinePresenter = new OneLineActionPresenter();
        mTwoLinePresenter = new TwoLineActionPresenter();
        mPresenters = new Presenter[]{mOneLinePresenter, mTwoLinePresenter};
    }

    @Override
    public Presenter getPresenter(Object item) {
        // Items must be Action, since any other type fails the cast. A null or empty label2
        // selects the one-line layout.
        final Action action = (Action) item;
        if (TextUtils.isEmpty(action.getLabel2())) {
            return mOneLinePresenter;
        } else {
            return mTwoLinePresenter;
        }
    }

    @Override
    public Presenter[] getPresenters() {
        return mPresenters;
    }

    class OneLineActionPresenter extends Presenter {

        @Override
        public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.lb_action_1_line, parent, false);
            // The parent's layout direction is read once here. A holder created in RTL keeps
            // putting its icon on the right through every rebind.
            ActionViewHolder vh = new ActionViewHolder(v, parent.getLayoutDirection());
            return vh;
        }

        @Override
        public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
            ActionViewHolder vh = (ActionViewHolder) viewHolder;
            // Clearing the action is enough here because binding always rewrites the text, padding
            // and icon.
            vh.action = null;
        }

        @Override
        public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
            Action action = (Action) item;
            ActionViewHolder vh = (ActionViewHolder) viewHolder;
            vh.action = action;
            vh.button.setText(action.getLabel1());
            ViewUtils.applyFont((View) vh.button);

            Drawable icon = action.getIcon();
            Resources res = vh.view.getResources();
            // With an icon, the dedicated start and end paddings leave room for it. Without one,
            // equal horizontal padding is used on both sides.
            if (icon != null) {
                int paddingStart = res.getDimensionPixelSize(
                        R.dimen.lb_action_with_icon_padding_start);
                int paddingEnd = vh.view.getResources().getDimensionPixelSize(
                        R.dimen.lb_action_with_icon_padding_end);
                vh.view.setPaddingRelative(paddingStart, 0, paddingEnd, 0);
            } else {
                int paddingHorizontal = res.getDimensionPixelSize(
                        R.dimen.lb_action_padding_horizontal);
                vh.view.setPaddingRelative(
                        paddingHorizontal, 0, paddingHorizontal, 0);
            }
            // setCompoundDrawablesWithIntrinsicBounds takes absolute left and right slots. In RTL
            // the icon therefore goes in the right slot, which is the start side there. A null
            // icon clears both slots.
            if (vh.iconSide == View.LAYOUT_DIRECTION_RTL) {
                vh.button.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
            } else {
                vh.button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }
        }
    }

    class TwoLineActionPresenter extends Presenter {

        @Override
        public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.lb_action_2_lines, parent, false);
            ActionViewHolder vh = new ActionViewHolder(v, parent.getLayoutDirection());
            return vh;
        }

        @Override
        public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
            ActionViewHolder vh = (ActionViewHolder) viewHolder;
            // Resets the icon and padding so the recycled view starts bare; the next bind sets
            // them again.
            vh.button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            vh.view.setPadding(0, 0, 0, 0);
            vh.action = null;
        }

        @Override
        public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
            Action action = (Action) item;
            ActionViewHolder vh = (ActionViewHolder) viewHolder;
            Drawable icon = action.getIcon();
            vh.action = action;
            Resources res = vh.view.getResources();
            // Same padding rule as the one-line presenter: icon-specific start and end padding, or
            // equal horizontal padding without an icon.
            if (icon != null) {
                int paddingStart = res.getDimensionPixelSize(
                        R.dimen.lb_action_with_icon_padding_start);
                int paddingEnd = vh.view.getResources().getDimensionPixelSize(
                        R.dimen.lb_action_with_icon_padding_end);
                vh.view.setPaddingRelative(paddingStart, 0, paddingEnd, 0);
            } else {
                int paddingHorizontal = res.getDimensionPixelSize(
                        R.dimen.lb_action_padding_horizontal);
                vh.view.setPaddingRelative(
                        paddingHorizontal, 0, paddingHorizontal, 0);
            }
            if (vh.iconSide == View.LAYOUT_DIRECTION_RTL) {
                vh.button.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
            } else {
                vh.button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }
            CharSequence text1 = action.getLabel1();
            CharSequence text2 = action.getLabel2();

            // With an empty label1 only label2 is shown. Otherwise the labels are joined, so
            // "Play" and "HD" become "Play\nHD".
            if (TextUtils.isEmpty(text1)) {
                vh.button.setText(text2);
                return;
            }

            if (!TextUtils.isEmpty(text2)) {
                text1 = text1 + "\n" + text2;
            }
            vh.button.setText(text1);
        }
    }

    /**
     * Holds the button found in the inflated layout, the layout direction captured at creation,
     * and the currently bound action.
     */
    static class ActionViewHolder extends Presenter.ViewHolder {
        Button button;
        int iconSide;
        Action action;

        public ActionViewHolder(View v, int iconSide) {
            super(v);
            button = v.findViewById(R.id.lb_action_button);
            this.iconSide = iconSide;
        }
    }
}
