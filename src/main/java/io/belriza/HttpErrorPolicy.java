/*
 * Classifies HTTP failures: status errors from 400 to 499 count as recoverable, other statuses and
 * a plain HttpException do not, and JSON errors do. retryDelay picks a wait from the same
 * exception chain, random for 5xx statuses and zero otherwise. Both methods recurse through
 * getCause until a known type appears.
 */
package io.belriza;

import org.json.JSONException;

import java.util.Random;

class HttpErrorPolicy implements ErrorClassifier {
    private static final ErrorClassifier INSTANCE = new HttpErrorPolicy();

    static ErrorClassifier getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean isRecoverable(Throwable throwable) {
        if (throwable instanceof HttpStatusException) {
            int code = ((HttpStatusException) throwable).getStatusCode();
            // Example: 404 and 429 return true, while 503 and 302 return false.
            if (code >= 400 && code < 500) {
                return true;
            } else {
                return false;
            }
        }
        if (throwable instanceof HttpException) {
            return false;
        }
        if (throwable instanceof JSONException) {
            return true;
        }
        Throwable cause = throwable.getCause();
        return (cause != null) && isRecoverable(cause);
    }

    @Override
    public double retryDelay(Throwable throwable) {
        if (throwable instanceof HttpStatusException) {
            int code = ((HttpStatusException) throwable).getStatusCode();
            if (code >= 500) {
                // random delay of up to five minutes for server errors
                return new Random().nextDouble() * 5 * 60 * 1000;
            } else {
                // Any status below 500, 4xx included, gives no delay.
                return 0;
            }
        }
        Throwable cause = throwable.getCause();
        // The cause chain is searched for an HttpStatusException. Finding none gives 0.
        return (cause != null) ? retryDelay(cause) : 0;
    }
}
