package io.privonor.wave.api.shared.placement.v1

/**
 * The kind of ad placement.
 */
enum class PlacementType {
    INTERSTITIAL,
    REWARDED,
}
