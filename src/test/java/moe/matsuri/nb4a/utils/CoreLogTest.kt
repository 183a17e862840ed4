/*
 * Tests the core log through its users: a write that would pass the size limit moves core.log to
 * core.log.prev and starts a new file; the log viewer's feed reads a written line back as an
 * entry with its level, and after AlrinixLogs.clear the next batch carries reset with no entries;
 * a UI note lands as "[lifecycle] text". Robolectric (files directory of the app).
 */
package moe.matsuri.nb4a.utils

import io.alrinix.bridge.AlrinixCommands
import io.alrinix.bridge.AlrinixLogs
import io.flutter.plugin.common.MethodCall
import io.nekohasekai.sagernet.database.DataStore
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreLogTest {

    /** CoreLog outlives the app between tests of one run: drop a stream open on an earlier files directory. */
    @Before
    fun dropStaleStream() {
        CoreLog.stream?.close()
        CoreLog.stream = null
    }

    @Test
    fun rotatesToPreviousFileAtTheLimit() {
        DataStore.logBufSize = 64 // KiB, the smallest limit
        val line = "x".repeat(1000)
        repeat(70) { CoreLog.write(line) }
        assertTrue(CoreLog.getPreviousFile().length() > 60L * 1024)
        assertTrue(CoreLog.getFile().length() < 10L * 1024)
    }

    @Test
    fun viewerFeedFollowsWritesAndClear() = runBlocking {
        val batches = kotlinx.coroutines.channels.Channel<Map<String, Any?>>(16)
        val job = launch { AlrinixLogs.follow { batches.trySend(it) } }
        AlrinixCommands.logNote(MethodCall("log.note", mapOf("text" to "x")))
        CoreLog.write("[Error] boom")
        val seen = withTimeout(10_000) {
            var entries = emptyList<Map<*, *>>()
            while (entries.size < 2) entries = entries + (batches.receive()["entries"] as List<Map<*, *>>)
            entries
        }
        assertEquals(listOf("info" to "[lifecycle] x", "error" to "[Error] boom"),
            seen.map { it["level"] to it["message"] })

        AlrinixLogs.clear()
        val after = withTimeout(10_000) { batches.receive() }
        assertTrue(after["reset"] as Boolean)
        assertTrue((after["entries"] as List<*>).isEmpty())
        assertFalse(CoreLog.getPreviousFile().exists())
        job.cancel()
    }
}
