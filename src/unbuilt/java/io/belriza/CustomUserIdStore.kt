/*
 * Provides one lazily created, shared AttributionStore from which InstallIdManager reads a custom
 * user ID for each install ID.
 */
package io.belriza

class CustomUserIdStore : AttributionStore() {
    companion object {
        private val instance: CustomUserIdStore by lazy { CustomUserIdStore() }

        @JvmStatic
        fun getInstance(): CustomUserIdStore {
            return instance
        }
    }

    override fun storeKey(): String {
        return "belriza-attribution-custom-user-id-store"
    }

}
