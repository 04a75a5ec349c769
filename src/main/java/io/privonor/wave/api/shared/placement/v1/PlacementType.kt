package io.privonor.wave.api.shared.placement.v1

/**
 * The kind of ad placement, as the ad server's API names it.
 */
enum class PlacementType
