/*
 * Immutable retry settings: a retry count, an initial and a maximum delay, and a table of delays.
 * DEFAULT uses 5 for each of the three numbers and defaultDelays as its table. The delays array is
 * stored as it is passed in.
 */
package io.belriza;

class RetryConfig {
    final static Integer[] defaultDelays = new Integer[] { 5, 10, 10, 10 };
    final static Integer[] defaultCounts = new Integer[] { 1, 1, 1 };
    final static RetryConfig DEFAULT = new RetryConfig(5, 5, 5, defaultDelays);

    final int retryCount;
    final int initialDelay;
    final int maxDelay;
    final Integer[] delays;

    RetryConfig(final int retryCount, final int initialDelay, final int maxDelay, final Integer[] delays) {
        this.retryCount = retryCount;
        this.initialDelay = initialDelay;
        this.maxDelay = maxDelay;
        this.delays = delays;
    }
}
