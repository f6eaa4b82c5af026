/*
 * Builds a horizontal row of SearchOrbView buttons from Orb descriptions and routes their clicks,
 * focus, keys and attach state to one OrbListener. create makes one view per Orb, tags it with the
 * Orb's id, wires the listeners and adds the row to the parent. findOrb later finds a view again
 * by that tag. Callbacks carry the Orb's id or are row-level events, so the caller tells orbs
 * apart only by the ids it chose.
 */
package team.anterra.player.overlay;

import android.content.Context;
import android.graphics.drawable.Drawable;
import androidx.leanback.widget.SearchOrbView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import team.anterra.player.util.CommonUtils;

/**
 * A row of leanback orbs (search, channel list, EPG ...) in a title area or an EPG card. Each orb
 * carries the id it reports to the listener.
 */
public class OrbLayout {

    /**
     * Description of one orb: the id reported to the listener and stored as the view tag, plus its
     * orb color and icon.
     */
    public static class Orb {
        int id;
        int color;
        Drawable icon;

        public Orb(int id, int color, Drawable icon) {
            this.id = id;
            this.color = color;
            this.icon = icon;
        }
    }

    /**
     * Every method is an empty default, so a listener overrides only the events it uses.
     */
    public static abstract class OrbListener {
        public void onOrbClicked(int id) {
        }

        public void onOrbFocusChanged(int id, boolean hasFocus) {
        }

        // OK released on an orb
        public void onOrbReleased() {
        }

        // D-pad leaving the row
        public void onOutUpFocus() {
        }

        public void onOutLeftFocus() {
        }

        public void onOutDownFocus() {
        }

        // the row is added to or taken from the screen
        public void onShow() {
        }

        public void onHide() {
        }

        // Back on an orb
        public void onDismiss() {
        }
    }

    /**
     * Looks only at the direct children of orbLayout and returns the first orb view whose tag
     * equals id, or null when none does.
     */
    public static SearchOrbView findOrb(ViewGroup orbLayout, int id) {
        for (int i = 0; i < orbLayout.getChildCount(); i++) {
            View child = orbLayout.getChildAt(i);
            // equals compares the value with the Integer tag that setTag(orb.id) stored; a view
            // without a tag gives false.
            if (child instanceof SearchOrbView && Integer.valueOf(id).equals(child.getTag())) {
                return (SearchOrbView) child;
            }
        }
        return null;
    }

    /**
     * Adds the row to parent. The orb views are the direct children of the returned layout.
     */
    public static ViewGroup create(Context context, ViewGroup parent, Orb[] orbs, final OrbListener listener) {
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // 8 dp on every side of every orb, so neighbouring orbs are 16 dp apart.
        int margin = CommonUtils.dpToPx(context, 8);
        for (int i = 0; i < orbs.length; i++) {
            final Orb orb = orbs[i];
            // Only the first orb reports leaving to the left; from the other orbs Left moves focus
            // within the row.
            final boolean first = i == 0;
            SearchOrbView view = new SearchOrbView(context);
            view.setTag(orb.id);
            view.setOrbColor(orb.color);
            view.setOrbIcon(orb.icon);
            view.setOnOrbClickedListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onOrbClicked(orb.id);
                }
            });
            view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    listener.onOrbFocusChanged(orb.id, hasFocus);
                }
            });
            view.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // On key up only OK is reported, and false is returned so the key still
                    // reaches the view's default handling.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                            listener.onOrbReleased();
                        }
                        return false;
                    }
                    // after the default focus move, so the listener may place the focus itself
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                            v.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onOutUpFocus();
                                }
                            });
                            break;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            v.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onOutDownFocus();
                                }
                            });
                            break;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            if (first) {
                                v.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onOutLeftFocus();
                                    }
                                });
                            }
                            break;
                        // Back reports onDismiss at once, not posted, and returning false lets the
                        // Back key go on to the rest of the key handling.
                        case KeyEvent.KEYCODE_BACK:
                            listener.onDismiss();
                            break;
                    }
                    return false;
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, margin, margin, margin);
            layout.addView(view, params);
        }
        // Set before addView below, so when parent is already on screen onShow fires while create
        // is still running.
        layout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                listener.onShow();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                listener.onHide();
            }
        });
        parent.addView(layout);
        return layout;
    }
}
