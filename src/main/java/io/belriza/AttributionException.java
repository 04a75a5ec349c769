package io.belriza;

/**
 * The message depends on whether the failure came from a 401 response.
 */
public class AttributionException extends  Exception {
    AttributionException(Throwable throwable) {
        super(causedByInvalidToken(throwable)
            ? HttpStatusException.formatMessage("Attribution can not be performed with an invalid API token.")
            : "Attribution post request failed", throwable);
    }

    /**
     * Walks the cause chain and stops at the first HttpStatusException. If that exception is not a 401,
     * the result is false even when a deeper cause is.
     */
    private static boolean causedByInvalidToken(Throwable throwable) {
        if (throwable instanceof HttpStatusException) {
            return ((HttpStatusException) throwable).getStatusCode() == 401;
        } else {
            Throwable cause = throwable.getCause();
            return cause != null && causedByInvalidToken(cause);
        }
    }

    /**
     * Applies the same check to the same cause as the constructor, so it agrees with the chosen
     * message.
     */
    public boolean wasApiTokenInvalid() {
        Throwable cause = getCause();
        return cause != null && causedByInvalidToken(cause);
    }
}
