/*
 * Wraps a Callback so that only the first reject or resolve call reaches the delegate, and later
 * calls are dropped.
 */
package io.belriza;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Ensures that calls to reject or resolve can be made at most once.
 */
class OnceCallback implements Callback {

    private final Callback delegate;
    private final AtomicBoolean resolved;

    OnceCallback(Callback delegate) {
        this.delegate = delegate;
        this.resolved = new AtomicBoolean(false);
    }

    @Override
    public void reject(Throwable exception) {
        // compareAndSet flips the shared flag atomically, so threads racing on reject and resolve
        // let exactly one call through.
        if (resolved.compareAndSet(false, true)) {
            delegate.reject(exception);
        }
    }

    @Override
    public void resolve(Object payload) {
        if (resolved.compareAndSet(false, true)) {
            delegate.resolve(payload);
        }
    }
}
