/*
 * Binds an EpgEvent into the player_epg_description layout. It sets the event's title text and
 * genre info, fits the title with AutoFitText, places the view returned by EpgEvent.createView
 * into an age-limit container, and applies the app font. The view holder looks up the three target
 * views once, so binding only sets content.
 */
package team.anterra.player.ui.presenter;

import androidx.leanback.widget.Presenter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import team.anterra.player.ApplicationBase;
import team.anterra.player.epg.EpgEvent;
import team.anterra.player.overlay.AutoFitText;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.ViewUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class EpgDescriptionPresenter extends Presenter {

    public EpgDescriptionPresenter() {
        final float shadowSizeDps = 7;
        final float mShadowSize = CommonUtils.dpToPx(ApplicationBase.getInstance(), shadowSizeDps);
    }

    @Override
    public final EpgDescriptionViewHolder onCreateViewHolder(final ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.player_epg_description, parent, false);
        return new EpgDescriptionViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(final Presenter.ViewHolder holder, final Object item) {
        final EpgDescriptionViewHolder viewHolder = (EpgDescriptionViewHolder) holder;
        final EpgEvent data = (EpgEvent) item;
        // A null item leaves whatever the recycled holder showed before.
        if (data != null) {
            viewHolder.getTitle().setText(data.getTitleText());
            viewHolder.getBody().setText(data.getGenreInfo());

            // Runs after setText so the fitting works on the new title.
            new AutoFitText(viewHolder.getTitle()).apply();

            FrameLayout ls = viewHolder.getAgeLimitContainer();
            // Passes the title's text size in pixels, truncated to an int. A null result means
            // there is nothing to show in the container.
            View v = data.createView(ls.getContext(), ls, (int) viewHolder.getTitle().getTextSize());

            // The container is emptied before adding, so a recycled holder never stacks several
            // views from earlier events.
            ls.removeAllViews();
            if (v != null) {
                ls.addView(v);
                ls.setVisibility(View.VISIBLE);
            } else {
                // GONE rather than INVISIBLE, so the empty container takes no space.
                ls.setVisibility(View.GONE);
            }

            ViewUtils.applyFont((View) viewHolder.getTitle());
            ViewUtils.applyFont(viewHolder.getBody());
        }
    }

    /**
     * Nothing is cleared on unbind; the next bind overwrites title and body and rebuilds the
     * container.
     */
    @Override
    public void onUnbindViewHolder(final Presenter.ViewHolder viewHolder) {
    }

    public static class EpgDescriptionViewHolder extends Presenter.ViewHolder {
        private final TextView titleView;
        private final TextView bodyView;
        private final FrameLayout ageLimitContainer;

        public EpgDescriptionViewHolder(final View view) {
            super(view);

            final LinearLayout container = view.findViewById(R.id.root_container);
            titleView = (TextView) view.findViewById(androidx.work.R.id.title);
            bodyView = view.findViewById(R.id.body);
            ageLimitContainer = view.findViewById(R.id.agelimit_container);
        }

        public FrameLayout getAgeLimitContainer() {
            return ageLimitContainer;
        }

        public TextView getBody() {
            return bodyView;
        }

        public TextView getTitle() {
            return titleView;
        }
    }
}
