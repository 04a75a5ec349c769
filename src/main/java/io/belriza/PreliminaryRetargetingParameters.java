package io.belriza;

/**
 * Retargeting parameters known before attribution; their presence turns retargeting on.
 */
class PreliminaryRetargetingParameters {
}
