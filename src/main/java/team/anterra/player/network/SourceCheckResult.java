package team.anterra.player.network;

/**
 * Answer of the connection-check link, shown on the info screen.
 */
public class SourceCheckResult {
    /**
     * The trimmed response body. It is never empty when built by SourceCheckTask.
     */
    private String text;

    public SourceCheckResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
