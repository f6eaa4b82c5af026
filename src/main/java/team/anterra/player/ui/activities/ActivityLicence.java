/*
 * Displays the licence layout and nothing else, with no key handling and no extras.
 */
package team.anterra.player.ui.activities;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

import team.halva.android.stb.home.tvplayerplus.release.R;

public class ActivityLicence extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licence);
    }

}
