// Stand-in for the media player engine's track description (the stand-in player has no tracks).
package media.player.engine;

public class TrackInfo {
    private int id;
    private int index;

    public int getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }
}
