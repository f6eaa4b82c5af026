package team.anterra.player.ui.presenter;

import androidx.leanback.widget.HeaderItem;

/**
 * Main browse header with an icon (-1 or 0: none) and a payload for the page it opens.
 */
public class HeaderItem2 extends HeaderItem {
    /**
     * Null when built with the three-argument constructor.
     */
    private Object extra;
    private int iconResId;

    /**
     * iconResId -1 or 0 means the header has no icon.
     */
    public HeaderItem2(long id, String name, int iconResId) {
        this(id, null, name, iconResId);
    }

    public HeaderItem2(long id, Object extra, String name, int iconResId) {
        super(id, name);
        this.extra = extra;
        this.iconResId = iconResId;
    }

    public Object getExtra() {
        return extra;
    }

    public int getIconResId() {
        return iconResId;
    }
}
