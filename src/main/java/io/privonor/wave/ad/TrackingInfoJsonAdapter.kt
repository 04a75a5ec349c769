/*
 * Moshi adapter that reads and writes TrackingInfo as a JSON object with two nullable booleans.
 * The adapter tracks which fields appeared in the input in a bit mask. When both are present it
 * calls the primary constructor; otherwise it calls the Kotlin defaults constructor, which it
 * looks up once by reflection and caches.
 */
package io.privonor.wave.ad

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.JsonReader
import io.privonor.wave.JsonUtils
import com.squareup.moshi.JsonWriter
import java.lang.reflect.Constructor

class TrackingInfoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<TrackingInfo>() {

    /**
     * The order of these names fixes the indexes that selectName returns in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "videoPlayed",
        "videoCached",
    )

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter<Boolean>(Boolean::class.javaObjectType, emptySet(), "videoPlayed")

    /**
     * Concurrent first calls may each look up the constructor, and whichever result is stored last
     * is kept.
     */
    @Volatile
    private var constructorRef: Constructor<TrackingInfo>? = null

    override fun fromJson(reader: JsonReader): TrackingInfo {
        // Every bit starts set, meaning "use the default". Reading a field clears its bit: bit 0
        // for videoPlayed and bit 1 for videoCached. If a key repeats, the last value wins.
        var mask0 = -1
        var videoPlayed: Boolean? = null
        var videoCached: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    videoPlayed = booleanAdapter.fromJson(reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    videoCached = booleanAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }
            }
        }
        reader.endObject()
        // -4 is -1 with bits 0 and 1 cleared, so it means both keys were seen. If only videoPlayed
        // was read, the mask is -2, and bit 1 tells the defaults constructor to default
        // videoCached.
        return if (mask0 == -0x4) {
            TrackingInfo(videoPlayed, videoCached)
        } else {
            val localConstructor: Constructor<TrackingInfo> =
                constructorRef ?: TrackingInfo::class.java.getDeclaredConstructor(
                    Boolean::class.javaObjectType,
                    Boolean::class.javaObjectType,
                    Int::class.javaPrimitiveType,
                    JsonUtils.DEFAULT_CONSTRUCTOR_MARKER
                ).also { constructorRef = it }
            // The trailing null fills the marker parameter of the defaults constructor.
            localConstructor.newInstance(
                videoPlayed,
                videoCached,
                mask0,
                null
            )
        }
    }

    /**
     * Both fields are written even when null. Whether a null value is emitted depends on the
     * writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value: TrackingInfo?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("videoPlayed")
        booleanAdapter.toJson(writer, value.videoPlayed)
        writer.name("videoCached")
        booleanAdapter.toJson(writer, value.videoCached)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(" + "TrackingInfo" + ")"
}
