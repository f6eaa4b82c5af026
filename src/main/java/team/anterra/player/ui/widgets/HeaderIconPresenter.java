/*
 * Leanback row header presenter that inflates a custom header layout and adds an optional icon
 * beside the title. On each bind it first hides the icon and description views. It then shows the
 * icon if the row's header is an AppHeaderItem that carries a drawable resource or an image URL,
 * and finally applies the app font to the whole header.
 */
package team.anterra.player.ui.widgets;

import android.annotation.SuppressLint;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowHeaderPresenter;
import androidx.appcompat.content.res.AppCompatResources;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import team.anterra.player.util.ImageLoader;
import team.anterra.player.util.ViewUtils;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class HeaderIconPresenter extends RowHeaderPresenter {
    @SuppressLint("RestrictedApi")
    public HeaderIconPresenter() {
        // The layout-id constructor of RowHeaderPresenter is restricted library API, hence the
        // lint suppression. The layout must contain icon_header and row_header_description.
        super(R.layout.row_header_icon);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder holder, Object item) {
        super.onBindViewHolder(holder,item);
        ImageView iconView = (ImageView) holder.view.findViewById(R.id.icon_header);
        // Both views are reset on every bind because view holders are reused. Without this, an
        // icon from a previously bound row would remain visible.
        iconView.setVisibility(View.GONE);

        View overview = holder.view.findViewById(R.id.row_header_description);
        overview.setVisibility(View.GONE);

        // The item must be a ListRow. Any other Row type makes this cast throw ClassCastException.
        Row row = (ListRow)item;
        if(row.getHeaderItem() instanceof AppHeaderItem) {
            AppHeaderItem tvHeader = (AppHeaderItem)row.getHeaderItem();
            if(tvHeader.iconResId != null) {
                iconView.setImageDrawable(AppCompatResources.getDrawable(iconView.getContext(), tvHeader.iconResId));
                iconView.setVisibility(View.VISIBLE);
            }

            // Checked after the resource icon. When both are set, the URL load starts on a view
            // that already shows the resource drawable.
            if(!TextUtils.isEmpty(tvHeader.iconUrl)){
                ImageLoader.getInstance().load(tvHeader.iconUrl, iconView);
                iconView.setVisibility(View.VISIBLE);
            }
        }

        ViewUtils.applyFont(holder.view);
    }
}
