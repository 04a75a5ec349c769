/*
 * Keeps one advertiser id future per instance, starting a test group task through the SDK on the
 * first call. Both methods are synchronized, so a set override replaces the cache for all later
 * calls.
 */
package io.belriza

import android.content.Context
import io.belriza.storage.IntegerFuture

internal class AdvertiserIdFutureCache {
    private var cachedFuture: AsyncFuture? = null

    // Creates the future on first use and returns the same one afterwards.
    @Synchronized
    fun getAdvertiserIdFuture(
        context: Context,
        logger: Logger,
        sdk: BaseBelriZaSdk,
        advertiserIdFuture: AsyncFuture,
        databaseInterface: DatabaseInterface
    ): AsyncFuture {
        val existingCachedFuture = cachedFuture
        return if (existingCachedFuture != null) {
            existingCachedFuture
        } else {
            val fallbackTestGroupTask = TestGroupIdTask(
                logger,
                advertiserIdFuture,
                databaseInterface,
            )
            // Stored before returning, so later callers, including any waiting on the lock, reuse
            // this future instead of starting the task again.
            val createdFuture = sdk.executeAsFuture(fallbackTestGroupTask)
            cachedFuture = createdFuture
            createdFuture
        }
    }

    @Synchronized
    fun setOverrideId(overrideId: Int?) {
        // Replaces any cached future, even one already started; a null override still fills the
        // cache.
        this.cachedFuture = IntegerFuture(overrideId)
    }
}
