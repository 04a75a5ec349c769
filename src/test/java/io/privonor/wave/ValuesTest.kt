/*
 * Pins the behaviour of small value helpers: Size orientation and aspect ratio, day comparison in
 * a given time zone, parsing of clock strings into milliseconds, and the fixed formats of cache
 * keys.
 */
package io.privonor.wave

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.TimeZone

class ValuesTest {

    @Test
    fun sizeOrientationAndAspectRatio() {
        // A square size counts as portrait.
        assertTrue(Size(100, 100).isPortrait)
        assertFalse(Size(300, 200).isPortrait)
        assertEquals(1.5, Size(300, 200).aspectRatio, 0.0)
        // A zero height does not produce infinity; the expected ratio equals the width, 300.0.
        assertEquals(300.0, Size(300, 0).aspectRatio, 0.0)
        assertEquals(Size(300, 200), Size(200, 300).toLandscape())
        assertEquals(Size(300, 200), Size(300, 200).toLandscape())
        assertEquals(Size(200, 300), Size(300, 200).toPortrait())
        assertEquals(Size(200, 300), Size(200, 300).toPortrait())
    }

    @Test
    fun sameDayDependsOnTheZone() {
        val lateUtc = 1_700_006_000_000L      // 2023-11-14 23:53 UTC
        val nextUtcDay = lateUtc + 600_000L  // 2023-11-15 00:03 UTC
        // The two instants are ten minutes apart across midnight in UTC, but in a zone several
        // hours behind UTC both fall on the same calendar day.
        assertFalse(TimeUtils.isSameDay(lateUtc, nextUtcDay, TimeUtils.utcZone))
        assertTrue(TimeUtils.isSameDay(lateUtc, nextUtcDay, TimeZone.getTimeZone("America/New_York")))
        assertTrue(TimeUtils.isSameDayAsNow(System.currentTimeMillis()))
    }

    @Test
    fun timeOfDayIsParsedToMillis() {
        // 17 hours is 61,200,000 ms, 15 minutes is 900,000 ms and 25 seconds is 25,000 ms; adding
        // the 123 ms fraction gives 62,125,123.
        assertEquals(62_125_123L, TimeUtils.parseTimeToMillis("17:15:25.123"))
        assertEquals(18_000_000L, TimeUtils.parseTimeToMillis("05:00:00"))
        // The fraction is read as a decimal part of a second: .5 gives 500 ms, and digits past the
        // third are dropped, so .12345 gives 123 ms.
        assertEquals(18_000_500L, TimeUtils.parseTimeToMillis("05:00:00.5"))
        assertEquals(18_000_123L, TimeUtils.parseTimeToMillis("05:00:00.12345"))
        // Hours above 23 are accepted: 25 hours is 90,000,000 ms.
        assertEquals(90_000_000L, TimeUtils.parseTimeToMillis("25:00:00"))
        // Malformed input, including a missing seconds field and the empty string, yields 0 rather
        // than an exception.
        for (bad in listOf("04:00", "aa:00:00", "04:bb:00", "04:00:cc", "04:00:00.x", "")) {
            assertEquals(bad, 0L, TimeUtils.parseTimeToMillis(bad))
        }
    }

    @Test
    fun cacheKeysJoinTheirParts() {
        assertEquals("p1_RETRIEVED_AD", CacheKeys.retrievedAdKey("p1"))
        assertEquals("io.privonor.wave.SENTRY_HASH_abc", CacheKeys.sentryHashKey("abc"))
        assertEquals("PRIVONOR_DSP_AD_ad-1", CacheKeys.adDspAdKey("ad-1"))
    }
}
