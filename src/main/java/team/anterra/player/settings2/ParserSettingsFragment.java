/*
 * Settings page for EPG parsing that holds the common version row and one toggle for ignoring EPG
 * errors. buildActions adds the toggle only when the feature flag allows it. Clicking the toggle
 * opens a ChoiceFragment seeded from SettingsPrefs, and the choice made there is written back to
 * the preference. onResume re-reads the preference and rewrites the row's on/off label, so the
 * label is current whenever the page resumes.
 */
package team.anterra.player.settings2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.content.res.AppCompatResources;

import java.util.ArrayList;
import java.util.List;

import team.anterra.player.ApplicationBase;
import team.anterra.player.OptionLabels;
import team.anterra.player.PlayerFeatures;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.epgcard.ChoiceFragment;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class ParserSettingsFragment extends BaseGuidedFragment {

    /**
     * Id of the toggle row. It is also the switch case in onGuidedActionClicked and the id looked
     * up in onResume.
     */
    private final static int ACTION_IGNORE_EPG_ERROR = 1;
    /**
     * These ids are passed to setActionIds on every resume, so any action id added here has to
     * be listed too.
     */
    private int[] actionIds = {ACTION_IGNORE_EPG_ERROR};

    private List<GuidedAction> buildActions() {
        final FragmentActivity activity = getActivity();
        List<GuidedAction> result = new ArrayList<GuidedAction>();

        // The version row always comes first, whatever features are enabled.
        result.add(ApplicationBase.createVersionAction(activity));
        // When this flag is off the toggle row is absent, and onResume then finds no action for
        // its id and skips the label update.
        if(PlayerFeatures.isIgnoreEpgErrorAvailable()){
            result.add(new GuidedAction.Builder(activity)
                    .id(ACTION_IGNORE_EPG_ERROR)
                    .icon(AppCompatResources.getDrawable(activity,R.drawable.ic_guideaction_parser_ignoreerror))
                    .title(getResources().getString(R.string.setting_data_parser_ignoreepgerror_title))
                    .description(getResources().getString(R.string.setting_data_parser_ignoreepgerror_title_description))
                    .hasNext(true)
                    .build());
        }
        return result;
    }


    public static ParserSettingsFragment newInstance() {
        ParserSettingsFragment fragment = new ParserSettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ParserSettingsFragment() {

    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // Rows are built once here and never rebuilt; later changes only touch the toggle's
        // description in onResume.
        actions.addAll(buildActions());
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = getResources().getString(R.string.setting_data_parser_title);
        String description = getResources().getString(R.string.setting_data_parser_title_description);
        String breadcrumb = getResources().getString(R.string.setting_data_title);
        Drawable icon = AppCompatResources.getDrawable(getActivity(),R.drawable.ic_settings_parsing);
        GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
        return guidance;
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        Context context = getActivity();
        int actionId = (int) action.getId();
        // Any id without a matching case does nothing.
        switch (actionId) {
            case ACTION_IGNORE_EPG_ERROR:
                // The toggle opens on the currently stored value from SettingsPrefs.
                ChoiceFragment choiceFragment = ChoiceFragment.newToggleInstance(
                        getResources().getString(R.string.setting_data_parser_title),
                        getResources().getString(R.string.setting_data_parser_ignoreepgerror_title),
                        getResources().getString(R.string.setting_data_parser_ignoreepgerror_title_description),
                        getResources().getString(R.string.setting_data_parser_ignoreepgerror_content_description),
                        R.drawable.ic_guideaction_parser_ignoreerror,
                        null,
                        SettingsPrefs.isIgnoreEpgError(context),
                        null
                );
                choiceFragment.setListener(new ChoiceFragment.ChoiceListener() {
                    @Override
                    public void onChoiceSelected(int choice, Bundle data) {
                        // Choice 0 stores true and any other choice stores false. This matches
                        // onResume, which shows index 0 of the on/off labels when the setting is
                        // on.
                        SettingsPrefs.setIgnoreEpgError(context, choice == 0);
                    }
                });
                GuidedStepSupportFragment.add(getFragmentManager(), choiceFragment);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();



        GuidedAction ignoreEpgErrorAction = findActionById(ACTION_IGNORE_EPG_ERROR);
        if (ignoreEpgErrorAction != null) {
            // Example: with the setting on, the description becomes getOnOffLabels()[0], and
            // otherwise [1]. The row is then redrawn through its position.
            ignoreEpgErrorAction.setDescription(OptionLabels.getOnOffLabels()[SettingsPrefs.isIgnoreEpgError(activity) ? 0 : 1]);
            notifyActionChanged(findActionPositionById(ACTION_IGNORE_EPG_ERROR));
        }
        setActionIds(actionIds);
    }

    @Override
    public void onStart() {
        super.onStart();
        setContentDescription(R.string.setting_data_parser_content_description);
    }
}
