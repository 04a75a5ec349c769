/*
 * Exercises AttributionEntity and DatabaseCorruptionHandler against a real SQLite file under
 * Robolectric. An entity can be built from a map of columns or by reading the attribution table.
 * toContentValues writes it, and reading it back must give an equal entity. The corruption handler
 * must close the database, delete its file and log the path.
 */
package io.belriza.attribution

import android.database.sqlite.SQLiteDatabase
import org.robolectric.RuntimeEnvironment
import io.belriza.ColumnNames
import io.belriza.RecordingLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AttributionStorageTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * The parent directory must exist before openOrCreateDatabase can create the file. The table
     * comes from DbSchema's create statement.
     */
    private fun openDatabase(name: String): SQLiteDatabase {
        val file = context.getDatabasePath(name).apply { parentFile!!.mkdirs() }
        return SQLiteDatabase.openOrCreateDatabase(file, null).apply { execSQL(DbSchema.CREATE_ATTRIBUTION_TABLE) }
    }

    @Test
    fun aWrittenRowReadsBackThroughTheDatabaseConstructor() {
        val db = openDatabase("attribution.db")
        // Reading an empty table gives an entity with null fields and no identity, rather than
        // throwing.
        val empty = AttributionEntity(db)
        assertNull(empty.userId)
        assertNull(empty.createdAt)
        assertFalse(empty.hasIdentity())

        val entity = AttributionEntity(
            mutableMapOf(
                ColumnNames.isCreateFinished to true,
                ColumnNames.version to 3,
                ColumnNames.installId to "install-1",
                ColumnNames.campaignName to "spring",
                ColumnNames.isCampaignOrganic to false,
                ColumnNames.channelIncent to true,
                ColumnNames.createdAt to 1_700_000_000_000L,
                ColumnNames.redownload to false,
                ColumnNames.isIntegrityTokenSent to 1,
            )
        )
        // Booleans in the map come out as 1 or 0, and the int 1 passed for isIntegrityTokenSent is
        // also accepted.
        assertEquals(1, entity.isCreateFinished)
        assertEquals(0, entity.isCampaignOrganic)
        assertEquals(1, entity.channelIncent)
        assertEquals(0, entity.redownload)
        // This filled entity reports an identity where the empty one did not.
        assertTrue(entity.hasIdentity())

        db.insert(DbSchema.ATTRIBUTION_TABLE, null, entity.toContentValues())
        // Equality after insert and read shows that every field survives the trip through
        // ContentValues and the table.
        assertEquals(entity, AttributionEntity(db))
        db.close()
    }

    @Test
    fun corruptionHandlerClosesAndDeletesTheDatabase() {
        val db = openDatabase("corrupt.db")
        val logger = RecordingLogger()
        DatabaseCorruptionHandler(logger).onCorruption(db)
        assertFalse(db.isOpen)
        assertFalse(File(db.path).exists())
        // The single error message is "Database corrupted: " followed by the database path.
        assertEquals(listOf("Database corrupted: ${db.path}"), logger.errors)
    }
}
