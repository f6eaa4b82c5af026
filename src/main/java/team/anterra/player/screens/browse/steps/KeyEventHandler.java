package team.anterra.player.screens.browse.steps;

import android.view.KeyEvent;

/**
 * A step that wants the keys before ActivityGuidestepModes handles them.
 */
public interface KeyEventHandler {
    // true when the key was consumed
    boolean handleKey(KeyEvent event);
}
