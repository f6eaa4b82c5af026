/*
 * Builds a leanback card for an installed package: bind asks PackageUtils for a banner drawable
 * and, when one exists, uses it as the whole card background; otherwise it shows the package label
 * and icon on a solid color picked from the package name. initViews inflates the layout and caches
 * the root, title and icon views, so it must run before bind, as the constructor does.
 */
package team.anterra.player.cards;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import androidx.leanback.widget.BaseCardView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import team.anterra.player.util.PackageUtils;
import team.anterra.player.util.ViewUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class AppCard extends BaseCardView {

    LinearLayout root;
    TextView title;
    ImageView icon;

    public AppCard(Context context) {
        super(context);

        initViews();
        setFocusable(true);
    }

    static int[] colorPalette = new int[] {
        R.color.app_1,
        R.color.app_2,
        R.color.app_3,
        R.color.app_4,
        R.color.app_5,
        R.color.app_6,
        R.color.app_7,
        R.color.app_8
    };

    // background color derived from the package name's hash
    public int colorForPackage(String pkg) {
        // The remainder of hashCode by 7 lies between -6 and 6, and negating a negative one gives
        // an index from 0 to 6; for example, a hash of -15 gives -1, so index 1.
        int hash = pkg.hashCode() % (colorPalette.length - 1);
        if (hash < 0) {
            hash = -hash;
        }
        return getContext().getResources().getColor(colorPalette[hash]);
    }

    public void initViews() {
        setCardType(BaseCardView.CARD_TYPE_MAIN_ONLY);
        LayoutInflater.from(getContext()).inflate(R.layout.card_app, this);

        root = (LinearLayout) findViewById(R.id.root);
        title = (TextView) findViewById(R.id.title);
        icon = (ImageView) findViewById(R.id.icon);
        ViewUtils.applyFont(title, ViewUtils.FontStyle.condenced_regular);
    }

    public void bind(AppInfo app) {
        Context context = getContext();
        PackageInfo info = app.getPackageInfo();

        String label;
        Drawable appBanner = PackageUtils.getPackageIcon(context, info);

        int visibility;
        if (appBanner != null) {
            // With a banner, the title and icon are hidden because the banner fills the card; one
            // visibility value applies to both after the branch.
            visibility = View.GONE;
            root.setBackground(appBanner);
        } else {
            visibility = View.VISIBLE;
            label = PackageUtils.getPackageLabel(context, info);
            Drawable appIcon = PackageUtils.loadPackageIcon(context, info);
            // Clearing first drops a banner left from an earlier bind on a reused card before the
            // solid color is set.
            root.setBackground(null);
            root.setBackgroundColor(colorForPackage(info.packageName));
            title.setText(label);
            icon.setImageDrawable(appIcon);
        }
        title.setVisibility(visibility);
        icon.setVisibility(visibility);
    }
}
