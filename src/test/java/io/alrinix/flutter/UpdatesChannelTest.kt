/*
 * Tests config.check, updates.install and the automatic update check as the UI calls them, on the
 * io.alrinix/box channel of a started AlrinixActivity: the first problem of a configuration is
 * named, turning automatic checks on and off schedules and cancels the daily check, and a file
 * outside the update directory is refused before any check or install starts (no request leaves
 * the process).
 */
package io.alrinix.flutter

import androidx.work.WorkInfo
import androidx.work.WorkManager
import io.flutter.plugin.common.MethodChannel
import io.nekohasekai.sagernet.update.UpdateChecker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UpdatesChannelTest {
    private fun call(method: String, arguments: Any?): Pair<String?, String?> {
        val activity = Robolectric.buildActivity(AlrinixActivity::class.java).setup().get()
        val box = MethodChannel(activity.flutterEngine!!.dartExecutor.dartSide, "io.alrinix/box")
        var reply: Pair<String?, String?>? = null
        box.invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = null to result?.toString() }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = errorCode to errorMessage }
            override fun notImplemented() { reply = "notImplemented" to null }
        })
        idleUntil { reply != null }
        return reply!!
    }

    private fun idleUntil(done: () -> Boolean): Boolean {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (!done() && System.nanoTime() < deadline) ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        return done()
    }

    @Test
    fun configCheckNamesTheFirstUnknownKey() {
        val (code, message) = call("config.check", mapOf("content" to "{\"name\":5,\"dns\":1}"))
        assertEquals("failed", code)
        assertTrue(message!!, message.startsWith("\"dns\" is not part of the configuration"))
    }

    @Test
    fun automaticChecksScheduleTheDailyCheckAndTurningThemOffCancelsIt() {
        val work = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        val state = { work.getWorkInfosForUniqueWork(UpdateChecker.WORK_NAME).get().singleOrNull()?.state }
        call("settings.set", mapOf("key" to "updateCheckAuto", "value" to true))
        assertTrue(idleUntil { state() == WorkInfo.State.ENQUEUED })
        call("settings.set", mapOf("key" to "updateCheckAuto", "value" to false))
        assertTrue(idleUntil { state() == WorkInfo.State.CANCELLED })
    }

    @Test
    fun installRefusesAFileOutsideTheUpdateDirectory() {
        val (code, message) = call("updates.install", mapOf("path" to "/sdcard/x.apk"))
        assertEquals("failed", code)
        assertEquals("the update file is outside the update directory", message)
    }
}
