/*
 * Classifies a failure as recoverable by its type, walking the cause chain until a known type
 * matches. One shared instance is exposed through getInstance.
 */
package io.belriza;

import org.json.JSONException;

class DefaultErrorPolicy implements ErrorClassifier {
    private static final ErrorClassifier INSTANCE = new DefaultErrorPolicy();

    static ErrorClassifier getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean isRecoverable(Throwable throwable) {
        // HttpStatusException is tested before HttpException, so a throwable matching both counts as
        // recoverable.
        if (throwable instanceof HttpStatusException) {
            return true;
        }
        if (throwable instanceof HttpException) {
            return false;
        }
        if (throwable instanceof JSONException) {
            return true;
        }
        // An unmatched type defers to its cause. A chain that ends in a null cause without a match
        // is not recoverable.
        Throwable cause = throwable.getCause();
        return (cause != null) && isRecoverable(cause);
    }
}
