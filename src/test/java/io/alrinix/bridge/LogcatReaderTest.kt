/*
 * Tests the logcat follower with a shell script standing in for logcat: a threadtime line becomes
 * a leveled entry in the first (reset) batch, an unparsable line is kept whole, and a clear (whose
 * `logcat -c` stand-in succeeds) empties the viewer with a reset batch and respawns the follow.
 * Robolectric, for android.os.Process.
 */
package io.alrinix.bridge

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LogcatReaderTest {

    @Test
    fun followsParsesAndClears() {
        val spawned = LinkedBlockingQueue<List<String>>()
        val reader = LogcatReader { command ->
            spawned.add(command)
            val script = if ("-c" in command) "exit 0" else
                "printf '05-14 10:22:01.123  812  830 W Proxy   : hello\\n--- beginning of main\\n'; exec sleep 30"
            ProcessBuilder("sh", "-c", script).start()
        }
        val batches = LinkedBlockingQueue<AlrinixLogcat.Batch>()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            reader.start(scope, "warn") { batches.add(it) }
            assertTrue(spawned.poll(5, TimeUnit.SECONDS)!!.last() == "*:W")
            var first = batches.poll(5, TimeUnit.SECONDS)!!
            // The reset batch may come out before the lines are read; the lines follow.
            while (first.entries.isEmpty()) first = batches.poll(5, TimeUnit.SECONDS)!!
            assertEquals(listOf("warn" to "Proxy: hello", "info" to "--- beginning of main"),
                first.entries.map { it.level to it.message })

            runBlocking { reader.clear() }
            val cleared = batches.poll(5, TimeUnit.SECONDS)!!
            assertTrue(cleared.reset)
            assertEquals(listOf("logcat", "-c"), spawned.poll(5, TimeUnit.SECONDS))
            // The follow killed by the clear is spawned again.
            assertTrue(spawned.poll(5, TimeUnit.SECONDS)!!.first() == "logcat")
        } finally {
            reader.stop()
            scope.cancel()
        }
    }
}
