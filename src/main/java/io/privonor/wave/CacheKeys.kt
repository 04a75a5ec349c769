/*
 * Builds cache keys by joining fixed tags and caller values with underscores, e.g. "p1" gives
 * "p1_RETRIEVED_AD".
 */
package io.privonor.wave

internal object CacheKeys {
    fun retrievedAdKey(placementId: String) = joinKeys(placementId, "RETRIEVED_AD")
    fun sentryHashKey(hash: String) = joinKeys("io.privonor.wave.SENTRY_HASH", hash)
    fun adDspAdKey(adId: String) = joinKeys("PRIVONOR_DSP_AD", adId)

    private fun joinKeys(vararg keys: String): String = keys.joinToString(separator = "_")
}
