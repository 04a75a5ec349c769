/*
 * Resolves a small test group number for an install. A stored value is used first; otherwise one
 * is derived from the advertiser id and saved. Any exception is logged and yields null.
 */
package io.belriza

import io.belriza.storage.InstallIdSource

class TestGroupIdTask(
    private val logger: Logger,
    private val advertiserIdInfoFuture: AsyncFuture,
    private val databaseInterface: DatabaseInterface
) : InstallIdSource {

    override suspend fun execute(): Int? {
        return try {
            resolveTestGroupId(advertiserIdInfoFuture, databaseInterface)
        } catch (e: Exception) {
            logger.error("Unable to get or create testGroupId", e)
            null
        }
    }

    private suspend fun resolveTestGroupId(future: AsyncFuture, databaseInterface: DatabaseInterface): Int? {
        val dbValue: TestGroupId? = databaseInterface.openSession().use {it.flush()}

        if (dbValue != null) {
            return dbValue.id
        } else {
            // The advertiser future is awaited only when nothing is stored, and the derived id is
            // written back even when it is null.
            val deviceValue: AdvertiserIdInfo = future.await() as AdvertiserIdInfo
            val id = parseTestGroupId(deviceValue.advertiserId)
            databaseInterface.openSession().use {it.setCode(id) }
            return id
        }
    }

    private fun parseTestGroupId(s: String?): Int? {
        if (s.isNullOrEmpty()) {
            return null
        }
        // Advertiser ids ending with this marker get no test group.
        if (s.endsWith("10ca1ad1abe1")) {
            return null
        }

        val hex = s.takeLast(3)

        // The last three characters are read as hex, then taken mod 3 plus one. For example,
        // "...0ff" gives 255, 255 rem 3 = 0, so the result is 1. A non-hex ending gives null.
        return hex.toIntOrNull(16)?.rem(3)?.inc()
    }

    data class TestGroupId(
        val id: Int?
    )
}
