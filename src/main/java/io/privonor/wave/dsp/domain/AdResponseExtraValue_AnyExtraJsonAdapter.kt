/*
 * Converts AdResponseExtraValue.AnyExtra to and from a JSON object through Moshi. typeUrl is
 * required and non-null, while value may be omitted to take its default. Reading tracks whether
 * value was seen in an int bit mask. When it was, the primary constructor is called directly.
 * Otherwise a reflected Kotlin defaults constructor is looked up once, cached, and given the mask
 * so the default applies.
 */
package io.privonor.wave.dsp.domain

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.JsonReader
import io.privonor.wave.JsonUtils
import com.squareup.moshi.JsonWriter
import java.lang.reflect.Constructor
import okio.ByteString

internal class AdResponseExtraValue_AnyExtraJsonAdapter(moshi: Moshi) : JsonAdapter<AdResponseExtraValue.AnyExtra>() {

    private val options = JsonReader.Options.of("typeUrl", "value")

    private val typeUrlAdapter = moshi.adapter<String>(String::class.java, emptySet(), "typeUrl")

    private val valueAdapter = moshi.adapter<ByteString>(ByteString::class.java, emptySet(), "value")

    /**
     * Volatile so that a constructor cached by one thread is seen by others. A race at worst
     * repeats the reflective lookup.
     */
    @Volatile
    private var cachedConstructor: Constructor<AdResponseExtraValue.AnyExtra>? = null

    override fun fromJson(reader: JsonReader): AdResponseExtraValue.AnyExtra {
        // All bits start set. In Kotlin's defaults constructor a set bit means "use the default"
        // for that parameter position.
        var mask0 = -1
        var typeUrl: String? = null
        var value_: ByteString? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null for typeUrl is rejected here, separately from the key
                    // being absent, which is caught later by missingProperty.
                    typeUrl = typeUrlAdapter.fromJson(reader) ?: throw JsonUtils.unexpectedNull(
                        "typeUrl",
                        "typeUrl",
                        reader,
                    )
                }
                1 -> {
                    value_ = valueAdapter.fromJson(reader) ?: throw JsonUtils.unexpectedNull("value_", "value", reader)
                    // Clears bit 1 (value is the second parameter), turning -1 into -3, to record
                    // that value was supplied.
                    mask0 = mask0 and 0xFFFFFFFD.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -3 means value was read, so the plain constructor is enough and the cast cannot meet
        // null. For example, {"typeUrl":"t"} leaves the mask at -1 and takes the else branch.
        if (mask0 == -3) {
            return AdResponseExtraValue.AnyExtra(
                typeUrl = typeUrl ?: throw JsonUtils.missingProperty("typeUrl", "typeUrl", reader),
                value = value_ as ByteString,
            )
        } else {
            // Looks up the synthetic constructor (String, ByteString, int mask, marker) used for
            // Kotlin default arguments. Here value_ is null and bit 1 is set, so the constructor
            // substitutes ByteString.EMPTY.
            val localConstructor = this.cachedConstructor ?: AdResponseExtraValue.AnyExtra::class.java.getDeclaredConstructor(String::class.java,
                ByteString::class.java, Int::class.javaPrimitiveType!!, JsonUtils.DEFAULT_CONSTRUCTOR_MARKER!!).also { this.cachedConstructor = it }
            return localConstructor.newInstance(
                typeUrl ?: throw JsonUtils.missingProperty("typeUrl", "typeUrl", reader),
                value_,
                mask0,
                null,
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: AdResponseExtraValue.AnyExtra?) = writeValue(writer, value)

    override fun toString(): String = "GeneratedJsonAdapter(AdResponseExtraValue.AnyExtra)"

    /**
     * Both keys are written every time, including an empty value.
     */
    fun writeValue(writer: JsonWriter, value_: AdResponseExtraValue.AnyExtra?) {
        if (value_ == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("typeUrl")
        typeUrlAdapter.toJson(writer, value_.typeUrl)
        writer.name("value")
        valueAdapter.toJson(writer, value_.value)
        writer.endObject()
    }
}
