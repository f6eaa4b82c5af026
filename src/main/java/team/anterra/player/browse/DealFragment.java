/*
 * Shows a guided step for a Deal passed as the serializable "deal" argument. The guidance pane
 * carries its title, description and category, and each valid item of the deal becomes a row. Row
 * ids are the item's index in deal.items, so the click handler maps a row straight back to its
 * item and launches it without closing the steps. onStart fills in the extra text and loads the
 * deal image, falling back to a second URL.
 */
package team.anterra.player.browse;

import android.content.Context;
import android.os.Bundle;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.content.res.AppCompatResources;
import android.text.TextUtils;

import java.util.List;

import team.anterra.player.ApplicationBase;
import team.anterra.player.deals.page.Deal;
import team.anterra.player.applications.catalog.AppAction;
import team.anterra.player.overlay.ChevronActionsStylist;
import team.anterra.player.settings2.BaseGuidedFragment;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.ImageLoader;
import team.anterra.player.util.ViewUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class DealFragment extends BaseGuidedFragment {

    /**
     * Assigned from the arguments in both onCreateActions and onCreateGuidance. onStart and the
     * click handler read it.
     */
    Deal deal;

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        Context context = getActivity();
        deal = (Deal)getArguments().getSerializable("deal");


        // The cast holds because onCreateActionsStylist returns a ChevronActionsStylist.
        ChevronActionsStylist stylist = (ChevronActionsStylist) getGuidedActionsStylist();
        if (deal.items != null) {
            for (int i=0; i<deal.items.size(); i++) {
                AppAction item = deal.items.get(i);
                // Visibility is set for every index, including items that fail isValid and get no
                // row.
                setActionVisibility(Long.valueOf(i), item.visible, true);
                if (item.isValid()) {
                    // The id is the list index, not a running count. Skipping invalid items leaves
                    // gaps (items 0 and 2 valid give ids 0 and 2), and the index lookup in
                    // onGuidedActionClicked stays correct.
                    GuidedAction action = new GuidedAction.Builder(context).id(i).icon(AppCompatResources.getDrawable(context, R.drawable.ic_guideaction_contenturl)).title(item.title).description(item.getDescription()).build();
                    actions.add(action);
                    // Stream URLs get chevron 4 and any other description gets chevron 2, set per
                    // id over the default from onCreateActionsStylist.
                    stylist.setChevronForIds(CommonUtils.isStreamUrl(item.getDescription()) ? 4 : 2, new int[] {i});
                }
            }
        }
    }

    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        ChevronActionsStylist stylist = new ChevronActionsStylist();
        stylist.addWideIds(new Long[] {-9223372036854775806L});
        stylist.setDefaultChevron(4);
        return stylist;
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        Context context = getActivity();
        deal = (Deal)getArguments().getSerializable("deal");

        GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance(deal.title, deal.description, getString(R.string.deals), AppCompatResources.getDrawable(context, R.drawable.ic_option_deal));
        return guidance;
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {

        FragmentActivity activity = getActivity();
        // No header row is added here, so every clicked id is an index into deal.items.
        AppAction dealItem = deal.items.get((int)action.getId());

        // The steps stay open after a launch.
        ApplicationBase.launchWithDefaults(activity, dealItem.title, dealItem.packageName, dealItem.activityName, dealItem.extra);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshActions();
    }


    @Override
    public void onStart() {
        super.onStart();
        getGuidanceStylist().getTitleView().setAllCaps(false);
        getGuidanceStylist().getDescriptionView().setTag(ViewUtils.FontStyle.wide_light);
        getGuidanceStylist().getDescriptionView().setAllCaps(false);
        setExtraText(deal.category);
        // imageUrl wins when non-empty. fallbackImageUrl is tried only when imageUrl is empty, and
        // with neither set the drawable from onCreateGuidance stays.
        if (!TextUtils.isEmpty(deal.imageUrl)) {
            ImageLoader.getInstance().load(deal.imageUrl, getGuidanceStylist().getIconView());
        } else if (!TextUtils.isEmpty(deal.fallbackImageUrl)) {
            ImageLoader.getInstance().load(deal.fallbackImageUrl, getGuidanceStylist().getIconView());
        }
    }

    @Override
    protected boolean isContentStep() {
        return true;
    }
}
