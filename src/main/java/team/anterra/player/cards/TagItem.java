/*
 * Card item with a title and an optional icon resource. The one-argument constructor leaves
 * iconRes null, and null means the card has no icon.
 */
package team.anterra.player.cards;

public class TagItem extends ContentCard {
    private String title;
    // null: no icon
    private Integer iconRes;

    public TagItem(String title) {
        this.title = title;
    }

    public TagItem(String title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }

    public String getTitle() {
        return title;
    }

    public Integer getIconRes() {
        return iconRes;
    }
}
