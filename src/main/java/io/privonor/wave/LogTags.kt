/*
 * Holds shared tag instances; utilsTag prints as "Utils" and can be the parent of other tags.
 */
package io.privonor.wave

internal object LogTags {
    val utilsTag = AnalyticsTag("Utils")
}
