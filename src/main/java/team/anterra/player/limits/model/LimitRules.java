package team.anterra.player.limits.model;

/**
 * The time and list limits of one device entry; either may be null.
 */
public class LimitRules {
    /**
     * Either rule stays null unless set, so callers check both.
     */
    public TimeLimitRule timeRule;
    public ListLimitRule listRule;

    public void setTimeRule(TimeLimitRule rule) {
        this.timeRule = rule;
    }

    public void setListRule(ListLimitRule rule) {
        this.listRule = rule;
    }
}
