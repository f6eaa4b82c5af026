package team.anterra.player.settings2;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import team.anterra.player.SettingsPrefs;
import team.anterra.player.overlay.ChevronActionsStylist;
import team.anterra.player.util.CaseUtils;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.DrawableUtils;
import team.anterra.player.util.ImageLoader;
import team.anterra.player.util.ViewUtils;

/**
 * Base of the guided-step screens. Actions are drawn by a ChevronActionsStylist. Under the
 * guidance it shows a content description, which takes the place of the guidance description
 * unless the step shows its guidance (shouldShowGuidance), or an extra text. It also keeps source
 * logos as action icons, hidden action ids and the last selected action.
 */
public class BaseGuidedFragment extends GuidedStepSupportFragment {

    /**
     * Null until onViewCreated finds the guidance texts, and again after onDestroyView. The text
     * setters do nothing while it is null.
     */
    private TextView contentDescriptionView;
    private ProgressBar progressView;
    /**
     * These maps and the set are fragment fields, so they outlive a rebuilt view.
     */
    private final HashSet<Long> hiddenIds = new HashSet<>();
    private final HashMap<Long, String> logoUrls = new HashMap<>();
    private final HashMap<Long, Drawable> logoIcons = new HashMap<>();
    private Long selectedId;

    /**
     * Steps that write into the guidance description keep it shown next to the content
     * description.
     */
    protected boolean shouldShowGuidance() {
        // Off by default: the content description hides the guidance description.
        return false;
    }

    /**
     * The secondary title style is the light font.
     */
    protected boolean isSecondaryTitle() {
        return false;
    }

    /**
     * Content steps (deals, cards) keep the title's own case.
     */
    protected boolean isContentStep() {
        return false;
    }

    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        return new ChevronActionsStylist();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView title = getGuidanceStylist().getTitleView();
        TextView description = getGuidanceStylist().getDescriptionView();
        // Without the guidance title or description no content description view is made, and the
        // text setters do nothing.
        if (title == null || description == null) {
            return;
        }
        ViewUtils.applyFont(title, isSecondaryTitle() ? ViewUtils.FontStyle.light : ViewUtils.FontStyle.regular);
        CaseUtils.applyUpperCase(title, !isContentStep() && SettingsPrefs.isUpperCase(getActivity()));

