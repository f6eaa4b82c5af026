// Stand-in for the media player engine (a renderer): keeps what it is given and its state, decodes nothing.
package media.player.engine;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;

import java.util.ArrayList;

import team.anterra.virtualmediaplayer.aspect.AspectMode;

public class VideoPlayer {

    private enum State { IDLE, PREPARING, PLAYING, RELEASED }

    public String url;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlayerListener listener;
    private Object options;
    private ArrayList<Pair<String, String>> headers;
    private View aspectView;
    private AspectMode aspectMode;
    private boolean autoPlay = true;
    private float volume = 1f;
    private State state = State.IDLE;

    VideoPlayer(PlayerListener listener, Object options) {
        this.listener = listener;
        this.options = options;
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public void setOptions(Object options) {
        this.options = options;
    }

    // the aspect view (VirtualAspectView) is only kept
    public void setAspectView(View view) {
        aspectView = view;
    }

    public void setAspectMode(AspectMode mode) {
        aspectMode = mode;
    }

    public void refreshAspect() {
        // nothing is rendered
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setVolume(float volume, int maxVolume) {
        this.volume = volume;
    }

    // Prepares, then plays: each step is reported on the main looper
    public void play(String url) {
        if (state == State.RELEASED) {
            return;
        }
        this.url = url;
        headers = listener.getHeaders();
        state = State.PREPARING;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state == State.PREPARING) {
                    listener.onBuffering();
                    state = State.PLAYING;
                    listener.onPlaying();
                }
            }
        });
    }

    public boolean isPrepared() {
        return state == State.PLAYING;
    }

    public void release() {
        if (state == State.RELEASED) {
            return;
        }
        state = State.RELEASED;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReleased();
            }
        });
    }

    public StreamInfo getStreamInfo() {
        if (url == null) {
            return null;
        }
        StreamInfo info = new StreamInfo();
        info.url = url;
        return info;
    }

    public ArrayList<TrackInfo> getTracks(int type) {
        return new ArrayList<TrackInfo>();
    }

    public boolean canDisableTrack(int type) {
        return false;
    }

    public void disableTrack(int type) {
        // no tracks
    }

    public void selectTrack(TrackInfo track) {
        // no tracks
    }

    public TrackInfo getSelectedTrack(int type) {
        return null;
    }

    public String getTrackName(int id, TrackInfo track) {
        return String.valueOf(id);
    }
}
