/*
 * Each tag prints its whole chain of parents: a tag named "Name" under the tag "Utils/File" prints
 * as "Utils/File/Name".
 */
package io.privonor.wave

/**
 * Names what a log message is about, within an optional parent, e.g. "Utils/File".
 */
internal data class AnalyticsTag(val name: String, val parent: AnalyticsTag? = null) {
    override fun toString(): String = parent?.let { "$it/$name" } ?: name
}
