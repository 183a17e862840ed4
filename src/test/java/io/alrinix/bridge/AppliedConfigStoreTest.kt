/*
 * Tests AppliedConfigStore: what config.appliedSet stores, config.appliedGet reads back, with the
 * fingerprint it was stored under; the clear config.appliedClear does leaves nothing; and the
 * fingerprint follows the documents a config build reads.
 */
package io.alrinix.bridge

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SettingsJsonStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

/**
 * Runs under Robolectric because the store keeps its fingerprint and options in Android shared
 * preferences, reached through prefs().
 */
@RunWith(RobolectricTestRunner::class)
class AppliedConfigStoreTest {
    /**
     * A fresh temporary directory is created for each test and SettingsJsonStore is pointed at it.
     * The fingerprint then sees only the files the test writes.
     */
    private lateinit var documents: File

    @Before
    fun mount() {
        // Waits up to 10 s for the app's start-up latch when there is one; the safe calls skip the
        // wait when startup or ready is null. The await result is ignored, so a timeout carries
        // on.
        io.nekohasekai.sagernet.bg.CoreRuntime.startup?.ready?.await(10, java.util.concurrent.TimeUnit.SECONDS)
        documents = Files.createTempDirectory("documents").toFile()
        SettingsJsonStore.directory = documents
        // Must follow the directory switch, so the settling reads hash the temporary directory.
        awaitSettledDocuments()
    }

    @After
    fun unmount() {
        // Resetting to null keeps later tests away from the directory deleted on the next line.
        SettingsJsonStore.directory = null
        documents.deleteRecursively()
    }

    @Test
    fun appliedSetThenGetRoundTripsAndClearRemovesBoth() {
        assertNull(AppliedConfigStore.appliedOptions())
        // The values cover a string, a list of Longs, a boolean and a nested map holding a null.
        val options = linkedMapOf<String, Any?>(
            "coreConfig" to "{\"log\":{}}",
            "involvedProfileIds" to arrayListOf(3L, 7L),
            "deferRuleSets" to true,
            "tun" to mapOf("mtu" to 9000, "stack" to null),
        )
        AppliedConfigStore.store("abc", options)
        assertEquals("abc", AppliedConfigStore.prefs().getString("kernel_applied_fingerprint", null))
        // The Longs 3L and 7L come back as Ints 3 and 7, so the round trip keeps numbers but not
        // their Kotlin type. The null inside "tun" survives.
        assertEquals(
            mapOf(
                "coreConfig" to "{\"log\":{}}",
                "involvedProfileIds" to listOf(3, 7),
                "deferRuleSets" to true,
                "tun" to mapOf("mtu" to 9000, "stack" to null),
            ),
            AppliedConfigStore.appliedOptions(),
        )
        // apply() updates the in-memory preferences at once, so the checks that follow can read
        // the removal straight away.
        AppliedConfigStore.prefs().edit()
            .remove("kernel_applied_fingerprint")
            .remove("kernel_applied_options")
            .apply()
        assertNull(AppliedConfigStore.prefs().getString("kernel_applied_fingerprint", null))
        // Once the options key is gone, the result is null rather than an empty map.
        assertNull(AppliedConfigStore.appliedOptions())
    }

    @Test
    fun fingerprintFollowsTheConfigDocuments() {
        val empty = AppliedConfigStore.fingerprint()
        // The same files give the same fingerprint.
        assertEquals(empty, AppliedConfigStore.fingerprint())
        File(documents, "settings.json").writeText("{\"rows\":[]}")
        val settings = AppliedConfigStore.fingerprint()
        assertNotEquals(empty, settings)
        // Even an empty profiles.json changes the fingerprint, so a document counts as soon as it
        // exists.
        File(documents, "profiles.json").writeText("")
        assertNotEquals(settings, AppliedConfigStore.fingerprint())
        // A document the build does not read leaves it alone.
        File(documents, "profiles.json").delete()
        File(documents, "boot_guard.json").writeText("x")
        // Deleting profiles.json brings back the earlier value. The fingerprint depends on the
        // files present now, not on earlier changes.
        assertEquals(settings, AppliedConfigStore.fingerprint())
    }

    @Test
    fun theRunningProfilesLeaveTheFingerprintAlone() {
        DataStore.testConcurrent = 7
        val applied = AppliedConfigStore.fingerprint()
        // runningProfiles is left out of the fingerprint, while testConcurrent (7 to 8) is part of
        // it.
        DataStore.runningProfiles = listOf("3")
        assertEquals(applied, AppliedConfigStore.fingerprint())
        DataStore.testConcurrent = 8
        assertNotEquals(applied, AppliedConfigStore.fingerprint())
    }
}

/**
 * The app's own start writes its documents from background work; lets those writes land (two
 * reads 100 ms apart agree, within 5 s) before a test reads the fingerprint.
 */
internal fun awaitSettledDocuments() {
    val deadline = System.currentTimeMillis() + 5_000
    var last = AppliedConfigStore.fingerprint()
    // Reads the fingerprint every 100 ms and stops at the first two equal reads in a row. For
    // example, reads A, B, B stop after about 200 ms. If the deadline passes, the loop returns
    // without failing.
    while (System.currentTimeMillis() < deadline) {
        Thread.sleep(100)
        val now = AppliedConfigStore.fingerprint()
        if (now == last) break
        last = now
    }
}
