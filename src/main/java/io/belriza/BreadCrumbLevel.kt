/*
 * Only two levels exist, and DEBUG is declared first, so comparing by declaration order puts ERROR
 * above DEBUG.
 */
package io.belriza

/**
 * The levels of the logger's messages.
 */
internal enum class BreadCrumbLevel {
    DEBUG,
    ERROR
}
