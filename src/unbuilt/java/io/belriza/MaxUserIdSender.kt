/*
 * Waits for the user id future and passes the id to the integration manager. Any failure is logged
 * and rethrown, so the id is not set.
 */
package io.belriza

import android.content.Context
import io.belriza.storage.InstallIdSource

internal class MaxUserIdSender(
    private val context: Context,
    private val logger: Logger,
    private val userIdFuture: AsyncFuture,
    private val integrationManager: IntegrationManager
) : InstallIdSource {
    override suspend fun sendUserIdToMax() {
        // Only failures while obtaining the user id are logged here.
        val userId = try {
            // Suspends until the future finishes; a null or non-String result fails the cast and
            // goes to the catch.
            userIdFuture.await() as String
        } catch (throwable: Throwable) {
            logger.error("Failed to get user id for AppLovin MAX integration", throwable)
            throw throwable
        }
        integrationManager.setUserId(context, userId)
    }
}
