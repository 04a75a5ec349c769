/*
 * Moshi adapter for RetrievedAd. It requires response and createdAt, and lets trackingInfo fall
 * back to its default. Unknown keys are skipped. A bit mask records whether trackingInfo was read;
 * if it was, the primary constructor is used, and otherwise a cached reflective call to the Kotlin
 * defaults constructor supplies the default value.
 */
package io.privonor.wave.ad

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.JsonReader
import io.privonor.wave.JsonUtils
import com.squareup.moshi.JsonWriter
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import java.lang.reflect.Constructor

class RetrievedAdJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<RetrievedAd>() {

    /**
     * The index order here must match the branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "response",
        "createdAt",
        "trackingInfo",
    )

    private val responseAdapter: JsonAdapter<RequestAdResponse> =
        moshi.adapter<RequestAdResponse>(
            RequestAdResponse::class.java,
            emptySet(),
            "response",
        )
    private val createdAtAdapter: JsonAdapter<Long> = moshi.adapter<Long>(
        Long::class.java,
        emptySet(),
        "createdAt",
    )
    private val trackingInfoAdapter: JsonAdapter<TrackingInfo> =
        moshi.adapter<TrackingInfo>(
            TrackingInfo::class.java,
            emptySet(),
            "trackingInfo",
        )

    /**
     * The defaults constructor is looked up once and reused across calls.
     */
    @Volatile
    private var constructorRef: Constructor<RetrievedAd>? = null

    override fun fromJson(reader: JsonReader): RetrievedAd {
        var mask0 = -1
        var response: RequestAdResponse? = null
        var createdAt: Long? = null
        var trackingInfo: TrackingInfo? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // A JSON null for a required field fails at once with unexpectedNull. An absent
                // key is reported later with missingProperty.
                0 -> {
                    response = responseAdapter.fromJson(reader)
                        ?: throw JsonUtils.unexpectedNull("response", "response", reader)
                }
                1 -> {
                    createdAt = createdAtAdapter.fromJson(reader)
                        ?: throw JsonUtils.unexpectedNull("createdAt", "createdAt", reader)
                }
                // trackingInfo is not nullable, so an explicit null fails even though the key is
                // optional.
                2 -> {
                    trackingInfo = trackingInfoAdapter.fromJson(reader)
                        ?: throw JsonUtils.unexpectedNull("trackingInfo", "trackingInfo", reader)
                    // -5 clears only bit 2 (value 4), which is the position of trackingInfo.
                    mask0 = mask0 and -5
                }
            }
        }
        reader.endObject()

        // The mask equals -5 only when trackingInfo was read, which guarantees it is non-null and
        // makes the cast hold.
        return if (mask0 == -5) {
            RetrievedAd(
                response = response ?: throw JsonUtils.missingProperty("response", "response", reader),
                createdAt = createdAt ?: throw JsonUtils.missingProperty("createdAt", "createdAt", reader),
                trackingInfo = trackingInfo as TrackingInfo
            )
        } else {
            // The defaults constructor only checks the bits of parameters that have defaults. Bits
            // 0 and 1 staying set therefore has no effect, and only bit 2 selects the default
            // TrackingInfo().
            val localConstructor: Constructor<RetrievedAd> = constructorRef ?: RetrievedAd::class.java.getDeclaredConstructor(
                RequestAdResponse::class.java,
                Long::class.java,
                TrackingInfo::class.java,
                Int::class.javaPrimitiveType,
                JsonUtils.DEFAULT_CONSTRUCTOR_MARKER
            ).also { constructorRef = it }
            // Here trackingInfo is null, and the set bit 2 makes the constructor replace it with
            // TrackingInfo().
            localConstructor.newInstance(
                response ?: throw JsonUtils.missingProperty("response", "response", reader),
                createdAt ?: throw JsonUtils.missingProperty("createdAt", "createdAt", reader),
                trackingInfo,
                mask0,
                null,
            )
        }
    }

    /**
     * Writes all three fields in declaration order. serializedResponse is never written.
     */
    override fun toJson(writer: JsonWriter, value: RetrievedAd?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("response")
        responseAdapter.toJson(writer, value.response)
        writer.name("createdAt")
        createdAtAdapter.toJson(writer, value.createdAt)
        writer.name("trackingInfo")
        trackingInfoAdapter.toJson(writer, value.trackingInfo)
        writer.endObject()
    }

    /**
     * Identifies this adapter in debug output.
     */
    override fun toString(): String = "GeneratedJsonAdapter(" + "RetrievedAd" + ")"
}
