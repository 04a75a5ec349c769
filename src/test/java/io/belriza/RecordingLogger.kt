/*
 * A Logger for tests: other tests read its two lists after the code under test has run.
 */
package io.belriza

/**
 * Keeps what it is asked to log: each debug call's fields, and each error message.
 */
internal class RecordingLogger : Logger {
    val debugFields = mutableListOf<Map<String, String>>()
    val errors = mutableListOf<String>()
    override fun debug(message: String, fields: LoggerFields) {
        // The fields are copied into a new HashMap, so later changes to the builder's map do not
        // alter what was recorded.
        debugFields.add(HashMap(fields.fields))
    }
    override fun error(message: String) {
        errors.add(message)
    }
}
