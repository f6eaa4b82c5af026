/*
 * Builds the account settings screen from the account source that AccountLiveData currently holds.
 * The screen starts with a version row, then one plain row per account item, then one row per
 * account message. When neither items nor messages were added, a "no data" row is appended
 * instead. Message rows carry their position in the messages list as their action id, so
 * onGuidedActionClicked can map a click straight back to a message and show it. Item rows use
 * NO_ID and fall outside that range.
 */
package team.anterra.player.screens.browse.settings;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.ArrayList;
import java.util.List;

import team.anterra.player.ApplicationBase;
import team.anterra.player.account.AccountItem;
import team.anterra.player.account.AccountLiveData;
import team.anterra.player.account.AccountMessage;
import team.anterra.player.account.AccountSource;
import team.anterra.player.settings2.BaseGuidedFragment;
import team.halva.android.stb.home.tvplayerplus.release.R;

/**
 * Account screen: the items and messages of the loaded account source; a click on a message shows
 * it again.
 */
public class AccountFragment extends BaseGuidedFragment {
    /**
     * Backs the message rows. The click handler indexes into this list, so its order must match
     * the order in which the message rows were added.
     */
    private ArrayList<AccountMessage> messages = new ArrayList<>();

    public static AccountFragment newInstance() {
        return new AccountFragment();
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(getString(R.string.account), "", getString(R.string.setting_title),
                AppCompatResources.getDrawable(getActivity(), R.drawable.ic_badge_logo_square));
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        Context context = getActivity();
        actions.add(ApplicationBase.createVersionAction(context));
        // The source may still be null, for example before loading finishes. The items block and
        // the messages block each check both the source and their own list.
        AccountSource source = AccountLiveData.getInstance().getValue();
        if (source != null && source.items != null) {
            for (AccountItem item : source.items) {
                actions.add(new GuidedAction.Builder(context)
                        .id(GuidedAction.NO_ID)
                        .title(item.title)
                        .description(item.description)
                        .build());
            }
        }
        if (source != null && source.messages != null) {
            messages.addAll(source.messages);
        }
        // the action id is the message index
        for (int i = 0; i < messages.size(); i++) {
            actions.add(new GuidedAction.Builder(context)
                    .id(i)
                    .title(messages.get(i).title)
                    .description(messages.get(i).description)
                    .build());
        }
        // no items and no messages: only the version row
        if (actions.size() == 1) {
            // Built without an id and made non-focusable, so it cannot be selected and never
            // reaches the click handler as a message.
            actions.add(new GuidedAction.Builder(context)
                    .title(getString(R.string.nodata))
                    .focusable(false)
                    .build());
        }
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Only ids from 0 to size-1 show a message. NO_ID (-1) on item rows fails the lower bound.
        // For example, with 2 messages only ids 0 and 1 react.
        long index = action.getId();
        if (index >= 0 && index < messages.size()) {
            messages.get((int) index).show(getActivity());
        }
    }
}
