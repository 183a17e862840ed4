/*
 * Tests the crash path: each crash leaves a record in files/crashes that crashes.list shows and
 * crashes.read returns (a traversal name is refused); the first two crashes within 60 s relaunch
 * BlankActivity with sendLog, the third halts instead, also when each crash ended its process and a
 * new one took the counters up; BlankActivity with sendLog writes
 * cache/log/throne-log-*.txt, whose logcat section holds the app's own log lines. Robolectric.
 */
package io.nekohasekai.sagernet.utils

import io.alrinix.bridge.AlrinixCommands
import io.flutter.plugin.common.MethodCall
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ui.BlankActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CrashHandlerTest {

    @Test
    fun recordsRelaunchesTwiceThenHalts() {
        val halts = mutableListOf<Int>()
        CrashHandler.halt = java.util.function.IntConsumer { halts += it }
        CrashHandler.restarts.set(0L)
        repeat(3) { CrashHandler.INSTANCE.uncaughtException(Thread.currentThread(), IllegalStateException("boom $it")) }

        assertEquals(listOf(1), halts)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(BlankActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("sendLog", false))

        val list = AlrinixCommands.crashesList()
        assertEquals(3, list.size)
        val content = AlrinixCommands.crashRead(MethodCall("crashes.read", mapOf("name" to list[0]["name"])))["content"] as String
        assertTrue("boom" in content)
        val refused = runCatching { AlrinixCommands.crashRead(MethodCall("crashes.read", mapOf("name" to "../x"))) }
        assertTrue(refused.exceptionOrNull() is SecurityException)
    }

    @Test
    fun aCrashLoopAcrossRelaunchedProcessesHalts() {
        val halts = mutableListOf<Int>()
        CrashHandler.halt = java.util.function.IntConsumer { halts += it }
        repeat(3) {
            // A new process: nothing counted in memory, only what the last crash saved.
            CrashHandler.restarts.set(0L)
            CrashHandler.lastRestart.set(0L)
            CrashHandler.load()
            CrashHandler.INSTANCE.uncaughtException(Thread.currentThread(), IllegalStateException("boom $it"))
        }
        assertEquals(listOf(1), halts)
    }

    @Test
    fun blankActivityWritesTheLogExport() {
        android.util.Log.i("CrashHandlerTest", "before the export")
        val intent = android.content.Intent(app, BlankActivity::class.java).putExtra("sendLog", true)
        val activity = Robolectric.buildActivity(BlankActivity::class.java, intent).setup().get()
        val deadline = System.currentTimeMillis() + 10_000
        val dir = File(app.cacheDir, "log")
        // The activity finishes once the export is written whole.
        while (!activity.isFinishing && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        val export = dir.listFiles()!!.single()
        assertTrue(export.name.matches(Regex("throne-log-\\d{8}-\\d{6}\\.txt")))
        assertTrue(export.readText().substringAfter("===== logcat").contains(" I CrashHandlerTest: before the export"))
    }
}
