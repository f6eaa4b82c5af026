/*
 * Card item holding a trailer's title and image url, both set in the constructor and only read
 * afterwards.
 */
package team.anterra.player.cards;

public class TrailerItem extends ContentCard {
    private String title;
    private String imageUrl;

    public TrailerItem(String title, String imageUrl) {
        this.title = title;
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
