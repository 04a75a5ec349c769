/*
 * An interface only: execute schedules a Runnable with its TaskOptions, and wrap returns a
 * Callback to hand out in place of the original.
 */
package io.belriza;

/**
 * Runs work and callbacks on the dispatcher's own terms, e.g. one background thread.
 */
interface CallbackDispatcher {
    void execute(Runnable runnable, TaskOptions option);

    Callback wrap(Callback callback);
}
