/*
 * The delay is a double in milliseconds. ErrorPolicyTest shows HttpErrorPolicy overriding it for a
 * 503, while DefaultErrorPolicy keeps 0.
 */
package io.belriza;

/**
 * Tells whether a failed request may be retried, and after how long.
 */
interface ErrorClassifier {
    boolean isRecoverable(Throwable throwable);

    /**
     * The delay in milliseconds before a retry; none unless a policy says otherwise.
     */
    default double retryDelay(Throwable throwable) {
        return 0;
    }
}
