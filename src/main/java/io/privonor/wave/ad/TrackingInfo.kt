package io.privonor.wave.ad

import io.privonor.wave.AdapterOption

/**
 * Both flags default to null, which the adapter uses when a key is absent.
 */
@AdapterOption
data class TrackingInfo(
    val videoPlayed: Boolean? = null,
    val videoCached: Boolean? = null,
)
