/*
 * Builds a loading screen: a black root view whose title text colour is picked by an integer type
 * argument, plus an optional branding image. newInstance stores the type under ARG_KEY, and
 * onCreateView reads it back under that same key.
 */
package team.anterra.player.browse;

import android.graphics.Color;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import team.anterra.player.PlayerFeatures;
import team.anterra.player.branding.BrandingConfig;
import team.anterra.player.util.DeviceInfo;
import team.anterra.player.util.ImageLoader;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class LoadingFragment extends Fragment {

    /**
     * Not final and not assigned in this class. newInstance and onCreateView both use whatever
     * value it holds, so the put and the get stay in step.
     */
    public static String ARG_KEY;


    public static LoadingFragment newInstance(int type) {
        LoadingFragment loadingFragment = new LoadingFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_KEY, type);
        loadingFragment.setArguments(args);
        return loadingFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    View rootView;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the layout's root parameters are not resolved against a
        // container.
        rootView = inflater.inflate(R.layout.fragment_loading, null);

        rootView.setBackgroundColor(Color.BLACK);

        int type = getArguments().getInt(ARG_KEY);

        // Type 1 and any unknown type give 0xffeeeeee. Type 2 gives 0xff808080 when Ethernet is
        // connected and 0xff7d2dd6 otherwise. Type 3 gives 0xff007700.
        int color = 0xffeeeeee;
        if(type == 1) {
            color = 0xffeeeeee;
        } else if(type == 2) {
            color = DeviceInfo.isEthernetConnected(getActivity()) ? 0xff808080 : 0xff7d2dd6;
        } else if(type == 3) {
            color = 0xff007700;
        }
        TextView textView = (TextView) rootView.findViewById(R.id.title);
        textView.setTextColor(color);
        // The branding image loads only when branding is enabled and a cached URL is non-empty.
        // Otherwise the layout's own logo view is left as inflated.
        if(PlayerFeatures.isBrandingEnabled()) {
            String brandingLoadingUrl = BrandingConfig.getCachedLoading(getActivity());
            if (!TextUtils.isEmpty(brandingLoadingUrl)) {
                ImageLoader.getInstance()
                        .load(brandingLoadingUrl, (ImageView) rootView.findViewById(R.id.logo));
            }
        }
        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
