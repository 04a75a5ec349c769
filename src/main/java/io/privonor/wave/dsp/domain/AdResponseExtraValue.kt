/*
 * Immutable response extra holding at most one typed value per field, serialised through Moshi
 * adapters.
 */
package io.privonor.wave.dsp.domain

import com.squareup.moshi.JsonClass
import okio.ByteString

@JsonClass(generateAdapter = true)
data class AdResponseExtraValue(
    val anyValue: AnyExtra?,
    val stringValue: String?,
    val intValue: Int?,
    val longValue: Long?,
    val floatValue: Float?,
) {

    /**
     * A typed payload; value falls back to an empty ByteString when omitted.
     */
    @JsonClass(generateAdapter = true)
    data class AnyExtra(val typeUrl: String, val value: ByteString = ByteString.EMPTY)
}
