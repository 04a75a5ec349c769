/*
 * Checks the validation rules of IdentityConfig.Builder and the fields that some setters change
 * together. Each test calls setters on one builder and then reads the result of build(), which it
 * calls again and again on the same builder. A rejected setter throws InvalidFieldException and
 * must leave earlier values in place, so later builds still see them. Some setters also change a
 * second field: a tracking id chooses the provider, a custom user id sets the source, and a
 * firebase id switches useFirebase on.
 */
package io.belriza

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class IdentityConfigTest {

    @Test
    fun defaults() {
        // An empty builder gives the defaults that the other tests compare against: no ids,
        // provider "advertiserId", useFirebase off and enabled on.
        val config = IdentityConfig.Builder().build()
        assertNull(config.userId)
        assertNull(config.trackingId)
        assertEquals("advertiserId", config.trackingProvider)
        assertFalse(config.useFirebase)
        assertTrue(config.enabled)
    }

    @Test
    fun invalidValuesThrowAndLeaveTheBuilderUnchanged() {
        val builder = IdentityConfig.Builder().setUserId("user-1")
        // The three rejected user ids are an empty string, a character outside ASCII, and 4097
        // characters, one more than the 4096 that the next line accepts.
        assertThrows(InvalidFieldException::class.java) { builder.setUserId("") }
        assertThrows(InvalidFieldException::class.java) { builder.setUserId("ü") }
        assertThrows(InvalidFieldException::class.java) { builder.setUserId("x".repeat(4097)) }
        builder.setUserId("x".repeat(4096))
        assertEquals(4096, builder.build().userId.length)

        // Seven digits are rejected here, while eight digits are accepted in
        // firebaseIdTurnsFirebaseOn.
        assertThrows(InvalidFieldException::class.java) { builder.setFirebaseAppInstanceId("1234567") }
        assertThrows(InvalidFieldException::class.java) { builder.setTrackingId("idfa-ü", "idfa") }
        // Passing null for both arguments throws, unlike setTrackingId(null, "idfv") in the next
        // test, which is accepted.
        assertThrows(InvalidFieldException::class.java) { builder.setTrackingId(null, null) }
        // After all these throws the builder still holds only the valid 4096-character user id: no
        // firebase id, useFirebase still off and no tracking id.
        val config = builder.build()
        assertNull(config.firebaseAppInstanceId)
        assertFalse(config.useFirebase)
        assertNull(config.trackingId)
    }

    @Test
    fun trackingIdSetsTheProviderOnlyWhenPresent() {
        // A non-empty tracking id stores its provider. An empty or null id resets the provider to
        // "advertiserId" instead of keeping the earlier "idfv".
        val builder = IdentityConfig.Builder().setTrackingId("abc", "idfv")
        assertEquals("idfv", builder.build().trackingProvider)
        builder.setTrackingId("", "idfv")
        assertEquals("advertiserId", builder.build().trackingProvider)
        builder.setTrackingId(null, "idfv")
        assertNull(builder.build().trackingId)
        assertEquals("advertiserId", builder.build().trackingProvider)
    }

    @Test
    fun customIdAndUserIdSourceOverwriteEachOther() {
        // setCustomUserId also sets userIdSource to BelriZa, and setting the source to null clears
        // the custom id, so the two fields stay in step.
        val builder = IdentityConfig.Builder().setCustomUserId("custom")
        assertEquals("custom", builder.build().customUserId)
        assertEquals(UserIdSource.BelriZa, builder.build().userIdSource)
        builder.setUserIdSource(null)
        assertNull(builder.build().customUserId)
        assertNull(builder.build().userIdSource)
    }

    @Test
    fun firebaseIdTurnsFirebaseOn() {
        // Setting a firebase id turns useFirebase on. A later setUseFirebase(false) still wins, so
        // the order of calls decides the result.
        val builder = IdentityConfig.Builder().setFirebaseAppInstanceId("12345678")
        assertEquals("12345678", builder.build().firebaseAppInstanceId)
        assertTrue(builder.build().useFirebase)
        assertFalse(builder.setUseFirebase(false).build().useFirebase)
    }
}
