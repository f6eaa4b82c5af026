package team.anterra.player.overlay;

import android.transition.ChangeBounds;
import android.transition.ChangeImageTransform;
import android.transition.ChangeTransform;
import android.transition.TransitionSet;

/**
 * Shared-element move between screens: bounds, transform and image matrix change together.
 */
public class SharedElementTransition extends TransitionSet {

    public SharedElementTransition() {
        // All three run at once, so the view's move, resize and image scaling stay in step.
        setOrdering(ORDERING_TOGETHER);
        addTransition(new ChangeBounds());
        addTransition(new ChangeTransform());
        addTransition(new ChangeImageTransform());
    }
}
