/*
 * Hosts the per-channel EPG screen as a transparent modal over the player. An EpgChannelFragment
 * fills the content area, and the pushed fragments (a ChannelDetailsFragment at depth 1, a further
 * screen at depth 2) are told apart only by fragment back-stack depth. dispatchKeyEvent routes
 * each key-down first to the digit KeyHandler, then to screen-wide keys, then by depth to the top
 * fragment. The KeyHandler callbacks use the same depth test to decide where a typed channel
 * number is shown. Results go back to the launcher through setResult: 2000 with the chosen
 * channel, 2001 for cancel, or the code passed to start for a left-exit; channel switches go out
 * as broadcasts.
 */
package team.anterra.player.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import team.anterra.player.ActivityMain;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.ThemeUtils;
import team.anterra.player.epg.EpgEvent;
import team.anterra.player.overlay.KeyHandler;
import team.anterra.player.browse.ChannelActionListener;
import team.anterra.player.browse.ChannelDetailsFragment;
import team.anterra.player.browse.EpgChannelFragment;
import team.anterra.player.settings.ProgramItem;
import team.anterra.player.settings.menu.EpgAction;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class ActivityEpgChannel extends ActivityModal
        implements ChannelActionListener {

    /**
     * Either a fresh fragment or the one restored under tag "epg_channel"; the key handling and
     * number callbacks call into it directly, so they rely on onCreate having set it.
     */
    EpgChannelFragment contentFragment;
    /**
     * Built at the end of onCreate and consulted on every key-down before any other routing.
     */
    KeyHandler keyHandler;
    /**
     * Copied from the "player_activate" extra and handed to the list fragment when it is created.
     */
    boolean playerActivate;

    /**
     * Returns the top fragment of the content container; callers cast it by back-stack depth, so
     * depth 0 must hold the EpgChannelFragment and depth 1 a ChannelDetailsFragment.
     */
    private Fragment currentFragment() {
        return getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    public void finishWithCancel() {
        // 2001 is also what Back sets at depth 0, so the caller sees one cancel code from both
        // paths.
        setResult(2001);
        finish();
    }

    public void playChannel(String number) {
        // The list is hidden by animation instead of finishing the activity here, but the switch
        // and hide broadcasts are sent immediately without waiting for it.
        contentFragment.hideWithAnimation(true);
        ActivityMain.sendSwitchChannelBroadcast(this, number);
        ActivityMain.sendHideOvergroundBroadcast(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        ChannelDetailsFragment details;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            // Digit keys are taken here first, so number entry works at every depth.
            if (this.keyHandler.handleKey(event)) {
                return true;
            }

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MENU:
                    // Menu closes the screen only when the navigation menu setting is the programs
                    // list; otherwise it falls through to the depth routing.
                    if (SettingsPrefs.getNavigationMenu(this) == EpgAction.programslist) {
                        finish();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_PROG_YELLOW: {
                    // Yellow cancels from any depth, before the depth checks run.
                    finishWithCancel();
                    return true;
                }
            }

            FragmentManager fm = getSupportFragmentManager();
            int bscnt = fm.getBackStackEntryCount();

            if (bscnt == 0) {
                final EpgChannelFragment f = (EpgChannelFragment) currentFragment();
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_ESCAPE:
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_B: {
                        // Keys pressed during an animation are still consumed, so a second Back
                        // cannot restart the hide or reach the default dispatch.
                        if (! f.isAnimating()) {
                            ActivityMain.sendHideOvergroundBroadcast(this);
                            setResult(2001);
                            contentFragment.hideWithAnimation(true);
                        }
                        return true;
                    }
                    case KeyEvent.KEYCODE_DPAD_LEFT: {
                        if (! f.isAnimating()) {
                            Intent i = getIntent();
                            // The code comes from start's resultCode argument, and 1001 is the
                            // default when the extra is missing. Only 1001 also tells the main
                            // screen to show the TV interface: start(..., 1001) sets 1001 and
                            // broadcasts, while start(..., 5) only sets 5.
                            int resultCode = i.getIntExtra("result_code", 1001);
                            setResult(resultCode);
                            contentFragment.hideWithAnimation(true);
                            if (resultCode == 1001) {
                                ActivityMain.sendShowTvInterfaceBroadcast(this);
                            }
                        }
                        return true;
                    }
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (!f.isAnimating()) {
                            // Right opens the child screen, which raises the depth to 1 for the
                            // keys that follow.
                            contentFragment.openChildFragment();
                        }
                        return true;
                }
            } else if (bscnt == 1) {
                details = (ChannelDetailsFragment) currentFragment();
                // The details fragment sees each key first; only keys it does not handle reach the
                // cases below.
                if (details.handleKey(event)) {
                    return true;
                }

                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK : {
                        finishWithCancel();
                        return true;
                    }
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        // Left pops back to the list only when hasFocusedContent() is true;
                        // otherwise it continues to the default dispatch.
                        if (details.hasFocusedContent()) {
                            getSupportFragmentManager().popBackStack();
                            return true;
                        }
                        break;
                    case KeyEvent.KEYCODE_B:
                    case KeyEvent.KEYCODE_ESCAPE: {
                        finishWithCancel();
                        return true;
                    }
                }
            } else if (bscnt == 2) {

                // At depth 2 the top fragment is never asked: Back, B and Escape cancel the whole
                // screen, and left pops one level.
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_B:
                    case KeyEvent.KEYCODE_ESCAPE: {
                        finishWithCancel();
                        return true;
                    }
                    case KeyEvent.KEYCODE_DPAD_LEFT: {
                        getSupportFragmentManager().popBackStack();
                        return true;
                    }
                }
            }
        }

        // Key-ups and unhandled keys at every depth go through the normal dispatch.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        // The theme is set before super.onCreate. The window flags then remove the title and
        // status bar, and overridePendingTransition(0, 0) drops the enter animation.
        setTheme(ThemeUtils.resolveThemeResourceId(this, R.attr.styleEpgChoice,
                R.style.Theme_Base_Settings_Transparent));
        super.onCreate(savedInstance);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        overridePendingTransition(0, 0);

        ProgramItem vchannel = (ProgramItem) getIntent().getSerializableExtra("virtchannel");
        this.playerActivate = getIntent().getBooleanExtra("player_activate", false);

        // A fresh start always creates a new fragment. After recreation the fragment manager has
        // already re-added the old one under "epg_channel", and reusing it avoids stacking a
        // second list.
        EpgChannelFragment restored = savedInstance == null ? null
                : (EpgChannelFragment) getSupportFragmentManager().findFragmentByTag("epg_channel");
        if (restored != null) {
            this.contentFragment = restored;
        } else {
            this.contentFragment = EpgChannelFragment.newInstance(
                    this, vchannel, this.playerActivate);

            // commitAllowingStateLoss lets the add go through even if the activity's state has
            // already been saved.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, this.contentFragment, "epg_channel")
                    .commitAllowingStateLoss();
        }

        this.keyHandler = new KeyHandler(this, new KeyHandler.KeyHandlerCallback() {
            @Override
            public void hideNumber() {
                // Number display follows the top fragment by depth; at depth 2 or more the number
                // is neither shown nor hidden.
                FragmentManager fm = getSupportFragmentManager();
                if (fm != null) {
                    int bscnt = fm.getBackStackEntryCount();
                    if (bscnt == 0) {
                        contentFragment.hideNumber();
                    } else if (bscnt == 1) {
                        ChannelDetailsFragment detailsFragment = (ChannelDetailsFragment) currentFragment();
                        detailsFragment.hideNumber();
                    }

                }
            }

            @Override
            public void onNumberEntered(String text) {
                // The typed number is cleared before the switch, so it does not stay on the list
                // while it hides.
                hideNumber();
                playChannel(text);
            }

            @Override
            public void showNumber(String text) {
                FragmentManager fm = getSupportFragmentManager();
                if (fm != null) {
                    int bscnt = fm.getBackStackEntryCount();
                    if (bscnt == 0) {
                        contentFragment.showNumber(text);
                    } else if (bscnt == 1) {
                        ChannelDetailsFragment detailsFragment = (ChannelDetailsFragment) currentFragment();
                        detailsFragment.showNumber(text);
                    }
                }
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

    public static void start(Activity a, ProgramItem item, boolean playerActivate,
                             int requestCode, int resultCode) {
        // Extras carry the channel under "virtchannel", the activate flag, and the result code
        // that a depth-0 left press reports back.
        Intent n = new Intent(a, ActivityEpgChannel.class);
        n.putExtra("virtchannel", item);
        n.putExtra("player_activate", playerActivate);
        n.putExtra("result_code", resultCode);
        a.startActivityForResult(n, requestCode);
    }

    @Override
    public boolean onSearchRequested() {
        // The EPG screen is finished before search is started, so search does not open on top of
        // it.
        finish();
        ActivitySearch.start(this);
        return true;
    }

    @Override
    public void returnChannel(ProgramItem channel) {
        // The outgoing extra key is "virtual_channel", which differs from the "virtchannel" key
        // used for the incoming channel; callers must read this one.
        Intent data = new Intent();
        data.putExtra("virtual_channel", channel);
        setResult(2000, data);
        finish();
    }

    @Override
    public void returnChannelWithProgram(ProgramItem channel, EpgEvent event) {
        Intent data = new Intent();
        data.putExtra("virtual_channel", channel);
        // Same as returnChannel, plus the chosen EPG event under "epg_program".
        data.putExtra("epg_program", event);
        setResult(2000, data);
        finish();
    }

}
