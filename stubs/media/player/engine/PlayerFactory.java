// Stand-in for the media player engine's factory: makes one stand-in player at a time, decodes nothing.
package media.player.engine;

import android.content.Context;

public class PlayerFactory {
    private final PlayerListener listener;
    private final Object options;
    private DecoderType decoderType;
    private VideoPlayer player;

    public PlayerFactory(Context context, DecoderType defaultType, PlayerListener listener, Object options) {
        this.decoderType = defaultType;
        this.listener = listener;
        this.options = options;
    }

    public VideoPlayer createPlayer() {
        return createPlayer(decoderType);
    }

    // The previous player is released: only one plays at a time
    public VideoPlayer createPlayer(DecoderType type) {
        if (player != null) {
            player.release();
        }
        decoderType = type;
        player = new VideoPlayer(listener, options);
        return player;
    }

    public VideoPlayer recreatePlayer() {
        return createPlayer(decoderType);
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public DecoderType getDecoderType() {
        return decoderType;
    }
}
