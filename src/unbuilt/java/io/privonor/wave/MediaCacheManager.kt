/*
 * Downloads media files into a "media" directory, reuses files already saved there, and ages them
 * out after seven days. download does the lookup, the HTTP fetch and the save on the IO executor,
 * then records the path and hands the result to callbacks on the CPU executor. The recorded data
 * is a set of paths plus one save-time entry per path in the preference store. clearExpiredFiles
 * reads that state, at most once per calendar day, to delete files older than seven days and drop
 * their entries.
 */
package io.privonor.wave

import android.text.format.DateUtils
import android.webkit.URLUtil
import io.privonor.wave.Analytics.LogCategory
import io.privonor.wave.threading.cpuExecutor
import io.privonor.wave.threading.ioExecutor
import java.io.IOException

internal class MediaCacheManager(
    private val httpCall: HttpCall,
    private val fileUtils: FileStore,
    private val sharedPref: PreferenceStore
) {

    fun download(url: String, onSuccess: (String) -> Unit, onFailure: (Exception) -> Unit) {
        ioExecutor {
            // The name is guessed from the URL alone, so two URLs that yield the same name share
            // one cached file.
            val fileName = URLUtil.guessFileName(url, null, null)
            val cachedFilePath = fileUtils.getFilePath(
                fileName = fileName,
                directory = MEDIA_DIRECTORY,
            )
            // A non-null path means the file is already stored; re-marking it overwrites its
            // timestamp, which restarts its seven-day expiry.
            if (cachedFilePath != null) {
                cpuExecutor {
                    markDownloaded(cachedFilePath)
                    onSuccess.invoke(cachedFilePath)
                }
                return@ioExecutor
            }
            try {
                httpCall.execute(url = url, headers = mapOf("Accept-Encoding" to "gzip")).also { response ->
                    if (!response.isSuccessful) {
                        cpuExecutor { onFailure.invoke(IOException("Unsuccessful response code received: ${response.code}")) }
                        return@ioExecutor
                    }
                    // Only a reported length of 0 is rejected here; an unknown length (-1) goes on
                    // to saving.
                    if (response.body == null || response.body?.contentLength() == 0L) {
                        cpuExecutor { onFailure.invoke(IOException("Empty response body was received: $url")) }
                        return@ioExecutor
                    }
                    response.body!!.byteStream().use { stream ->
                        val result = fileUtils.saveStream(stream, fileName, MEDIA_DIRECTORY)
                        // A failed save reports only onFailure, and a successful one reports only
                        // onSuccess, so each download ends in exactly one callback.
                        result.exceptionOrNull()?.let { throwable ->
                            cpuExecutor { onFailure.invoke(IOException("Error trying to write persist response", throwable)) }
                        }
                        if (result.isSuccess) {
                            val filePath = result.getOrThrow()
                            cpuExecutor {
                                markDownloaded(filePath)
                                onSuccess.invoke(filePath)
                            }
                        }
                    }
                }
            } catch (ex: Exception) {
                // Any exception from the request, from reading the body or from saving is passed
                // to onFailure on the CPU executor.
                cpuExecutor { onFailure.invoke(ex) }
            }
        }
    }

    fun deleteCachedFile(path: String) {
        ioExecutor {
            fileUtils.deleteFile(path)
        }
    }

    /**
     * Stores the save time under the path itself as the key and adds the path to the tracked set.
     * The set is copied before adding, and it is written back only when the path was new.
     */
    private fun markDownloaded(path: String) {
        val downloadedFiles = sharedPref.get(
            key = "io.privonor.wave.DOWNLOADED_FILES",
            defaultValue = setOf<String>()
        ).toMutableSet()
        sharedPref.put(path, TimeProvider.now())
        if (downloadedFiles.add(path)) {
            sharedPref.put("io.privonor.wave.DOWNLOADED_FILES", downloadedFiles)
        }
    }

    fun clearExpiredFiles() {
        Analytics.debug(
            LogCategory.Init, LogCategory.Cache, "Checking cache for expiry triggered"
        )
        // When no check has ever been stored, -1 is not today, so the scan goes ahead.
        val previousCheckTime = sharedPref.get(
            "io.privonor.wave.MEDIA_CACHE_CHECKED_TIMESTAMP", -1L
        )
        if (DateUtils.isToday(previousCheckTime)) {
            Analytics.debug(
                LogCategory.Init, LogCategory.Cache, "Check was already done for this day", "LastCheckTime" to previousCheckTime
            )
            return
        }
        // The check time is saved before the scan, so any later call on the same day returns
        // early.
        sharedPref.put("io.privonor.wave.MEDIA_CACHE_CHECKED_TIMESTAMP", TimeProvider.now())
        val downloadedFiles = sharedPref.get("io.privonor.wave.DOWNLOADED_FILES", setOf<String>())
        if (downloadedFiles.isEmpty()) {
            return
        }
        val updatedSet = downloadedFiles.toMutableSet()
        Analytics.debug(LogCategory.Init, LogCategory.Cache, "Checking expiry of cached files", LogKey.Count to updatedSet.size)
        // For each expired path, the file is deleted asynchronously and its timestamp entry is
        // removed.
        updatedSet.removeAll {
            val expired = isExpired(it)
            if (expired) {
                Analytics.info(LogCategory.Init, LogCategory.Cache, "Removing cached file", "Path" to it, "CacheTime" to sharedPref.get(it, TimeProvider.now()))
                ioExecutor {
                    fileUtils.deleteFile(it)
                }
                sharedPref.remove(it)
            }
            expired
        }
        // The set is rewritten only if at least one path was dropped.
        if (updatedSet.size != downloadedFiles.size) {
            sharedPref.put("io.privonor.wave.DOWNLOADED_FILES", updatedSet)
        }
    }

    private fun isExpired(path: String): Boolean {
        // A path with no stored time defaults to now, giving about 0 elapsed, so it never expires.
        // A file saved 8 days ago gives 691,200,000 ms, which is more than 604,800,000, so it is
        // expired.
        val downloadedAt = sharedPref.get(path, TimeProvider.now())
        val timeElapsedSinceDownload = TimeProvider.now() - downloadedAt
        // 7 days in milliseconds
        return timeElapsedSinceDownload > 604_800_000L
    }

    companion object {
        private const val MEDIA_DIRECTORY = "media"
    }
}
