/*
 * debug takes structured fields with the message, while error takes only the message text.
 */
package io.belriza

/**
 * The SDK's logger, handed in by the SDK core.
 */
interface Logger {
    fun debug(message: String, fields: LoggerFields)

    fun error(message: String)
}
