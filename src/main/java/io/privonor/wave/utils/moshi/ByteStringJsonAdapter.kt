/*
 * Moshi adapter mapping ByteString to a JSON string via ISO-8859-1, where each byte 0–255 becomes
 * one char, so the round trip is lossless.
 */
package io.privonor.wave.utils.moshi

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import okio.ByteString
import okio.ByteString.Companion.encode

internal class ByteStringJsonAdapter {
    @FromJson
    fun fromJson(json: String): ByteString {
        return json.encode(Charsets.ISO_8859_1)
    }

    @ToJson
    fun toJson(byteString: ByteString): String {
        return byteString.string(Charsets.ISO_8859_1)
    }
}
