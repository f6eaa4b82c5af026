/*
 * Card item holding an episode's title, description and image url. All three are set in the
 * constructor and afterwards are only read through getters.
 */
package team.anterra.player.cards;

public class EpisodeItem extends ContentCard {
    private String title;
    private String description;
    private String imageUrl;

    public EpisodeItem(String title, String description, String imageUrl) {
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
