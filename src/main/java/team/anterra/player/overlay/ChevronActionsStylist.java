/*
 * Styles leanback guided-step actions: it chooses a chevron icon per action, dims two reserved
 * action ids, and upper-cases titles and sets fonts according to id sets. It also dims the icon of
 * actions whose description reads off and highlights one selected action. Callers register ids
 * through the add and set methods before rows are bound, and onBindViewHolder reads those sets on
 * every bind. onCreateViewHolder appends a hidden one-pixel divider as the last child of the
 * title's parent, which onBindViewHolder finds by position. An optional header from headerFactory
 * slides in when the actions view is created.
 */
package team.anterra.player.overlay;

import android.content.Context;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;
import androidx.appcompat.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.HashMap;
import java.util.HashSet;

import team.anterra.player.ApplicationBase;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.util.CaseUtils;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.ViewUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class ChevronActionsStylist extends GuidedActionsStylist {


    int chevronSize;
    int normalColor;
    int highlightColor;

    /**
     * Indexed by the chevron type passed to setDefaultChevron and setChevronForIds, so valid types
     * are 0 to 10; a larger index throws when a row is bound.
     */
    private static int[] chevronIcons = {
            R.drawable.ic_chevron_nextlevel, R.drawable.ic_chevron_input,
            R.drawable.ic_chevron_info, R.drawable.ic_chevron_action,
            R.drawable.ic_chevron_url, R.drawable.ic_chevron_rightdown,
            R.drawable.ic_chevron_rightup, R.drawable.ic_chevron_expand,
            R.drawable.ic_chevron_action3row, R.drawable.ic_chevron_sort,
            R.drawable.ic_chevron_sort_active
    };
    private static int nextLevelChevron = R.drawable.ic_chevron_nextlevel;
    private Integer defaultChevron;

    /**
     * Only the plain and wide sets are cleared; off ids, chevron overrides and the selection
     * remain.
     */
    public void resetIdSets() {
        plainIds.clear();
        wideIds.clear();
    }


    public interface HeaderViewFactory {

        View createView(LayoutInflater inflater, ViewGroup parent);
    }

    HashSet<Long> plainIds = new HashSet<>();
    HashSet<Long> wideIds = new HashSet<>();
    HashSet<Long> offIds = new HashSet<>();

    boolean tvStyle;

    public void setDefaultChevron(int chevronType) {
        this.defaultChevron = chevronType;
    }

    /**
     * The type is an index into chevronIcons, not a drawable id. Ids are widened to long to match
     * GuidedAction ids, and a repeated id keeps the last type given.
     */
    public void setChevronForIds(int chevronType, int... ids) {
        for (int id : ids) {
            chevronOverrides.put((long) id, chevronType);
        }
    }

    HashMap<Long, Integer> chevronOverrides = new HashMap<>();


    public void addPlainIds(int... ids) {
        for (int id : ids) {
            plainIds.add((long) id);
        }
    }

    /**
     * Only found positions are refreshed, so an id that is not in the list is skipped here.
     */
    public void refreshAction(long actionId, GuidedStepSupportFragment fragment) {
        int pos = fragment.findActionPositionById(actionId);
        if (pos >= 0) {
            fragment.notifyActionChanged(pos);
        }
    }

    /**
     * Wide ids also go into plainIds, so wide titles are never upper-cased.
     */
    public void addWideIds(Long... ids) {
        for (Long id : ids) {
            plainIds.add(id);
            wideIds.add(id);
        }
    }

    private Long selectedId;

    /**
     * The previous row is refreshed first so it rebinds with the normal color, then the new row
     * rebinds highlighted. Ids not in the fragment's list are skipped.
     */
    public void setSelectedAction(long id, GuidedStepSupportFragment fragment) {
        if (selectedId != null) {
            refreshAction(selectedId, fragment);
        }
        selectedId = id;
        refreshAction(selectedId, fragment);
    }

    public void addOffIds(int... ids) {
        for (int id : ids) {
            offIds.add((long) id);
        }
    }

    public ChevronActionsStylist() {
        super();
        Context ctx = ApplicationBase.getAppContext();
        // 18dp is converted to pixels once and used for both the chevron width and height.
        chevronSize = CommonUtils.dpToPx(ctx, 18.0f);
        normalColor = ctx.getResources().getColor(R.color.guideaction_normal);
        highlightColor = ctx.getResources().getColor(R.color.guideaction_highlight);
    }

    @Override
    public void onBindViewHolder(ViewHolder vh, GuidedAction action) {

        super.onBindViewHolder(vh, action);

        ViewGroup parent = (ViewGroup) vh.getTitleView().getParent();

        Context context = parent.getContext();

        if (CommonUtils.hasLollipop()) {
            vh.getCheckmarkView().setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.guidestep_action_selector));
        }

        // The last child is the divider added in onCreateViewHolder, so that view must remain the
        // last child added to the title's parent.
        View subtitleView = parent.getChildAt(parent.getChildCount() - 1);

        // This reserved id greys the whole row, makes it unfocusable and shows the divider.
        if (action.getId() == -9223372036854775807L) {
            vh.itemView.setAlpha(0.5f);
            vh.itemView.setFocusable(false);
            subtitleView.setAlpha(0.5f);
            subtitleView.setVisibility(View.VISIBLE);

        } else if (action.getId() == -9223372036854775806L) {
            vh.getTitleView().setAlpha(0.5f);
            vh.getDescriptionView().setAlpha(0.5f);
            subtitleView.setAlpha(0.5f);
            vh.itemView.setFocusable(false);
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            // Every other id restores full alpha and focus and hides the divider, since view
            // holders are reused across actions.
            vh.itemView.setAlpha(1.0f);
            vh.getTitleView().setAlpha(1.0f);
            vh.getDescriptionView().setAlpha(1.0f);
            vh.itemView.setFocusable(true);
            subtitleView.setAlpha(1.0f);
            subtitleView.setVisibility(View.GONE);
        }


        // A next-level action always gets the next-level chevron; otherwise a per-id override wins
        // over the default type. For example, with setDefaultChevron(3) and no override, a plain
        // action gets ic_chevron_action.
        Integer chevronType = null;
        if (action.hasNext()) {
            chevronType = nextLevelChevron;
        } else {
            chevronType = chevronOverrides.get(action.getId());
            if (chevronType != null) {
                chevronType = chevronIcons[chevronType];
            } else if (defaultChevron != null) {
                // The two reserved ids get no default chevron, though an override still applies to
                // them.
                if (action.getId() != -9223372036854775807L && action.getId() != -9223372036854775806L)
                    chevronType = chevronIcons[defaultChevron];
            }
        }


        // Disabled actions hide the chevron even when a type was chosen.
        if (action.isEnabled() && chevronType != null) {
            vh.getChevronView().setVisibility(View.VISIBLE);
            vh.getChevronView().setImageDrawable(AppCompatResources.getDrawable(vh.itemView.getContext(), chevronType));

        } else {
            vh.getChevronView().setVisibility(View.GONE);
        }


        // tvStyle is read in onCreateView, so upper-casing follows the setting as it was when the
        // view was created.
        if (!plainIds.contains(action.getId())) {
            CaseUtils.applyUpperCase(vh.getTitleView(), tvStyle);
        }
        if (!wideIds.contains(action.getId())) {
            ViewUtils.applyFont(vh.getTitleView(), ViewUtils.FontStyle.regular, true);
        } else {
            ViewUtils.applyFont(vh.getTitleView(), ViewUtils.FontStyle.wide_regular, true);
        }

        ViewUtils.applyFont(vh.getDescriptionView(), ViewUtils.FontStyle.wide_regular, true);
        // The icon is dimmed to 0.2 only when the id is in offIds and its description text equals
        // the localized off string, or when the action is disabled.
        boolean isOff = vh.getDescriptionView() != null && vh.getDescriptionView().getText() != null &&
                offIds.contains(action.getId()) && (vh.getDescriptionView().getText().toString().equals(context.getString(R.string.off)));

        vh.getIconView().setAlpha(!isOff && action.isEnabled() ? 1.0f : 0.2f);


        // Until setSelectedAction is first called, title and description colors are left as the
        // base stylist set them.
        if (selectedId != null) {
            if (action.getId() == selectedId) {
                vh.getTitleView().setTextColor(highlightColor);
                vh.getDescriptionView().setTextColor(highlightColor);
            } else {
                vh.getTitleView().setTextColor(normalColor);
                vh.getDescriptionView().setTextColor(normalColor);
            }
        }

    }

    View headerView;

    HeaderViewFactory headerFactory;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {

        ViewGroup root = (ViewGroup) super.onCreateView(inflater, container);
        tvStyle = SettingsPrefs.isUpperCase(root.getContext());


        // The header starts 400 pixels above its place and slides down after a 700 ms delay.
        // headerFactory must be set before this view is created.
        if (headerFactory != null) {
            headerView = headerFactory.createView(inflater, container);
            headerView.setTranslationY(-400);
            ViewGroup childContainer = (ViewGroup) root.findViewById(R.id.guidedactions_root);
            childContainer.addView(headerView);
            headerView.animate().translationY(0).setStartDelay(700).start();
        }


        return root;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        ViewHolder vh = super.onCreateViewHolder(parent);
        View lastView = new View(parent.getContext());
        lastView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        lastView.setBackgroundColor(0xffffffff);

        lastView.setVisibility(View.GONE);

        ((ViewGroup) vh.getTitleView().getParent()).addView(lastView);


        // Width and height are changed on the existing layout params rather than by setting new
        // ones.
        ViewGroup.LayoutParams chvLp = vh.getChevronView().getLayoutParams();
        chvLp.width = chevronSize;
        chvLp.height = chevronSize;


        return vh;
    }

    @Override
    protected void onEditingModeChange(ViewHolder vh, boolean editing, boolean withTransition) {
        super.onEditingModeChange(vh, editing, withTransition);
        // This view is null when the action has no editable title.
        final EditText tv = vh.getEditableTitleView();
        if (tv != null) {
            // move the cursor to the end once the editor is shown
            tv.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tv.setSelection(tv.getText().length());
                }
            }, 100);
        }
    }


}
