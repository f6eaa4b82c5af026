/*
 * Shows the contact screen using the BrandingConfig held by BrandingLiveData, or the build's
 * default config when none is loaded yet. onCreate resolves the config before calling super, so it
 * is already set when the screen's guidance and actions are built from it. The rows are the
 * version row, then the support phone and email (each only when non-empty), then the legal name
 * when the config has one, then every contact item. All of these rows are plain informational rows
 * without ids. The branding's content description, if any, is applied in onStart.
 */
package team.anterra.player.screens.browse.settings;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import android.text.TextUtils;
import android.view.KeyEvent;

import java.util.List;

import team.anterra.player.ApplicationBase;
import team.anterra.player.PlayerFeatures;
import team.anterra.player.branding.BrandingConfig;
import team.anterra.player.branding.BrandingLiveData;
import team.anterra.player.branding.ContactItem;
import team.anterra.player.settings2.BaseGuidedFragment;
import team.halva.android.stb.home.tvplayerplus.release.R;

/**
 * Contact screen: the brand's contact texts (the loaded branding, else the build's) with the
 * support phone and email, the legal name when there is one, and the contact items.
 */
public class ContactFragment extends BaseGuidedFragment {
    private BrandingConfig config;

    public static ContactFragment newInstance() {
        return new ContactFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate because the guidance and action callbacks read this field, and
        // the leanback base runs them during creation.
        config = BrandingLiveData.getInstance().getValue();
        if (config == null) {
            config = BrandingConfig.loadDefault(getActivity());
        }
        super.onCreate(savedInstanceState);
    }

    // The screen has no keys of its own: the activity's handling goes on.
    public boolean handleKeyEvent(KeyEvent event) {
        return false;
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // Falls back to the built-in "contact" string when there is no config or its title is
        // empty. The description can be null when the config field is null.
        String title = config != null && !TextUtils.isEmpty(config.contactTitle) ? config.contactTitle : getString(R.string.contact);
        String description = config != null ? config.contactTitleDescription : "";
        return new GuidanceStylist.Guidance(title, description, "",
                AppCompatResources.getDrawable(getActivity(), R.drawable.ic_badge_logo_square));
    }

    /**
     * Rows get no id and no click handling. The multiline description lets long phone lists,
     * addresses or legal texts wrap instead of being cut off.
     */
    private void addRow(List<GuidedAction> actions, String title, String description) {
        actions.add(new GuidedAction.Builder(getActivity())
                .title(title)
                .description(description)
                .multilineDescription(true)
                .build());
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        Context context = getActivity();
        actions.add(ApplicationBase.createVersionAction(context));
        // Each support channel is added only when PlayerFeatures supplies a non-empty value, so a
        // build with no email shows only the phone row.
        if (!TextUtils.isEmpty(PlayerFeatures.getContactPhone())) {
            addRow(actions, getString(R.string.contact_byphone_title), PlayerFeatures.getContactPhone());
        }
        if (!TextUtils.isEmpty(PlayerFeatures.getContactEmail())) {
            addRow(actions, getString(R.string.contact_byemail_title), PlayerFeatures.getContactEmail());
        }
        if (config != null && config.hasLegalTitle()) {
            addRow(actions, config.legalTitle, config.legalTitleDescription);
        }
        if (config != null && config.items != null) {
            for (ContactItem item : config.items) {
                addRow(actions, item.title, item.description);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Applied after super.onStart, and only when the branding gives a non-empty text.
        // Otherwise whatever BaseGuidedFragment set is left as it is.
        if (config != null && !TextUtils.isEmpty(config.contactContentDescription)) {
            setContentDescription(config.contactContentDescription);
        }
    }
}
