package team.anterra.player.limits.model;

/**
 * Limit rules with the source version and device filter they came from.
 */
public class LimitsState {
    /**
     * LimitsHolder compares this version with incoming rules to decide replacement.
     */
    public final int version;
    public final DeviceFilter device;
    public final LimitRules rules;

    public LimitsState(int version, DeviceFilter device, LimitRules rules) {
        this.version = version;
        this.device = device;
        this.rules = rules;
    }
}
