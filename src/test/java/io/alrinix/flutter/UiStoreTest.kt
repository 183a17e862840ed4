/*
 * The UI store behind preferences.set, the IP-quality cache and data.applyBackupUi: a write under
 * "preferences" is what the backup reads under "value", and a backup's UI section restores only
 * the documents it carries.
 */
package io.alrinix.flutter

import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UiStoreTest {
    private val store = UiStore(RuntimeEnvironment.getApplication())

    @Test
    fun preferencesMergeAndBackupRestore() {
        store.updateMap("preferences") { it["x"] = 1; it["nested"] = mapOf("a" to listOf("b")) }
        store.updateMap("preferences") { it["y"] = "z" }
        val read = store.readMap("value")
        assertEquals(1, read["x"])
        assertEquals("z", read["y"])
        assertEquals(mapOf("a" to listOf("b")), read["nested"])

        val result = store.restore(mapOf("quality" to mapOf("1.2.3.4" to mapOf("score" to 5))))
        assertEquals(setOf("quality"), result.restored?.keys)
        assertEquals(mapOf("score" to 5), store.readMap("ipQuality")["1.2.3.4"])
        // Preferences were not in the backup, so they stay.
        assertEquals("z", store.readMap("preferences")["y"])
        assertNull(store.restore(null).restored)
    }
}
