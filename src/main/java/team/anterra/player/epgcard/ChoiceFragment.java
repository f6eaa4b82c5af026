/*
 * Every factory funnels into create(), which packs all settings into the arguments bundle; the
 * leanback callbacks read them back from there, so they survive fragment recreation.
 * onCreateGuidance builds the header, onCreateActions turns each label into a checkable action
 * whose id is its index, and onStart focuses the selected one. A click reports that index through
 * the listener and pops the back stack.
 */
package team.anterra.player.epgcard;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import team.anterra.player.OptionLabels;
import team.anterra.player.settings2.BaseGuidedFragment;

/**
 * Guided step offering one choice from a list (on/off, labels, labels with descriptions and
 * icons). The picked position goes to the listener with the extras given at creation (plus
 * "value" when value codes were given), then the step closes.
 */
public class ChoiceFragment extends BaseGuidedFragment {

    public interface ChoiceListener {
        void onChoiceSelected(int position, Bundle extras);
    }

    /**
     * Held only in this field, not in the arguments; with none set, a click still closes the step
     * but reports nothing.
     */
    private ChoiceListener listener;

    /**
     * On/off choice: position 0 is on, 1 is off.
     */
    public static ChoiceFragment newToggleInstance(String breadcrumb, String title, String description,
                                                   String contentDescription, int iconRes, Bundle extras,
                                                   boolean checked, Bundle arguments) {
        // Labels come from OptionLabels.getOnOffLabels(); checked true preselects position 0,
        // false position 1.
        return create(breadcrumb, title, description, contentDescription, iconRes, extras,
                OptionLabels.getOnOffLabels(), null, null, null, checked ? 0 : 1, arguments);
    }

    public static ChoiceFragment newListInstance(String breadcrumb, String title, String description,
                                                 String contentDescription, int iconRes, Bundle extras,
                                                 String[] labels, int selected, Bundle arguments) {
        return create(breadcrumb, title, description, contentDescription, iconRes, extras,
                labels, null, null, null, selected, arguments);
    }

    /**
     * values are codes reported as the "value" extra; descriptions add a second line under each
     * label.
     */
    public static ChoiceFragment newListInstance(String breadcrumb, String title, String description,
                                                 String contentDescription, int iconRes, Bundle extras,
                                                 String[] labels, String[] descriptions, String[] values,
                                                 int selected, Bundle arguments) {
        return create(breadcrumb, title, description, contentDescription, iconRes, extras,
                labels, descriptions, values, null, selected, arguments);
    }

    public static ChoiceFragment newIconListInstance(String breadcrumb, String title, String description,
                                                     String contentDescription, int iconRes, Bundle extras,
                                                     String[] labels, String[] descriptions, int[] icons,
                                                     int selected, Bundle arguments) {
        return create(breadcrumb, title, description, contentDescription, iconRes, extras,
                labels, descriptions, null, icons, selected, arguments);
    }

    private static ChoiceFragment create(String breadcrumb, String title, String description,
                                         String contentDescription, int iconRes, Bundle extras,
                                         String[] labels, String[] descriptions, String[] values,
                                         int[] icons, int selected, Bundle arguments) {
        // Caller arguments are copied first, so each key put below overwrites a caller entry with
        // the same name.
        Bundle args = new Bundle();
        if (arguments != null) {
            args.putAll(arguments);
        }
        args.putString("breadcrumb", breadcrumb);
        args.putString("title", title);
        args.putString("description", description);
        args.putString("content_description", contentDescription);
        args.putInt("icon", iconRes);
        args.putBundle("extras", extras);
        args.putStringArray("labels", labels);
        args.putStringArray("descriptions", descriptions);
        args.putStringArray("values", values);
        args.putIntArray("icons", icons);
        args.putInt("selected", selected);
        ChoiceFragment fragment = new ChoiceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(ChoiceListener listener) {
        this.listener = listener;
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int iconRes = args.getInt("icon");
        return new GuidanceStylist.Guidance(args.getString("title"), args.getString("description"),
                args.getString("breadcrumb"), iconRes != 0 ? AppCompatResources.getDrawable(getActivity(), iconRes) : null);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        Context context = getActivity();
        Bundle args = getArguments();
        String[] labels = args.getStringArray("labels");
        String[] descriptions = args.getStringArray("descriptions");
        int[] icons = args.getIntArray("icons");
        int selected = args.getInt("selected");
        // labels must not be null; descriptions and icons may be null or shorter, and labels past
        // their end get none.
        for (int i = 0; i < labels.length; i++) {
            GuidedAction.Builder builder = new GuidedAction.Builder(context)
                    .id(i)
                    .title(labels[i])
                    .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
                    .checked(i == selected);
            if (descriptions != null && i < descriptions.length) {
                builder.description(descriptions[i]);
            }
            if (icons != null && i < icons.length) {
                builder.icon(AppCompatResources.getDrawable(context, icons[i]));
            }
            actions.add(builder.build());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        String contentDescription = getArguments().getString("content_description");
        // An empty content description leaves the framework's default.
        if (!TextUtils.isEmpty(contentDescription)) {
            setContentDescription(contentDescription);
        }
        int selected = getArguments().getInt("selected");
        // The range check keeps an out-of-range selected from moving focus; focus then stays where
        // the framework put it.
        if (selected >= 0 && selected < getActions().size()) {
            setSelectedActionPosition(selected);
        }
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // The action id was set to the label index, so it maps back to the position and to
        // values[position].
        int position = (int) action.getId();
        if (listener != null) {
            Bundle extras = getArguments().getBundle("extras");
            String[] values = getArguments().getStringArray("values");
            // value is added only when values exist and cover the position; otherwise the original
            // extras, possibly null, are passed.
            if (values != null && position < values.length) {
                // Extras are copied before "value" is added, so the bundle kept in the arguments
                // is not changed from click to click.
                extras = extras != null ? new Bundle(extras) : new Bundle();
                extras.putString("value", values[position]);
            }
            listener.onChoiceSelected(position, extras);
        }
        // The step closes after every click, whether or not a listener is set.
        getFragmentManager().popBackStack();
    }
}
