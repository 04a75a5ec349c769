/*
 * Keeps the status code next to the cause. formatMessage only builds a prefixed string, for
 * example "x" becomes "HTTP request failed: x", and the constructor does not call it.
 */
package io.belriza;

/**
 * A request that got an HTTP response with an error status.
 */
class HttpStatusException extends HttpException {
    private final int statusCode;

    HttpStatusException(int statusCode, Throwable cause) {
        super(cause);
        this.statusCode = statusCode;
    }

    int getStatusCode() {
        return statusCode;
    }

    static String formatMessage(String message) {
        return "HTTP request failed: " + message;
    }
}
