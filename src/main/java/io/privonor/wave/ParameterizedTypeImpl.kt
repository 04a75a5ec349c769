/*
 * Represents a generic type such as a list of strings as a java.lang.reflect.ParameterizedType
 * value. Instances come only from TypeFactory.create, which checks the owner type against the raw
 * class's enclosing class and passes each argument to JsonUtils.checkNotPrimitive. It
 * canonicalizes the owner, the raw type and every argument through JsonUtils before storing them.
 * The getters return the stored parts, and toString renders them with JsonUtils.typeName.
 */
package io.privonor.wave

import com.squareup.moshi.Types
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Equality is decided by Types.equals, so this can equal any ParameterizedType with
 * matching parts, not only instances of this class.
 */
internal class ParameterizedTypeImpl private constructor(
    private val ownerType: Type?,
    private val rawType: Type,
    @JvmField val typeArguments: Array<Type>
) :
    ParameterizedType {

    override fun getActualTypeArguments(): Array<Type> {
        // Returns a clone so that callers cannot change the stored arguments that hashCode and
        // toString read.
        return typeArguments.clone()
    }

    override fun getRawType(): Type {
        return rawType
    }

    override fun getOwnerType(): Type? {
        return ownerType
    }

    override fun equals(other: Any?): Boolean {
        return other is ParameterizedType && Types.equals(this, other)
    }

    override fun hashCode(): Int {
        // XORs the argument array's content hash with the raw type and owner hashes; the owner
        // goes through nullSafeHashCode because it is null for top-level classes.
        return (typeArguments.contentHashCode()
                xor rawType.hashCode()
                xor JsonUtils.nullSafeHashCode(ownerType))
    }

    override fun toString(): String {
        val length = typeArguments.size
        // With no arguments the result is just the raw type's name, without angle brackets.
        if (length == 0) {
            return JsonUtils.typeName(rawType)
        }
        // The capacity is only a sizing hint: two arguments give (2 + 1) * 30 = 90 characters, and
        // the output is Raw<A, B> with ", " between arguments.
        val stringBuilder = StringBuilder((length + 1) * 30)
        stringBuilder.append(JsonUtils.typeName(rawType))
        stringBuilder.append("<").append(JsonUtils.typeName(typeArguments[0]))
        for (i in 1 until length) {
            stringBuilder.append(", ").append(JsonUtils.typeName(typeArguments[i]))
        }
        return stringBuilder.append(">").toString()
    }

    companion object TypeFactory {

        fun create(ownerType: Type?, rawType: Type, vararg typeArguments: Type): ParameterizedTypeImpl {
            // Owner rules are checked only when the raw type is a Class; other Type
            // implementations are accepted with any owner.
            if (rawType is Class<*>) {
                val isStaticOrTopLevelClass = rawType.enclosingClass == null
                if (ownerType != null) {
                    // A top-level or static class must have no owner, and a class with an
                    // enclosing class must name that enclosing class as its owner's raw class.
                    if (isStaticOrTopLevelClass || ownerType.toRawClass() != rawType.enclosingClass) {
                        throw IllegalArgumentException("unexpected owner type for $rawType: $ownerType")
                    }
                } else if (!isStaticOrTopLevelClass) {
                    throw IllegalArgumentException("unexpected owner type for $rawType: null")
                }
            }

            // Canonicalized values are written into this copy, not into the array passed by the
            // caller.
            val typeArgumentsCopy = arrayOf(*typeArguments)
            for (i in typeArgumentsCopy.indices) {
                JsonUtils.checkNotPrimitive(typeArgumentsCopy[i])
                typeArgumentsCopy[i] = JsonUtils.canonicalize(typeArgumentsCopy[i])
            }

            return ParameterizedTypeImpl(
                ownerType?.let { JsonUtils.canonicalize(it) },
                JsonUtils.canonicalize(rawType),
                typeArgumentsCopy
            )
        }
    }
}
