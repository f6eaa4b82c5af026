/*
 * Builds pieces of the overlay UI as static factories. These are the arrow text and back views,
 * RelativeLayout title parameters vertically centred with the title padding on one side, and a
 * rating panel for an EpgEvent. The rating panel shows two numeric ratings and up to four award
 * icons. Each inflated view gets the light font applied after its content is set.
 */
package team.anterra.player.overlay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import team.anterra.player.epg.Award;
import team.anterra.player.epg.EpgEvent;
import team.anterra.player.epg.ListMultiKeyValue;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.DeviceInfo;
import team.anterra.player.util.ViewUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class ViewBuilder {
    public static View createArrowTextView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout view = (LinearLayout)inflater.inflate(R.layout.include_arrow_text, null);
        ViewUtils.applyFont(view, ViewUtils.FontStyle.light);
        return view;
    }

    public static View createArrowBackView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout view = (LinearLayout)inflater.inflate(R.layout.include_arrow_back, null);
        ViewUtils.applyFont(view, ViewUtils.FontStyle.light);
        return view;
    }

    public static RelativeLayout.LayoutParams createTitleLayoutParams(Context context) {
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // The title padding goes on the right edge only.
        titleParams.setMargins(0, 0, context.getResources().getDimensionPixelOffset(R.dimen.content_title_padding_horizontal), 0);
        return titleParams;
    }

    public static RelativeLayout.LayoutParams createTitleLayoutParamsEnd(Context context) {
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // This variant puts the same padding on the left edge instead.
        titleParams.setMargins(context.getResources().getDimensionPixelOffset(R.dimen.content_title_padding_horizontal), 0, 0, 0);
        return titleParams;
    }

    /**
     * The two ratings are read from the default values of the event's backdropUrl and logoUrl
     * fields. A decimal comma is accepted, so "7,84" parses as 7.84 before CommonUtils.roundTo is
     * applied. Any exception, including a missing value, is swallowed and leaves the value at 0.
     * Only a rating above 0 makes its container visible and sets its text.
     */
    public static View createRatingView(Context context, EpgEvent event) {
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout ratingView = (LinearLayout)inflater.inflate(R.layout.include_rating_vertical, null);
        Float kinopoisk = 0f;
        try {
            kinopoisk = Float.parseFloat(event.backdropUrl.getDefaultValue().replace(",", "."));
            kinopoisk = CommonUtils.roundTo(kinopoisk, 1);
        }
        catch (Exception e) {
        }
        if (kinopoisk > 0) {
            ratingView.findViewById(R.id.kinopoisk_container).setVisibility(View.VISIBLE);
            ((TextView)ratingView.findViewById(R.id.kinopoisk)).setText(kinopoisk.toString());
        }
        Float imdb = 0f;
        try {
            imdb = Float.parseFloat(event.logoUrl.getDefaultValue().replace(",", "."));
            imdb = CommonUtils.roundTo(imdb, 1);
        }
        catch (Exception e) {
        }
        if (imdb > 0) {
            ratingView.findViewById(R.id.imdb_container).setVisibility(View.VISIBLE);
            ((TextView)ratingView.findViewById(R.id.imdb)).setText(imdb.toString());
        }
        // The loop takes award names from the event's cast map; names whose value list is null or
        // empty are skipped without using a slot. The counter rises before the Award lookup, so a
        // name with no matching Award still takes one of the four slots, and the fifth non-empty
        // name ends the loop. HashMap iteration order decides which names come first.
        int awardSize = 0;
        int maxAwardSize = 4;
        LinearLayout awardsContainer = (LinearLayout)ratingView.findViewById(R.id.awards_container);
        ListMultiKeyValue<String, String> cast = event.cast;
        HashMap<String, ListMultiKeyValue.ValueList<String>> map = cast.getValues();
        for (String awardName : map.keySet()) {
            ArrayList<String> values = map.get(awardName);
            if (values == null || values.size() <= 0)
                continue;
            if (awardSize++ >= maxAwardSize)
                break;
            Award award = Award.findByName(awardName);
            if (award != null) {
                ImageView iconView = award.createIcon(context);
                // The 7 dp right padding spaces adjacent icons in the row.
                iconView.setPadding(0, 0, (int)DeviceInfo.dpToPx(context, 7), 0);
                awardsContainer.addView(iconView);
            }
        }
        ViewUtils.applyFont(ratingView, ViewUtils.FontStyle.light);
        return ratingView;
    }

}
