/*
 * Callers of AsyncFuture.registerCallback implement it, and CallbackDispatcher.wrap wraps it.
 */
package io.belriza;

/**
 * Receives the outcome of an asynchronous task: a payload, or the failure.
 */
interface Callback {
    void resolve(Object payload);

    void reject(Throwable exception);
}
