/*
 * Maps award names to icons and builds views that show them. findByName walks the fixed static
 * table in declaration order and checks the primary name, then each alias, ignoring case. It
 * returns the first match, or null when nothing matches. createView inflates a row that shows the
 * icon next to a number, while createIcon makes a bare ImageView from the same drawable resource.
 */
package team.anterra.player.epg;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import androidx.appcompat.content.res.AppCompatResources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import team.halva.android.stb.home.tvplayerplus.release.R;

public class Award {

    String name;
    String[] aliases;
    int iconRes;

    public Award(String name, String[] aliases, int iconRes) {
        this.name = name;
        this.aliases = aliases;
        this.iconRes = iconRes;
    }

    /**
     * The first match in table order wins. A null name matches nothing, because equalsIgnoreCase
     * returns false for null, so the result is then null.
     */
    public static Award findByName(String name) {
        for (Award award : awards) {
            if (award.name.equalsIgnoreCase(name)) {
                return award;
            }
            for (String aliase : award.aliases) {
                if (aliase.equalsIgnoreCase(name)) {
                    return award;
                }
            }
        }
        return null;
    }

    public View createView(Activity ctx, String number) {
        // Inflating with a null root means the layout params of part_award's root are ignored
        // until the caller adds the view to a parent.
        View v = ctx.getLayoutInflater().inflate(R.layout.part_award, null);
        ImageView icon = ((ImageView) v.findViewById(androidx.work.R.id.icon));
        Drawable idr = AppCompatResources.getDrawable(ctx, iconRes);
        icon.setImageDrawable(idr);
        ((TextView) v.findViewById(R.id.award_number)).setText(number);
        return v;
    }

    /**
     * Holds only the drawable, with no layout params or sizing. The caller must size and place the
     * view.
     */
    public ImageView createIcon(Context ctx) {
        ImageView ret = new ImageView(ctx);
        Drawable idr = AppCompatResources.getDrawable(ctx, iconRes);
        ret.setImageDrawable(idr);
        return ret;
    }


    /**
     * Lookup table behind findByName. Every alias array here is empty, so only the primary names
     * can match.
     */
    private static Award[] awards = new Award[] {
            new Award("MTV Movie Awards", new String[] {}, R.drawable.ic_award_default),
            new Award("MTV Russia Movie Awards", new String[] {}, R.drawable.ic_award_default),
            new Award("Британская академия", new String[] {}, R.drawable.ic_award_default),
            new Award("Оскар", new String[] {}, R.drawable.ic_award_oscar),
            new Award("Эмми", new String[] {}, R.drawable.ic_award_default),
            new Award("Берлинский кинофестиваль", new String[] {}, R.drawable.ic_award_default),
            new Award("Ника", new String[] {}, R.drawable.ic_award_default),
            new Award("Кинотавр", new String[] {}, R.drawable.ic_award_default),
            new Award("Золотой глобус", new String[] {}, R.drawable.ic_award_default),
            new Award("Премия Гильдии актеров", new String[] {}, R.drawable.ic_award_default),
            new Award("Жорж", new String[] {}, R.drawable.ic_award_default),
            new Award("Золотой орёл", new String[] {}, R.drawable.ic_award_default),
            new Award("Сатурн", new String[] {}, R.drawable.ic_award_default),
            new Award("Сезар", new String[] {}, R.drawable.ic_award_default),
    };
}
