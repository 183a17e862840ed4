/*
 * A test rule: a fresh documents folder mounted as SettingsJsonStore.directory for each test, with
 * the store's caches dropped on the way in and on the way out.
 */
package io.nekohasekai.sagernet.database

import org.junit.rules.TemporaryFolder
import java.io.File

class MountedDocuments : TemporaryFolder() {
    lateinit var dir: File
        private set

    override fun before() {
        super.before()
        dir = newFolder("documents")
        SettingsJsonStore.directory = dir
        dropCaches()
    }

    override fun after() {
        SettingsJsonStore.directory = null
        dropCaches()
        super.after()
    }

    /** Makes the next read go to the documents on disk. */
    fun dropCaches() = synchronized(SettingsJsonStore.lock) {
        SettingsJsonStore.settingsCache = null
        SettingsJsonStore.markersCache = null
    }
}
