package team.anterra.player.settings;

import java.io.Serializable;
import java.util.ArrayList;

import team.anterra.player.ApplicationBase;
import team.anterra.player.channel.DbSource;
import team.anterra.player.overlay.Badge;

/**
 * Channel state shared by a stored playlist channel (Channel) and the list item built from one or
 * more merged channels (ProgramItem).
 */
public class ChannelBase implements Serializable {
    // _id of the channels row
    Long id;
    // channel name; merged channels join theirs with " • "
    String subtitle;
    boolean locked;
    boolean active;
    boolean playing;
    boolean favorite;
    // index of the selected stream in sources
    int selected;
    String name;
    String logo;
    // streams of the channel (several after merging)
    ArrayList<ChannelInfo> sources;
    // logo urls the poster rotates through
    ArrayList<String> labels;
    ArrayList<Badge> badges;
    // number shown in the lists
    String number;
    // numbering prefix of the source when several sources are loaded
    String prefix;
    // tvg-id
    String identifier;
    long sourceId;

    public ChannelInfo getSelected() {
        // Returns null when there are no sources or the index is out of range; getUrl and
        // getTimeShiftSec then give null and 0.
        if (sources != null && selected >= 0 && selected < sources.size())
            return sources.get(selected);
        return null;
    }

    public void addLabel(String label) {
        if (labels == null)
            labels = new ArrayList<>();
        // A null label is ignored and a repeated one is kept once, in the order first added.
        if (label != null && !labels.contains(label))
            labels.add(label);
    }

    public Badge getBadge() {
        // Only the first badge is used.
        return badges != null && badges.size() > 0 ? badges.get(0) : null;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    // EPG logos are shown after the playlist logo
    public void setLogos(ArrayList<String> logos) {
        // Appended after the labels already present, so a playlist logo set earlier stays first.
        for (String l : logos) {
            addLabel(l);
        }
    }

    public String getSourcePrefix() {
        return prefix;
    }

    public Long getUid() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getUrl() {
        ChannelInfo info = getSelected();
        return info != null ? info.getStreamUrl() : null;
    }

    public DbSource getSource() {
        // Reads the source from the database on every call.
        return DbSource.loadById(ApplicationBase.getAppContext(), sourceId);
    }

    public String getLogoUrl() {
        // The first label wins; the logo field is used only when there are no labels.
        return labels != null && labels.size() > 0 ? labels.get(0) : logo;
    }

    public long getTimeShiftSec() {
        ChannelInfo info = getSelected();
        return info != null ? info.getArchiveDuration() : 0;
    }
}
