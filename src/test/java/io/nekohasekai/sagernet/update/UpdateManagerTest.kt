/*
 * Tests how an install ends in UpdateManager: a failure (from the installer's status or the install
 * call) records the message and drops the mark that would resume the service after an update.
 */
package io.nekohasekai.sagernet.update

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SettingsJsonStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UpdateManagerTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun mount() {
        SettingsJsonStore.directory = folder.newFolder("documents")
    }

    @After
    fun unmount() {
        SettingsJsonStore.directory = null
        UpdateManager._state.value = UpdateManager.State.Idle
    }

    @Test
    fun aFailedInstallRecordsItsMessageAndResumesNothing() {
        val (release, version) = UpdateChecker.newest(
            """[{"tag_name":"v9.0.0","assets":[]}]""", Semver.parse("4.19.0")!!, false)!!
        val offer = UpdateChecker.offerOf(release, version, null, emptyList())
        DataStore.resumeAfterUpdate = 7L
        UpdateManager._state.value = UpdateManager.State.Installing(offer)
        UpdateManager.fail(offer, "INSTALL_FAILED_UPDATE_INCOMPATIBLE")
        assertEquals(0L, DataStore.resumeAfterUpdate)
        assertEquals("INSTALL_FAILED_UPDATE_INCOMPATIBLE", (UpdateManager._state.value as UpdateManager.State.Failed).message)
    }
}
