/*
 * Builds a Leanback guided-step list of time zones read from the R.xml.timezones resource and
 * reports the chosen zone id to a listener before popping itself off the back stack.
 * onCreateActions parses the resource into the timeZones field, and onStart and
 * onGuidedActionClicked then index into that list, so they rely on onCreateActions having run
 * first. The action list is ordered as the ApplicationBase.createVersionAction entry, a "default"
 * entry with id 10000, and then one entry per zone whose id is its index in timeZones. An empty
 * zone id stands for the system value, both when reading the stored setting and when reporting a
 * choice.
 */
package team.anterra.player.settings2;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.content.res.AppCompatResources;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import team.anterra.player.ApplicationBase;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.util.TimeFormatter;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class TimezoneFragment extends BaseGuidedFragment {
    private TimezoneSelectListener listener;
    ArrayList<TimezoneItem> timeZones;

    /**
     * Reads the children of the root element in document order. Each timezone element gives its
     * first attribute as the zone id and its text as the label. All offsets are taken at one
     * shared instant, so entries are comparable. On a parse or read error it logs and returns
     * whatever was collected before the failure, so the result may be partial or empty but is not
     * null.
     */
    private ArrayList<TimezoneItem> readTimezones(Context context) {
        ArrayList<TimezoneItem> timeZones = new ArrayList<>();

        String err = null;
        long now = Calendar.getInstance().getTimeInMillis();
        try {
            XmlResourceParser p = context.getResources().getXml(R.xml.timezones);
            // Skips the prolog up to the root element's start tag; the loops below then walk its
            // children.
            while (p.next() != XmlPullParser.START_TAG) {
            }

            for (; ; ) {
                p.next();
                while (true) {
                    // An END_TAG right after advancing means the root element has closed, so the
                    // list is complete.
                    if (p.getEventType() != XmlPullParser.END_TAG) {
                        // Passes over whitespace text and other events to the next child start
                        // tag; if no child remains, the document end stops this loop and the
                        // method returns.
                        while (p.getEventType() != XmlPullParser.START_TAG && p.getEventType() != XmlPullParser.END_DOCUMENT) {
                            p.next();
                        }
                        if (p.getEventType() != XmlPullParser.END_DOCUMENT) {
                            if (p.getName().equals("timezone")) {
                                String zonePath = p.getAttributeValue(0);
                                // nextText leaves the parser on this element's END_TAG, so the
                                // skip loop below ends at once for timezone elements.
                                String zoneName = p.nextText();
                                // TimeZone.getTimeZone returns GMT for an id it does not
                                // recognise, so an unknown id still produces an entry.
                                TimeZone timeZone = TimeZone.getTimeZone(zonePath);
                                if (timeZone == null) {
                                    continue;
                                }
                                // The offset is in milliseconds at the captured instant and
                                // includes any daylight saving in effect then; a zone at UTC+3
                                // gives 10800000.
                                long offset = timeZone.getOffset(now);

                                timeZones.add(new TimezoneItem(zonePath, zoneName, timeZone.getDisplayName(), offset));
                            }
                            // For any other element this walks to its end tag, so the next outer
                            // pass starts after it.
                            while (p.getEventType() != XmlPullParser.END_TAG) {
                                p.next();
                            }
                            break;
                        }
                    }
                    // End of the list or of the document
                    p.close();
                    return timeZones;
                }
            }
        } catch (XmlPullParserException x) {
            err = "Ill-formatted timezones.xml file";
        } catch (IOException x) {
            err = "Unable to read timezones.xml file";
        }
        // Reached only after one of the exceptions above, so err is set here.
        Log.e("FragmentWizardTimeZone", err);

        return timeZones;
    }

    public static TimezoneFragment newInstance() {
        TimezoneFragment fragment = new TimezoneFragment();
        return fragment;
    }

    /**
     * Returns the matching index plus one, or 0 when nothing matches, including a null or empty
     * stored zone. onStart adds one more to turn this into a list position.
     */
    public int indexOfZone(ArrayList<TimezoneItem> timeZones, String zone) {
        int ret = 0;

        for (int i = 0; i < timeZones.size(); i++) {
            if (timeZones.get(i).zoneId.equals(zone)) {
                ret = i + 1;
                break;
            }
        }

        return ret;
    }

    public void setListener(TimezoneSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();

        // The parsed list is kept in the field because onStart and onGuidedActionClicked map
        // positions and action ids back to it.
        timeZones = readTimezones(activity);
        final String timeZoneCur = SettingsPrefs.getTimeZone(activity);

        actions.add(ApplicationBase.createVersionAction(activity));

        // The default entry is checked when the stored zone is empty. Id 10000 keeps it apart from
        // zone actions as long as there are fewer than 10000 zones. Sharing check set 1 with the
        // zone entries makes the list single-choice.
        actions.add(new GuidedAction.Builder(getActivity())
                .id(10000L)
                .checkSetId(1)
                .title(getString(R.string.def))
                .description(getString(R.string.system_value))
                .checked(TextUtils.isEmpty(timeZoneCur))
                .build());

        for (int i = 0; i < timeZones.size(); i++) {
            String zone = timeZones.get(i).zoneId;

            // Each zone action's id is its index in timeZones, which onGuidedActionClicked uses to
            // look the zone up again.
            actions.add(new GuidedAction.Builder(getActivity())
                    .id(i)
                    .checkSetId(1)
                    .title(timeZones.get(i).label)
                    .description(timeZones.get(i).displayName + ", " + TimeFormatter.formatOffset(timeZones.get(i).offset))
                    .checked(timeZoneCur.equals(zone))
                    .build()
            );
        }
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        getArguments();

        String title = getResources().getString(R.string.setting_region_timezone_title);
        String breadTitle = getResources().getString(R.string.setting_region_timezone_title_description);
        String description = getResources().getString(R.string.setting_region_title);
        int iconIndex = R.drawable.ic_guideaction_timezone;
        // AppCompatResources loads the icon so that vector drawables also work on older platform
        // versions.
        Drawable icon = AppCompatResources.getDrawable(getActivity(), iconIndex);

        return new GuidanceStylist.Guidance(title, breadTitle, description, icon);
    }

    @Override
    public void onStart() {
        super.onStart();

        setContentDescription(R.string.setting_region_timezone_content_description);

        // Position 0 is the version action and 1 is the default entry, so zones start at 2. Zone
        // index 3 gives indexOfZone 4 and position 5. An unmatched zone gives 0 + 1, which selects
        // the default entry.
        setSelectedActionPosition(indexOfZone(timeZones, SettingsPrefs.getTimeZone(getActivity())) + 1);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if (listener != null) {
            // Reports the default entry as an empty string, the same value onCreateActions treats
            // as "system value".
            if (action.getId() == 10000L) {
                listener.onZoneSelected("");
            } else {
                listener.onZoneSelected(timeZones.get((int) action.getId()).zoneId);
            }
        }

        // Pops back even when no listener is set.
        getFragmentManager().popBackStack();
    }

    /**
     * Pairs the zone id with the XML label, the zone's display name and its millisecond offset at
     * load time.
     */
    private class TimezoneItem implements Comparable<TimezoneItem> {
        public String zoneId;
        public String label;
        public String displayName;
        public long offset;

        public TimezoneItem(String zoneId, String label, String displayName, long offset) {
            this.zoneId = zoneId;
            this.label = label;
            this.displayName = displayName;
            this.offset = offset;
        }

        @Override
        public int compareTo(TimezoneItem o) {
            // Orders zones by ascending offset. For example, +3h against +1h gives 7200000, which
            // is positive. Offsets differ by at most about a day in milliseconds, which fits in an
            // int.
            return (int) (this.offset - o.offset);
        }
    }

    /**
     * Receives the chosen zone id, or an empty string when the system default is chosen.
     */
    public interface TimezoneSelectListener {
        void onZoneSelected(String zoneId);
    }
}
