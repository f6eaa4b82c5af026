package team.anterra.player.ui.presenter;

import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.ListRowPresenter;

/**
 * Row presenter of the card rows; the defaults are those of ListRowPresenter (shadows, no focus
 * dimmer, medium focus zoom).
 */
public class ChannelRowPresenter extends ListRowPresenter {

    public ChannelRowPresenter() {
        this(true);
    }

    public ChannelRowPresenter(boolean shadow) {
        // Keeps the medium zoom and leaves the focus dimmer off.
        this(shadow, false, true);
    }

    public ChannelRowPresenter(boolean shadow, boolean focusDimmer, boolean zoom) {
        // With zoom off the focused card keeps its size. focusDimmer is passed straight to
        // ListRowPresenter.
        super(zoom ? FocusHighlight.ZOOM_FACTOR_MEDIUM : FocusHighlight.ZOOM_FACTOR_NONE, focusDimmer);
        setShadowEnabled(shadow);
    }
}
