/*
 * Checks the toJson output of several payload types and the JSONObject constructors of the types
 * that are read back from JSON. Every toJson call takes the shared EventData built on Date(0).
 * Some null fields are left out and others are written as JSON null, and nested values become
 * nested objects. The reading constructors throw JSONException for a missing required key and
 * IllegalArgumentException for an installId that is not a UUID.
 */
package io.belriza

import io.belriza.model.EventData
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date
import java.util.UUID

class PayloadJsonTest {
    private val event = EventData(Date(0))

    @Test
    fun versionPayloadsDropNullNames() {
        // A null name is left out entirely instead of being written as JSON null, and the code is
        // kept as a string.
        val app = AppVersionPayload(null, "42").toJson(event)
        assertFalse(app.has("name"))
        assertEquals("42", app.getString("code"))

        val sdk = SdkVersionPayload(1, 2, 3, "wave").toJson(event)
        // get() returns the stored objects, so the version numbers compare equal to Kotlin Ints
        // and the name to a String.
        assertEquals(listOf(1, 2, 3, "wave"), listOf(sdk.get("major"), sdk.get("minor"), sdk.get("patch"), sdk.get("name")))
        assertFalse(SdkVersionPayload(1, 2, 3, null).toJson(event).has("name"))
    }

    @Test
    fun devicePayloadNestsOsAndDisplay() {
        // The type is written through DeviceType's lowercase toString, and os and display are
        // written as nested objects.
        val json = DevicePayload(null, "Pixel", "sdk", DeviceType.TABLET, VersionLevelJson("15", 35), ScreenSizePayload(1080, 2400)).toJson(event)
        assertFalse(json.has("name"))
        assertEquals("Pixel", json.getString("model"))
        assertEquals("tablet", json.getString("type"))
        assertEquals("phone", DeviceType.PHONE.toString())
        assertEquals("15", json.getJSONObject("os").getString("version"))
        assertEquals(35, json.getJSONObject("os").getInt("level"))
        assertEquals(1080, json.getJSONObject("display").getInt("width"))
        assertEquals(2400, json.getJSONObject("display").getInt("height"))
    }

    @Test
    fun identityPayloadsWriteSomeNullsAndDropOthers() {
        val userId = UUID.randomUUID()
        val installId = UUID.randomUUID()
        // All six leading arguments are null. deviceId and trackingProvider are dropped, while the
        // four keys in the loop are written as explicit JSON null. The UUIDs are written through
        // their toString.
        val json = DeviceIdentityPayload(null, null, null, null, null, null, userId, installId).toJson(event)
        assertFalse(json.has("deviceId"))
        assertFalse(json.has("trackingProvider"))
        for (key in listOf("advertiserId", "trackingId", "countryIso", "localeCode")) {
            // isNull is also true for a missing key, so has is checked as well to prove that the
            // null was really written.
            assertTrue(key, json.isNull(key) && json.has(key))
        }
        assertEquals(userId.toString(), json.getString("userId"))
        assertEquals(installId.toString(), json.getString("installId"))

        // A null uuid is dropped, not written as null.
        val firebase = FirebaseIdentityPayload(null, "fid").toJson(event)
        assertFalse(firebase.has("uuid"))
        assertEquals("fid", firebase.getString("firebaseInstanceId"))
    }

    @Test
    fun addressTokenInfoIsReadAndWritten() {
        val source = JSONObject("""{"ip":"127.0.0.1","type":"v4","token":"t"}""")
        val info = AddressTokenInfo(source)
        assertEquals("127.0.0.1", info.ip)
        // Writing the info back yields the same JSON text as the source, so toJson emits exactly
        // ip, type and token.
        assertEquals(source.toString(), info.toJson(event).toString())
        // Without token the constructor throws, so token is required.
        assertThrows(JSONException::class.java) { AddressTokenInfo(JSONObject("""{"ip":"127.0.0.1","type":"v4"}""")) }
    }

    @Test
    fun breadCrumbMergesFieldsAndFormatsItsTime() {
        // Both field builders are merged into one "fields" object, and the later builder's "b" (3)
        // overrides the earlier 2.
        val first = MapLoggerFieldsBuilder().with("a", 1).with("b", 2)
        val second = MapLoggerFieldsBuilder().with("b", 3)
        // Date(1_000) is one second after the epoch and is formatted in UTC with milliseconds as
        // "1970-01-01T00:00:01.000Z". The level is written by its enum name, "DEBUG".
        val json = BreadCrumb("started", "sdk", BreadCrumbLevel.DEBUG, listOf(first, second), Date(1_000)).toJson(event)
        assertEquals("started", json.getString("message"))
        assertEquals("sdk", json.getString("category"))
        assertEquals("DEBUG", json.getString("level"))
        assertEquals("1", json.getJSONObject("fields").getString("a"))
        assertEquals("3", json.getJSONObject("fields").getString("b"))
        assertEquals("1970-01-01T00:00:01.000Z", json.getString("timestamp"))

        // A null list of field builders still writes an empty "fields" object rather than leaving
        // the key out.
        val empty = BreadCrumb("m", "c", BreadCrumbLevel.ERROR, null, Date(0)).toJson(event)
        assertEquals(0, empty.getJSONObject("fields").length())
    }

    @Test
    fun installInfoReadsAnOptionalTestGroup() {
        val id = UUID.randomUUID()
        // The local helper supplies the required keys and appends extra text inside the object, so
        // any extra must start with a comma.
        fun info(extra: String) = InstallInfo(JSONObject("""{"installId":"$id","type":"install","redownload":true$extra}"""))
        assertNull(info("").testGroup)
        // A missing testGroup and an explicit null both read as null.
        assertNull(info(""","testGroup":null""").testGroup)
        val withGroup = info(""","testGroup":3""")
        assertEquals(3, withGroup.testGroup)
        assertEquals(id, withGroup.installId)
        assertEquals("install", withGroup.type)
        assertTrue(withGroup.isRedownload)
        // An installId that cannot be parsed fails with IllegalArgumentException, not
        // JSONException.
        assertThrows(IllegalArgumentException::class.java) {
            InstallInfo(JSONObject("""{"installId":"nope","type":"install","redownload":true}"""))
        }
        // Leaving out redownload throws, so that key is required.
        assertThrows(JSONException::class.java) { InstallInfo(JSONObject("""{"installId":"$id","type":"install"}""")) }
    }
}
