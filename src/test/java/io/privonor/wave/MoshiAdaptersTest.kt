/*
 * Checks how Moshi, built with the project's Date and ByteString adapters so those types resolve
 * wherever they appear, reads and writes the ad model types. The tests pin these rules: unknown
 * keys are skipped, absent or null optional fields fall back to constructor defaults, and null
 * properties are left out of the output. Required fields reject both null and absence, and dates
 * travel as strings of epoch milliseconds.
 */
package io.privonor.wave

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import io.privonor.wave.ad.TrackingInfo
import io.privonor.wave.dsp.domain.AdResponseExtraValue
import io.privonor.wave.utils.moshi.ByteStringJsonAdapter
import io.privonor.wave.utils.moshi.DateJsonAdapter
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.util.Date

class MoshiAdaptersTest {
    private val moshi = Moshi.Builder().add(DateJsonAdapter()).add(ByteStringJsonAdapter()).build()

    @Test
    fun trackingInfoUsesItsGeneratedAdapter() {
        val adapter = moshi.adapter(TrackingInfo::class.java)
        // Moshi may wrap the adapter in nullSafe(), so that suffix is stripped first; the
        // remaining name confirms that the generated adapter was picked rather than another kind.
        assertEquals("GeneratedJsonAdapter(TrackingInfo)", adapter.toString().removeSuffix(".nullSafe()"))
        assertEquals(TrackingInfo(true, false), adapter.fromJson("""{"videoPlayed":true,"videoCached":false,"other":[1]}"""))
        assertEquals(TrackingInfo(videoPlayed = true), adapter.fromJson("""{"videoPlayed":true}"""))
        // An explicit null for videoCached is read as if the key were missing, which gives the
        // same value as the no-argument constructor.
        assertEquals(TrackingInfo(), adapter.fromJson("""{"videoCached":null}"""))
        assertEquals("""{"videoPlayed":true}""", adapter.toJson(TrackingInfo(videoPlayed = true)))
    }

    @Test
    fun extraValuesReadAndWriteTheirAnyExtra() {
        val adapter = moshi.adapter(AdResponseExtraValue::class.java)
        // The bytes include zero and a negative value, so the round trip below covers bytes that
        // are not printable text.
        val bytes = byteArrayOf(0, 1, -1, 65).toByteString()
        val value = AdResponseExtraValue(AdResponseExtraValue.AnyExtra("type/x", bytes), "s", 1, 2L, 1.5f)
        val json = adapter.toJson(value)
        assertEquals(value, adapter.fromJson(json))
        assertEquals(
            AdResponseExtraValue(AdResponseExtraValue.AnyExtra("type/y"), null, 3, null, null),
            adapter.fromJson("""{"anyValue":{"typeUrl":"type/y"},"unknown":{"a":1},"intValue":3}""")
        )
        // An absent value becomes ByteString.EMPTY, whereas the next test shows that an explicit
        // null is refused.
        assertEquals(ByteString.EMPTY, adapter.fromJson("""{"anyValue":{"typeUrl":"t"}}""")!!.anyValue!!.value)
        assertEquals("""{"stringValue":"only"}""", adapter.toJson(AdResponseExtraValue(null, "only", null, null, null)))
    }

    @Test
    fun requiredValuesRefuseNullAndAbsence() {
        val adapter = moshi.adapter(AdResponseExtraValue.AnyExtra::class.java)
        assertThrows(JsonDataException::class.java) { adapter.fromJson("""{"typeUrl":null}""") }
        assertThrows(JsonDataException::class.java) { adapter.fromJson("""{"typeUrl":"t","value":null}""") }
        assertThrows(JsonDataException::class.java) { adapter.fromJson("""{"value":"abc"}""") }
        assertThrows(JsonDataException::class.java) { adapter.fromJson("{}") }
    }

    @Test
    fun datesAreEpochMillisStrings() {
        val adapter = moshi.adapter(Date::class.java)
        assertEquals(Date(1_700_000_000_000L), adapter.fromJson("\"1700000000000\""))
        assertEquals("\"42\"", adapter.toJson(Date(42)))
    }
}
