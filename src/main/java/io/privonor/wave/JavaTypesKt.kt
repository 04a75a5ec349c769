package io.privonor.wave

import java.lang.reflect.GenericArrayType
import java.lang.reflect.Type

/**
 * Returns a [GenericArrayType] for this type.
 */
fun Type.toGenericArrayType(): GenericArrayType = genericArrayType(this)

/**
 * Returns the corresponding raw class for this type.
 */
fun Type.toRawClass(): Class<*> {
  return rawClass(this)
}
