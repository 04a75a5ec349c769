package io.privonor.wave.dsp.domain

import io.privonor.wave.AdapterOption
import okio.ByteString

/**
 * Every field is nullable, and reading leaves any key that is absent as null.
 */
@AdapterOption
internal data class AdResponseExtraValue(
    val anyValue: AnyExtra?,
    val stringValue: String?,
    val intValue: Int?,
    val longValue: Long?,
    val floatValue: Float?,
) {

    @AdapterOption
    data class AnyExtra(val typeUrl: String, val value: ByteString = ByteString.EMPTY)
}
