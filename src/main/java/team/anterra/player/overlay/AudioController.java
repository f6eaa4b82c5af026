package team.anterra.player.overlay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Volume and mute of the music stream for the player. The listener hears of every change, also
 * those made by the system volume keys while the screen is resumed.
 */
public class AudioController {

    public interface Listener {
        void onVolumeChanged();
    }

    public AudioManager audioManager;
    private final Context context;
    private final Listener listener;
    // level to bring back on unmute
    private int mutedVolume;
    private boolean registered;

    /**
     * Registered only between resume() and pause(), so key changes reach the listener only then.
     */
    private final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            listener.onVolumeChanged();
        }
    };

    public AudioController(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void volumeUp() {
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        // Also called directly, so the listener hears of the change with no receiver registered.
        // While resumed it may hear twice.
        listener.onVolumeChanged();
    }

    public void volumeDown() {
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        listener.onVolumeChanged();
    }

    public void pause() {
        // The flag prevents a second unregister, which throws IllegalArgumentException.
        if (registered) {
            context.unregisterReceiver(volumeReceiver);
            registered = false;
        }
    }

    public void resume() {
        if (!registered) {
            context.registerReceiver(volumeReceiver, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
            registered = true;
        }
    }

    /**
     * Muting sets the stream to 0; unmuting brings back the level from before, at least 1.
     */
    public void toggleMute() {
        if (isMuted()) {
            // Math.max keeps unmute from restoring 0. Example: if muted by the keys, mutedVolume
            // is 0 and unmute sets 1.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(mutedVolume, 1), 0);
        } else {
            mutedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Flag 0 shows no system volume panel.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
        listener.onVolumeChanged();
    }

    /**
     * Any path to 0, the volume keys included, counts as muted.
     */
    public boolean isMuted() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
    }

    /**
     * Devices with a fixed volume cannot mute.
     */
    public boolean isMuteUnavailable() {
        return audioManager.isVolumeFixed();
    }
}
