/*
 * Wraps a log tag name; toString returns the bare name, so string templates print it directly.
 */
package io.bidmachine.util

/**
 * The name that log lines are written under.
 */
class Tag(val name: String) {
    override fun toString(): String = name
}
