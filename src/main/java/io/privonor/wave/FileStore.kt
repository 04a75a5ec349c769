package io.privonor.wave

import android.content.Context
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * A class that manages files stored under a parent directory inside the application's files directory.
 * Every operation is guarded by a lock and is reported to the logger when one is available.
 */
internal class FileStore(
    private val context: Context,
    private val parentDirectory: String
) {
    /**
     * Opening the stream creates or truncates the file, and it fails with FileNotFoundException if
     * the parent directory does not exist.
     */
    @Throws(FileNotFoundException::class)
    fun createOutputStream(file: File) = file.outputStream().buffered()

    fun resolveFile(parent: File, child: String): File {
        return File(parent, child)
    }

    fun toFile(path: String): File {
        return File(path)
    }

    private val lock = ReentrantLock()

    private val fileTag = AnalyticsTag(
        "File",
        LogTags.utilsTag
    )

    /**
     * Searches for a file by name within a specified sub-directory and returns its absolute path.
     * The operation is synchronized to ensure thread-safe access and includes monitoring.
     *
     * @param fileName The name of the file to locate.
     * @param subDirectory The relative path within the managed storage space where the file is expected.
     * @return The absolute path string if the file exists, or null if it's not found or an error occurs.
     */
    fun getFilePath(fileName: String, subDirectory: String): String? {
        // Only files that exist produce a path. A missing file and a failed lookup both yield
        // null, so callers cannot tell them apart.
        val findFilePath: () -> String? = {
            val basePath = getBasePath(subDirectory)
            val file = resolvePath(basePath, fileName)

            if (file.exists()) {
                file.absolutePath
            } else {
                null
            }
        }

        // Both branches return from the function, so the fallback after the elvis runs only when
        // no logger is set.
        ErrorReporter.logger?.run {
            val beforeMS = System.currentTimeMillis()
            message("Getting file path was started")
                .tag(LogTags.utilsTag)
                .tags(fileTag)
                .extras(mapOf("StartTime" to beforeMS))
                .log()

            // Exceptions thrown while checking the file are swallowed into null rather than
            // reaching the caller.
            val filePath = try {
                lock.withLock {
                    findFilePath()
                }
            } catch (ignored: Exception) {
                null
            }

            message("Getting file path was finished")
                .tag(LogTags.utilsTag)
                .tags(fileTag)
                .extras(
                    mapOf(
                        "StartTime" to beforeMS,
                        "TimeElapsedMS" to System.currentTimeMillis() - beforeMS,
                    )
                )
                .log()
            return filePath
        } ?: run {
            return try {
                lock.withLock {
                    findFilePath()
                }
            } catch (ignored: Exception) {
                null
            }
        }
    }

    /**
     * Reads the entire content of a file specified by its absolute path and returns it as a string.
     * The operation is synchronized and includes monitoring/analytics logging.
     *
     * @param path The absolute path to the file to be read.
     * @return A [Result] containing the file content as a [String] on success, or an [Exception] on failure.
     */
    fun readText(path: String): Result<String> {
        // Every exception is caught inside the lambda, so the locked call below never throws. A
        // missing file is a failure, not an empty string.
        val readFile: () -> Result<String> = {
            try {
                val file = toFile(path)
                if (file.exists()) {
                    // readText decodes as UTF-8.
                    Result.success(file.readText())
                } else {
                    Result.failure(Exception("File does not exist"))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

        ErrorReporter.logger?.run {
            val beforeMS = System.currentTimeMillis()

            message("Reading file was started")
                .tag(LogTags.utilsTag)
                .tags(fileTag)
                .extras(mapOf("StartTime" to beforeMS))
                .log()

            val result = lock.withLock {
                readFile()
            }

            message("Reading file was finished")
                .tag(LogTags.utilsTag)
                .tags(fileTag)
                .extras(
                    mapOf(
                        "StartTime" to beforeMS,
                        "TimeElapsedMS" to System.currentTimeMillis() - beforeMS,
                    )
                )
                .log()
            return result
        } ?: run {
            return lock.withLock {
                readFile()
            }
        }
    }

    /**
     * Deletes the file if it exists.
     *
     * @param path: path to the file that should be deleted.
     */
    fun deleteFile(path: String) {
        // This lambda takes the lock itself. A failed delete, or a false result from delete(), is
        // silently ignored.
        val clearFile = {
            lock.withLock {
                try {
                    val file = toFile(path)
                    if (file.exists()) {
                        file.delete()
                    }
                } catch (ignored: Exception) {
                }
            }
        }

        ErrorReporter.logger?.run {
            val beforeMS = System.currentTimeMillis()

            message("Removing file was started")
                .tag(LogTags.utilsTag)
                .tags(fileTag)
                .extras(mapOf("StartTime" to beforeMS))
                .log()

            clearFile()

            message("Removing file was finished")
                .tag(LogTags.utilsTag)
                .tags(fileTag)
                .extras(
                    mapOf(
                        "StartTime" to beforeMS,
                        "TimeElapsedMS" to System.currentTimeMillis() - beforeMS,
                    )
                )
                .log()
        } ?: run {
            clearFile()
        }
    }

    private fun getBasePath(directory: String): String {
        // Example: filesDir "/data/user/0/app/files", parentDirectory "wave" and directory "ads"
        // give ".../files/wave/ads".
        return "${context.filesDir.absolutePath}/${parentDirectory}/$directory"
    }

    fun resolvePath(parent: String, child: String): File {
        return File(parent, child)
    }

    /**
     * Processes the stream representing file content, copies its data to the local file store,
     * and performs proper cleanup of the stream (producer).
     */
    fun saveStream(inputStream: InputStream, fileName: String, subfolder: String): Result<String> {
        val writeFile: () -> Result<String> = writeFile@{
            var tempFile: File? = null

            try {
                val baseDir = toFile(getBasePath(subfolder))
                // Ensure base directory exists
                if (!baseDir.exists()) {
                    // mkdirs also creates any missing parents. It returns false on failure.
                    if (!baseDir.mkdirs()) {
                        inputStream.close()
                        return@writeFile Result.failure<String>(Exception("Failed to create file directory"))
                    }
                }

                val finalFile = resolveFile(baseDir, fileName)
                // The data is written to a temporary file that replaces the final name only once
                // the copy succeeds, so a failed copy keeps a file that existed before the call.
                tempFile = resolveFile(baseDir, "$fileName.tmp")

                // Closing the buffered wrapper also closes the caller's stream, whether or not the
                // copy succeeds.
                inputStream.buffered().use { input ->
                    createOutputStream(tempFile).use { output ->
                        input.copyTo(output)
                    }
                }
                if (!tempFile.renameTo(finalFile)) throw IOException("Failed to rename $tempFile")

                Result.success(finalFile.absolutePath)
            } catch (e: Exception) {
                try {
                    if (tempFile?.exists() == true) tempFile.delete() // cleanup
                } catch (ignored: Exception) {
                }
                Result.failure(e)
            }
        }

        ErrorReporter.logger?.run {
            val beforeMS = System.currentTimeMillis()

            message("Writing to file was started")
                .tag(LogTags.utilsTag)
                .tags(fileTag)
                .extras(mapOf("StartTime" to beforeMS))
                .log()

            // The lock is held for the whole copy, so reads, lookups and deletes wait until the
            // write finishes.
            val result = lock.withLock {
                writeFile()
            }

            message("Writing to file was finished")
                .tag(LogTags.utilsTag)
                .tags(fileTag)
                .extras(
                    mapOf(
                        "StartTime" to beforeMS,
                        "TimeElapsedMS" to System.currentTimeMillis() - beforeMS,
                    )
                )
                .log()
            return result
        } ?: run {
            return lock.withLock {
                writeFile()
            }
        }
    }
}
