package team.anterra.player.overlay;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.Row;

/**
 * Header-only row (a section caption) in the main browse list.
 */
public class CustomRow extends Row {
    /**
     * Carries only the header; the row has no items of its own.
     */
    public CustomRow(HeaderItem header) {
        super(header);
    }
}
