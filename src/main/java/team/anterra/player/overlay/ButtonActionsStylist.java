/*
 * Leanback guided-action stylist that lays actions out as buttons and upper-cases each bound title
 * and description when the settings ask for upper case.
 */
package team.anterra.player.overlay;

import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import team.anterra.player.ApplicationBase;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.util.CaseUtils;

public class ButtonActionsStylist extends GuidedActionsStylist {


    boolean useTvStyle;

    public ButtonActionsStylist() {
        super();
        // The setting is read once at construction, so a later settings change applies only to
        // stylists created afterwards.
        useTvStyle = SettingsPrefs.isUpperCase(ApplicationBase.getAppContext());
        setAsButtonActions();
    }

    @Override
    public void onBindViewHolder(ViewHolder vh, GuidedAction action) {
        super.onBindViewHolder(vh, action);
        CaseUtils.applyUpperCase(vh.getTitleView(), useTvStyle);
        CaseUtils.applyUpperCase(vh.getDescriptionView(), useTvStyle);

    }
}
