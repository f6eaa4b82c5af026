package team.anterra.player.cards;

/**
 * Poster/screenshot card (EpisodeCard2 shows only the image).
 */
public class EpisodeItem2 extends ContentCard {
    private String imageUrl;

    /**
     * Title and description are accepted but dropped; only the image url is kept.
     */
    public EpisodeItem2(String title, String description, String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
