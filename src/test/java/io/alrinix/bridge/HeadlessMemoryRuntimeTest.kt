/*
 * The UI counts as visible only with a screen of the app on top, not with a foreground
 * service alone; a headless release hands the trim callbacks TRIM_MEMORY_BACKGROUND.
 */
package io.alrinix.bridge

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Application
import android.content.ComponentCallbacks2
import android.os.Process
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HeadlessMemoryRuntimeTest {
    /**
     * Replaces the shadow ActivityManager's process list with a single entry for this process at
     * the given importance. The pid and uid of the current process let uiVisible find that entry.
     */
    private fun importance(value: Int) {
        val app = RuntimeEnvironment.getApplication()
        val info = RunningAppProcessInfo(app.packageName, Process.myPid(), null).apply {
            uid = Process.myUid()
            importance = value
        }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(info))
    }

    @Test
    fun visibleOnlyWithAScreenOnTop() {
        // A foreground service alone does not count as visible; only IMPORTANCE_FOREGROUND does.
        importance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE)
        assertFalse(HeadlessMemoryRuntime.uiVisible)
        importance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
        assertTrue(HeadlessMemoryRuntime.uiVisible)
    }

    @Test
    fun releaseTrimsForTheBackground() {
        val levels = mutableListOf<Int>()
        val trim: (Int) -> Unit = { levels.add(it) }
        // Registers a recording callback. The finally block removes it even if release() throws,
        // so it cannot leak into other tests.
        AlrinixMemory.trims.add(trim)
        try {
            HeadlessMemoryRuntime.release()
        } finally {
            AlrinixMemory.trims.remove(trim)
        }
        // Expects exactly one trim call, at the background level.
        assertEquals(listOf(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND), levels)
    }
}
