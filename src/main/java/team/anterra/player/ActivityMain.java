/*
 * Runs the TV player screen. It loads channel content through ContentLoader, tracks the current
 * channel in PlaylistManager, and plays streams with a VideoPlayer built by PlayerFactory. Its
 * overlays are fragments added to one frame container: the channel list, the playback controls,
 * the channel info banner and a loading screen. Commands arrive as remote-control keys in
 * dispatchKeyEvent, or as local broadcasts that the static send* helpers post with a "what" code;
 * the receiver turns each code into a call on the main thread. Each play request goes through
 * AdsController, whose listener either opens the ad screen or calls startPlayback. Almost every
 * method reads two shared values to decide what to do: playerState, which is mirrored into
 * PlaylistManager, and tvInterfaceMode.
 */
package team.anterra.player;

import android.app.Activity;
import androidx.lifecycle.Observer;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.content.res.AppCompatResources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.work.WorkManager;

import java.util.ArrayList;

import media.player.engine.DecoderType;
import media.player.engine.PlayerFactory;
import media.player.engine.PlayerListener;
import media.player.engine.StreamInfo;
import media.player.engine.TrackInfo;
import media.player.engine.VideoPlayer;
import team.anterra.player.account.AccountLiveData;
import team.anterra.player.account.AccountSource;
import team.anterra.player.ads.ActivityVideoAds;
import team.anterra.player.ads.AdsController;
import team.anterra.player.applications.sync.InstalledAppsLiveData;
import team.anterra.player.channel.PlaylistManager;
import team.anterra.player.epg.EpgBatchSaver;
import team.anterra.player.epg.EpgEvent;
import team.anterra.player.overlay.AudioController;
import team.anterra.player.overlay.DelayedAction;
import team.anterra.player.overlay.KeyHandler;
import team.anterra.player.settings.ChannelBase;
import team.anterra.player.settings.ChannelInfo;
import team.anterra.player.settings.ProgramItem;
import team.anterra.player.settings.SleepState;
import team.anterra.player.settings.menu.EpgAction;
import team.anterra.player.ui.activities.ActivityEpgChannel;
import team.anterra.player.ui.activities.ActivityEpgChannelDescription;
import team.anterra.player.ui.activities.ActivityModal;
import team.anterra.player.ui.activities.ActivitySearch;
import team.anterra.player.updatework.ActivityUpdate;
import team.anterra.player.updatework.UpdateCheckWork;
import team.anterra.player.updatework.UpdateMessage;
import team.anterra.player.updatework.UpdateStatus;
import team.anterra.player.util.CommonUtils;
import team.anterra.player.util.ConnectivityReceiver;
import team.anterra.player.util.DeviceInfo;
import team.anterra.player.util.DialogHelper;
import team.anterra.player.util.LocaleWrapper;
import team.anterra.player.util.PackageUtils;
import team.anterra.player.util.StartupChecks;
import team.anterra.player.util.ToastUtils;
import team.anterra.player.util.ViewUtils;
import team.anterra.player.browse.ChannelInfoFragment;
import team.anterra.player.browse.LoadingFragment;
import team.anterra.player.browse.MainBrowseFragment;
import team.anterra.player.browse.PlaybackControlsFragment;
import team.anterra.player.cards.ChannelItem;
import team.anterra.player.works.AdapterRestoreCheckerWork;
import team.anterra.player.works.EpgCheckerWork;
import team.anterra.player.works.ConnectionLinkCheckerWork;
import team.anterra.player.works.sleep.SleepModeData;
import team.anterra.virtualmediaplayer.aspect.AspectMode;
import team.anterra.virtualmediaplayer.aspect.VirtualAspectView;
import team.halva.android.stb.home.tvplayerplus.release.R;

public class ActivityMain extends FragmentActivity {

	/**
	 * Refreshed from DeviceInfo.isStayAwake in every onResume. While it is true, a long Back press
	 * does not exit the activity.
	 */
	private static boolean stayAwake;
	/**
	 * Request code used when starting the EPG activities. onActivityResult reads result codes
	 * 2000, 2001 and 1005 only for this code, plus 1005 for request code 101.
	 */
	private static final int REQUEST_ADVANCE = 100;

	/**
	 * The single action for every local broadcast this class sends or receives. The command itself
	 * travels in the "what" int extra.
	 */
	private static final String BROADCAST_ACTION = "team.halva.android.stb.home.tvplayerplus.release.broadcast";

	/**
	 * Values of the "what" extra, one case each in broadcastReceiver. Codes 7 to 9 have no
	 * constant, so they fall to the receiver's default case and are ignored.
	 */
	private static final int BROADCAST_SHOW_EPG = 1;
	private static final int BROADCAST_SHOW_EPG_NEXT = 2;
	private static final int BROADCAST_SHOW_EPG_PREV = 3;
	private static final int BROADCAST_SEEK_NEXT = 4;
	private static final int BROADCAST_SEEK_PREV = 5;
	private static final int BROADCAST_SWAP_CHANNELS = 6;
	private static final int BROADCAST_SHOW_TV_INTERFACE = 10;
	private static final int BROADCAST_STOP_PLAYER = 11;
	private static final int BROADCAST_PLAY_PAUSE = 12;
	private static final int BROADCAST_HIDE_OVERGROUND = 13;
	private static final int BROADCAST_HIDE_TV_INTERFACE = 14;
	private static final int BROADCAST_SHOW_INFO_CHANNEL = 15;
	private static final int BROADCAST_MUTE = 16;
	private static final int BROADCAST_UNMUTE = 17;
	private static final int BROADCAST_REPLAY = 18;
	private static final int BROADCAST_SWITCH_ASPECT = 19;
	private static final int BROADCAST_SWITCH_CHANNEL_NUMBER = 20;
	private static final int BROADCAST_RESET_TV_INTERFACE = 21;
	private static final int BROADCAST_CHECK_EXIT = 22;
	private static final int BROADCAST_SWITCH_AUDIOTRACK = 23;
	private static final int BROADCAST_RESET_PLAYER = 24;
	private static final int BROADCAST_ASPECT_RESET = 25;
	private static final int BROADCAST_SHOW_PLAYER_CONTROLS = 26;
	private static final int BROADCAST_DPAD_MENU = 27;

	/**
	 * Values of tvInterfaceMode. INTERFACE_FULL_CHANNELS means no list or controls cover the
	 * video; removeTvInterface and removePlayerControls both return to it. INTERFACE_PART_CHANNELS
	 * means the channel list is shown. INTERFACE_PLAYBACK_CONTROLS means the controls fragment is
	 * shown.
	 */
	private static final int INTERFACE_FULL_CHANNELS = 1;
	private static final int INTERFACE_PART_CHANNELS = 2;
	private static final int INTERFACE_PLAYBACK_CONTROLS = 3;

	/**
	 * Message codes for errorHandler. A message with code 0 hides the error text; any other code
	 * stops the player and shows the error.
	 */
	private static final int MSG_VISIBLITY_ERROR = 0;
	private static final int MSG_SET_ERROR_MESSAGE = 1;

	/**
	 * Ids for the DelayedAction throttles: catchupStepper, channelSwitchTimer and controlsTimer.
	 * channelSwitchDelay is built with id 0.
	 */
	private static final int DELAYED_CATCHUP = 1;
	private static final int DELAYED_CHANNEL_DELAY = 301;
	private static final int DELAYED_CONTROLS_LIST = 302;

	ContentLoader contentLoader;
	KeyHandler quickNumberInput;
	/**
	 * wasPaused is true between onPause and onResume. pendingReturn is set by the play/pause
	 * runnables and cleared on every key-down. playbackStarted stays false from startPlayback
	 * until the first onPlaying, so the saved audio track is applied once per start.
	 */
	private boolean wasPaused, pendingReturn, playbackStarted;
	/**
	 * Throttle for held left/right keys in catchupstep D-pad mode. It is built in onCreate with
	 * scrollStandardDuration as its interval.
	 */
	DelayedAction catchupStepper;
	private PlayerFactory playerFactory;
	/**
	 * Throttle for held up/down keys, used both for zapping in channelNext/channelPrev and for
	 * scrolling the channel list. Its listener, set in onCreate, moves it to the fast interval
	 * once it has counted more than 9 actions.
	 */
	DelayedAction channelSwitchDelay;

	/**
	 * Set to this in onCreate so the anonymous listeners and runnables can pass the activity where
	 * a Context or Activity is required.
	 */
	private Activity activityRef;
	/**
	 * Animation and throttle lengths, read from integer resources in onCreate. Nothing in this
	 * class changes them afterwards.
	 */
	private int overgroundDuration;
	private int scrollDoubleSpeedDuration;
	private int scrollStandardDuration;
	private int scrollFastDuration;

	/**
	 * Null while no stream is loaded. releaseMediaPlayer sets it to null and startPlayback creates
	 * it again, so every other use checks it for null first.
	 */
	private VideoPlayer mediaPlayer;
	/**
	 * Created only when PlayerFeatures.isEpgSaveEnabled() is true. It stores the EPG events the
	 * player reports from the stream.
	 */
	private EpgBatchSaver epgManager;
	/**
	 * Set through setPlayerState, apart from the direct assignment early in onCreate, so
	 * PlaylistManager always holds the same value this field does.
	 */
	private PlayerState playerState;
	private int tvInterfaceMode;

	private VirtualAspectView aspectView;
	private ImageView playerStateIcon;
	private ImageView muteIcon;
	private ImageView adapterStatusIcon;
	private ImageView linkStatusIcon;
	private TextView quickNumberView;
	private TextView pauseMessageView;
	private View rootView;
	private TextView errorMessageView;

	private AudioController audioController;
	/**
	 * Music-stream volume saved before a mute or volume change. Unmute restores it only when it is
	 * above 0, and onCreate starts it at 0.
	 */
	private float savedVolume;

	/**
	 * Each of these is non-null only while its fragment is added, with one exception:
	 * removeTvInterface merely hides tvInterfaceFragment, and only restartTvInterface drops it.
	 * hasPlayerControls and isInfoChannelShown depend on these fields being cleared when a
	 * fragment is removed.
	 */
	MainBrowseFragment tvInterfaceFragment;
	PlaybackControlsFragment playerControlsFragment;
	ChannelInfoFragment channelInfoFragment;
	LoadingFragment loadingFragment;

	/**
	 * Created in onCreate on the main thread. Every runnable below is posted to it, so their work
	 * runs on the UI thread.
	 */
	Handler mainHandler;

