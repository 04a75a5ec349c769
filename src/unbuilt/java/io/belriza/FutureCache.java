/*
 * Submits a single ServiceRequest on the first call and returns that same future afterwards,
 * whatever arguments later callers pass.
 */
package io.belriza;

import android.content.Context;

class FutureCache {

    private AsyncFuture future;

    synchronized AsyncFuture getOrCreateFuture(Context c, RequestParams params, BaseBelriZaSdk sdk) {
        if (future == null) {
            future = sdk.submit(new ServiceRequest(c, params));
        }
        return future;
    }
}
