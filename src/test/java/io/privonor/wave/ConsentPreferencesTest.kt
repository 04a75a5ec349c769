/*
 * Checks ConsentPreferences backed by SharedPrefRepository over the "wave" preferences file. Each
 * flag is a nullable Boolean that stays null until it is stored, and a new instance reads stored
 * values back. Setters notify listeners with the whole ConsentStatus, but only when the value
 * actually changes.
 */
package io.privonor.wave

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConsentPreferencesTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("wave", Context.MODE_PRIVATE)

    @Test
    fun flagsAreReadBackFromStoredPreferences() {
        // Stored keys carry the "io.privonor.wave." prefix; flags that were never stored read as
        // null.
        prefs.edit().putBoolean("io.privonor.wave.COPPA_PREFERENCE", false).commit()
        val consent = ConsentPreferences(SharedPrefRepository(prefs))
        assertFalse(consent.getCoppa()!!)
        assertNull(consent.getDoNotSell())
        assertNull(consent.getHasUserConsent())
    }

    @Test
    fun settersStoreTheFlagAndTellListenersOnlyOfChanges() {
        val consent = ConsentPreferences(SharedPrefRepository(prefs))
        val heard = mutableListOf<ConsentStatus>()
        val listener: (ConsentStatus) -> Unit = { heard.add(it) }
        // The same listener is added twice, yet each change is heard once, so duplicate listeners
        // are not kept.
        consent.addListener(listener)
        consent.addListener(listener)

        consent.setDoNotSell(true)
        // Setting the same value again is no change and notifies nobody.
        consent.setDoNotSell(true)
        consent.setCoppa(false)
        consent.setHasUserConsent(true)
        // A change from true to false is a real change and is reported.
        consent.setHasUserConsent(false)
        assertEquals(
            listOf(
                ConsentStatus(doNotSell = true, coppa = null, hasUserConsent = null),
                ConsentStatus(doNotSell = true, coppa = false, hasUserConsent = null),
                ConsentStatus(doNotSell = true, coppa = false, hasUserConsent = true),
                ConsentStatus(doNotSell = true, coppa = false, hasUserConsent = false),
            ),
            heard
        )

        // A fresh instance reads back the values the setters stored in preferences.
        val reread = ConsentPreferences(SharedPrefRepository(prefs))
        assertEquals(listOf(true, false, false), listOf(reread.getDoNotSell(), reread.getCoppa(), reread.getHasUserConsent()))
    }
}
