package io.belriza.storage

import android.database.Cursor

/**
 * Column reads by name. A NULL value gives null; a column the cursor lacks throws.
 */
internal fun Cursor.getIntOrNull(column: String): Int? =
    getColumnIndexOrThrow(column).let { if (isNull(it)) null else getInt(it) }

internal fun Cursor.getLongOrNull(column: String): Long? =
    getColumnIndexOrThrow(column).let { if (isNull(it)) null else getLong(it) }

internal fun Cursor.getStringOrNull(column: String): String? =
    getColumnIndexOrThrow(column).let { if (isNull(it)) null else getString(it) }

/**
 * Flags are stored as 1 and 0.
 */
internal fun Boolean.toInt(): Int = if (this) 1 else 0
