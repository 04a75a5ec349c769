/*
 * Adds column readers to Cursor that return null for a NULL value, plus the 1/0 flag encoding used
 * when writing.
 */
package io.belriza.storage

import android.database.Cursor

/**
 * Column reads by name. A NULL value gives null; a column the cursor lacks throws.
 */
internal fun Cursor.getIntOrNull(column: String): Int? = getOrNull(column, Cursor::getInt)

internal fun Cursor.getLongOrNull(column: String): Long? = getOrNull(column, Cursor::getLong)

internal fun Cursor.getStringOrNull(column: String): String? = getOrNull(column, Cursor::getString)

private inline fun <T> Cursor.getOrNull(column: String, read: Cursor.(Int) -> T): T? =
    getColumnIndexOrThrow(column).let { if (isNull(it)) null else read(it) }

/**
 * Flags are stored as 1 and 0.
 */
internal fun Boolean.toInt(): Int = if (this) 1 else 0
