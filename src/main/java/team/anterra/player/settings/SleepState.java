package team.anterra.player.settings;

/**
 * State of the link check. mode and state hold the current mode; the mode before the last change
 * is kept for the transition code.
 */
public class SleepState {

    public enum Mode {enable, disable, unknow}

    public Mode mode;
    public Mode state;
    private Mode previous;

    public SleepState(Mode mode, Mode state) {
        // previous starts null, so matchesCode is false until setMode is called.
        this.mode = mode;
        this.state = state;
    }

    public void setMode(Mode mode) {
        // The mode before the change is kept; state always follows the new mode.
        previous = this.mode;
        this.mode = mode;
        this.state = mode;
    }

    /**
     * The code of the last change is previous * 3 + current (ordinals), so 3 is disable -> enable:
     * the link came back.
     */
    public boolean matchesCode(int code) {
        // Adding a Mode changes the multiplier, and with it every code.
        return previous != null && mode != null
                && previous.ordinal() * Mode.values().length + mode.ordinal() == code;
    }
}
