package team.anterra.player.cards;

/**
 * Base of every card item shown in the leanback rows; CardPresenter picks the card view by the
 * item's class (and its type, for menu cards).
 */
public class ContentCard {

    public enum ContentCardType {CHANNEL_WIDE, SETTING_EXTENDED}

    /**
     * Null for cards built with the no-argument constructor.
     */
    private ContentCardType type;
    private String caption;
    private int number;

    public ContentCard() {
    }

    public ContentCard(ContentCardType type) {
        this.type = type;
    }

    public ContentCardType getType() {
        return type;
    }

    /**
     * Caption and number are stored, but nothing in this class reads them back.
     */
    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setNumber(int number) {
        this.number = number;
    }
}
