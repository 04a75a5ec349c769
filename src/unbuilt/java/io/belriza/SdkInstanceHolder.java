/*
 * Keeps at most one SDK instance behind a weak reference, so holding it here does not stop it from
 * being garbage collected. getOrCreate returns the live instance or builds and registers a new
 * one. clearInstance drops the reference only when the caller is the registered instance.
 */
package io.belriza;

import java.lang.ref.WeakReference;

abstract class SdkInstanceHolder {
    private static WeakReference instance;

    static void clearInstance(BelriZaSdkImpl sdk) {
        String errorMessage;
        synchronized (SdkInstanceHolder.class) {
            if (instance == null) {
                errorMessage = "Clearing non-existing SDK instance";
            }
            else {
                BelriZaSdkImpl res = (BelriZaSdkImpl) instance.get();
                // The referent was already collected, so the stale reference is reset and a
                // warning is still logged.
                if (res == null) {
                    errorMessage = "Clearing non-existing SDK instance";
                    instance = null;
                }
                else if (res != sdk) {
                    // A different live instance stays registered and only a warning is logged.
                    errorMessage = "Not clearing second SDK instance";
                }
                else {
                    errorMessage = null;
                    instance = null;
                }
            }
        }
        // The warning is logged after the synchronized block has been left.
        if (errorMessage != null) {
            sdk.logger.warn(errorMessage);
        }
    }

    static synchronized BelriZaSdkImpl getInstance() {
        return instance != null ? (BelriZaSdkImpl)instance.get() : null;
    }

    static BelriZaSdkImpl getOrCreate(BelriZaSdkBuilder builder) {
        BelriZaSdkImpl result;
        synchronized (SdkInstanceHolder.class) {
            // getInstance synchronizes on the same class monitor, which this thread already holds,
            // so calling it here is allowed.
            result = getInstance();
            if (result != null) {
                return result;
            }

            result = new BelriZaSdkImpl(builder);
            setInstance(result);
        }
        // Finish setup outside the lock
        result.initialize(builder);
        // Only the thread that created the instance runs initialize and then onSdkCreated; callers
        // that find an existing instance return it at once.
        builder.onSdkCreated(result);
        return result;
    }

    static void setInstance(BelriZaSdkImpl sdk) {
        instance = new WeakReference(sdk);
    }
}
