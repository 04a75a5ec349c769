/*
 * Immutable value describing how attribution should be handled: a claims timeout plus retargeting,
 * refresh and fetch flags. Four shared constants cover the common combinations, all with a timeout
 * of 750. Because the constructor is private, new values come only from merge and
 * withExtendedTimeout. equals and hashCode compare all four fields, so decisions built separately
 * from the same values compare equal.
 */
package io.belriza;

class AttributionDecision {
    static final AttributionDecision DEFAULT = new AttributionDecision(750L, false, false, true);
    static final AttributionDecision RETARGETING = new AttributionDecision(750L, true, false, true);
    static final AttributionDecision RETARGETING_REFRESH = new AttributionDecision(750L, true, true, true);
    static final AttributionDecision NO_ATTRIBUTION = new AttributionDecision(750L, false, false, false);

    private final long claimsTimeout;
    private final boolean retargeting;
    private final boolean refresh;
    private final boolean shouldFetchAttribution;

    long getClaimsTimeout() {
        return claimsTimeout;
    }

    // combines two decisions, keeping the longer timeout and fetching if either one wants to
    AttributionDecision merge(AttributionDecision other) {
        // Retargeting comes from other when this decision does not fetch. Otherwise it survives
        // only if this retargets and other either does not fetch or also retargets. Refresh
        // survives only if both sides refresh. Example: RETARGETING merged with DEFAULT gives
        // retargeting false, refresh false and fetch true, which equals DEFAULT.
        return new AttributionDecision(
                Math.max(claimsTimeout, other.claimsTimeout),
                shouldFetchAttribution ? (retargeting && (!other.shouldFetchAttribution || other.retargeting)) : other.retargeting,
                refresh && other.refresh,
                shouldFetchAttribution || other.shouldFetchAttribution
        );
    }

    /**
     * False only when retargeting is set and either the stored refresh flag or includeRefresh is
     * true. Example: RETARGETING gives true for false and false for true, while
     * RETARGETING_REFRESH gives false for both.
     */
    boolean isClaimable(boolean includeRefresh) {
        return !retargeting || !(refresh || includeRefresh);
    }

    private AttributionDecision(long claimsTimeout, boolean retargeting, boolean refresh, boolean shouldFetchAttribution) {
        this.claimsTimeout = claimsTimeout;
        this.retargeting = retargeting;
        this.refresh = refresh;
        this.shouldFetchAttribution = shouldFetchAttribution;
    }

    /**
     * True for every constant. It is false after withExtendedTimeout, and after merge it is false
     * whenever either input carried a longer timeout, since merge keeps the maximum.
     */
    boolean isDefaultTimeout() {
        return claimsTimeout == 750L;
    }

    boolean isRetargetingOnly() {
        return retargeting && !refresh;
    }

    boolean shouldFetchAttribution() {
        return shouldFetchAttribution;
    }

    /**
     * Keeps retargeting and refresh but forces fetching on. For example,
     * NO_ATTRIBUTION.withExtendedTimeout() does fetch.
     */
    AttributionDecision withExtendedTimeout() {
        return new AttributionDecision(60000L, retargeting, refresh, true);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AttributionDecision)) return false;

        AttributionDecision that = (AttributionDecision) o;

        if (claimsTimeout != that.claimsTimeout) return false;
        if (retargeting != that.retargeting) return false;
        if (refresh != that.refresh) return false;
        return shouldFetchAttribution == that.shouldFetchAttribution;
    }

    @Override
    public int hashCode() {
        // Folds the long into an int by XORing its high and low halves, then mixes in each flag
        // with factor 31, in the same field order equals checks.
        int result = (int) (claimsTimeout ^ (claimsTimeout >>> 32));
        result = 31 * result + (retargeting ? 1 : 0);
        result = 31 * result + (refresh ? 1 : 0);
        result = 31 * result + (shouldFetchAttribution ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "AttributionDecision{" +
                "claimsTimeout=" + claimsTimeout +
                ", isRetargetingAttribution=" + retargeting +
                ", isRefresh=" + refresh +
                ", shouldFetchAttribution=" + shouldFetchAttribution +
                '}';
    }
}