        contentDescriptionView = new TextView(getActivity());
        // getTextSize is in pixels, so the size is set in px to match the description.
        contentDescriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, description.getTextSize());
        contentDescriptionView.setTextColor(description.getCurrentTextColor());
        contentDescriptionView.setAlpha(0.7f);
        contentDescriptionView.setVisibility(View.GONE);
        ViewUtils.applyDefaultFont(contentDescriptionView);
        ViewGroup container = (ViewGroup) description.getParent();
        if (container instanceof RelativeLayout) {
            // placed like the description; the guidance layout moves its texts after laying them
            // out, so the view is moved under the last shown one each time
            container.addView(contentDescriptionView, new RelativeLayout.LayoutParams(
                    (RelativeLayout.LayoutParams) description.getLayoutParams()));
            // Gap between the shown guidance text and the content description: 16dp.
            final int margin = CommonUtils.dpToPx(getActivity(), 16);
            container.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Fetched again on each layout, because the stylist may replace the view.
                    TextView description = getGuidanceStylist().getDescriptionView();
                    if (contentDescriptionView != null && description != null) {
                        // When the description is hidden, e.g. replaced by the content
                        // description, the view goes under the title.
                        View anchor = description.getVisibility() == View.VISIBLE ? description : getGuidanceStylist().getTitleView();
                        // Shifts by the difference between the wanted and the current top.
                        // Example: anchor bottom 200, margin 32px, current top 100 gives a shift
                        // of 132. Moving the view this way starts no new layout, so the listener
                        // does not fire again.
                        contentDescriptionView.offsetTopAndBottom(anchor.getBottom() + margin - contentDescriptionView.getTop());
                    }
                }
            });
        } else {
            // Other containers just get the view appended at the end.
            container.addView(contentDescriptionView);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so later setters do not touch views of a destroyed layout.
        contentDescriptionView = null;
        progressView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        int position = getSelectedActionPosition();
        // The selected position can be -1 or past the end, so it is checked before use.
        if (position >= 0 && position < getActions().size()) {
            selectedId = getActions().get(position).getId();
        }
    }

    // <editor-fold desc="guidance texts">

    public void setContentDescription(int resId) {
        setContentDescription(getString(resId));
    }

    /**
     * The step's explanation; it replaces the guidance description unless the step shows its
     * guidance.
     */
    public void setContentDescription(String text) {
        // Shown through setExtraText first. An empty text does not show the guidance description
        // again.
        setExtraText(text);
        if (contentDescriptionView != null && !TextUtils.isEmpty(text) && !shouldShowGuidance()) {
            getGuidanceStylist().getDescriptionView().setVisibility(View.GONE);
        }
    }

    /**
     * Text under the guidance description, which stays shown.
     */
    public void setExtraText(String text) {
        if (contentDescriptionView == null) {
            return;
        }
        contentDescriptionView.setText(text);
        // An empty text hides the view, so it leaves no gap.
        contentDescriptionView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Puts text into the guidance description and shows it.
     */
    public void setDescriptionText(CharSequence text) {
        TextView description = getGuidanceStylist().getDescriptionView();
        if (description != null) {
            description.setText(text);
            // Shown even when a content description had hidden it.
            description.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when the guidance description is about to be refilled: it starts again from the top.
     */
    public void onDescriptionUpdated() {
        TextView description = getGuidanceStylist().getDescriptionView();
        if (description != null) {
            description.scrollTo(0, 0);
        }
    }

    public void setTitleUppercase(boolean upper) {
        TextView title = getGuidanceStylist().getTitleView();
        if (title != null) {
            title.setAllCaps(upper);
        }
    }

    /**
     * Shows a progress circle in the guidance while loading.
     */
    public void setLoading(boolean loading) {
        TextView description = getGuidanceStylist().getDescriptionView();
        // Made on the first setLoading(true) and added to the description's parent. A false before
        // that does nothing.
        if (progressView == null) {
            if (!loading || description == null) {
                return;
            }
            progressView = new ProgressBar(getActivity());
            progressView.setIndeterminate(true);
            ((ViewGroup) description.getParent()).addView(progressView);
        }
        progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    // </editor-fold>

    // <editor-fold desc="actions">

    protected void addAction(List<GuidedAction> actions, int id, int titleRes, int iconRes) {
        // Such actions have no description.
        actions.add(new GuidedAction.Builder(getActivity())
                .id(id)
                .title(getString(titleRes))
                .icon(AppCompatResources.getDrawable(getActivity(), iconRes))
                .build());
    }

    /**
     * Actions whose id is hidden with setActionVisibility are left out.
     */
    @Override
    public void setActions(List<GuidedAction> actions) {
        // The given list is not changed; a filtered copy goes to the base class. Remembered logos
        // replace the icons of actions built later.
        List<GuidedAction> shown = new ArrayList<>();
        for (GuidedAction action : actions) {
            if (!hiddenIds.contains(action.getId())) {
                Drawable logo = logoIcons.get(action.getId());
                if (logo != null) {
                    action.setIcon(logo);
                }
                shown.add(action);
            }
        }
        super.setActions(shown);
    }

    /**
     * Often called while the actions are being built; with notify the current list is filtered
     * again at once.
     */
    public void setActionVisibility(Long id, boolean visible, boolean notify) {
        if (visible) {
            hiddenIds.remove(id);
        } else {
            hiddenIds.add(id);
        }
        // Only hiding with notify filters the current list again. A hidden action is gone from
        // that list, so showing it again needs the actions rebuilt, e.g. with refreshActions.
        if (notify && !visible && findActionPositionById(id) >= 0) {
            // A copy, because setActions builds its new list from the one it is given.
            setActions(new ArrayList<>(getActions()));
        }
    }

    public void refreshItem(int actionId, boolean enabled) {
        int position = findActionPositionById(actionId);
        if (position >= 0) {
            getActions().get(position).setEnabled(enabled);
            // Redraws the row so the enabled state shows.
            notifyActionChanged(position);
        }
    }

    /**
     * Marks on/off actions: their icon is dimmed while their description reads "off". The given
     * actions are redrawn.
     */
    public void setActionIds(int[] ids) {
        if (ids == null) {
            return;
        }
        ((ChevronActionsStylist) getGuidedActionsStylist()).addOffIds(ids);
        for (int id : ids) {
            int position = findActionPositionById(id);
            if (position >= 0) {
                notifyActionChanged(position);
            }
        }
    }

    /**
     * Builds the actions again through onCreateActions.
     */
    public void refreshActions() {
        List<GuidedAction> actions = new ArrayList<>();
        // Built with no saved state, so onCreateActions must not rely on it.
        onCreateActions(actions, null);
        setActions(actions);
    }

    /**
     * Selects again the action that was selected when the step was left.
     */
    public void restoreSelection() {
        // selectedId is set only in onPause, so nothing is restored before the first pause.
        if (selectedId != null) {
            int position = findActionPositionById(selectedId);
            if (position >= 0) {
                setSelectedActionPosition(position);
            }
        }
    }

    // </editor-fold>

    // <editor-fold desc="source logos">

    /**
     * Remembers the logo of an action and loads it as the action's icon, greyed when the source is
     * disabled. The icon is applied whenever the action is in the list.
     */
    public void loadActionLogo(final long id, String logoUrl, final boolean enabled) {
        // The url is remembered even when empty, so getLogoUrl returns it, but nothing is loaded.
        logoUrls.put(id, logoUrl);
        if (TextUtils.isEmpty(logoUrl)) {
            return;
        }
        ImageLoader.getInstance().loadImage(logoUrl, new ImageLoader.ImageLoadListener() {
            @Override
            public void onLoadingStarted(String url, View view) {
            }

            @Override
            public void onLoadingComplete(String url, View view, Bitmap bitmap) {
                // The image can arrive after the fragment is detached, and getResources needs it
                // attached.
                if (!isAdded()) {
                    return;
                }
                Drawable icon = new BitmapDrawable(getResources(), bitmap);
                if (!enabled) {
                    DrawableUtils.toGrayscale(icon);
                }
                // Stored before it is applied, so a later setActions or refreshActionLogos uses it
                // even if the action is not in the list yet.
                logoIcons.put(id, icon);
                applyLogo(id);
            }

            @Override
            public void onLoadingFailed(String url, View view) {
            }
        });
    }

    public void refreshActionLogos() {
        // Only logos that finished loading are applied.
        for (Long id : logoIcons.keySet()) {
            applyLogo(id);
        }
    }

    /**
     * Logo url given for an action, or null.
     */
    public String getLogoUrl(long id) {
        return logoUrls.get(id);
    }

    private void applyLogo(long id) {
        int position = findActionPositionById(id);
        // An action not in the list is skipped; its icon stays stored for later.
        if (position >= 0) {
            getActions().get(position).setIcon(logoIcons.get(id));
            notifyActionChanged(position);
        }
    }

    // </editor-fold>
}
