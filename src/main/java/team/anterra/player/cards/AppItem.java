/*
 * Card item wrapping one recommended app. It is valid only when the app is non-null and valid, and
 * it equals another AppItem that holds an equal app.
 */
package team.anterra.player.cards;

import team.anterra.player.applications.catalog.AppCard;

/**
 * Recommended app of an app source (RecommendedAppCard).
 */
public class AppItem extends ContentCard {
    public AppCard app;

    public AppItem(AppCard app) {
        this.app = app;
    }

    public boolean isValid() {
        return app != null && app.isValid();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AppItem && app.equals(((AppItem) obj).app);
    }
}
