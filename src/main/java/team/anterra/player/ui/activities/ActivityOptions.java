/*
 * Hosts one of three guided-step detail screens, chosen by an integer "type" extra that one of the
 * static starters writes. Each starter pairs a type with its payload: 1 with a package name
 * string, 2 with an app card and 3 with a deal. Each starter then starts this activity for a
 * result with request code 0. onCreate reads the type back, builds the matching fragment and
 * passes the payload on as a fragment argument under the same key. D-pad left on the root step
 * closes the whole guided flow with result code 1001.
 */
package team.anterra.player.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.FragmentManager;
import android.view.KeyEvent;

import team.anterra.player.ThemeUtils;
import team.anterra.player.applications.catalog.AppCard;
import team.anterra.player.deals.page.Deal;
import team.anterra.player.browse.AppInfoFragment;
import team.anterra.player.browse.DealFragment;
import team.anterra.player.browse.RecommendedCardFragment;
import team.anterra.player.cards.AppInfo;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class ActivityOptions extends BaseActivity {

    /**
     * Root step built in onCreate from the intent's type, then added as the activity's content.
     */
    GuidedStepSupportFragment fragment;

    public static void startWithPackage(Activity activity, AppInfo appInfo) {
        Intent intent = new Intent(activity, ActivityOptions.class);
        intent.putExtra("type", 1);
        // Only the package name string crosses the intent, so the receiving step gets a plain
        // string argument rather than the AppInfo.
        intent.putExtra("packagename", appInfo.getPackageInfo().packageName);
        // Scene-transition options only take effect from Lollipop on, so the check below gives
        // older versions a fade pair instead.
        activity.startActivityForResult(intent, 0, ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void startWithDeal(Activity activity, Deal deal) {
        Intent intent = new Intent(activity, ActivityOptions.class);
        intent.putExtra("type", 3);
        // onCreate reads this back with getSerializableExtra under the same "deal" key, so the key
        // and the stored form must stay in step.
        intent.putExtra("deal", deal);
        activity.startActivityForResult(intent, 0, ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void startWithRecommendedCard(Activity activity, AppCard recomendedcard) {
        Intent intent = new Intent(activity, ActivityOptions.class);
        intent.putExtra("type", 2);
        // The key must match the one read in onCreate exactly, spelling included.
        intent.putExtra("recomendedcard", recomendedcard);
        activity.startActivityForResult(intent, 0, ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Super runs first, so the left-to-close rule below applies only to keys that normal
        // dispatch left unhandled.
        boolean dispatch = super.dispatchKeyEvent(event);
        if(!dispatch) {
            FragmentManager fm = getSupportFragmentManager();
            if(fm!=null && event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        // A back-stack count of zero means the root step is showing. Left then
                        // finishes all guided steps and reports 1001 to the caller; on a pushed
                        // step it falls through with super's result.
                        if(fm.getBackStackEntryCount() == 0) {
                            setResult(1001);
                            GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fm).finishGuidedStepSupportFragments();
                            dispatch = true;
                        }
                        break;
                }
            }
        }
        return dispatch;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setTheme must come before super.onCreate so that the resolved settings theme, or the
        // transparent fallback when the attribute is unset, applies before any view is inflated.
        int theme = ThemeUtils.resolveThemeResourceId(this, R.attr.styleSettings, R.style.Theme_Base_Settings_Transparent);
        setTheme(theme);
        super.onCreate(savedInstanceState);
        Bundle args = new Bundle();
        // The default 0 matches no case. Worked example: startWithRecommendedCard writes 2, so
        // case 2 builds a RecommendedCardFragment and passes the card under "recomendedcard".
        int type = getIntent().getIntExtra("type", 0);
        switch (type) {
            case 1:
                fragment = new AppInfoFragment();
                args.putString("packagename", getIntent().getStringExtra("packagename"));
                fragment.setArguments(args);
                break;
            case 3:
                fragment = new DealFragment();
                args.putSerializable("deal", getIntent().getSerializableExtra("deal"));
                fragment.setArguments(args);
                break;
            case 2:
                fragment = new RecommendedCardFragment();
                args.putSerializable("recomendedcard", getIntent().getSerializableExtra("recomendedcard"));
                fragment.setArguments(args);
                break;
        }
        // addAsRoot adds the step without a back-stack entry, which is what the zero-count check
        // in dispatchKeyEvent relies on.
        GuidedStepSupportFragment.addAsRoot(this, fragment, android.R.id.content);
    }
}
