/*
 * Most members forward to Moshi's internal Util, so callers don't need to import it.
 * checkNotPrimitive, typeName and nullSafeHashCode are written out in full here.
 */
package io.privonor.wave

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.internal.Util
import java.lang.reflect.Type

/**
 * The helpers that generated adapters and ParameterizedTypeImpl call, handed on to Moshi where it
 * makes them public.
 */
internal object JsonUtils {
    /**
     * JvmField makes this a plain static field for Java callers.
     */
    @JvmField
    val DEFAULT_CONSTRUCTOR_MARKER: Class<*>? = Util.DEFAULT_CONSTRUCTOR_MARKER

    fun unexpectedNull(propertyName: String, jsonName: String, reader: JsonReader): JsonDataException =
        Util.unexpectedNull(propertyName, jsonName, reader)

    fun missingProperty(propertyName: String, jsonName: String, reader: JsonReader): JsonDataException =
        Util.missingProperty(propertyName, jsonName, reader)

    fun canonicalize(type: Type): Type = Util.canonicalize(type)

    fun checkNotPrimitive(type: Type) {
        // int.class fails with IllegalArgumentException, while Integer.class passes.
        require(!(type is Class<*> && type.isPrimitive)) { "Unexpected primitive $type. Use the boxed type." }
    }

    /**
     * A Class gives its binary name, for example java.util.Map$Entry; any other type uses
     * toString.
     */
    fun typeName(type: Type): String = if (type is Class<*>) type.name else type.toString()

    /**
     * null hashes to 0, the same result as Objects.hashCode.
     */
    fun nullSafeHashCode(value: Any?): Int = value?.hashCode() ?: 0
}