	static {
		// Runs once when the class loads, before any layout is inflated, so vector drawables in
		// resources can be used through AppCompat.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	/**
	 * Registered with LocalBroadcastManager in onCreate and unregistered in release. It dispatches
	 * on the "what" extra; a missing extra gives -1, which falls to the default case with any
	 * other unknown code. Exceptions thrown by a handler are printed and swallowed, so one failing
	 * command does not escape onReceive.
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {

				int what = intent.getIntExtra("what", -1);

				switch (what) {
					case BROADCAST_SHOW_EPG: {
						showEpg();
						break;
					}
					case BROADCAST_SHOW_EPG_NEXT: {
						showNextProgram();
						break;
					}
					case BROADCAST_SHOW_EPG_PREV: {
						showPrevProgram();
						break;
					}
					// The first seek command only opens the controls. Seeking by one step starts
					// once the controls fragment exists, with false marking the press as not held.
					case BROADCAST_SEEK_NEXT: {
						if (!hasPlayerControls()) {
							showPlayerControls();
						} else {
							playerControlsFragment.seekBy(false, 1);
						}
						break;
					}
					case BROADCAST_SEEK_PREV: {
						if (!hasPlayerControls()) {
							showPlayerControls();
						} else {
							playerControlsFragment.seekBy(false, -1);
						}
						break;
					}
					case BROADCAST_SWAP_CHANNELS: {
						swapChannels();
						break;
					}
					case BROADCAST_SHOW_TV_INTERFACE: {
						mainHandler.postDelayed(showTvInterfaceRunnable, 150L);
						break;
					}
					case BROADCAST_STOP_PLAYER: {
						stopPlayerAndNotify();
						break;
					}
					case BROADCAST_PLAY_PAUSE: {
						pausePlaybackIfPlaying();
						break;
					}
					case BROADCAST_HIDE_OVERGROUND: {
						animateAspectIn();
						break;
					}
					case BROADCAST_HIDE_TV_INTERFACE: {
						DeviceInfo.isTablet(context);
						hideTvInterface();
						break;
					}
					case BROADCAST_SHOW_INFO_CHANNEL: {
						mainHandler.post(showInfoChannelRunnable);
						break;
					}
					// Mute first saves the current stream volume and then sets the player volume
					// to 0. Unmute restores the saved volume only if it is non-zero, so an unmute
					// with no earlier mute leaves the volume unchanged.
					case BROADCAST_MUTE: {
						saveVolume();
						setVolume(0.0f);
						break;
					}
					case BROADCAST_UNMUTE: {
						if (savedVolume > 0.0f) {
							setVolume(savedVolume);
						}
						break;
					}
					case BROADCAST_REPLAY: {
						mainHandler.post(replayChannelRunnable);
						break;
					}
					// Resolves the aspect again for the current channel. refreshAspect then makes
					// a running player use the new mode.
					case BROADCAST_SWITCH_ASPECT: {
						applyAspect(PlaylistManager.getInstance(context).getCurrent());
						if (mediaPlayer != null) {
							mediaPlayer.refreshAspect();
						}
						break;
					}
					// The number typed on the remote, sent by quickNumberInput's onNumberEntered.
					// An unknown number makes findByNumber return null, and the command is
					// dropped.
					case BROADCAST_SWITCH_CHANNEL_NUMBER: {
						String value = intent.getStringExtra("value");
						final ProgramItem channel = PlaylistManager.getInstance(getApplicationContext()).findByNumber(value);
						if (channel != null) {
							hideTvInterface();
							tuneChannel(channel);
						}
						break;
					}
					case BROADCAST_RESET_TV_INTERFACE: {
						contentLoader.refresh();
						break;
					}
					case BROADCAST_CHECK_EXIT: {
						checkExit();
						break;
					}
					case BROADCAST_SWITCH_AUDIOTRACK: {
						// The track id is the menu position used by selectAudioTrack. It is -1 if
						// the extra is missing.
						selectAudioTrack(intent.getIntExtra("audiotrack", -1));
						break;
					}
					// Recreates the player and replays only when a player exists. If playback is
					// already stopped, this command does nothing.
					case BROADCAST_RESET_PLAYER: {
						if (mediaPlayer != null) {
							mediaPlayer = playerFactory.recreatePlayer();
							mainHandler.post(replayChannelRunnable);
						}
						break;
					}
					case BROADCAST_ASPECT_RESET: {
						mainHandler.postDelayed(aspectResetRunnable, 200L);
						break;
					}
					case BROADCAST_SHOW_PLAYER_CONTROLS: {
						if (!hasPlayerControls()) {
							showPlayerControls();
						}
						break;
					}
					case BROADCAST_DPAD_MENU: {
						mainHandler.post(dpadMenuRunnable);
						break;
					}
					default:
						break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};

	/**
	 * A system receiver registered for CONNECTIVITY_ACTION in onCreate. Both callbacks refresh the
	 * status icons, and a reconnect also starts AdapterRestoreCheckerWork.
	 */
	ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver(new ConnectivityReceiver.ConnectivityListener() {

		@Override
		public void onConnected() {
			updateConnectionState();
			AdapterRestoreCheckerWork.startCheck();
		}

		@Override
		public void onDisconnected() {
			updateConnectionState();
		}

	});

	/**
	 * Built during construction on the main thread, so messages sent from player callbacks are
	 * handled on that thread. Returning false passes each message on to Handler.handleMessage,
	 * which does nothing here.
	 */
	Handler errorHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == MSG_VISIBLITY_ERROR) {
				errorMessageView.setVisibility(View.GONE);
			} else {
				stopPlayerAndNotify();
				clearAspectBlockDelay();
				errorMessageView.setVisibility(View.VISIBLE);
				// Example: for channel "12" the text becomes "#12 " followed by the stream_error
				// string, all upper-cased. When the channel lookup failed, obj is "" rather than
				// null, so the text starts with "# ".
				StringBuilder message = new StringBuilder();
				if (msg.obj != null) {
					message.append("#").append(msg.obj.toString()).append(" ");
				}
				message.append(getString(R.string.stream_error));
				errorMessageView.setText(message.toString().toUpperCase());
			}
			return false;
		}
	});

	Runnable replayChannelRunnable = new Runnable() {

		@Override
		public void run() {
			toggleLiveAndPlay();
		}

	};

	Runnable showTvInterfaceRunnable = new Runnable() {

		@Override
		public void run() {
			showTvInterface(false);
		}

	};

	Runnable aspectResetRunnable = new Runnable() {

		@Override
		public void run() {
			animateAspectOut();
		}

	};

	Runnable showInfoChannelRunnable = new Runnable() {

		@Override
		public void run() {
			toggleInfoChannel();
		}

	};

	Runnable dpadMenuRunnable = new Runnable() {

		@Override
		public void run() {
			customDpadMenu();
		}

	};

	/**
	 * Acts only when playback is stopped or playing, so play/pause presses are ignored while the
	 * player is preparing or nothing is selected. Setting pendingReturn makes a pause open the
	 * controls even after onPause.
	 */
	Runnable togglePlayPauseRunnable = new Runnable() {

		@Override
		public void run() {
			if (isStopped() || isPlaying()) {
				pendingReturn = true;
				pausePlaybackIfPlaying();
			}
		}

	};

	/**
	 * pausePlayback acts only while playing, so on a stopped stream this runnable changes nothing
	 * except pendingReturn.
	 */
	Runnable stopPlayerRunnable = new Runnable() {

		@Override
		public void run() {
			if (isStopped() || isPlaying()) {
				pendingReturn = true;
				pausePlayback();
			}
		}

	};

	/**
	 * resumePlayback requires that nothing is playing, so in practice this runnable restarts the
	 * stream only from the stopped state.
	 */
	Runnable hideAndReloadRunnable = new Runnable() {

		@Override
		public void run() {
			if (isStopped() || isPlaying()) {
				pendingReturn = true;
				resumePlayback();
			}
		}

	};

	Runnable removeInfoChannelRunnable = new Runnable() {

		@Override
		public void run() {
			removeInfoChannel();
		}

	};

	/**
	 * Posted after volume changes and after the mute key. It refreshes the controls when they are
	 * shown and always updates the mute icon.
	 */
	Runnable refreshControlsRunnable = new Runnable() {

		@Override
		public void run() {
			if (tvInterfaceMode == INTERFACE_PLAYBACK_CONTROLS) {
				if (playerControlsFragment != null) {
					playerControlsFragment.refresh();
				}
			}
			updateMuteIcon();
		}

	};

	Runnable notifyPlayControlsRunnable = new Runnable() {

		@Override
		public void run() {
			if (tvInterfaceMode == INTERFACE_PLAYBACK_CONTROLS) {
				if (playerControlsFragment != null) {
					playerControlsFragment.updatePlayPause();
				}
			}

		}

	};

	/**
	 * Posted by postTuneChannel after the base content load. It does nothing until contentLoader
	 * is ready. When the app was started at boot and "play last channel" is enabled, it tunes the
	 * saved channel behind the video. Otherwise it resets the list selection and opens the channel
	 * list.
	 */
	Runnable tuneChannelRunnable = new Runnable() {

		@Override
		public void run() {
			if (contentLoader.isReady()) {
				if (SettingsPrefs.isStartBoot(activityRef) && SettingsPrefs.isPlayLastChannel(activityRef)) {
					animateAspectIn();
					tvInterfaceMode = INTERFACE_FULL_CHANNELS;
					tuneLastChannel();
				} else {
					resetTvInterfaceSelection();
					openTvInterface();
				}
			}
		}

	};

	Runnable updateTvRunnable = new Runnable() {

		@Override
		public void run() {
			if (!isActivated()) {
				if (tvInterfaceFragment != null) {
					tvInterfaceFragment.refreshState();
				}
			}
		}

	};

	/**
	 * Posted by processRestart once the loading screen has been shown. It removes that screen and
	 * tunes the saved channel.
	 */
	Runnable loadChannelRunnable = new Runnable() {

		@Override
		public void run() {
			if (isFinishingOrDestroyed()) {
				return;
			}
			removeLoading();
			tuneLastChannel();
		}

	};

	/**
	 * Receives events from the VideoPlayer. Most callbacks are empty; the ones that matter are
	 * onPlaying, onError, onStreamLost and onEpgEvent.
	 */
	PlayerListener playerListener = new PlayerListener() {

		@Override
		public String getUserAgent() {
			return "Vendor/Home.TVPlayerPlus/";
		}

		@Override
		public void onSarChanged(float sar) {

		}

		@Override
		public void onAspectRatioChanged(float sar, float dar) {

		}

		@Override
		public void onVideoSizeChanged(int width, int height) {

		}

		// Forwards EPG data found in the stream to epgManager, tagged with the channel that is
		// current in PlaylistManager.
		@Override
		public void onEpgEvent(long startTime, long stopTime, int channelNumber, String title, String shortDesc, String longDesc,
							   String season) {
			if (epgManager != null) {
				epgManager.save(PlaylistManager.getInstance(activityRef).getCurrent(), startTime, stopTime, channelNumber, title,
						shortDesc, longDesc, season);
			}

		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {

		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		}

		@Override
		public void onSubtitle(String subtitle) {
		}

		@Override
		public void onInfo(String url, Integer code) {

		}

		@Override
		public void onBuffering() {

		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {

		}

		// showErrorMessage also stops the player through errorHandler. The channel's saved state
		// is reset, and error code -1000 adds a toast built from the failing url.
		@Override
		public void onError(String url, Integer code) {
			showErrorMessage();
			notifyPlayPauseControls();
			ProgramItem channel = PlaylistManager.getInstance(getApplicationContext()).getCurrent();
			if (channel != null) {
				SettingsPrefs.resetChannelState(activityRef, channel);
			}
			// code is an Integer that may be null, so it is checked before it is unboxed.
			if (code != null && code.intValue() == -1000) {
				ToastUtils.showError(activityRef, String.format(activityRef.getResources().getString(R.string.toast_mediaplayer_badurl), url));
			}
		}

		@Override
		public boolean isLoggingEnabled() {
			return SettingsPrefs.isLogging(activityRef);
		}

		@Override
		public void onCompletion() {
		}

		@Override
		public String getUrlParams() {
			// The player asks for extra URL parameters for the current channel, and ContentLoader
			// builds them.
			return ContentLoader.getUrlParams(activityRef, PlaylistManager.getInstance(getApplicationContext()).getCurrent());
		}

		@Override
		public void onStreamLost() {
			showErrorMessage();
			notifyPlayPauseControls();
		}

		// Marks the stream as playing and hides any error. The saved audio track, keyed by channel
		// and decoder name, is applied only on the first onPlaying after each startPlayback,
		// because playbackStarted becomes true right after. Later onPlaying calls keep whatever
		// track is selected at that point.
		@Override
		public void onPlaying() {
			hideErrorMessage();
			mainHandler.post(updateTvRunnable);
			setPlayerState(PlayerState.PLAYING);
			resetAspectBlocking();
			notifyPlayPauseControls();
			ProgramItem channel = PlaylistManager.getInstance(getApplicationContext()).getCurrent();
			if (!playbackStarted) {
				if (SettingsPrefs.hasAudiotrackSetting(activityRef, channel, getDecoderType().getName())) {
					int track = SettingsPrefs.getSavedAudioTrack(activityRef, channel, getDecoderType().getName());
					selectAudioTrack(track);
				}
			}
			playbackStarted = true;
			if (channel != null) {
				SettingsPrefs.setChannelState(activityRef, channel, true);
			}
		}

		@Override
		public void onPaused() {

		}

		@Override
		public ArrayList<Pair<String, String>> getHeaders() {
			return DeviceInfo.getDeviceInfoList(activityRef);
		}

		@Override
		public void onReleased() {

		}
	};

	/**
	 * Makes release() run only once. Both exit() and onDestroy call it.
	 */
	boolean released = false;

	/**
	 * Observed forever from loadContent and removed in release. For finded it opens the update
	 * screen after 1 s. For downloaded with an existing file, it first resets the status to idle,
	 * then cancels the EPG check work and installs the APK.
	 */
	Observer updateObserver = new Observer<UpdateMessage>() {
		@Override
		public void onChanged(@Nullable UpdateMessage data) {
			switch (data.status) {
				case finded: {
					showUpdateDialog();
					break;
				}
				case downloaded: {
					if (data.file != null && data.file.exists()) {
						UpdateStatus.getLiveData().postValue(UpdateMessage.idle());
						EpgCheckerWork.cancelWork();
						DeviceInfo.installApk(ApplicationBase.getAppContext(), data.file);
					}
					break;
				}
				default:
					break;
			}

		}
	};

	/**
	 * Each zap press from channelNext/channelPrev calls restart() on this timer. When its action
	 * runs, it resets channelSwitchDelay and plays the channel the zapping left current in
	 * PlaylistManager. Until then, fast presses only move the selection and show the banner. The
	 * play is skipped when pendingReturn is set, which happens only after a play/pause runnable
	 * ran following the last key-down.
	 */
	DelayedAction channelSwitchTimer = new DelayedAction(DELAYED_CHANNEL_DELAY, 550L, new DelayedAction.DelayedActionListener() {
		@Override
		public void onAction(int id) {
			channelSwitchDelay.reset();
			if (!pendingReturn) {
				ProgramItem channel = PlaylistManager.getInstance(activityRef).getCurrent();
				playChannel(channel, false);
			}

		}
	});

	/**
	 * Used by swapChannels. It tunes the channel stored as the previous one, and only when "play
	 * last channel" is enabled; tuneChannel still skips it if that channel is already playing.
	 */
	Runnable restartChannelRunnable = new Runnable() {

		@Override
		public void run() {
			if (isFinishingOrDestroyed()) {
				return;
			}
			boolean isNeedToStart = SettingsPrefs.isPlayLastChannel(activityRef);
			if (isNeedToStart) {
				String lastTunedChannelNumber = SettingsPrefs.getPrevChannel(activityRef);
				if (!TextUtils.isEmpty(lastTunedChannelNumber)) {
					ProgramItem channel = PlaylistManager.getInstance(activityRef).findByNumber(lastTunedChannelNumber);
					if (channel != null) {
						tuneChannel(channel);
					}
				}
			}
		}

	};

	/**
	 * A 400 ms gate. An Enter press in list mode is swallowed while the gate is not ready and
	 * restarts it otherwise, and showTvInterface refuses to open the list while it is not ready.
	 */
	DelayedAction controlsTimer = new DelayedAction(DELAYED_CONTROLS_LIST, 400L);

	/**
	 * Every play request passes through here. onAdNeeded stops playback, drops to NOT_ACTIVATE and
	 * opens the ad screen; the result of that screen comes back as request code 777 in
	 * onActivityResult. onAdResult starts playback, and an ad error forces its last flag, passed
	 * as startPlayback's rebuild, to false.
	 */
	AdsController adsController = new AdsController(new AdsController.Listener() {
		@Override
		public void onAdNeeded() {
			stopPlayerAndNotify();
			setPlayerState(PlayerState.NOT_ACTIVATE);
			ActivityVideoAds.start(activityRef, 1);
		}

		@Override
		public void onAdResult(boolean error, ProgramItem channel, long time, boolean useTimeShift) {
			startPlayback(channel, time, error ? false : useTimeShift);
		}

	});

	/**
	 * Posted 700 ms after a pause by setPauseStateVisible(true). It shows the pause icon in
	 * archive mode and the stop icon otherwise. Example: for channel "7" the text reads "#7 "
	 * followed by the stopped string in upper case.
	 */
	Runnable updateStatusRunnable = new Runnable() {

		@Override
		public void run() {
			if (isFinishingOrDestroyed()) {
				return;
			}
			PlaylistManager mng = PlaylistManager.getInstance(activityRef);
			if (mng != null) {
				ChannelBase channel = mng.getCurrent();
				if (channel != null) {
					playerStateIcon.setImageDrawable(AppCompatResources.getDrawable(activityRef,
							mng.getMode() == PlaylistManager.PlayMode.archive ? R.drawable.ic_state_player_pause : R.drawable.ic_state_player_stop
					));
					playerStateIcon.setVisibility(View.VISIBLE);
					pauseMessageView.setVisibility(View.VISIBLE);
					String message = "#" + channel.getNumber() + " " + activityRef.getString(R.string.stopped).toUpperCase();
					pauseMessageView.setText(message);
				}
			}
		}

	};

	/**
	 * Link checking starts first in both branches. On stay-awake devices a loading screen covers a
	 * 15 s wait before content loads; other devices load at once.
	 */
	private void startLoading() {

		ConnectionLinkCheckerWork.startChecking();

		boolean isStayAwake = DeviceInfo.isStayAwake(activityRef);
		if (isStayAwake) {
			showLoading(2);
			mainHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (isFinishingOrDestroyed()) {
						return;
					}
					removeLoading();
					loadContent();
				}

			}, 15000L);
		} else {
			loadContent();
		}

	}

	/**
	 * The update observer is attached last. observeForever hands it the LiveData's current value
	 * right away, so the value it first sees is the one left by reset().
	 */
	private void loadContent() {
		contentLoader.start();
		UpdateStatus.getLiveData().reset();
		UpdateCheckWork.schedule(false);
		UpdateStatus.getLiveData().observeForever(updateObserver);
	}

	private void resetTvInterfaceSelection() {
		if (tvInterfaceFragment != null) {
			tvInterfaceFragment.resetSelection();
		}
	}

	/**
	 * Applies only when a blackscreen time is configured; with 0 seconds the view's blocking is
	 * left alone.
	 */
	private void resetAspectBlocking() {
		int aspectBlockSeconds = SettingsPrefs.getBlackscreen(activityRef);
		if (aspectBlockSeconds > 0) {
			aspectView.resetBlocking();
		}
	}

	/**
	 * Callers use this when the overlays go away or the video should be in front. showTvInterface
	 * uses animateAspectOut instead while a stream is active.
	 */
	private void animateAspectIn() {
		aspectView.animateIn(0.8f, overgroundDuration);
	}

	/**
	 * Removes the info banner, hides the list only in list mode, and removes the controls whenever
	 * the mode says so or the fragment still exists. All other overlay state is left as it is.
	 */
	private void hideTvInterface() {
		if (isFinishingOrDestroyed()) {
			return;
		}

		Log.w("ANT:MainActivity", "hideTvInterface");
		removeInfoChannel();
		if (tvInterfaceMode == INTERFACE_PART_CHANNELS) {
			removeTvInterface(false, true);
		}

		if (tvInterfaceMode == INTERFACE_PLAYBACK_CONTROLS || playerControlsFragment != null) {
			removePlayerControls();
		}
	}

	private void postTuneChannel() {
		mainHandler.post(tuneChannelRunnable);
	}

	private boolean isFinishingOrDestroyed() {
		return isFinishing() || isDestroyed();
	}

	private boolean isAlive() {
		return !isFinishingOrDestroyed();
	}

	private boolean isInfoChannelShown() {
		return channelInfoFragment != null;
	}

	/**
	 * The app exits only when power is on, exit is allowed, the app went to background (not to
	 * one of its own screens), and on a tablet nothing is playing. Stay-awake devices never exit here.
	 */
	private void checkExit() {
		Log.w("ANT:MainActivity", "onCheckExit");
		boolean isTablet = DeviceInfo.isTablet(this);
		if (DeviceInfo.isScreenActive(this) && CommonUtils.canExit(this) && ApplicationBase.wasInBackground()
				&& (!isTablet || isTablet && !isPlaying())) {
			Log.w("ANT:MainActivity", "onCheckExit exit(0)");
			if (!DeviceInfo.isStayAwake(this)) {
				exit();
			}
		}
	}

	/**
	 * Undoes the registrations made in onCreate and loadContent, cancels the work tagged
	 * "work_deleteonexit", and releases the player and the content loader. The released flag makes
	 * a second call return at once.
	 */
	private void release() {
		if (released) {
			return;
		}

		released = true;

		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
		}

		if (connectivityReceiver != null) {
			unregisterReceiver(connectivityReceiver);
		}

		WorkManager.getInstance().cancelAllWorkByTag("work_deleteonexit");
		releaseMediaPlayer();
		contentLoader.release();
		InstalledAppsLiveData.init(this);
		UpdateStatus.getLiveData().removeObserver(updateObserver);
	}

	/**
	 * Attaches the view and listener to a new player. MODE_NONE stays in effect until applyAspect
	 * sets the channel's mode.
	 */
	private void setupMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.setAspectView(aspectView);
			mediaPlayer.setListener(playerListener);
			mediaPlayer.setAspectMode(AspectMode.MODE_NONE);
		}
	}

	/**
	 * Called from onStart, and also from onResume below KitKat. It acts only after a trip to the
	 * background, a wake-up, or when playback is stopped. NOT_ACTIVATE reopens the channel list,
	 * after a 15 s loading screen when waking. STOPPED hides the overlays and, after a loading
	 * screen of 15 s when waking or 10 s otherwise, tunes the saved channel. PLAYING and PREPARING
	 * are left alone.
	 */
	private void processRestart() {
		Log.w("ANT:MainActivity", "processRestart Outside");
		if (ApplicationBase.wasInBackground() || ApplicationBase.isWakingUp() || playerState == PlayerState.STOPPED) {
			Log.w("ANT:MainActivity", "processRestart Inside");
			switch (playerState) {
				case NOT_ACTIVATE: {
					if (ApplicationBase.isWakingUp()) {
						showLoading(2);
						mainHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (isFinishingOrDestroyed()) {
									return;
								}
								removeLoading();
								openTvInterface();
							}

						}, 15000L);
					} else {
						openTvInterface();
					}
					break;
				}
				case STOPPED: {
					hideTvInterface();
					animateAspectIn();
					if (ApplicationBase.isWakingUp()) {
						showLoading(2);
						mainHandler.postDelayed(loadChannelRunnable, 15000L);
					} else {
						showLoading(3);
						mainHandler.postDelayed(loadChannelRunnable, 10000L);
					}
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * The mode comes from the first match in this order: an aspect ordinal the user saved for the
	 * channel (values below 0 are skipped), then the channel info's aspect name if
	 * AspectMode.isValidName accepts it, then AspectMode.getDefault(). Example: a saved index of 2
	 * gives fromOrdinal(2); with nothing saved and an empty name, the default is used. channel
	 * must be non-null because getSelected is called on it.
	 */
	public static AspectMode resolveAspectMode(Context context, ProgramItem channel) {
		AspectMode mode = null;

		boolean aspectEnabled = SettingsPrefs.hasAspectSetting(context, channel);

		if (aspectEnabled) {

			int aspectIndex = SettingsPrefs.getSavedAspect(context, channel);

			if (aspectIndex > -1) {
				mode = AspectMode.fromOrdinal(aspectIndex);
			}

		}

		if (mode == null) {

			String aspectName = null;
			ChannelInfo info = channel.getSelected();
			if (info != null) {
				aspectName = info.getAspect();
			}

			if (TextUtils.isEmpty(aspectName) || !AspectMode.isValidName(aspectName)) {
				mode = AspectMode.getDefault();
			} else {
				mode = AspectMode.fromName(aspectName);
			}

		}

		return mode;
	}

	/**
	 * Asks the running activity, through a local broadcast, to re-apply the current channel's
	 * aspect mode to the player.
	 */
	public static void sendAspectBroadcast(Context c) {
		Log.w("ANT:MainActivity", "aspectBroadcast");
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra("what", ActivityMain.BROADCAST_SWITCH_ASPECT);
		LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
	}

	/**
	 Send a broadcast to switch sound track for current channel.
	 */
	public static void sendAudiotrackBroadcast(Context c, int audiotrack) {
		Log.w("ANT:MainActivity", "changeAudiotrackBroadcast " + audiotrack);
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra("what", ActivityMain.BROADCAST_SWITCH_AUDIOTRACK);
		intent.putExtra("audiotrack", audiotrack);
		LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
	}

	/**
	 * Sends the typed channel number to the receiver, which tunes the channel only if a channel
	 * with that number exists.
	 */
	public static void sendSwitchChannelBroadcast(Context context, String filter) {
		Log.w("ANT:MainActivity", "switchChannelNumberBroadcast");
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra("what", ActivityMain.BROADCAST_SWITCH_CHANNEL_NUMBER);
		intent.putExtra("value", filter);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Builds the factory once with the decoder type, listener and saved options. Later starts in
	 * startPlayback reuse it through createPlayer(type). Auto-play is turned off, so a stream
	 * starts only when startPlayback calls play().
	 */
	private void createPlayer(DecoderType defaultType) {
		playerFactory = new PlayerFactory(this, defaultType, playerListener, SettingsPrefs.getPlayerOptions(this));
		mediaPlayer = playerFactory.createPlayer();
		mediaPlayer.setAutoPlay(false);
		setupMediaPlayer();
	}

	/**
	 * Writes the state to both this activity and PlaylistManager, so the two never hold different
	 * values.
	 */
	private void setPlayerState(PlayerState state) {
		playerState = state;
		PlaylistManager.getInstance(this).setPlayerState(playerState);
	}

	/**
	 * Does nothing for a channel without programs. Otherwise it hides the list with the smooth
	 * exit and opens one of two EPG screens, chosen by PlayerFeatures.useNewEpgRule, with
	 * REQUEST_ADVANCE and extra code 1001.
	 */
	private void openChannelEpg(ChannelItem item) {
		if (item.hasPrograms()) {
			removeTvInterface(true, false);
			final boolean newRule = PlayerFeatures.useNewEpgRule(this);
			if (newRule) {
				ActivityEpgChannel.start(this, item.getChannel(), isActivated(), REQUEST_ADVANCE, 1001);
			} else {
				ActivityEpgChannelDescription.start(this, item.getChannel(), item.currentEvent, true, REQUEST_ADVANCE, 1001);
			}

		}
	}

	/**
	 * The factory is released before the player itself. The state becomes STOPPED only if it was
	 * active, so NOT_ACTIVATE is never turned into STOPPED here.
	 */
	private void releaseMediaPlayer() {
		Log.w("ANT:MainActivity", "releaseMediaPlayer");
		if (playerFactory != null) {
			playerFactory.release();
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (isActivated()) {
			setPlayerState(PlayerState.STOPPED);
		}
	}

	/**
	 * removeLoading clears loadingFragment, so a new fragment is normally built with the given
	 * duration. The values passed in this class are 1 for the base load, 2 before the 15 s waits
	 * and 3 before the 10 s wait.
	 */
	private void showLoading(int duration) {
		Log.w("ANT:MainActivity", "showLoading");
		removeLoading();
		if (loadingFragment == null) {
			loadingFragment = LoadingFragment.newInstance(duration);
		}
		FragmentManager fm = getSupportFragmentManager();
		if (fm != null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.add(R.id.frame_container, loadingFragment).commitAllowingStateLoss();
		}
	}

	/**
	 Send a broadcast to hide Overground.
	 */
	public static void sendHideOvergroundBroadcast(Context c) {
		Log.w("ANT:MainActivity", "hideOvergroundBroadcast");
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra("what", ActivityMain.BROADCAST_HIDE_OVERGROUND);
		LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
	}

	/**
	 * Goes through errorHandler, so callers on any thread get the view change on the main thread.
	 */
	private void hideErrorMessage() {
		errorHandler.sendEmptyMessage(MSG_VISIBLITY_ERROR);
	}

	/**
	 Send a broadcast to hide Tv Interface.
	 */
	public static void sendHideTvInterfaceBroadcast(Context c) {
		Log.w("ANT:MainActivity", "hideTvInterfaceBroadcast");
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra("what", ActivityMain.BROADCAST_HIDE_TV_INTERFACE);
		LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
	}

	/**
	 * Called after a content refresh. The loader is marked not ready while this runs, and
	 * dispatchKeyEvent swallows keys during that time. The list fragment is removed so it is
	 * rebuilt from the new data. If the saved channel is gone, nothing is active, or "play last
	 * channel" is off, playback stops and the screen returns to NOT_ACTIVATE with the video
	 * hidden. Otherwise the channel is reloaded in PlaylistManager.
	 */
	private void restartTvInterface() {
		if (isFinishingOrDestroyed()) {
			return;
		}

		Log.w("ANT:MainActivity", "restartTvInterface");
		contentLoader.setReady(false);
		String channelNumber = SettingsPrefs.getCurrentChannelNumber(activityRef);
		ProgramItem channel = null;
		if (!TextUtils.isEmpty(channelNumber)) {
			channel = PlaylistManager.getInstance(activityRef).findByNumber(channelNumber);
		}
		FragmentManager fm = getSupportFragmentManager();
		if (fm != null) {
			if (tvInterfaceFragment != null) {
				fm.beginTransaction().remove(tvInterfaceFragment).commitAllowingStateLoss();
				tvInterfaceFragment = null;
			}
		}

		if (channel == null || !isActivated() || !SettingsPrefs.isPlayLastChannel(activityRef)) {
			removePlayerControls();
			stopPlayerAndNotify();
			aspectView.setVisibility(View.GONE);
			rootView.setBackgroundColor(Color.TRANSPARENT);
			setPlayerState(PlayerState.NOT_ACTIVATE);
		} else {
			PlaylistManager.getInstance(activityRef).reloadChannel(channel);
		}

		// The list opens again when nothing is playing or it was showing before the refresh.
		if (isNotActivated() || tvInterfaceMode == INTERFACE_PART_CHANNELS) {
			tvInterfaceMode = INTERFACE_FULL_CHANNELS;
			openTvInterface();
		}

		hideErrorMessage();
		setPauseStateVisible(false);
		contentLoader.setReady(true);
	}

	/**
	 Send a broadcast to mute player.
	 */
	public static void sendMuteBroadcast(Context c) {
		Log.w("ANT:MainActivity", "muteBroadcast");
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra("what", ActivityMain.BROADCAST_MUTE);
		LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
	}

	/**
	 * Any banner already shown is dismissed first, which also cancels its pending auto-removal.
	 * Each call therefore restarts the 4 s timeout that removeInfoChannelRunnable uses. No banner
	 * is shown when there is no current channel.
	 */
	private void showInfoChannel(boolean animated) {

		if (isFinishingOrDestroyed()) {
			return;
		}

		Log.w("ANT:MainActivity", "showInfoChannel: " + animated);

		dismissInfoChannel(animated);

		ProgramItem channel = PlaylistManager.getInstance(this).getCurrent();

		if (channel != null) {

			if (channelInfoFragment == null) {
				channelInfoFragment = ChannelInfoFragment.newInstance(channel);
			}

			FragmentManager fm = getSupportFragmentManager();
			if (fm != null) {
				FragmentTransaction ft = fm.beginTransaction();
				if (animated) {
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				}
				ft.add(R.id.frame_container, channelInfoFragment);
				ft.commitAllowingStateLoss();
			}

			mainHandler.postDelayed(removeInfoChannelRunnable, 4000L);

		}

	}

	/**
	 * Converts the setting from seconds to milliseconds, so 3 becomes 3000, and applies nothing
	 * when the setting is 0.
	 */
	private void applyAspectBlockDelay() {
		int aspectBlockSeconds = SettingsPrefs.getBlackscreen(activityRef);
		if (aspectBlockSeconds > 0) {
			aspectView.setBlockingDelay(aspectBlockSeconds * 1000);
		}
	}

	/**
	 Send a broadcast to play/pause player.
	 */
	public static void sendPlayPauseBroadcast(Context c) {
		Log.w("ANT:MainActivity", "playPauseBroadcast");
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra("what", ActivityMain.BROADCAST_PLAY_PAUSE);
		LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
	}

	/**
	 * The pause status is shown 700 ms after the request. Hiding it also cancels a pending show,
	 * so a resume within 700 ms never shows the icon at all.
	 */
	private void setPauseStateVisible(boolean visible) {
		if (visible) {
			mainHandler.postDelayed(updateStatusRunnable, 700L);
		} else {
			mainHandler.removeCallbacks(updateStatusRunnable);
			playerStateIcon.setVisibility(View.GONE);
			pauseMessageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Called on a stream error so the blocking delay set in startPlayback does not stay in effect
	 * after the error.
	 */
	private void clearAspectBlockDelay() {
		int aspectBlockSeconds = SettingsPrefs.getBlackscreen(activityRef);
		if (aspectBlockSeconds > 0) {
			aspectView.setBlockingDelay(0);
		}
	}

	/**
	 Send a broadcast to reset the player.
	 */
	public static void sendResetPlayerBroadcast(Context c) {
		Log.w("ANT:MainActivity", "resetPlayerBroadcast");
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra("what", ActivityMain.BROADCAST_RESET_PLAYER);
		LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
	}

	/**
	 * Does nothing while the list is already shown or controlsTimer is not ready. On first use it
	 * adds the fragment; after that it shows the hidden one and, when needLockRequested is true,
	 * rebuilds its rows. The video comes forward when nothing is active and moves back behind the
	 * list while a stream is active.
	 */
	private void showTvInterface(boolean needLockRequested) {

		if (isFinishingOrDestroyed()) {
			return;
		}

		Log.w("ANT:MainActivity", "showTvInterface: " + needLockRequested);
		removeInfoChannel();
		removePlayerControls();
		if (tvInterfaceMode != INTERFACE_PART_CHANNELS && controlsTimer.isReady()) {
			tvInterfaceMode = INTERFACE_PART_CHANNELS;
			FragmentManager fm = getSupportFragmentManager();
			if (fm != null) {
				if (tvInterfaceFragment == null) {
					tvInterfaceFragment = MainBrowseFragment.newInstance(isActivated());
					fm.beginTransaction().setCustomAnimations(R.animator.base_fragment_enter, R.animator.base_fragment_exit_smooth).add(
							R.id.frame_container, tvInterfaceFragment).commitAllowingStateLoss();
				} else {
					fm.beginTransaction().setCustomAnimations(R.animator.base_fragment_enter, R.animator.base_fragment_exit_smooth).show(
							tvInterfaceFragment).commitAllowingStateLoss();
					tvInterfaceFragment.updatePlayerOrbVisibility();
					if (needLockRequested) {
						initPositionTvInterface();
					}
				}
			}

			if (isNotActivated()) {
				animateAspectIn();
			} else {
				animateAspectOut();
			}
			tvInterfaceFragment.requestFocusList();
		}
	}

	/**
	 * The extra code follows the mode: 1001 in list mode, after hiding the list; 1006 in controls
	 * mode; 0 otherwise. onActivityResult handles result code 1001 by reopening the list and 1006
	 * by reopening the controls.
	 */
	private void showEpg() {
		if (isFinishingOrDestroyed()) {
			return;
		}
		ProgramItem channel = PlaylistManager.getInstance(this).getCurrent();
		Log.w("ANT:MainActivity", "showEpg");
		if (channel != null) {
			int requestCode = 0;
			if (tvInterfaceMode == INTERFACE_PART_CHANNELS) {
				removeTvInterface(true, false);
				requestCode = 1001;
			} else if (tvInterfaceMode == INTERFACE_PLAYBACK_CONTROLS) {
				requestCode = 1006;
			}

			ActivityEpgChannel.start(this, channel, isActivated(), REQUEST_ADVANCE, requestCode);
			animateAspectOut();
		}
	}

	/**
	 Send a broadcast to reset the TV interface.
	 */
	public static void sendResetTvInterfaceBroadcast(Context c) {
		Log.w("ANT:MainActivity", "resetTvInterfaceBroadcast");
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra("what", ActivityMain.BROADCAST_RESET_TV_INTERFACE);
		LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
	}

	/**
	 * getCurrent() may return null, in which case the exception is caught and an empty number goes
	 * into the message.
	 */
	private void showErrorMessage() {

		String channelNumber;
		try {
			channelNumber = PlaylistManager.getInstance(this).getCurrent().getNumber();
		} catch (Exception e) {
			e.printStackTrace();
			channelNumber = "";
		}

		errorHandler.sendMessage(errorHandler.obtainMessage(MSG_SET_ERROR_MESSAGE, 0, 0, channelNumber));

	}

	/**
	 Send a broadcast to show the EPG.
	 */
	public static void sendShowEpgBroadcast(Context c) {
		Log.w("ANT:MainActivity", "showEpgBroadcast");
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra("what", ActivityMain.BROADCAST_SHOW_EPG);
		LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
	}

	/**
	 * Ignored while nothing is active. Otherwise it removes a visible banner, or hides the other
	 * overlays and shows the banner with animation.
	 */
	private void toggleInfoChannel() {
		Log.w("ANT:MainActivity", "showInfoChannel");
		if (isActivated()) {
			if (isInfoChannelShown()) {
				removeInfoChannel();
			} else {
				hideTvInterface();
				showInfoChannel(true);
			}
		}
	}

	public static void sendShowEpgNextBroadcast(Context c) {
		Log.w("ANT:MainActivity", "showEpgNextBroadcast");
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra("what", ActivityMain.BROADCAST_SHOW_EPG_NEXT);
		LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
	}

	/**
	 * Needs three conditions: the controls are not already shown, content is ready, and a current
	 * channel exists. A new fragment is built each time because removePlayerControls sets the
	 * field to null.
	 */
	private void showPlayerControls() {
		if (isFinishingOrDestroyed()) {
			return;
		}

		Log.w("ANT:MainActivity", "showPlayerControls");
		final boolean isNotControls = tvInterfaceMode != INTERFACE_PLAYBACK_CONTROLS;

		if (isNotControls && contentLoader.isReady() && PlaylistManager.getInstance(activityRef).getCurrent() != null) {

			if (tvInterfaceMode == INTERFACE_PART_CHANNELS) {
				hideTvInterface();
			}

			removeInfoChannel();
			animateAspectIn();
			tvInterfaceMode = INTERFACE_PLAYBACK_CONTROLS;

			if (playerControlsFragment == null) {
				playerControlsFragment = new PlaybackControlsFragment();
			}

			FragmentManager fm = getSupportFragmentManager();
			if (fm != null) {
				fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).add(
						R.id.frame_container,
						playerControlsFragment
				).commitAllowingStateLoss();
			}

		}
	}

	public static void sendShowEpgPrevBroadcast(Context c) {
		Log.w("ANT:MainActivity", "showEpgPrevBroadcast");
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra("what", ActivityMain.BROADCAST_SHOW_EPG_PREV);
		LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
	}

	/**
	 * The archive icon shares playerStateIcon with the pause status, and it is hidden outside
	 * archive mode.
	 */
	private void updateArchiveIcon() {
		if (PlaylistManager.getInstance(this).getMode() == PlaylistManager.PlayMode.archive) {
			playerStateIcon.setImageDrawable(AppCompatResources.getDrawable(activityRef, R.drawable.ic_state_player_archive));
			playerStateIcon.setVisibility(View.VISIBLE);
		} else {
			playerStateIcon.setVisibility(View.GONE);
		}
	}

	/**
	 Send a broadcast to seek forward, or to show the player controls if they are hidden.
	 */
	public static void sendShowEpgSeekNextBroadcast(Context c) {
		Log.w("ANT:MainActivity", "showEpgSeekNextBroadcast");
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra("what", ActivityMain.BROADCAST_SEEK_NEXT);
		LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
	}

	private void openTvInterface() {
		showTvInterface(true);
	}

	/**
	 Send a broadcast to seek backward, or to show the player controls if they are hidden.
	 */
	public static void sendShowEpgSeekPrevBroadcast(Context c) {
		Log.w("ANT:MainActivity", "showEpgSeekPrevBroadcast");
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra("what", ActivityMain.BROADCAST_SEEK_PREV);
		LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
	}

	/**
	 * The adapter icon is shown while the device has no network. The link icon follows the sleep
	 * state: enable hides it, while disable and unknow each show their own drawable. A null state
	 * leaves the icon unchanged.
	 */
	private void updateConnectionState() {
		adapterStatusIcon.setVisibility(DeviceInfo.isNetworkConnected(this) ? View.GONE : View.VISIBLE);
		final SleepState sleepState = SleepModeData.getInstance().getValue();
		if (sleepState != null && sleepState.state != null) {
			switch (sleepState.state) {
				case enable: {
					linkStatusIcon.setVisibility(View.GONE);
					break;
				}
				case disable: {
					linkStatusIcon.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_state_connection_disable));
					linkStatusIcon.setVisibility(View.VISIBLE);
					break;
				}
				case unknow: {
					linkStatusIcon.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_state_connection_unknow));
					linkStatusIcon.setVisibility(View.VISIBLE);
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 Send a broadcast to show channel info.
	 */
	public static void sendShowInfoChannelBroadcast(Context c) {
		Log.w("ANT:MainActivity", "showInfoChannelBroadcast");
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra("what", ActivityMain.BROADCAST_SHOW_INFO_CHANNEL);
		LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
	}

	private void updateMuteIcon() {
		muteIcon.setVisibility(isMuted() ? View.VISIBLE : View.GONE);
	}

	/**
	 Send a broadcast to show the TV interface.
	 */
	public static void sendShowTvInterfaceBroadcast(Context c) {
		Log.w("ANT:MainActivity", "showTvInterfaceBroadcast");
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra("what", ActivityMain.BROADCAST_SHOW_TV_INTERFACE);
		LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
	}

	/**
	 Send a broadcast to restore the video after the controls close.
	 */
	public static void refreshPlaybackState(Context c) {
		Log.w("ANT:MainActivity", "aspectResetBroadcast");
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra("what", ActivityMain.BROADCAST_ASPECT_RESET);
		LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
	}

	/**
	 Send a broadcast to stop the player.
	 */
	public static void sendStopPlayerBroadcast(Context c) {
		Log.w("ANT:MainActivity", "stopPlayerBroadcast");
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra("what", ActivityMain.BROADCAST_STOP_PLAYER);
		LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
	}

	/**
	 Send a broadcast to swap channels.
	 */
	public static void sendSwapChannelsBroadcast(Context c) {
		Log.w("ANT:MainActivity", "swapChannelsBroadcast");
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra("what", ActivityMain.BROADCAST_SWAP_CHANNELS);
		LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
	}

	/**
	 Send a broadcast to unmute player.
	 */
	public static void sendUnmuteBroadcast(Context c) {
		Log.w("ANT:MainActivity", "unmuteBroadcast");
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra("what", ActivityMain.BROADCAST_UNMUTE);
		LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
	}

	/**
	 * Clears any start-time override so startPlayback plays the current channel live.
	 */
	public void playLive() {
		PlaylistManager mng = PlaylistManager.getInstance(this);
		mng.clearTimeOverride();
		playChannel(mng.getCurrent(), true);
	}

	/**
	 * The int id is widened to long for channelById; a channel that is not found reaches
	 * tuneChannel as null and nothing plays.
	 */
	public void switchToChannel(int virtualId) {
		tuneChannel(PlaylistManager.getInstance(this).channelById((long) virtualId));
	}

	/**
	 * Replays the channel whose number was saved in settings. Nothing happens when no number is
	 * stored.
	 */
	public void restartLastChannel() {
		PlaylistManager mng = PlaylistManager.getInstance(this);
		String channelNumber = SettingsPrefs.getCurrentChannelNumber(this);
		if (!TextUtils.isEmpty(channelNumber)) {
			playChannel(mng.findByNumber(channelNumber), true);
		}
	}

	public void removeInfoChannel() {
		Log.w("ANT:MainActivity", "removeInfoChannel");
		dismissInfoChannel(true);
	}

	public void removeLoading() {
		Log.w("ANT:MainActivity", "removeLoading");
		if (isFinishingOrDestroyed()) {
			return;
		}
		if (loadingFragment != null) {
			FragmentManager fm = getSupportFragmentManager();
			if (fm != null) {
				fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(loadingFragment)
						.commitAllowingStateLoss();
			}
			loadingFragment = null;
		}
	}

	/**
	 * The mode is reset to INTERFACE_FULL_CHANNELS even when there is no controls fragment to
	 * remove.
	 */
	public void removePlayerControls() {

		if (isFinishingOrDestroyed()) {
			return;
		}

		Log.w("ANT:MainActivity", "removePlayerControls");
		removeInfoChannel();
		FragmentManager fm = getSupportFragmentManager();
		if (fm != null && playerControlsFragment != null) {
			fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(playerControlsFragment)
					.commitAllowingStateLoss();
			playerControlsFragment = null;
		}
		tvInterfaceMode = INTERFACE_FULL_CHANNELS;

	}

	/**
	 * In live mode it clears the time override; otherwise it starts timeshift in PlaylistManager.
	 * It then replays the saved channel with the info banner. The replay and reset-player commands
	 * both end up here.
	 */
	public void toggleLiveAndPlay() {
		PlaylistManager mng = PlaylistManager.getInstance(this);
		if (mng.getMode() == PlaylistManager.PlayMode.live) {
			mng.clearTimeOverride();
		} else {
			mng.startTimeshift();
		}
		String channelNumber = SettingsPrefs.getCurrentChannelNumber(this);
		if (!TextUtils.isEmpty(channelNumber)) {
			ProgramItem channel = mng.findByNumber(channelNumber);
			playChannel(channel, true);
		}
	}

	/**
	 * Entry point for fragments that want to move from the channel list to the controls.
	 */
	public void requestPlayerControls() {
		Log.w("ANT:MainActivity", "requestPlayerControls");
		if (tvInterfaceMode == INTERFACE_PART_CHANNELS) {
			removeTvInterface(false, true);
		}
		showPlayerControls();
	}

	public void requestTvInterface() {
		Log.w("ANT:MainActivity", "requestTvInterface");
		if (tvInterfaceMode == INTERFACE_PLAYBACK_CONTROLS) {
			removePlayerControls();
		}

		openTvInterface();
	}

	public void animateAspectOut() {
		aspectView.animateOut(0.8f, overgroundDuration);
	}

	/**
	 * Waits 1 s and skips the update screen if the activity is finishing by then.
	 */
	public void showUpdateDialog() {
		final ActivityMain activity = this;
		mainHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (isFinishingOrDestroyed()) {
					return;
				}
				ActivityUpdate.launch((Activity) activity, false);
			}

		}, 1000L);
	}

	/**
	 * Pausing works by starting timeshift in PlaylistManager and then releasing the player. The
	 * controls open unless the activity is paused and pendingReturn is clear. Example: a key press
	 * on a resumed screen has wasPaused false, so the controls open.
	 */
	public void pausePlayback() {
		if (isActivated() && !isPreparing() && isPlaying()) {
			PlaylistManager.getInstance(this).startTimeshift();
			setPauseStateVisible(true);
			stopPlayerAndNotify();
			boolean autoHideInterface = !wasPaused;
			autoHideInterface = autoHideInterface || pendingReturn;
			if (autoHideInterface) {
				showPlayerControls();
			}

		}
	}

	/**
	 * Posts the play/pause refresh because the controls fragment must show the stopped state.
	 */
	public void stopPlayerAndNotify() {
		releaseMediaPlayer();
		notifyPlayPauseControls();
	}

	/**
	 * The pending runnable is removed first, so several presses within 600 ms lead to a single
	 * switch.
	 */
	public void swapChannels() {
		Log.w("ANT:MainActivity", "swapChannels");
		removeInfoChannel();
		mainHandler.removeCallbacks(restartChannelRunnable);
		mainHandler.postDelayed(restartChannelRunnable, 600L);
	}

	public void customDpadBack() {
		Log.w("ANT:MainActivity", "customDpadBack");
		switch (SettingsPrefs.getBackAction(this)) {
			case channelslist:
				openTvInterface();
				break;
			case playercontrols:
				showPlayerControls();
				break;
			case lastchannel:
				swapChannels();
				break;
			default:
				break;
		}
	}

	/**
	 Apply the volume level.
	 */
	public void setVolume(float value) {
		if (mediaPlayer != null) {
			// value is a stream volume level like the one saveVolume stores; the player also gets
			// the stream's maximum, presumably to scale it.
			mediaPlayer.setVolume(value, audioController.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		}
	}

	/**
	 * id is a menu position from getAudioTracks. When the player can disable track type 2, 0 means
	 * off and n means list index n-1; otherwise id is the list index itself. Example: with
	 * disabling available, id 2 selects list entry 1. Nothing happens before the player is
	 * prepared.
	 */
	public void selectAudioTrack(int id) {
		if (isPlayerPrepared()) {
			ArrayList<TrackInfo> audioSelectList = mediaPlayer.getTracks(2);
			boolean setOff = false;
			int index = id;
			if (mediaPlayer.canDisableTrack(2)) {
				if (id == 0) {
					setOff = true;
					mediaPlayer.disableTrack(2);
				} else {
					index--;
				}
			}
			if (!setOff) {
				TrackInfo audioTrack = audioSelectList.get(index);
				mediaPlayer.selectTrack(audioTrack);
			}
			ProgramItem channel = PlaylistManager.getInstance(getApplicationContext()).getCurrent();
			if (channel != null) {
				// The value stored is the menu id before the shift above. It is keyed by channel and
				// decoder type, so each decoder keeps its own choice.
				SettingsPrefs.saveAudioTrack(this, channel, getDecoderType().getName(), id);
			}
		}
	}

	/**
	 * An override start time from PlaylistManager replaces playbackTime and is then cleared. A
	 * positive time plays the archive from that moment, passing a formatted time range to play();
	 * 0 plays the live URL. The player is created, or recreated through the factory, for the
	 * channel's decoder type. play() runs only while LoadingState is active. The state stays
	 * PREPARING until onPlaying.
	 */
	public void startPlayback(ProgramItem item, long playbackTime, boolean rebuild) {
		if (isFinishingOrDestroyed()) {
			return;
		}
		if (item == null) {
			return;
		}

		Long startAtOverride = PlaylistManager.getInstance(this).getStartAtOverride();

		if (startAtOverride != null) {
			playbackTime = startAtOverride;
		}

		PlaylistManager.getInstance(this).clearTimeOverride();

		String text;

		if (playbackTime > 0) {
			PlaylistManager.getInstance(this).setChannel(item, true, Long.valueOf(playbackTime));
			text = item.formatTimeRange(Long.valueOf(playbackTime), Long.valueOf(ApplicationBase.getCurrentTimeMillis()));
		} else {
			PlaylistManager.getInstance(this).setChannel(item, true);
			text = item.getUrl();
		}

		if (SettingsPrefs.isDebugMessages(this)) {
			ToastUtils.showNotification(this, getString(R.string.launch) + " " + text);
		}

		hideErrorMessage();
		setPauseStateVisible(false);
		resetAspectBlocking();
		aspectView.getSurfaceView().getHolder().setFormat(PixelFormat.RGBA_8888);
		aspectView.setVisibility(View.VISIBLE);
		// rebuild shows the info banner for the new channel.
		if (rebuild) {
			mainHandler.post(showInfoChannelRunnable);
		}
		playbackStarted = false;

		DecoderType type = item.resolveSource(this);

		if (mediaPlayer == null) {
			createPlayer(type);
		} else {
			mediaPlayer = playerFactory.createPlayer(type);
		}

		SettingsPrefs.resetChannelState(activityRef, item);

		mediaPlayer.setOptions(SettingsPrefs.getPlayerOptions(this));

		if (LoadingState.isActive()) {
			mediaPlayer.play(text);
		}

		setPlayerState(PlayerState.PREPARING);
		notifyPlayPauseControls();
		applyAspect(item);
		applyAspectBlockDelay();
		updateArchiveIcon();

	}

	/**
	 * A time of 0 makes startPlayback play live unless PlaylistManager holds a start-time
	 * override.
	 */
	public void playChannel(ProgramItem item, boolean replay) {
		requestPlayback(item, 0L, replay);
	}

	/**
	 * repeat is true for a held key. A single press always moves; a held key moves only when
	 * channelSwitchDelay is ready. The banner is animated only on a single press at the start of a
	 * run. Playback itself starts later, from channelSwitchTimer.
	 */
	public void channelNext(boolean repeat) {
		Log.w("ANT:MainActivity", "channelNext");
		PlaylistManager.getInstance(this).clearTimeOverride();
		hideErrorMessage();
		setPauseStateVisible(false);
		channelSwitchTimer.restart();

		boolean dircLock = !repeat ? true : (repeat && channelSwitchDelay.isReady());

		if (dircLock) {
			channelSwitchDelay.restart();
			ProgramItem channel = PlaylistManager.getInstance(this).getNextChannel();
			if (channel != null) {
				PlaylistManager.getInstance(this).setChannel(channel, !repeat);
				boolean isFirst = repeat ? false : channelSwitchDelay.getCount() == 0;
				showInfoChannel(isFirst);
			}
		}

	}

	/**
	 * The list fragment is hidden, not removed, so showTvInterface can show it again. animate
	 * chooses the smooth exit animation, and removeAspect brings the video forward.
	 */
	public void removeTvInterface(boolean animate, boolean removeAspect) {

		if (isFinishingOrDestroyed()) {
			return;
		}

		Log.w("ANT:MainActivity", "removeTvInterface");
		removeInfoChannel();
		FragmentManager fm = getSupportFragmentManager();
		if (fm != null && tvInterfaceFragment != null) {
			fm.beginTransaction().setCustomAnimations(R.animator.base_fragment_enter, !animate ? R.animator.base_fragment_exit : R.animator
					.base_fragment_exit_smooth).hide(
					tvInterfaceFragment).commitAllowingStateLoss();
		}

		tvInterfaceMode = INTERFACE_FULL_CHANNELS;

		if (removeAspect) {
			animateAspectIn();
		}

	}

	/**
	 * Wraps the base context with the app's locale so resources resolve in the chosen language.
	 */
	@Override
	protected void attachBaseContext(Context context) {
		super.attachBaseContext(LocaleWrapper.wrap(context));
	}

	/**
	 * The menu key toggles one overlay chosen in settings. With the list open and action
	 * channelslist, it only hides the list. With the controls open and action playercontrols, it
	 * removes them unless playback is stopped and then stops. In every other case the current
	 * overlay is closed and the chosen one opens.
	 */
	public void customDpadMenu() {
		Log.w("ANT:MainActivity", "customDpadMenu");

		if (playerState == PlayerState.NOT_ACTIVATE) {
			return;
		}

		final EpgAction action = SettingsPrefs.getNavigationMenu(this);

		if (action == EpgAction.off) {
			return;
		}
		if (action == EpgAction.playercontrols && !isActivated()) {
			return;
		}

		if (tvInterfaceMode == INTERFACE_PART_CHANNELS) {
			if (action == EpgAction.channelslist) {
				removeTvInterface(false, true);
				return;
			}
			removeTvInterface(false, false);
		} else if (tvInterfaceMode == INTERFACE_PLAYBACK_CONTROLS) {
			if (!isStopped()) {
				removePlayerControls();
			}
			if (action == EpgAction.playercontrols) {
				return;
			}
		}

		switch (action) {
			case channelslist: {
				openTvInterface();
				break;
			}
			case playercontrols: {
				animateAspectIn();
				showPlayerControls();
				break;
			}
			case programslist: {
				showEpg();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * A channel is replayed unless it was played before and something is playing now. For example,
	 * entering the number of the channel already on air changes nothing. Any time override is
	 * cleared first, so the channel plays live.
	 */
	public void tuneChannel(ProgramItem channel) {
		PlaylistManager mng = PlaylistManager.getInstance(this);
		mng.clearTimeOverride();
		if (channel != null) {
			boolean playedBefore = mng.wasPlayed(channel);
			if (!playedBefore || !isPlaying()) {
				playChannel(channel, true);
			}
		}
	}

	public void requestPlayback(ProgramItem channel, long playbackTime, boolean rebuild) {
		adsController.play(channel, playbackTime, rebuild);
	}

	/**
	 * Plays from the event's start time; with no channel, the list opens instead.
	 */
	public void playProgram(ProgramItem channel, EpgEvent item) {
		if (channel != null) {
			requestPlayback(channel, item.getStartTime().longValue(), true);
		} else {
			openTvInterface();
		}
	}

	/**
	 * Mirror of channelNext, moving to the previous channel.
	 */
	public void channelPrev(boolean repeat) {

		Log.w("ANT:MainActivity", "channelPrev");
		PlaylistManager.getInstance(this).clearTimeOverride();
		hideErrorMessage();
		setPauseStateVisible(false);
		channelSwitchTimer.restart();

		boolean dircLock = !repeat ? true : (repeat && channelSwitchDelay.isReady());

		if (dircLock) {
			channelSwitchDelay.restart();
			ProgramItem channel = PlaylistManager.getInstance(this).getPreviousChannel();
			if (channel != null) {
				PlaylistManager.getInstance(this).setChannel(channel, !repeat);
				boolean isFirst = repeat ? false : channelSwitchDelay.getCount() == 0;
				showInfoChannel(isFirst);
			}
		}

	}

	/**
	 * The OK action comes from settings, and any value other than the two handled does nothing.
	 */
	public void customDpadOk() {
		Log.w("ANT:MainActivity", "customDpadOk");
		switch (SettingsPrefs.getOkAction(this)) {
			case channelslist:
				openTvInterface();
				break;
			case playercontrols:
				showPlayerControls();
				break;
			default:
				break;
		}
	}

	/**
	 * Applies nothing without a player. The root turns black behind the video; restartTvInterface
	 * makes it transparent again.
	 */
	public void applyAspect(ProgramItem channel) {
		if (mediaPlayer != null) {
			mediaPlayer.setAspectMode(resolveAspectMode(this, channel));
			rootView.setBackgroundColor(Color.BLACK);
		}
	}

	/**
	 * The pending auto-removal is cancelled even when no banner is present.
	 */
	public void dismissInfoChannel(boolean animated) {
		if (isFinishingOrDestroyed()) {
			return;
		}

		Log.w("ANT:MainActivity", "removeInfoChannel: " + animated);
		mainHandler.removeCallbacks(removeInfoChannelRunnable);
		FragmentManager fm = getSupportFragmentManager();
		if (fm != null && channelInfoFragment != null) {
			FragmentTransaction ft = fm.beginTransaction();
			if (animated) {
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			}
			ft.remove(channelInfoFragment);
			ft.commitAllowingStateLoss();
			channelInfoFragment = null;
		}
	}

	/**
	 * release() runs before finish(), so the later onDestroy call returns at once.
	 */
	public void exit() {
		release();
		finish();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		Log.w("ANT:MainActivity", "dispatchKeyEvent code: " + event.getKeyCode() + " repeated: " + event.getRepeatCount());

		// Keys are swallowed while loading or while the TV interface is not ready for input
		if (loadingFragment != null || !contentLoader.isReady() ||
				(tvInterfaceFragment != null && !tvInterfaceFragment.isReady())) {
			return true;
		}

		// While the controls are shown, Back key-ups are consumed; the Back key-down is handled in
		// the switch below.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (tvInterfaceMode == INTERFACE_PLAYBACK_CONTROLS) {
				boolean override = DeviceInfo.isBackKey(event.getKeyCode());
				if (override) {
					return true;
				}
			}
		}

		if (event.getAction() == KeyEvent.ACTION_DOWN) {

			// Digit keys go first to the quick number input, which consumes the ones it uses.
			if (quickNumberInput.handleKey(event)) {
				return true;
			}

			// Cleared on every key-down, so channelSwitchTimer plays the zapped channel unless a
			// play/pause runnable sets the flag again.
			pendingReturn = false;
			boolean longKeypress = (event.getRepeatCount() > 0);

			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
				case KeyEvent.KEYCODE_B:
				case KeyEvent.KEYCODE_ESCAPE:
					mainHandler.removeCallbacks(restartChannelRunnable);
					// A held Back exits unless the device stays awake; the mode switch below still
					// runs in that case.
					if (!stayAwake && longKeypress) {
						exit();
					}
					switch (tvInterfaceMode) {
						case INTERFACE_FULL_CHANNELS:
							if (isActivated()) {
								customDpadBack();
							}
							break;
						case INTERFACE_PART_CHANNELS:
							if (!isActivated()) {
								initPositionTvInterface();
							} else {
								removeTvInterface(false, true);
								if (isStopped()) {
									showPlayerControls();
								}
							}
							break;
						case INTERFACE_PLAYBACK_CONTROLS:
							removePlayerControls();
							break;
						default:
							break;
					}
					return true;
				case KeyEvent.KEYCODE_ALT_RIGHT:
				case KeyEvent.KEYCODE_GUIDE:
				case KeyEvent.KEYCODE_PROG_YELLOW:
					showEpg();
					return true;
				case KeyEvent.KEYCODE_TAB:
					PackageUtils.openTvSettings(this);
					break;
				// In full mode OK runs the configured action. In list mode presses are throttled
				// by controlsTimer and then passed on to the views.
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_DPAD_CENTER:
					if (tvInterfaceMode == INTERFACE_FULL_CHANNELS) {
						customDpadOk();
						return true;
					} else if (tvInterfaceMode == INTERFACE_PART_CHANNELS) {
						if (!controlsTimer.isReady()) {
							return true;
						}
						controlsTimer.restart();
					}
					break;
				case KeyEvent.KEYCODE_GRAVE:
				case KeyEvent.KEYCODE_F3:
					ActivitySearch.start(this);
					return true;
				case KeyEvent.KEYCODE_MENU:
				case KeyEvent.KEYCODE_CTRL_RIGHT:
					mainHandler.post(dpadMenuRunnable);
					return true;
				case KeyEvent.KEYCODE_BUTTON_START:
				case KeyEvent.KEYCODE_BREAK:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				case KeyEvent.KEYCODE_F8:
				case KeyEvent.KEYCODE_PROG_BLUE:
					if (tvInterfaceMode == INTERFACE_PLAYBACK_CONTROLS) {
						if (playerControlsFragment != null) {
							playerControlsFragment.restartHideTimer();
						}
					}
					mainHandler.post(togglePlayPauseRunnable);
					return true;
				case KeyEvent.KEYCODE_MEDIA_PLAY:
					if (tvInterfaceMode == INTERFACE_PLAYBACK_CONTROLS) {
						if (playerControlsFragment != null) {
							playerControlsFragment.restartHideTimer();
						}
					}
					mainHandler.post(hideAndReloadRunnable);
					return true;
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
				case KeyEvent.KEYCODE_MEDIA_STOP:
					if (tvInterfaceMode == INTERFACE_PLAYBACK_CONTROLS) {
						if (playerControlsFragment != null) {
							playerControlsFragment.restartHideTimer();
						}
					}
					mainHandler.post(stopPlayerRunnable);
					return true;
				case KeyEvent.KEYCODE_LAST_CHANNEL:
				case KeyEvent.KEYCODE_F4:
					swapChannels();
					return true;
				// These cases end with break, so after the program jump the event also reaches
				// super.dispatchKeyEvent.
				case KeyEvent.KEYCODE_BUTTON_R1:
				case KeyEvent.KEYCODE_MEDIA_NEXT:
				case KeyEvent.KEYCODE_F6:
					hideTvInterface();
					showNextProgram();
					break;
				case KeyEvent.KEYCODE_BUTTON_L1:
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				case KeyEvent.KEYCODE_F5:
					hideTvInterface();
					showPrevProgram();
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					if (tvInterfaceMode == INTERFACE_FULL_CHANNELS) {
						channelNext(longKeypress);
						return true;
					} else if (tvInterfaceMode == INTERFACE_PLAYBACK_CONTROLS) {
						if (playerControlsFragment != null && playerControlsFragment.handleDpadUp()) {
							return true;
						}
					}
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					if (tvInterfaceMode == INTERFACE_FULL_CHANNELS) {
						channelPrev(longKeypress);
						return true;
					} else if (tvInterfaceMode == INTERFACE_PART_CHANNELS) {
						if (tvInterfaceFragment.handleDpadDown()) {
							return true;
						}
					} else if (tvInterfaceMode == INTERFACE_PLAYBACK_CONTROLS) {
						if (playerControlsFragment != null && playerControlsFragment.handleDpadDown()) {
							return true;
						}
					}
					break;
				// Left is handled only in full mode, where it is always consumed. It lowers the
				// volume while playing, or steps to the previous program, with held presses
				// limited by catchupStepper.
				case KeyEvent.KEYCODE_DPAD_LEFT:
					if (tvInterfaceMode != INTERFACE_FULL_CHANNELS) {
						break;
					}
					switch (SettingsPrefs.getDpadMode(this)) {
						case volumecontrols:
							if (isPlaying()) {
								audioController.volumeDown();
							}
							break;
						case catchupstep:
							if (!longKeypress || catchupStepper.isReady()) {
								catchupStepper.restart();
								hideTvInterface();
								showPrevProgram();
							}
							break;
						default:
							break;
					}
					return true;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					if (tvInterfaceMode == INTERFACE_FULL_CHANNELS) {
						switch (SettingsPrefs.getDpadMode(this)) {
							case volumecontrols:
								if (isPlaying()) {
									audioController.volumeUp();
								}
								break;
							case catchupstep:
								if (!longKeypress || catchupStepper.isReady()) {
									catchupStepper.restart();
									hideTvInterface();
									showNextProgram();
								}
								break;
							default:
								break;
						}
						return true;
					} else if (tvInterfaceMode == INTERFACE_PART_CHANNELS) {
						// In list mode, Right opens the EPG of the selected channel when it has
						// programs; otherwise the list gets the key.
						ChannelItem item = (ChannelItem) tvInterfaceFragment.getSelectedItem();
						boolean hasPrograms = item != null && item.hasPrograms();
						if (hasPrograms) {
							openChannelEpg(item);
							return true;
						}
					}
					break;
				// Seeking needs an archive; the first press opens the controls, and held presses
				// pass true to seekBy. The method returns false without calling super, so the
				// event is neither consumed nor sent to the views.
				case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				case KeyEvent.KEYCODE_F9:
					if (PlaylistManager.getInstance(this).hasArchive()) {
						if (!hasPlayerControls()) {
							showPlayerControls();
						} else {
							playerControlsFragment.seekBy(event.getRepeatCount() > 0, 1);
						}
					}
					return false;
				case KeyEvent.KEYCODE_MEDIA_REWIND:
				case KeyEvent.KEYCODE_F7:
					if (PlaylistManager.getInstance(this).hasArchive()) {
						if (!hasPlayerControls()) {
							showPlayerControls();
						} else {
							playerControlsFragment.seekBy(event.getRepeatCount() > 0, -1);
						}
					}
					return false;
				case KeyEvent.KEYCODE_F2:
				case KeyEvent.KEYCODE_INFO:
				case KeyEvent.KEYCODE_PROG_GREEN:
					toggleInfoChannel();
					return true;
				// The mute key is left to the system; the refresh is posted so the icon reads the
				// new volume afterwards.
				case KeyEvent.KEYCODE_F10:
				case KeyEvent.KEYCODE_VOLUME_MUTE:
					mainHandler.post(refreshControlsRunnable);
					break;
				// F11 and F12 are re-sent as system volume keys.
				case KeyEvent.KEYCODE_F11:
					CommonUtils.sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
					return true;
				case KeyEvent.KEYCODE_F12:
					CommonUtils.sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP);
					return true;
				case KeyEvent.KEYCODE_CHANNEL_UP:
					hideTvInterface();
					channelNext(longKeypress);
					return true;
				case KeyEvent.KEYCODE_CHANNEL_DOWN:
					hideTvInterface();
					channelPrev(longKeypress);
					return true;
				default:
					break;
			}

			// Throttles scrolling through the channel list
			if (tvInterfaceMode == INTERFACE_PART_CHANNELS) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
						|| event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
					// The first press of a hold resets the throttle. Repeats pass only when it is
					// ready and restart it each time, so the list scrolls at the throttle's pace,
					// which the onCreate listener speeds up after 9 steps.
					if (event.getRepeatCount() == 0) {
						channelSwitchDelay.reset();
					} else if (!channelSwitchDelay.isReady()) {
						return true;
					}
					channelSwitchDelay.restart();
				}
			}

		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 Saves the current volume so that it can be restored after unmuting.
	 */
	public void saveVolume() {
		if (mediaPlayer != null) {
			// Saves only while a player exists, reading the system music stream rather than the
			// player.
			savedVolume = audioController.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
	}

	public AudioController getAudioController() {
		return audioController;
	}

	/**
	 * Builds the menu whose positions selectAudioTrack expects: a "disable" entry first when
	 * supported, then one name per track numbered from 1. Any exception returns the entries
	 * collected so far.
	 */
	public ArrayList<String> getAudioTracks() {
		ArrayList<String> tracks = new ArrayList<String>();
		try {
			if (isPlayerPrepared()) {
				ArrayList<TrackInfo> audioSelectList = mediaPlayer.getTracks(2);
				boolean disableEnabled = mediaPlayer.canDisableTrack(2);
				if (disableEnabled) {
					tracks.add(getString(R.string.disable));
				}
				int id = 1;
				for (TrackInfo track : audioSelectList) {
					tracks.add(mediaPlayer.getTrackName(id, track));
					id++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return tracks;
	}

	/**
	 * Returns the menu position of the selected track. Example: with disabling supported, a
	 * selected track at list index 1 gives 2. With no match it returns 0 (off) when disabling is
	 * supported and -1 otherwise. mediaPlayer must be non-null.
	 */
	public int getSelectedAudioTrack() {

		boolean disableEnabled = mediaPlayer.canDisableTrack(2);

		ArrayList<TrackInfo> selectList = mediaPlayer.getTracks(2);
		TrackInfo selectedTrack = mediaPlayer.getSelectedTrack(2);

		int pos = disableEnabled ? 0 : -1;

		if (selectedTrack != null) {
			for (int position = 0; position < selectList.size(); position++) {
				if (selectList.get(position).getId() == selectedTrack.getId()
						&& selectList.get(position).getIndex() == selectedTrack.getIndex()) {
					pos = disableEnabled ? position + 1 : position;
				}
			}
		}

		return pos;
	}

	/**
	 * playerFactory exists only after createPlayer has run.
	 */
	public DecoderType getDecoderType() {
		return playerFactory.getDecoderType();
	}

	/**
	 * Never returns null. The url is filled in only while playing.
	 */
	public StreamInfo getStreamInfo() {
		StreamInfo si = null;
		if (mediaPlayer != null && isPlaying()) {
			si = mediaPlayer.getStreamInfo();
		}
		if (si == null) si = new StreamInfo();
		if (mediaPlayer != null && isPlaying()) {
			si.url = mediaPlayer.url;
		}
		return si;
	}

	public boolean hasAudioTracks() {
		return isPlayerPrepared() && mediaPlayer.getTracks(2).size() > 0;
	}

	/**
	 * Removes the banner and rebuilds the list rows for the current activation state.
	 */
	public void initPositionTvInterface() {

		if (isFinishingOrDestroyed()) {
			return;
		}

		Log.w("ANT:MainActivity", "initPositionTvInterface");
		removeInfoChannel();
		if (tvInterfaceFragment != null) {
			tvInterfaceFragment.updateRows(isActivated());
		}
	}

	/**
	 * Reads the system music stream volume, not the player's volume, and returns false if that
	 * read fails.
	 */
	public boolean isMuted() {
		try {
			return audioController.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean isActivated() {
		return playerState != PlayerState.NOT_ACTIVATE;
	}

	public boolean isNotActivated() {
		return playerState == PlayerState.NOT_ACTIVATE;
	}

	/**
	 * Checked in order: 777 ends an ad and shows the banner. REQUEST_ADVANCE with 2000 plays the
	 * returned channel or program; with 2001 it brings the video forward when a stream is active.
	 * 1005 for REQUEST_ADVANCE or 101 tunes the returned channel. The remaining result codes run
	 * only once content is ready, and the default case acts on playerState.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.w("ANT:MainActivity", "onActivityResult -- requestCode: " + requestCode + " resultCode: " + resultCode);

		if (requestCode == 777) {
			adsController.onAdsClosed();
			toggleInfoChannel();
			return;
		}

		if (requestCode == REQUEST_ADVANCE) {
			if (resultCode == 2000) {
				animateAspectIn();
				ProgramItem channel = (ProgramItem) data.getExtras().getSerializable("virtual_channel");
				if (data.hasExtra("epg_program")) {
					playProgram(channel, (EpgEvent) data.getExtras().getSerializable("epg_program"));
				} else {
					tuneChannel(channel);
				}
				return;
			}
			if (resultCode == 2001 && !isNotActivated()) {
				animateAspectIn();
			}
		}

		if ((requestCode == REQUEST_ADVANCE || requestCode == 101) && resultCode == 1005) {
			ProgramItem channel = (ProgramItem) data.getSerializableExtra("channel");
			hideTvInterface();
			tuneChannel(channel);
			return;
		}

		if (contentLoader.isReady()) {
			switch (resultCode) {
				case 1001:
					showTvInterface(false);
					break;
				case 2002:
					customDpadMenu();
					break;
				case 2003:
					if (isNotActivated()) {
						showTvInterface(false);
					}
					break;
				case 1006:
					hideTvInterface();
					showPlayerControls();
					break;
				case 1007:
					showEpg();
					break;
				case 1008:
					ActivitySearch.start(this);
					break;
				default:
					switch (playerState) {
						case NOT_ACTIVATE:
							showTvInterface(true);
							break;
						case STOPPED:
							if (resultCode != 0) {
								showPlayerControls();
							}
							break;
						case PLAYING:
						case PREPARING:
							animateAspectIn();
							hideTvInterface();
							break;
						default:
							break;
					}
					break;
			}
		}
	}

	/**
	 * Order matters: theme and locale are set before super.onCreate and setContentView. Views are
	 * found before setPauseStateVisible uses them. contentLoader is built before startLoading, and
	 * epgManager is built afterwards, which is why the loader callback checks it for null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.w("ANT:MainActivity", "onCreate");

		setTheme(ThemeUtils.getCurrentThemeStyle());
		LocaleWrapper.apply(this);
		super.onCreate(savedInstanceState);

		WorkManager.getInstance().cancelAllWorkByTag("work_deleteonexit");

		playerState = playerState = PlayerState.NOT_ACTIVATE;
		savedVolume = 0;

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setBackgroundDrawable(AppCompatResources.getDrawable(this, R.drawable.background_base_dimmed));
		setContentView(R.layout.activity_player);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mainHandler = new Handler();
		activityRef = this;
		overgroundDuration = getResources().getInteger(R.integer.duration_delay_overground);
		scrollDoubleSpeedDuration = getResources().getInteger(R.integer.duration_scroll_list_2speed);
		scrollStandardDuration = getResources().getInteger(R.integer.duration_scroll_list_standart);
		scrollFastDuration = getResources().getInteger(R.integer.duration_scroll_list_fast);

		setPlayerState(PlayerState.NOT_ACTIVATE);
		catchupStepper = new DelayedAction(DELAYED_CATCHUP, scrollStandardDuration);
		// After more than 9 throttled steps on a device that is not slow, the interval drops to
		// scrollFastDuration. dispatchKeyEvent and channelSwitchTimer call reset() when a new hold
		// begins or a zap plays.
		channelSwitchDelay = new DelayedAction(0, scrollDoubleSpeedDuration, new DelayedAction.DelayedActionListener() {
			@Override
			public void onAction(int id) {
				if (channelSwitchDelay.getCount() > 9 && !LoadingState.isSlowDevice()) {
					channelSwitchDelay.setInterval(scrollFastDuration);
				}
			}
		});

		// Every volume change saves the new volume and refreshes the controls and mute icon.
		audioController = new AudioController(this, new AudioController.Listener() {

			@Override
			public void onVolumeChanged() {
				saveVolume();
				mainHandler.post(refreshControlsRunnable);
			}

		});

		aspectView = (VirtualAspectView) findViewById(R.id.aspect_view);
		playerStateIcon = (ImageView) findViewById(R.id.player_state);
		muteIcon = (ImageView) findViewById(R.id.player_mute);
		adapterStatusIcon = (ImageView) findViewById(R.id.noconnection_adapter);
		linkStatusIcon = (ImageView) findViewById(R.id.noconnection_link);
		quickNumberView = (TextView) findViewById(R.id.quick_number);
		pauseMessageView = (TextView) findViewById(R.id.pause_message);
		errorMessageView = (TextView) findViewById(R.id.error_message);
		rootView = findViewById(R.id.root_view);
		ViewUtils.applyFont((View) errorMessageView);
		ViewUtils.applyFont(pauseMessageView, ViewUtils.FontStyle.wide_regular);
		quickNumberView.setVisibility(View.GONE);
		// The video view stays invisible until startPlayback makes it visible.
		aspectView.setVisibility(View.INVISIBLE);
		aspectView.getSurfaceView().getHolder().setFormat(PixelFormat.RGBA_8888);

		setPauseStateVisible(false);

		// Shows the digits as they are typed; a finished number goes out as a switch-channel
		// broadcast and the view is hidden.
		quickNumberInput = new KeyHandler(this, new KeyHandler.KeyHandlerCallback() {

			@Override
			public void hideNumber() {
				quickNumberView.setVisibility(View.GONE);
			}

			@Override
			public void onNumberEntered(String filter) {
				ActivityMain.sendSwitchChannelBroadcast(activityRef, filter);
				quickNumberView.setVisibility(View.GONE);
			}

			@Override
			public void showNumber(String filter) {
				quickNumberView.setVisibility(View.VISIBLE);
				quickNumberView.setText(filter);
			}

		});

		IntentFilter intentFilter = new IntentFilter(BROADCAST_ACTION);
		IntentFilter connectionIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
		registerReceiver(connectivityReceiver, connectionIntentFilter);

		// For the base load: loading screen, then tuneChannelRunnable. For a refresh: the current
		// channel is reloaded first, then restartTvInterface runs. Quick number input is attached
		// after both kinds of load.
		contentLoader = new ContentLoader(this, new ContentLoader.LoadingListener() {
			@Override
			public void onRefreshDone() {
				Log.w("ANT:MainActivity", "OnFinishRefresh ContentLoading");
				restartTvInterface();
				if (epgManager != null) {
					epgManager.loadEnabledState();
				}
				quickNumberInput.attach(activityRef);
			}

			@Override
			public void onBaseLoadStarted() {
				Log.w("ANT:MainActivity", "OnStart ContentLoading");
				showLoading(1);
			}

			@Override
			public void onRefreshStarted() {
				Log.w("ANT:MainActivity", "OnStartRefresh ContentLoading");
				PlaylistManager mng = PlaylistManager.getInstance(activityRef);
				ProgramItem channel = mng.getCurrent();
				if (channel != null) {
					mng.reloadChannel(channel);
				}
			}

			@Override
			public void onBaseLoadDone() {
				Log.w("ANT:MainActivity", "OnFinish ContentLoading");
				removeLoading();
				postTuneChannel();
				quickNumberInput.attach(activityRef);
			}

		});

		startLoading();

		ApplicationBase.onMainCreated();
		ApplicationBase.setRestarted(false);

		if (PlayerFeatures.isEpgSaveEnabled()) {
			epgManager = new EpgBatchSaver(activityRef);
		}

		SleepModeData.applyPreference(this);

		// Sleep state code 3 brings up a warning with a refresh button. The refresh runs only when
		// LoadingState is active and idle; otherwise a toast says a refresh is already running.
		// Every change also updates the status icons.
		SleepModeData.getInstance().observe(this, new Observer<SleepState>() {
			@Override
			public void onChanged(@Nullable SleepState sleepState) {
				if (isAlive() && sleepState != null && sleepState.matchesCode(3)) {
					DialogHelper.showWarning(DialogHelper.showConfirmDialog(activityRef, activityRef.getString(R.string.warning), activityRef
							.getString(R.string.toast_activelink), activityRef
							.getString(R.string.refresh), activityRef
							.getString(R.string.close), new DialogHelper.DialogCallback() {

						@Override
						public void onConfirm() {
							if (LoadingState.isActive()) {
								if (LoadingState.isIdle()) {
									contentLoader.refresh();
								} else {
									ToastUtils.showWarningRes(activityRef, R.string.toast_refreshdata_run);
								}
							}

						}

						@Override
						public void onCancel() {

						}

						@Override
						public void onDismiss() {

						}

					}));
				}
				updateConnectionState();
			}
		});

		AccountLiveData.getInstance().observe(this, new Observer<AccountSource>() {
			@Override
			public void onChanged(@Nullable AccountSource accountSource) {
				StartupChecks.onAccountChanged(activityRef, accountSource);
			}
		});
	}

	/**
	 * release() is safe to reach here after exit() because of the released flag.
	 */
	@Override
	protected void onDestroy() {
		Log.w("ANT:MainActivity", "onDestroy");
		super.onDestroy();
		release();
	}

	/**
	 * When waking up, the player stops and nothing else runs. On a tablet that is playing and not
	 * suspended, the overlays are hidden and visible-behind is requested so the video can keep
	 * playing. Below KitKat, going to the background stops playback, and modals close if the
	 * screen is off.
	 */
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onPause() {
		Log.w("ANT:MainActivity", "onPause power:" + DeviceInfo.isScreenActive(this));
		super.onPause();
		ApplicationBase.setCurrentActivity(this);

		if (ApplicationBase.isWakingUp()) {
			stopPlayerAndNotify();
			return;
		}

		if (DeviceInfo.isTablet(this) && !CommonUtils.isSuspended() && isPlaying()) {
			hideTvInterface();
			requestVisibleBehind(true);
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && ApplicationBase.wasInBackground()) {
			stopPlayerAndNotify();
			if (!DeviceInfo.isScreenActive(this)) {
				ActivityModal.sendCloseBroadcast(this);
			}
		}

		checkExit();
		audioController.pause();
		wasPaused = true;
	}

	/**
	 * A pending refresh request restarts loading and returns early, which skips the rest,
	 * including clearing wasPaused. The unmute broadcast restores the volume saved before a mute.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.w("ANT:MainActivity", "onResume power:" + DeviceInfo.isScreenActive(this));
		if (SettingsPrefs.isRefreshRequested()) {
			SettingsPrefs.clearRefreshRequest();
			contentLoader.refresh();
			return;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			processRestart();
		}
		audioController.resume();
		stayAwake = DeviceInfo.isStayAwake(this);
		wasPaused = false;
		ApplicationBase.setCurrentActivity(this);
		sendUnmuteBroadcast(this);
		updateMuteIcon();
		updateConnectionState();
	}

	/**
	 * super is not called, so no view or fragment state is put into outState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public boolean onSearchRequested() {
		ActivitySearch.start(this);
		return true;
	}

	/**
	 * processRestart runs here on every API level, deciding whether to reopen the list or restart
	 * a stopped channel.
	 */
	@Override
	protected void onStart() {
		Log.w("ANT:MainActivity", "onStart power:" + DeviceInfo.isScreenActive(this));
		super.onStart();
		hideErrorMessage();
		removeInfoChannel();
		setPauseStateVisible(false);
		processRestart();
		ApplicationBase.setRestarted(false);
		ApplicationBase.setCurrentActivity(this);
		sendUnmuteBroadcast(this);
	}

	/**
	 * Playback stops on any non-tablet. On a tablet it keeps playing only while playing, not
	 * suspended, not in the background and with the screen on. Example: a tablet playing with the
	 * screen on and the app in front keeps its stream.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Log.w("ANT:MainActivity", "onStop power:" + DeviceInfo.isScreenActive(this));
		ApplicationBase.setCurrentActivity(this);

		boolean isTablet = DeviceInfo.isTablet(this);

		if (!isTablet || isTablet && !isPlaying() || isTablet && isPlaying() && CommonUtils.isSuspended()
				|| ApplicationBase.wasInBackground() || !DeviceInfo.isScreenActive(this)) {
			stopPlayerAndNotify();
			if (!DeviceInfo.isScreenActive(this)) {
				ActivityModal.sendCloseBroadcast(this);
			}
		}

		if (DeviceInfo.isExitOnStop()) {
			exit();
		}

		checkExit();
	}

	/**
	 * The system withdrew visible-behind, so the stream is stopped.
	 */
	@Override
	public void onVisibleBehindCanceled() {
		Log.w("ANT:MainActivity", "onVisibleBehindCanceled");
		super.onVisibleBehindCanceled();
		stopPlayerAndNotify();
	}

	/**
	 * System bars are hidden again each time the window regains focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			DeviceInfo.hideSystemUi(this);
		}
	}

	public boolean isPlaying() {
		return playerState == PlayerState.PLAYING;
	}

	public boolean isPreparing() {
		return playerState == PlayerState.PREPARING;
	}

	public boolean isStopped() {
		return playerState == PlayerState.STOPPED;
	}

	public boolean hasPlayerControls() {
		return playerControlsFragment != null;
	}

	/**
	 Check builtin player status.
	 */
	public boolean isPlayerPrepared() {
		return mediaPlayer != null && mediaPlayer.isPrepared();
	}

	/**
	 * Posted so the controls update on the main thread whichever thread reports the change.
	 */
	public void notifyPlayPauseControls() {
		Log.w("ANT:MainActivity", "notifyPlayPlauseControls");
		mainHandler.post(notifyPlayControlsRunnable);
	}

	/**
	 * Acts only from the stopped state with a stream active. It clears the pause status and
	 * overlays, then replays the saved channel.
	 */
	public void resumePlayback() {
		if (isActivated() && !isPreparing() && !isPlaying()) {
			setPauseStateVisible(false);
			if (tvInterfaceMode == INTERFACE_PART_CHANNELS) {
				hideTvInterface();
			}

			removePlayerControls();

			restartLastChannel();
		}
	}

	/**
	 * In archive or timeshift, if the program at the playback position is still on air now, it
	 * jumps back to live with tuneChannel. Otherwise it plays the program after the current
	 * playback time, and does nothing if there is none.
	 */
	public void showNextProgram() {
		PlaylistManager mng = PlaylistManager.getInstance(this);
		ProgramItem channel = mng.getCurrent();
		if (channel != null) {
			EpgEvent program = mng.getCurrentProgram();
			long now = ApplicationBase.getCurrentTimeMillis();
			if (mng.getMode() != PlaylistManager.PlayMode.live && program != null && program.isOnAir(now)) {
				tuneChannel(channel);
			} else {
				EpgEvent nextProgram = mng.nextProgram(mng.getTime());
				if (nextProgram != null) {
					playProgram(channel, nextProgram);
				}
			}

		}

	}

	/**
	 * More than 10 s into the current program it restarts that program; otherwise it goes to the
	 * previous one. Example: 5 s into a program, the program before it plays.
	 */
	public void showPrevProgram() {
		PlaylistManager mng = PlaylistManager.getInstance(this);
		ProgramItem channel = mng.getCurrent();
		if (channel != null) {
			EpgEvent program = mng.getCurrentProgram();
			long comparePoint = mng.getTime();
			if (program != null && program.isOnAir(comparePoint) && mng.getTime() - program.getStartTime() > 10000L) {
				playProgram(channel, program);
			} else {
				EpgEvent lastProgram = mng.previousProgram(mng.getTime());
				if (lastProgram != null) {
					playProgram(channel, lastProgram);
				}
			}
		}
	}

	/**
	 * Toggles playback. When playing it pauses as pausePlayback does; when stopped it resumes as
	 * resumePlayback does. Nothing happens while preparing or when nothing is active.
	 */
	public void pausePlaybackIfPlaying() {
		if (isActivated() && !isPreparing()) {
			if (isPlaying()) {
				PlaylistManager.getInstance(this).startTimeshift();
				setPauseStateVisible(true);
				stopPlayerAndNotify();
				boolean autoHideInterface = !wasPaused;
				autoHideInterface = autoHideInterface || pendingReturn;
				if (autoHideInterface) {
					showPlayerControls();
				}
			} else {
				setPauseStateVisible(false);
				if (tvInterfaceMode == INTERFACE_PART_CHANNELS) {
					hideTvInterface();
				}

				removePlayerControls();

				restartLastChannel();
			}
		}
	}

	/**
	 * If the saved number is no longer in the playlist, the channel list opens instead.
	 */
	public void tuneLastChannel() {
		String channelNumber = SettingsPrefs.getCurrentChannelNumber(this);
		if (!TextUtils.isEmpty(channelNumber)) {
			ProgramItem channel = PlaylistManager.getInstance(this).findByNumber(channelNumber);
			if (channel != null) {
				tuneChannel(channel);
			} else {
				openTvInterface();
			}
		} else {
			// a first start: no channel yet, so the channel list opens
			openTvInterface();
		}

	}

	/**
	 * NOT_ACTIVATE: nothing is tuned and the list is in front. PREPARING: set by startPlayback.
	 * PLAYING: set by onPlaying. STOPPED: set by releaseMediaPlayer when a stream was active.
	 */
	public enum PlayerState {
		NOT_ACTIVATE,
		PREPARING,
		PLAYING,
		STOPPED
	}
}
