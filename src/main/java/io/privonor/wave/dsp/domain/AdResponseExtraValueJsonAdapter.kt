/*
 * Converts an AdResponseExtraValue to and from a JSON object through Moshi, handing each of the
 * five keys to its own type adapter. Reading fills local nullable holders key by key and builds
 * the data class only after the object closes, so keys may arrive in any order. Writing emits all
 * five keys in a fixed order.
 */
package io.privonor.wave.dsp.domain

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

internal class AdResponseExtraValueJsonAdapter(moshi: Moshi) : JsonAdapter<AdResponseExtraValue>() {

    /**
     * The index order here must match the branches in fromJson: selectName returns the position of
     * the matched name, or -1 when none matches.
     */
    private val options = JsonReader.Options.of("anyValue", "stringValue", "intValue", "longValue", "floatValue")

    private val anyValueAdapter = moshi.adapter<AdResponseExtraValue.AnyExtra>(AdResponseExtraValue.AnyExtra::class.java, emptySet(), "anyValue")

    private val stringValueAdapter = moshi.adapter<String>(String::class.java, emptySet(), "stringValue")

    /**
     * The boxed Java types are used because each field is nullable; a primitive adapter could not
     * yield null.
     */
    private val intValueAdapter = moshi.adapter<Int>(Int::class.javaObjectType, emptySet(), "intValue")

    private val longValueAdapter = moshi.adapter<Long>(Long::class.javaObjectType, emptySet(), "longValue")
    private val floatValueAdapter = moshi.adapter<Float>(Float::class.javaObjectType, emptySet(), "floatValue")

    override fun fromJson(reader: JsonReader): AdResponseExtraValue {
        reader.beginObject()
        var anyValue: AdResponseExtraValue.AnyExtra? = null
        var stringValue: String? = null
        var intValue: Int? = null
        var longValue: Long? = null
        var floatValue: Float? = null

        // A repeated key overwrites the earlier one, so the last occurrence wins.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> anyValue = anyValueAdapter.fromJson(reader)
                1 -> stringValue = stringValueAdapter.fromJson(reader)
                2 -> intValue = intValueAdapter.fromJson(reader)
                3 -> longValue = longValueAdapter.fromJson(reader)
                4 -> floatValue = floatValueAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Any key absent from the input stays null, because every field is nullable and has no
        // default, so no missing-property error is raised here.
        return AdResponseExtraValue(
            anyValue = anyValue,
            stringValue = stringValue,
            intValue = intValue,
            longValue = longValue,
            floatValue = floatValue,
        )
    }

    override fun toJson(writer: JsonWriter, value: AdResponseExtraValue?) = writeValue(writer, value)

    override fun toString(): String = "GeneratedJsonAdapter(AdResponseExtraValue)"

    /**
     * Each of the five keys is written even when its value is null. The null is passed to the
     * sub-adapter, so the writer's settings decide how it appears.
     */
    fun writeValue(writer: JsonWriter, value_: AdResponseExtraValue?) {
        if (value_ == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("anyValue")
        anyValueAdapter.toJson(writer, value_.anyValue)

        writer.name("stringValue")
        stringValueAdapter.toJson(writer, value_.stringValue)

        writer.name("intValue")
        intValueAdapter.toJson(writer, value_.intValue)

        writer.name("longValue")
        longValueAdapter.toJson(writer, value_.longValue)
        writer.name("floatValue")
        floatValueAdapter.toJson(writer, value_.floatValue)
        writer.endObject()
    }
}
