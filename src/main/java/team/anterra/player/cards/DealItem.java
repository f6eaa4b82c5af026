package team.anterra.player.cards;

import team.anterra.player.deals.page.Deal;

/**
 * Deal of a deals page (DealCard).
 */
public class DealItem extends ContentCard {
    /**
     * Fixed at construction; no setter replaces it.
     */
    private Deal deal;

    public DealItem(Deal deal) {
        this.deal = deal;
    }

    public Deal getDeal() {
        return deal;
    }
}
