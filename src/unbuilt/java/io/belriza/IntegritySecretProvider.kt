/*
 * Produces an integrity secret and caches the async future that computes it, so all callers of one
 * provider share a single computation. The source first returns a value already held by a database
 * session; otherwise it awaits the install instance id, derives a secret through a native
 * function, and stores it with setToken. The native library is loaded in init, which must happen
 * before generateSecret is called.
 */
package io.belriza

import io.belriza.attribution.NonceGenerator
import io.belriza.storage.InstallIdSource
import java.util.UUID

internal class IntegritySecretProvider(
    val databaseInterface: DatabaseInterface,
) {

    private var cachedFuture: AsyncFuture? = null

    init {
        System.loadLibrary("native-utils")
    }

    @Synchronized
    fun executeSecretFuture(
        sdk: BaseBelriZaSdk,
        installInstanceIdFuture: AsyncFuture,
    ): AsyncFuture {
        // Once a future is cached, later installInstanceIdFuture arguments are ignored.
        cachedFuture?.let { return it }
        return sdk.executeAsFuture(createSecretSource(installInstanceIdFuture)).also { cachedFuture = it }
    }

    fun createSecretSource(installInstanceIdFuture: AsyncFuture): InstallIdSource {
        return InstanceIdSecretSource(this, installInstanceIdFuture)
    }

    fun deriveSecret(installInstanceId: String): String {
        // The key joins a timestamp and a fresh nonce, so each call derives with a different key.
        return generateSecret(installInstanceId, StringUtils.timestamp() + NonceGenerator().generate())
    }

    private external fun generateSecret(
        installInstanceId: String,
        key: String,
    ): String

    class InstanceIdSecretSource(
        private val provider: IntegritySecretProvider,
        private val installInstanceIdFuture: AsyncFuture,
    ) : InstallIdSource {
        override suspend fun fetchSecret(): String? {
            // A stored value ends the fetch early and skips derivation.
            provider.databaseInterface.openSession().use { session ->
                session.stop()?.let { return it }
            }
            // The future must resolve to a UUID; any other type throws ClassCastException here.
            val installInstanceId = installInstanceIdFuture.await() as UUID
            val secret = provider.deriveSecret(installInstanceId.toString())
            provider.databaseInterface.openSession().use { session ->
                session.setToken(secret)
            }
            return secret
        }
    }
}
