/*
 * Checks ParameterizedTypeImpl against Moshi's own parameterized types: equality in both
 * directions, matching hash codes and the same string form, so either kind can stand in for the
 * other as a map key. It also pins how the owner type and the arguments are validated, the private
 * copy of the argument array, and the conversions to a raw class and to a generic array type.
 */
package io.privonor.wave

import com.squareup.moshi.Types
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.lang.reflect.GenericArrayType

class ParameterizedTypeImplTest {

    @Test
    fun createChecksTheOwnerAndEqualsMoshisType() {
        val entry = ParameterizedTypeImpl.create(Map::class.java, Map.Entry::class.java, String::class.java, Integer::class.java)
        val moshiEntry = Types.newParameterizedTypeWithOwner(Map::class.java, Map.Entry::class.java, String::class.java, Integer::class.java)
        // Equality is asserted both ways because each side's equals runs its own code, and one
        // direction passing proves nothing about the other.
        assertEquals(moshiEntry, entry)
        assertEquals(entry, moshiEntry)
        assertEquals(moshiEntry.hashCode(), entry.hashCode())
        // The string uses the binary name, with a dollar sign before the nested Entry, followed by
        // the arguments in angle brackets.
        assertEquals("java.util.Map\$Entry<java.lang.String, java.lang.Integer>", entry.toString())
        assertEquals(Map::class.java, entry.ownerType)

        // The four failing calls cover a nested raw type with no owner, an owner that does not
        // enclose the raw type, an owner given for a top-level type, and a primitive type
        // argument.
        assertThrows(IllegalArgumentException::class.java) { ParameterizedTypeImpl.create(null, Map.Entry::class.java, String::class.java) }
        assertThrows(IllegalArgumentException::class.java) { ParameterizedTypeImpl.create(List::class.java, Map.Entry::class.java, String::class.java) }
        assertThrows(IllegalArgumentException::class.java) { ParameterizedTypeImpl.create(Map::class.java, List::class.java, String::class.java) }
        assertThrows(IllegalArgumentException::class.java) { ParameterizedTypeImpl.create(null, List::class.java, Int::class.javaPrimitiveType!!) }
    }

    @Test
    fun argumentsAreCopiedAndListedInToString() {
        val arguments = arrayOf<java.lang.reflect.Type>(String::class.java)
        val list = ParameterizedTypeImpl.create(null, List::class.java, *arguments)
        // Changing the caller's array after create must not change the type, so create has to keep
        // its own copy of the arguments.
        arguments[0] = Integer::class.java
        assertEquals(String::class.java, list.actualTypeArguments[0])
        assertEquals("java.util.List<java.lang.String>", list.toString())
        // With no arguments, the string is just the raw type name, with no empty brackets.
        assertEquals("java.util.List", ParameterizedTypeImpl.create(null, List::class.java).toString())
    }

    @Test
    fun rawClassAndGenericArrayType() {
        val list = ParameterizedTypeImpl.create(null, List::class.java, String::class.java)
        assertEquals(List::class.java, list.toRawClass())
        val array: GenericArrayType = list.toGenericArrayType()
        assertEquals(list, array.genericComponentType)
        // The raw class of the generic array is an array of List, so its component type is List
        // itself.
        assertEquals(List::class.java, array.toRawClass().componentType)
    }
}
