/*
 * Checks FileStore rooted at filesDir/wave. saveStream writes into a subdirectory, closes the
 * input and returns a Result holding the absolute path. getFilePath gives null once the file is
 * gone, and readText fails with a message. When ErrorReporter.logger is set, each operation logs
 * start and finish lines under the "Wave" tag. The logger is global, so @After clears it and each
 * test starts without one.
 */
package io.privonor.wave

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = FileStore(context, "wave")

    @After
    fun unsetLogger() {
        ErrorReporter.logger = null
    }

    private fun saveReadAndDelete() {
        var closed = false
        // close is overridden to prove that saveStream closes the stream it was given.
        val input = object : ByteArrayInputStream("creative".toByteArray()) {
            override fun close() { closed = true }
        }
        val path = store.saveStream(input, "ad.html", "ads").getOrThrow()
        assertTrue(closed)
        // Files are laid out as filesDir/wave/<directory>/<name>.
        assertEquals(File(context.filesDir, "wave/ads/ad.html").absolutePath, path)
        assertEquals(path, store.getFilePath("ad.html", "ads"))
        assertEquals("creative", store.readText(path).getOrThrow())

        store.deleteFile(path)
        assertFalse(File(path).exists())
        assertNull(store.getFilePath("ad.html", "ads"))
        // Reading a deleted file gives a failed Result with a message instead of throwing.
        assertEquals("File does not exist", store.readText(path).exceptionOrNull()!!.message)
    }

    @Test
    fun savesReadsAndDeletesFilesWithoutALogger() {
        saveReadAndDelete()
        // With no logger set, nothing is logged under the "Wave" tag.
        assertTrue(ShadowLog.getLogsForTag("Wave").isEmpty())
    }

    @Test
    fun reportsEachOperationToTheLogger() {
        ErrorReporter.logger = ErrorReporter.Logger()
        saveReadAndDelete()
        val messages = ShadowLog.getLogsForTag("Wave").map { it.msg }
        for (operation in listOf("Writing to file", "Getting file path", "Reading file", "Removing file")) {
            // Start lines carry the bracketed tags "[Utils, Utils/File]", and finish lines include
            // TimeElapsedMS.
            assertTrue(operation, messages.any { it.startsWith("$operation was started [Utils, Utils/File]") })
            assertTrue(operation, messages.any { it.startsWith("$operation was finished") && "TimeElapsedMS" in it })
        }
    }

    @Test
    fun aDirectoryThatCannotBeMadeIsAFailure() {
        // A regular file named "wave" blocks creating the directory, so saveStream returns a
        // failed Result instead of throwing, and nothing can be found afterwards.
        File(context.filesDir, "wave").writeText("a file where the directory should be")
        val result = store.saveStream(ByteArrayInputStream(ByteArray(1)), "ad.html", "ads")
        assertEquals("Failed to create file directory", result.exceptionOrNull()!!.message)
        assertNull(store.getFilePath("ad.html", "ads"))
    }
}
