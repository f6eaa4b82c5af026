package team.anterra.player.ui.presenter;

import androidx.leanback.widget.VerticalGridPresenter;

/**
 * Vertical grid of channel cards; the argument is a FocusHighlight zoom factor.
 */
public class ChannelGridPresenter extends VerticalGridPresenter {
    public ChannelGridPresenter(int focusZoomFactor) {
        // Any FocusHighlight zoom factor, with ZOOM_FACTOR_NONE turning the zoom off.
        super(focusZoomFactor);
    }
}
