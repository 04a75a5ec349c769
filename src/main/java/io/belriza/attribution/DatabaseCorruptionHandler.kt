/*
 * On a corruption report, logs the database's path, closes the connection, then deletes the file
 * at that path; a null database is ignored.
 */
package io.belriza.attribution

import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import io.belriza.Logger
import java.io.File

internal class DatabaseCorruptionHandler(private val consoleLogger: Logger) : DatabaseErrorHandler {

    override fun onCorruption(dbObj: SQLiteDatabase?) {
        dbObj?.let {
            consoleLogger.error("Database corrupted: ${dbObj.path}")
            dbObj.close()
            File(dbObj.path).delete()
        }
    }

}
