/*
 * Waits for the user id future and passes the id to the integration manager. A failure of the
 * future is logged and rethrown, so setUserId is skipped; on success the result is null.
 */
package io.belriza

import io.belriza.common.InstallIdSource

internal class IronSourceUserIdSetter(
    private val logger: Logger,
    private val userIdFuture: AsyncFuture<String>,
    private val integrationManager: IntegrationManager
) : InstallIdSource {
    override suspend fun execute(): Any? {
        val userId = try {
            userIdFuture.await()
        } catch (t: Throwable) {
            logger.error("Failed to get user id for IronSource integration", t)
            throw t
        }
        integrationManager.setUserId(
            userId
        )
        return null
    }
}
