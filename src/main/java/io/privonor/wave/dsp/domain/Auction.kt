package io.privonor.wave.dsp.domain

import io.privonor.wave.AdapterOption

/**
 * Only exchangeName may be omitted, and it defaults to null.
 */
@AdapterOption
internal data class Auction(
    val id: String,
    val bidId: String,
    val impressionId: String,
    val exchangeName: String? = null,
)
