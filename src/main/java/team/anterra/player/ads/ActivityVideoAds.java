package team.anterra.player.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;

/**
 * Shows the video ad of VideoAdsFragment and closes when it is skipped or finished. The caller
 * gets the result under request code 777.
 */
public class ActivityVideoAds extends FragmentActivity {

    /**
     * mode goes to VideoAdsFragment: 2 offers a skip button after a while.
     */
    public static void start(Activity activity, int mode) {
        Intent intent = new Intent(activity, ActivityVideoAds.class);
        intent.putExtra("mode", mode);
        activity.startActivityForResult(intent, 777);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The mode is 1 when the extra is missing.
        VideoAdsFragment fragment = VideoAdsFragment.newInstance(this, getIntent().getIntExtra("mode", 1));
        // Both paths only close the activity without setting a result, so the caller receives
        // RESULT_CANCELED under request code 777.
        fragment.setListener(new VideoAdsFragment.AdListener() {
            @Override
            public void onSkip() {
                finish();
            }

            @Override
            public void onFinish() {
                finish();
            }
        });
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit();
    }
}
