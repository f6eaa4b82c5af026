/*
 * Shows a recommended application as a card with an icon, a favicon, a title, an optional badge, a
 * download marker and a download progress view. bind fills these from item.app, shows the download
 * marker when PackageUtils does not report the package as installed, and shows progress while
 * SyncStatus reports the download URL as downloading. Focus handling comes from CardBase, bound to
 * the title and its parent.
 */
package team.anterra.player.cards;

import android.content.Context;
import android.graphics.drawable.Drawable;
import androidx.leanback.widget.BaseCardView;
import androidx.appcompat.content.res.AppCompatResources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import team.anterra.player.applications.sync.SyncStatus;
import team.anterra.player.overlay.Badge;
import team.anterra.player.util.ImageLoader;
import team.anterra.player.util.PackageUtils;
import team.anterra.player.util.ViewUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class RecommendedAppCard extends CardBase {

    private ImageView iconView;
    private ImageView favicon;
    private TextView titleView;
    private ViewGroup badgeContainer;
    private View downloadView;
    private View progressView;
    private Drawable operatorIcon;
    private Drawable userIcon;
    /**
     * Multiplies the half card height to get the badge height.
     */
    private float aspectRatio = 1.61f;
    private int badgeHeight;

    public RecommendedAppCard(Context context) {
        super(context);

        initViews();

        setFocusable(true);
        operatorIcon = AppCompatResources.getDrawable(context, R.drawable.ic_menu_apps_operator);
        userIcon = AppCompatResources.getDrawable(context, R.drawable.ic_menu_apps_user);
        // Truncated to whole pixels; a half height of 100 px gives 161 px.
        badgeHeight = (int) (context.getResources().getDimensionPixelSize(R.dimen.card_app_height_half) * aspectRatio);
    }

    public void bind(AppItem item) {
        Context context = getContext();
        // The operator or user icon is set before the favicon request; with no favicon URL the
        // view is hidden, so this icon is only visible alongside a favicon URL.
        favicon.setImageDrawable(item.app.fromOperator ? operatorIcon : userIcon);
        if (!TextUtils.isEmpty(item.app.faviconUrl)) {
            favicon.setVisibility(VISIBLE);
            ImageLoader.getInstance().load(item.app.faviconUrl, favicon);
        } else {
            favicon.setVisibility(GONE);
        }
        iconView.setImageDrawable(null);
        // Unlike the favicon, the icon is requested whatever iconUrl holds; clearing it first
        // keeps the previous app's icon from showing on a reused card.
        ImageLoader.getInstance().load(item.app.iconUrl, iconView);
        titleView.setText(item.app.title);
        if (!TextUtils.isEmpty(item.app.badge)) {
            Badge badge = new Badge(item.app.badge);
            badge.attachTo(context, badgeHeight, badgeContainer);
        } else {
            badgeContainer.removeAllViews();
        }
        // Both markers are evaluated only here, so they reflect install and download state as of
        // the last bind.
        downloadView.setVisibility(PackageUtils.isAppInstalled(context, item.app.packageName) ? GONE : VISIBLE);
        progressView.setVisibility(SyncStatus.isDownloading(item.app.downloadUrl) ? VISIBLE : GONE);
    }

    public void initViews() {
        setCardType(BaseCardView.CARD_TYPE_INFO_UNDER);
        setInfoVisibility(VISIBLE);
        LayoutInflater.from(getContext()).inflate(R.layout.card_app_recomended, this);
        iconView = (ImageView) findViewById(R.id.icon);
        favicon = (ImageView) findViewById(R.id.favicon);
        titleView = (TextView) findViewById(R.id.title);
        badgeContainer = (ViewGroup) findViewById(R.id.badge_container);
        downloadView = findViewById(R.id.download);
        progressView = findViewById(R.id.progress_download);
        // Hidden until a bind finds a running download.
        progressView.setVisibility(GONE);
        ViewUtils.applyFont(this);
        titleView.setAllCaps(false);

        bindFocusTarget(titleView, (View) titleView.getParent());
        setupFocusListener();
    }
}
