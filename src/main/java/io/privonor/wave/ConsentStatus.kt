package io.privonor.wave

/**
 * The three consent flags at one moment; null means never set.
 */
internal data class ConsentStatus(
    val doNotSell: Boolean?,
    val coppa: Boolean?,
    val hasUserConsent: Boolean?,
)
