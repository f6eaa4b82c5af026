package team.anterra.player.overlay;

/**
 * Result of a source download through SourceLoader. statusCode is 0 on success, the HTTP code
 * for non-2xx replies, -10 timeout, -11 unknown host, -12 socket error, -1 anything else.
 */
public class LoadResult {
    public int statusCode;
    // downloaded text (empty for file downloads)
    public String content;

    public LoadResult() {
    }

    public boolean isSuccess() {
        // Only 0 counts; failures are negative codes or HTTP codes.
        return statusCode == 0;
    }

    public boolean isEmpty() {
        // Whitespace-only content counts as empty.
        return content == null || content.trim().isEmpty();
    }

    /**
     * Prefix for the error toasts, e.g. "[404] " or "[timeout] ".
     */
    public String getErrorMessage() {
        String reason;
        switch (statusCode) {
            case 0:
                return "";
            case -10:
                reason = "timeout";
                break;
            case -11:
                reason = "unknown host";
                break;
            case -12:
                reason = "socket error";
                break;
            case -1:
                reason = "error";
                break;
            default:
                // HTTP codes show as the number, so 503 gives "[503] ".
                reason = String.valueOf(statusCode);
        }
        // The trailing space lets the message text follow directly.
        return "[" + reason + "] ";
    }
}
