/*
 * Extension shortcuts over Moshi's Types: String::class.java.toGenericArrayType() stands for
 * String[], and the raw class of a List<String> type is List.
 */
package io.privonor.wave

import com.squareup.moshi.Types
import java.lang.reflect.GenericArrayType
import java.lang.reflect.Type

/**
 * Returns a [GenericArrayType] for this type.
 */
fun Type.toGenericArrayType(): GenericArrayType = Types.arrayOf(this)

/**
 * Returns the corresponding raw class for this type.
 */
fun Type.toRawClass(): Class<*> {
  return Types.getRawType(this)
}
