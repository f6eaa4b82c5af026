package team.anterra.player.ui.widgets;

import androidx.leanback.widget.HeaderItem;

/**
 * Header of an apps/deals row: an icon resource and/or a favicon url (HeaderIconPresenter).
 */
public class AppHeaderItem extends HeaderItem {
    /**
     * Integer, but both constructors always set it from an int.
     */
    public Integer iconResId;
    public String iconUrl;

    public AppHeaderItem(long id, String name, int iconResId) {
        super(id, name);
        this.iconResId = iconResId;
    }

    /**
     * The id is unboxed for HeaderItem, so it must not be null.
     */
    public AppHeaderItem(Long id, String name, String iconUrl, int iconResId) {
        super(id, name);
        this.iconUrl = iconUrl;
        this.iconResId = iconResId;
    }
}
