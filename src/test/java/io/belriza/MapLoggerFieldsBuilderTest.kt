/*
 * Checks how MapLoggerFieldsBuilder turns typed values into the string map exposed by fields. The
 * with() calls chain, the map is read once at the end, and a repeated key keeps the last value
 * written. A Throwable becomes its stack trace plus one message entry for each level of its cause
 * chain, with limits on depth and on message length.
 */
package io.belriza

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException

class MapLoggerFieldsBuilderTest {

    @Test
    fun eachValueTypeIsStoredAsAString() {
        val fields = MapLoggerFieldsBuilder()
            .with("byte", 7.toByte())
            .with("char", 'a')
            .with("double", 1.5)
            .with("float", 2.5f)
            .with("int", 3)
            .with("long", 4L)
            .with("short", 5.toShort())
            .with("boolean", true)
            .with("string", "first")
            .with("string", "second")
            .fields
        // Char is the only type that gets quotes ("'a'"). Every number appears in its plain
        // toString form, and "string" holds the second value.
        assertEquals(
            mapOf(
                "byte" to "7", "char" to "'a'", "double" to "1.5", "float" to "2.5", "int" to "3",
                "long" to "4", "short" to "5", "boolean" to "true", "string" to "second"
            ),
            fields
        )
    }

    @Test
    fun throwableGivesItsTraceAndUpToFiveCauses() {
        // The chain is five IllegalStateExceptions wrapped around an IOException, six throwables
        // in all, with "level4" outermost.
        var chain: Throwable = IOException("root")
        repeat(5) { chain = IllegalStateException("level$it", chain) }
        val fields = MapLoggerFieldsBuilder().with("e", chain).fields

        // The bare key holds the whole stack trace text, so it contains the first line of the
        // outer exception.
        assertTrue(fields["e"]!!.contains("java.lang.IllegalStateException: level4"))
        assertEquals("java.lang.IllegalStateException: level4", fields["e_message"])
        assertEquals("java.lang.IllegalStateException: level3", fields["e_cause_message"])
        // Each further level adds "_cause" to the key. e_message is the outer throwable and four
        // "_cause" steps reach level0, the fifth throwable. The IOException root gets no entry, so
        // there are five message entries at most.
        assertEquals("java.lang.IllegalStateException: level0", fields["e_cause_cause_cause_cause_message"])
        assertFalse(fields.containsKey("e_cause_cause_cause_cause_cause_message"))

        // A throwable without a message gives just its class name, with no trailing ": ".
        val plain = MapLoggerFieldsBuilder().with("e", RuntimeException()).fields
        assertEquals("java.lang.RuntimeException", plain["e_message"])
    }

    @Test
    fun longCauseNamesAreCutAt255Characters() {
        // "java.lang.RuntimeException: " is 28 characters, so the full text is 28 + 300 = 328
        // characters. It is cut to its first 255 characters and "..." is appended, giving 258.
        val message = MapLoggerFieldsBuilder().with("e", RuntimeException("m".repeat(300))).fields["e_message"]!!
        assertEquals(258, message.length)
        assertTrue(message.startsWith("java.lang.RuntimeException: mmm"))
        assertTrue(message.endsWith("m..."))
    }
}
