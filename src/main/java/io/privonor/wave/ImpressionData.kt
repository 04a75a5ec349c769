package io.privonor.wave

import io.privonor.wave.api.shared.placement.v1.PlacementType

/**
 * A data class that represents key information related to an ad impression.
 *
 * @property time The timestamp of when the impression occurred.
 * @property cpi The Cost Per Install, if applicable, associated with the impression.
 * @property cpm The Cost Per Mille, if applicable.
 * @property auctionId An identifier for the auction associated with the ad impression.
 * @property dsp The Demand Side Platform (DSP) that facilitated the ad impression.
 * @property network The name of the network associated with the ad impression.
 * @property placementId The unique identifier for the ad placement associated with the impression.
 * @property placementType The type of placement associated with the ad impression.
 * @property creativeId The unique identifier for the creative associated with the ad impression.
 */

public data class ImpressionData(
    val time: Long = TimeUtils.now(),
    val cpi: String? = null,
    val cpm: String? = null,
    val auctionId: String? = null,
    val dsp: String? = null,
    val network: String? = null,
    val placementId: String? = null,
    val placementType: PlacementType? = null,
    val creativeId: String? = null,
)
