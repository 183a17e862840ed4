/*
 * The full app restart (app.restart, triggerFullRestart): the launcher activity is started in a
 * fresh task, and the process kills itself only after a delay that lets the caller's reply leave.
 */
package io.nekohasekai.sagernet.ktx

import android.app.Application
import android.content.Intent
import android.os.Process
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowProcess
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FullRestartTest {
    @Test
    fun restartStartsTheLauncherInANewTaskThenKillsTheProcess() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(triggerFullRestart(app))

        val started = shadowOf(app).nextStartedActivity
        assertEquals("io.nekohasekai.sagernet.ui.MainActivity", started.component?.className)
        assertTrue((started.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
        // The reply still has time to leave: nothing is killed at once.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }
}
