/*
 * Single-method contract that maps a stored Attribution to the AttributionDecision that applies to
 * it.
 */
package io.belriza;

import io.belriza.storage.Attribution;

interface AttributionPolicy {
    AttributionDecision decide(Attribution attribution);
}
