package io.privonor.wave.ad

import io.privonor.wave.JsonAdapter
import io.privonor.wave.JsonMoshi
import io.privonor.wave.JsonReader
import io.privonor.wave.JsonUtils
import io.privonor.wave.JsonWriter
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import java.lang.reflect.Constructor

class RetrievedAdJsonAdapter(
    moshi: JsonMoshi,
) : JsonAdapter<RetrievedAd>() {

    private val options: JsonReader.JsonReaderOptions = JsonReader.JsonReaderOptions.c.a(
        "response",
        "createdAt",
        "trackingInfo",
    )

    private val responseAdapter: JsonAdapter<RequestAdResponse> =
        moshi.a<RequestAdResponse>(
            RequestAdResponse::class.java,
            emptySet(),
            "response",
        )
    private val createdAtAdapter: JsonAdapter<Long> = moshi.a<Long>(
        Long::class.java,
        emptySet(),
        "createdAt",
    )
    private val trackingInfoAdapter: JsonAdapter<TrackingInfo> =
        moshi.a<TrackingInfo>(
            TrackingInfo::class.java,
            emptySet(),
            "trackingInfo",
        )

    @Volatile
    private var constructorRef: Constructor<RetrievedAd>? = null

    override fun fromJson(reader: JsonReader): RetrievedAd {
        // Every bit starts set. A bit is cleared when its defaulted parameter was read from JSON.
        var mask0 = -1
        var response: RequestAdResponse? = null
        var createdAt: Long? = null
        var trackingInfo: TrackingInfo? = null
        reader.b()
        while (reader.g()) {
            when (reader.a(options)) {
                -1 -> {
                    reader.t()
                    reader.u()
                }
                // A null is rejected here and a missing key after the loop, so response and
                // createdAt are both required.
                0 -> {
                    response = responseAdapter.fromJson(reader)
                        ?: throw JsonUtils.b("response", "response", reader)
                }
                1 -> {
                    createdAt = createdAtAdapter.fromJson(reader)
                        ?: throw JsonUtils.b("createdAt", "createdAt", reader)
                }
                2 -> {
                    trackingInfo = trackingInfoAdapter.fromJson(reader)
                        ?: throw JsonUtils.b("trackingInfo", "trackingInfo", reader)
                    // -5 clears bit 2, which belongs to the third constructor parameter,
                    // trackingInfo.
                    mask0 = mask0 and -5
                }
            }
        }
        reader.d()

        // All defaulted fields were present, so the plain constructor is called without
        // reflection.
        return if (mask0 == -5) {
            RetrievedAd(
                response = response ?: throw JsonUtils.a("response", "response", reader),
                createdAt = createdAt ?: throw JsonUtils.a("createdAt", "createdAt", reader),
                trackingInfo = trackingInfo as TrackingInfo
            )
        } else {
            // Otherwise the synthetic defaults constructor applies the default for each bit still
            // set in mask0. The lookup is cached, and concurrent first calls may each look it up
            // harmlessly.
            val localConstructor: Constructor<RetrievedAd> = constructorRef ?: RetrievedAd::class.java.getDeclaredConstructor(
                RequestAdResponse::class.java,
                Long::class.java,
                TrackingInfo::class.java,
                Int::class.javaPrimitiveType,
                JsonUtils.d
            ).also { constructorRef = it }
            localConstructor.newInstance(
                response ?: throw JsonUtils.a("response", "response", reader),
                createdAt ?: throw JsonUtils.a("createdAt", "createdAt", reader),
                trackingInfo,
                mask0,
                null,
            )
        }
    }

    /**
     * Always writes all three keys, in this order.
     */
    override fun toJson(writer: JsonWriter, value: RetrievedAd?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.c()
        writer.a("response")
        responseAdapter.toJson(writer, value.response)
        writer.a("createdAt")
        createdAtAdapter.toJson(writer, value.createdAt)
        writer.a("trackingInfo")
        trackingInfoAdapter.toJson(writer, value.trackingInfo)
        writer.f()
    }

    override fun toString(): String = "GeneratedJsonAdapter(" + "RetrievedAd" + ")"
}
