/*
 * Checks that RulesConfig reads its log, metric and event sections from JSON and writes back an
 * equal object. source is the baseline input, and each failure case copies it and then removes or
 * corrupts one key. Results are compared through plain(), because JSONObject and JSONArray do not
 * compare by content.
 */
package io.belriza

import io.belriza.model.EventData
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date

class RulesConfigTest {
    private val event = EventData(Date(0))
    private val source = """
        {"log": {"rules": [{"rule": "noisy", "drop": true, "dimensions": {"level": "debug"}}],
                 "logPercentage": {"debug": 10, "error": 100}},
         "metric": {"rules": [{"rule": "m", "drop": false, "dimensions": {}}]},
         "event": {}}
    """

    /**
     * This converts JSON into Kotlin maps, lists and Doubles so that assertEquals compares
     * content. Turning every number into a Double lets 10 and 10.0 match.
     */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        is Number -> value.toDouble()
        else -> value
    }

    @Test
    fun readsAllSectionsAndWritesThemBackEqual() {
        val config = RulesConfig(JSONObject(source))
        val rule = config.logRules.rules[0] as Rule
        assertEquals("noisy", rule.name)
        assertTrue(rule.isDrop)
        assertEquals("debug", rule.dimensions.getString("level"))
        // The log percentages are read as Doubles, so the ints 10 and 100 become 10.0 and 100.0.
        assertEquals(mapOf("debug" to 10.0, "error" to 100.0), config.logRules.logPercentage)
        assertEquals(1, config.metricRules.rules.size)
        assertEquals(0, config.eventRules.rules.size)

        val written = config.toJson(event)
        // The event section has no rules key in the source, yet toJson writes an empty rules
        // array, so the expected object gets one added.
        val expected = JSONObject(source).apply { getJSONObject("event").put("rules", JSONArray()) }
        assertEquals(plain(expected), plain(written))
        // Reading the written output and writing it again gives the same content, so the format
        // survives a round trip.
        assertEquals(plain(written), plain(RulesConfig(written).toJson(event)))
    }

    @Test
    fun missingSectionsAndKeysThrow() {
        fun without(path: (JSONObject) -> Unit) = JSONObject(source).also(path)
        // An absent metric section throws, even though an event section without rules is accepted.
        assertThrows(JSONException::class.java) { RulesConfig(without { it.remove("metric") }) }
        assertThrows(JSONException::class.java) { RulesConfig(without { it.getJSONObject("log").remove("logPercentage") }) }
        assertThrows(JSONException::class.java) {
            // A percentage that is not a number is rejected with JSONException, not coerced.
            RulesConfig(without { it.getJSONObject("log").getJSONObject("logPercentage").put("debug", "often") })
        }
        assertThrows(JSONException::class.java) {
            RulesConfig(without { it.getJSONObject("metric").getJSONArray("rules").getJSONObject(0).remove("drop") })
        }
    }
}
