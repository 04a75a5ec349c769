/*
 * Provides one lazily created, shared AttributionStore from which InstallIdManager reads a
 * Firebase ID for each install ID.
 */
package io.belriza

class FirebaseStore : AttributionStore() {
    companion object {
        private val instance: FirebaseStore by lazy { FirebaseStore() }

        @JvmStatic
        fun getInstance(): FirebaseStore {
            return instance
        }
    }

    override fun storeKey(): String {
        return "belriza-attribution-firebase-store"
    }
}
