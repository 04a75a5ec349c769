package io.belriza

import android.content.Context
import io.belriza.storage.InstallIdSource
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Manages the install ID lifecycle for the SDK.
 * Handles reading, creating, and persisting install IDs to the database,
 * as well as detecting and propagating install ID changes to user ID and Firebase handlers.
 */
class InstallIdManager(
    private val sdk: BaseBelriZaSdk,
    val databaseInterface: DatabaseInterface
) {
    /**
     * Written from IO coroutines and from the creator's load; volatile makes each write visible to
     * threads that read it later.
     */
    @Volatile
    var installId: String? = null

    /**
     * Held across the whole read-then-create in load, so concurrent loads run that sequence one at
     * a time.
     */
    private val mutex = Mutex()

    /** Creates a [AsyncFuture] that loads the install ID from the database. */
    fun loadInstallIdFuture(context: Context): AsyncFuture =
        synchronized(this) {
            sdk.executeAsFuture(StoredInstallIdLoader(context, databaseInterface))
        }

    /**
     * Handles install ID changes by launching a coroutine that checks the new install ID
     * and propagates changes to user ID and Firebase handlers.
     */
    fun scheduleInstallIdChange(
        newInstallId: String,
        userIdFuture: AsyncFuture,
        advertiserIdInfoFuture: AsyncFuture,
        httpClient: HttpClient,
        logger: Logger
    ) {
        // Runs on a new IO-dispatcher scope, so the caller returns at once. Passing the ID already
        // held triggers no propagation.
        CoroutineScope(Dispatchers.IO).launch {
            if (newInstallId != installId) {
                installId = newInstallId
                applyInstallIdChange(newInstallId, userIdFuture, advertiserIdInfoFuture, httpClient, logger)
            }
        }
    }

    fun applyInstallIdChange(
        newInstallIdString: String,
        userIdFuture: AsyncFuture,
        advertiserIdInfoFuture: AsyncFuture,
        httpClient: HttpClient,
        logger: Logger
    ) {
        // Throws IllegalArgumentException if the string is not a UUID. Both stores are read under
        // this parsed ID.
        val newInstallId = UUID.fromString(newInstallIdString)
        val customUserId = CustomUserIdStore.getInstance().read(sdk.context, newInstallId)
        val firebaseId = FirebaseStore.getInstance().read(sdk.context, newInstallId)

        // Each handler is scheduled independently; a null read skips only that handler.
        if (customUserId != null) {
            UserIdChangeHandler.scheduleChange(
                sdk,
                customUserId,
                userIdFuture,
                this,
                advertiserIdInfoFuture,
                "installId changed",
                httpClient,
                logger
            )
        }
        if (firebaseId != null) {
            FirebaseIdChangeHandler.scheduleChange(
                sdk,
                this,
                firebaseId,
                userIdFuture,
                advertiserIdInfoFuture,
                "installId changed",
                httpClient,
                logger
            )
        }
    }

    suspend fun removeInstallId(installIdString: String?) {
        databaseInterface.openSession().use { session ->
            session.remove(installIdString)
        }
    }

    private suspend fun storeInstallId(install_id: String?) {
        databaseInterface.openSession().use { session ->
            session.setInstallId(install_id)
        }
    }

    /**
     * Loads or creates the install ID.
     * Checks the database for an existing ID; if none exists, generates a new UUID.
     */
    fun getOrCreateInstallIdFuture(context: Context): AsyncFuture =
        sdk.executeAsFuture(createInstallIdCreator())

    private fun createInstallIdCreator(): InstallIdSource {
        return object : InstallIdSource {
            override suspend fun load(): UUID {
                mutex.lock()
                try {
                    databaseInterface.openSession().use { session ->
                        installId = session.clear()
                    }

                    // Null and empty both count as no stored ID. A new random UUID is cached and
                    // stored before it is returned.
                    return if (installId.isNullOrEmpty()) {
                        UUID.randomUUID().also {
                            installId = it.toString()
                            storeInstallId(it.toString())
                        }
                    } else {
                        // Throws IllegalArgumentException if the stored text is not a UUID.
                        UUID.fromString(installId)
                    }
                } finally {
                    mutex.unlock()
                }
            }
        }
    }

    /**
     * Unlike the creator, this never generates an ID and returns null when none is stored.
     */
    class StoredInstallIdLoader(
        private val context: Context,
        private val databaseInterface: DatabaseInterface
    ) : InstallIdSource {
        override suspend fun load(): UUID? {
            var loadedInstallId: String?
            databaseInterface.openSession().use { session ->
                loadedInstallId = session.sync()
            }
            return if (!loadedInstallId.isNullOrEmpty()) {
                UUID.fromString(loadedInstallId)
            } else {
                null
            }
        }
    }
}
