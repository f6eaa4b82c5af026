/*
 * Shows one channel's EPG program details as a transparent modal, with a single
 * ChannelDetailsFragment filling the content area. Each key-down goes first to the digit
 * KeyHandler, whose callbacks show and clear typed numbers on that fragment. Keys it does not take
 * go next to the fragment itself, then to the activity's own yellow and left handling. A chosen
 * channel returns through setResult(2000) from the ChannelActionListener callbacks, while a typed
 * number switches channel by broadcast and closes the screen.
 */
package team.anterra.player.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import team.anterra.player.ActivityMain;
import team.anterra.player.ThemeUtils;
import team.anterra.player.epg.EpgEvent;
import team.anterra.player.epg.EpgProgramBuilder;
import team.anterra.player.overlay.KeyHandler;
import team.anterra.player.browse.ChannelActionListener;
import team.anterra.player.browse.ChannelDetailsFragment;
import team.anterra.player.settings.ProgramItem;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class ActivityEpgChannelDescription extends ActivityModal
        implements ChannelActionListener {

    /**
     * Set in onCreate, either new or restored by tag; every key path and KeyHandler callback uses
     * it.
     */
    private ChannelDetailsFragment descriptionFragment;
    private KeyHandler keyHandler;

    public void playChannel(String number) {
        // Unlike the list screen, this one finishes at once and then sends the switch and hide
        // broadcasts.
        finish();
        ActivityMain.sendSwitchChannelBroadcast(this, number);
        ActivityMain.sendHideOvergroundBroadcast(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            if (this.keyHandler.handleKey(event)) {
                return true;
            }

            // The fragment gets keys before the activity's own cases, so it can keep left or
            // yellow for itself.
            if (this.descriptionFragment.handleKey(event)) {
                return true;
            }

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_PROG_YELLOW: {
                    // Yellow closes without calling setResult, so the caller receives whatever
                    // result was last set, which is cancelled by default.
                    finish();
                    return true;
                }
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Left exits only when hasFocusedContent() is true; otherwise it goes on to
                    // the default dispatch.
                    if (this.descriptionFragment.hasFocusedContent()) {
                        Intent i = getIntent();
                        // Falls back to 1001 when the extra is absent; unlike the list screen, no
                        // show-interface broadcast follows.
                        int resultCode = i.getIntExtra("result_code", 1001);
                        setResult(resultCode);
                        finish();
                        return true;
                    }
                    break;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        setTheme(ThemeUtils.resolveThemeResourceId(this, R.attr.styleEpgChoice,
                R.style.Theme_Base_Settings_Transparent));
        super.onCreate(savedInstance);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        overridePendingTransition(0, 0);

        ProgramItem channel = (ProgramItem) getIntent().getSerializableExtra("virtchannel");
        EpgEvent program = (EpgEvent) getIntent().getSerializableExtra("epg_program");
        boolean playerActivate = getIntent().getBooleanExtra("player_activate", false);

        // With no event passed, the program currently airing on the channel is looked up by its
        // uid, with the language fixed to "ru"; this requires the channel extra to be present.
        if (program == null) {
            program = EpgProgramBuilder.getCurrentProgram(channel.getUid(), "ru");
        }

        // After a recreation the restored fragment is kept rather than a second one added.
        this.descriptionFragment = savedInstance == null ? null
                : (ChannelDetailsFragment) getSupportFragmentManager().findFragmentByTag("epg_description");
        if (this.descriptionFragment == null) {
            this.descriptionFragment = ChannelDetailsFragment.newInstance(
                    channel, program, playerActivate);

            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, this.descriptionFragment, "epg_description")
                    .commitAllowingStateLoss();
        }

        // Typed digits are shown on the details fragment; once a number is complete it is cleared
        // and the channel is played.
        this.keyHandler = new KeyHandler(this, new KeyHandler.KeyHandlerCallback() {
            @Override
            public void hideNumber() {
                descriptionFragment.hideNumber();
            }

            @Override
            public void onNumberEntered(String text) {
                hideNumber();
                playChannel(text);
            }

            @Override
            public void showNumber(String text) {
                descriptionFragment.showNumber(text);
            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Only before Lollipop does a finishing activity get a fade exit here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (isFinishing()) {
                overridePendingTransition(android.R.anim.fade_in,
                        android.R.anim.fade_out);
            }
        }
    }

    public static void start(Activity a, ProgramItem item, EpgEvent program,
                             boolean playerActivate, int requestCode, int resultCode) {
        Intent n = new Intent(a, ActivityEpgChannelDescription.class);
        n.putExtra("virtchannel", item);
        // program may be null; onCreate then falls back to the program currently airing.
        n.putExtra("epg_program", program);
        n.putExtra("player_activate", playerActivate);
        n.putExtra("result_code", resultCode);
        a.startActivityForResult(n, requestCode);
    }

    @Override
    public boolean onSearchRequested() {
        finish();
        // Finishing first keeps the search screen from stacking on top of this modal.
        ActivitySearch.start(this);
        return true;
    }

    @Override
    public void returnChannel(ProgramItem channel) {
        Intent data = new Intent();
        // Results use the "virtual_channel" key, not the incoming "virtchannel" key.
        data.putExtra("virtual_channel", channel);
        setResult(2000, data);
        finish();
    }

    @Override
    public void returnChannelWithProgram(ProgramItem channel, EpgEvent event) {
        Intent data = new Intent();
        data.putExtra("virtual_channel", channel);
        data.putExtra("epg_program", event);
        setResult(2000, data);
        finish();
    }

}
