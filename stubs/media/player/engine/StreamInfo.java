// Stand-in for the media player engine's stream info: only the URL of what was played.
package media.player.engine;

import java.io.Serializable;

public class StreamInfo implements Serializable {
    public String url;
}
