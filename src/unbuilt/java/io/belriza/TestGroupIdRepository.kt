/*
 * Provides the stored app version record and a value read from it, both as futures run through the
 * SDK. getCurrentVersionFuture lazily starts one session task that sends the current version and
 * caches its future. fetchTestGroupId wraps a task that awaits that shared future and returns the
 * record's version, or null when the record is null.
 */
package io.belriza

import io.belriza.storage.AppUpdateInfo
import io.belriza.storage.AppVersion
import io.belriza.storage.InstallIdSource

class TestGroupIdRepository(
    private val sdk: BaseBelriZaSdk,
    private val currentVersion: AppVersion,
    private val databaseInterface: DatabaseInterface
) {

    private var cachedFuture: AsyncFuture? = null


    fun fetchTestGroupId(): AsyncFuture {
        val  task = object : InstallIdSource {
            override suspend fun execute(): Any? {
                val appUpdateInfo = getCurrentVersionFuture().await() as AppUpdateInfo?
                return appUpdateInfo?.version
            }
        }

        return sdk.executeAsFuture(task)
    }


    @Synchronized
    fun getCurrentVersionFuture(): AsyncFuture {
        // The lock plus the null check make concurrent first callers start a single task, and
        // every later call returns the same future.
        if (cachedFuture == null) {
            val task = CurrentVersionTask(databaseInterface, currentVersion)

            cachedFuture = sdk.executeAsFuture(task)
        }

        return cachedFuture!!
    }

    class CurrentVersionTask(
        private val databaseInterface: DatabaseInterface,
        private val currentVersion: AppVersion
    ) : InstallIdSource {
        override suspend fun execute(): Any? {
            return databaseInterface.openSession().use {
                it.send(currentVersion)
            }
        }
    }
}
