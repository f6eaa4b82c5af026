package team.anterra.player.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import team.anterra.player.browse.SearchFragment;

/**
 * Channel search. SearchFragment returns the picked channel with result 1005 and the extra
 * "channel"; the caller gets it under request code 101.
 */
public class ActivitySearch extends BaseActivity {

    public static void start(Activity activity) {
        activity.startActivityForResult(new Intent(activity, ActivitySearch.class), 101);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores SearchFragment itself. Adding it again here
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SearchFragment())
                    .commit();
        }
    }
}
