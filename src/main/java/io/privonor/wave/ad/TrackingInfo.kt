/*
 * Records whether an ad's video was played and whether it was cached, with both fields unset by
 * default.
 */
package io.privonor.wave.ad

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TrackingInfo(
    val videoPlayed: Boolean? = null,
    val videoCached: Boolean? = null,
)
