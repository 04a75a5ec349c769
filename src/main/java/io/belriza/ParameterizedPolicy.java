/*
 * Makes a decision fixed at construction: RETARGETING for every attribution when retargeting
 * parameters were given, and NO_ATTRIBUTION when they were null.
 */
package io.belriza;

import io.belriza.storage.Attribution;

class ParameterizedPolicy implements AttributionPolicy {

    private final boolean enabled;

    ParameterizedPolicy(PreliminaryRetargetingParameters retargetingParams) {
        this.enabled = retargetingParams != null;
    }

    @Override
    public AttributionDecision decide(Attribution attribution) {
        return enabled 
            ? AttributionDecision.RETARGETING
            : AttributionDecision.NO_ATTRIBUTION;
    }
}
