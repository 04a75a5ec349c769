/*
 * Picks an attribution decision from the current clock and two windows, measured from the record's
 * attribution time and install time. Inside both windows nothing is fetched; once either window
 * has passed the result is RETARGETING. retargetingDays is only stored and read back here.
 */
package io.belriza;

import io.belriza.storage.Attribution;

class DefaultAttributionPolicy implements AttributionPolicy {
    private long claimHours = 48L;
    private long retentionDays = 14L;

    private long retargetingDays = 5L;

    long getRetargetingDays() {
        return retargetingDays;
    }

    @Override
    public AttributionDecision decide(Attribution attribution) {
        final long now = System.currentTimeMillis();
        // No stored record means the plain DEFAULT decision, before any window is checked.
        if (attribution == null) return AttributionDecision.DEFAULT;
        final long claimDeadline = attribution.getAttributedAt() + claimHours * 3600000L;
        final long retentionDeadline = attribution.getInstalledAt() + retentionDays * 86400000L;
        // Example with the defaults of 48 hours and 14 days: a record attributed 10 hours ago and
        // installed 3 days ago gets NO_ATTRIBUTION. At 50 hours after attribution, it gets
        // RETARGETING.
        if (now < claimDeadline && now < retentionDeadline) {
            return AttributionDecision.NO_ATTRIBUTION;
        } else {
            return AttributionDecision.RETARGETING;
        }
    }

    void setClaimHours(long claimHours) {
        this.claimHours = claimHours;
    }

    void setRetentionDays(long retentionDays) {
        this.retentionDays = retentionDays;
    }

    void setRetargetingDays(long retargetingDays) {
        this.retargetingDays = retargetingDays;
    }
}
