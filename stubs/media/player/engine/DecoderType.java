// Stand-in for the media player engine's decoder choice: names and labels only, no decoder behind them.
package media.player.engine;

import android.content.Context;

public enum DecoderType {
    MEDIAPLAYER("MediaPlayer", "Standard decoder"),
    EXOPLAYER("ExoPlayer", "Standard decoder"),
    ENGINE_OPENMAX("OpenMAX", "Engine decoder"),
    ENGINE_FFMPEG("FFmpeg", "Engine decoder"),
    ENGINE_AMCODEC("Amcodec", "Engine decoder"),
    ENGINE_MEDIACODEC("MediaCodec", "Engine decoder"),
    ENGINE_MEDIAPLAYERPLUS("MediaPlayer+", "Engine decoder");

    public interface DecoderFilter {
        boolean accept(DecoderType type);
    }

    private final String displayName;
    private final String description;

    DecoderType(String displayName, String description) {
        this.displayName = displayName;
        this.description = description;
    }

    // Exact stored name, null if unknown
    public static DecoderType fromName(String name) {
        for (DecoderType dt : values()) {
            if (dt.getName().equals(name)) {
                return dt;
            }
        }
        return null;
    }

    // A name written by hand (playlist attribute): case and spaces ignored
    public static DecoderType parse(String name, DecoderType fallback) {
        if (name != null) {
            for (DecoderType dt : values()) {
                if (dt.getName().equalsIgnoreCase(name.trim())) {
                    return dt;
                }
            }
        }
        return fallback;
    }

    public static DecoderType[] filtered(DecoderFilter filter) {
        int count = 0;
        DecoderType[] all = values();
        DecoderType[] accepted = new DecoderType[all.length];
        for (DecoderType dt : all) {
            if (filter.accept(dt)) {
                accepted[count++] = dt;
            }
        }
        DecoderType[] result = new DecoderType[count];
        System.arraycopy(accepted, 0, result, 0, count);
        return result;
    }

    public String getName() {
        return name();
    }

    public String getDisplayName(Context context) {
        return displayName;
    }

    public String getDescription(Context context) {
        return description;
    }

    public int getIconRes() {
        return android.R.drawable.ic_media_play;
    }
}
