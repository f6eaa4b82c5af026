/*
 * Card item holding a review's author, text and integer rating. getRating widens the stored int to
 * a float, so a rating of 4 comes back as 4.0.
 */
package team.anterra.player.cards;

public class ReviewItem extends ContentCard {
    private String author;
    private String text;
    private int rating;

    public ReviewItem(String author, String text, int rating) {
        this.author = author;
        this.text = text;
        this.rating = rating;
    }

    public String getText() {
        return text;
    }

    public String getAuthor() {
        return author;
    }

    public float getRating() {
        return rating;
    }
}
