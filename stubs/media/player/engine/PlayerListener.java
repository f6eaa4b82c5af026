// Stand-in for the media player engine's callback interface (implemented by ActivityMain).
package media.player.engine;

import android.util.Pair;
import android.view.SurfaceHolder;

import java.util.ArrayList;

public interface PlayerListener {
    String getUserAgent();

    void onSarChanged(float sar);

    void onAspectRatioChanged(float sar, float dar);

    void onVideoSizeChanged(int width, int height);

    void onEpgEvent(long startTime, long stopTime, int channelNumber, String title, String shortDesc, String longDesc,
                    String season);

    void onSurfaceCreated(SurfaceHolder holder);

    void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height);

    void onSubtitle(String subtitle);

    void onInfo(String url, Integer code);

    void onBuffering();

    void onSurfaceDestroyed(SurfaceHolder holder);

    void onError(String url, Integer code);

    boolean isLoggingEnabled();

    void onCompletion();

    String getUrlParams();

    void onStreamLost();

    void onPlaying();

    void onPaused();

    ArrayList<Pair<String, String>> getHeaders();

    void onReleased();
}
