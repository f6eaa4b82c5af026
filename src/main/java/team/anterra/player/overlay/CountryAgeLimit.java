package team.anterra.player.overlay;

/**
 * Age-rating scheme of one country: its ratings paired by position with their labels and/or
 * icons (either array may be null).
 */
public class CountryAgeLimit {
    public String code;
    public int labelRes;
    /**
     * labels and iconRes, when given, must be at least as long as ratings, because both are
     * indexed by a rating's position.
     */
    private AgeRating[] ratings;
    private String[] labels;
    private int[] iconRes;

    // useIcons is not read: an icon is used wherever iconRes has one
    public CountryAgeLimit(String code, boolean useIcons, int labelRes, AgeRating[] ratings, String[] labels, int[] iconRes) {
        this.code = code;
        this.labelRes = labelRes;
        this.ratings = ratings;
        this.labels = labels;
        this.iconRes = iconRes;
    }

    /**
     * Compares by identity, and ratings must not be null. Returns -1 when the scheme lacks the
     * rating.
     */
    private int indexOf(AgeRating rating) {
        for (int i = 0; i < ratings.length; i++) {
            if (ratings[i] == rating) {
                return i;
            }
        }
        return -1;
    }

    // null when the scheme has no label for the rating
    public String getLabel(AgeRating rating) {
        int i = indexOf(rating);
        return labels != null && i >= 0 ? labels[i] : null;
    }

    /**
     * Integer so that a missing icon (no array or unknown rating) can be null.
     */
    public Integer getIconRes(AgeRating rating) {
        int i = indexOf(rating);
        return iconRes != null && i >= 0 ? iconRes[i] : null;
    }

    // rating whose label is the code (case ignored), null if none
    public AgeRating fromCode(String code) {
        if (labels != null && code != null) {
            for (int i = 0; i < labels.length; i++) {
                // Labels must not be null; the first match wins.
                if (labels[i].equalsIgnoreCase(code.trim())) {
                    return ratings[i];
                }
            }
        }
        return null;
    }
}
