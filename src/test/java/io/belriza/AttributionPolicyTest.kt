/*
 * Checks the attribution policies and the AttributionDecision values they return. Every time is
 * built relative to the current clock, so each Attribution is as old as its ago argument when
 * decide runs. The cases cover the default windows, changed windows, the policy driven by
 * parameters, merging two decisions, and the queries about claims and timeouts.
 */
package io.belriza

import io.belriza.storage.Attribution
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AttributionPolicyTest {
    private val hour = 3_600_000L
    private val day = 24 * hour
    /**
     * Subtracts from the current time. The few milliseconds before decide runs are far below the
     * hour-sized margins used in these tests.
     */
    private fun ago(millis: Long) = System.currentTimeMillis() - millis

    @Test
    fun defaultPolicyDecidesByTheClaimAndRetentionWindows() {
        val policy = DefaultAttributionPolicy()
        assertEquals(AttributionDecision.DEFAULT, policy.decide(null))
        // A one-hour-old attribution on a one-day-old install gives NO_ATTRIBUTION. Making the
        // attribution 49 hours old, or the install 15 days old, gives RETARGETING instead.
        assertEquals(AttributionDecision.NO_ATTRIBUTION, policy.decide(Attribution(ago(hour), ago(day))))
        assertEquals(AttributionDecision.RETARGETING, policy.decide(Attribution(ago(49 * hour), ago(day))))
        assertEquals(AttributionDecision.RETARGETING, policy.decide(Attribution(ago(hour), ago(15 * day))))
    }

    @Test
    fun changedWindowsMoveTheDeadlines() {
        val policy = DefaultAttributionPolicy()
        // With a one-hour claim window, a two-hour-old attribution already gives RETARGETING.
        // Raising the claim window to 100 hours and retention to 30 days turns a case with a
        // 50-hour-old attribution and a 20-day-old install into NO_ATTRIBUTION.
        policy.setClaimHours(1)
        assertEquals(AttributionDecision.RETARGETING, policy.decide(Attribution(ago(2 * hour), ago(day))))
        policy.setClaimHours(100)
        policy.setRetentionDays(30)
        assertEquals(AttributionDecision.NO_ATTRIBUTION, policy.decide(Attribution(ago(50 * hour), ago(20 * day))))
    }

    @Test
    fun parameterizedPolicyRetargetsOnlyWithParameters() {
        val attribution = Attribution(ago(hour), ago(hour))
        // Only the presence of parameters decides here: with them, even a null attribution gives
        // RETARGETING, and without them, a fresh attribution does not.
        assertEquals(AttributionDecision.RETARGETING, ParameterizedPolicy(PreliminaryRetargetingParameters()).decide(null))
        assertEquals(AttributionDecision.NO_ATTRIBUTION, ParameterizedPolicy(null).decide(attribution))
    }

    @Test
    fun mergeKeepsTheLongerTimeoutAndCombinesTheFlags() {
        assertEquals(AttributionDecision.DEFAULT, AttributionDecision.DEFAULT.merge(AttributionDecision.RETARGETING))
        assertEquals(AttributionDecision.RETARGETING, AttributionDecision.NO_ATTRIBUTION.merge(AttributionDecision.RETARGETING))
        assertEquals(AttributionDecision.RETARGETING, AttributionDecision.RETARGETING.merge(AttributionDecision.NO_ATTRIBUTION))
        assertEquals(AttributionDecision.RETARGETING, AttributionDecision.RETARGETING_REFRESH.merge(AttributionDecision.RETARGETING))
        assertEquals(AttributionDecision.RETARGETING_REFRESH, AttributionDecision.RETARGETING_REFRESH.merge(AttributionDecision.RETARGETING_REFRESH))
        // Merging with a decision that has an extended timeout keeps the longer timeout of 60000
        // and turns fetching on.
        val merged = AttributionDecision.NO_ATTRIBUTION.merge(AttributionDecision.NO_ATTRIBUTION.withExtendedTimeout())
        assertEquals(60000L, merged.claimsTimeout)
        assertTrue(merged.shouldFetchAttribution())
    }

    @Test
    fun claimabilityAndTimeouts() {
        assertTrue(AttributionDecision.RETARGETING.isClaimable(false))
        // RETARGETING is claimable only when the argument is false, while DEFAULT stays claimable
        // when it is true.
        assertFalse(AttributionDecision.RETARGETING.isClaimable(true))
        assertFalse(AttributionDecision.RETARGETING_REFRESH.isClaimable(false))
        assertTrue(AttributionDecision.DEFAULT.isClaimable(true))
        assertTrue(AttributionDecision.RETARGETING.isRetargetingOnly())
        assertFalse(AttributionDecision.RETARGETING_REFRESH.isRetargetingOnly())

        val extended = AttributionDecision.NO_ATTRIBUTION.withExtendedTimeout()
        assertTrue(AttributionDecision.NO_ATTRIBUTION.isDefaultTimeout())
        assertFalse(extended.isDefaultTimeout())
        assertTrue(extended.shouldFetchAttribution())
        assertFalse(AttributionDecision.NO_ATTRIBUTION.shouldFetchAttribution())
    }
}
