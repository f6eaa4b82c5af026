// Stand-in for the IMA ads SDK's content progress value.
package com.google.ads.interactivemedia.v3.api.player;

public class VideoProgressUpdate {
    public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate();

    private VideoProgressUpdate() {
    }
}
