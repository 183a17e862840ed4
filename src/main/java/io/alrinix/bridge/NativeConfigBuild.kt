/*
 * Turns the profile selection chosen by ConfigPrepare.prepare into a built core config on the IO
 * dispatcher, and returns null at every refusal. build checks the prepared map and refuses while a
 * UI document writer is attached. It then calls writeSelection, which takes a sibling ".lock"
 * file, reads the existing profile_selection.json and decides whether writeLedgerPayload must
 * replace it. Only after the selection is persisted does build wait briefly for a dispatched
 * CoreRuntime startup and send a configBuild request through Core.runAction. parseBuiltConfig
 * checks the answer's data, and the result is cached in AppliedConfigStore and wrapped by
 * AlrinixProfiles.from under one fingerprint.
 */
package io.alrinix.bridge

import io.alrinix.core.Core
import io.nekohasekai.sagernet.bg.CoreRuntime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import io.nekohasekai.sagernet.ktx.Logs
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.io.readText
import kotlin.text.toLongOrNull

/**
 * The Android-native config build.
 *
 * `config.prepare` decides which profile is in force. This object persists that
 * selection to `profile_selection.json` and then crosses `configBuild`.
 *
 * Success answers an accepted start (AlrinixProfiles.from). Every refusal answers null.
 *
 * ### Ordering and the refusal surface
 *
 *  1. UI writer attached → refuse, before the lock.
 *  2. Inside the document lock, re-check the UI writer, then read the document:
 *     a ledger that already holds the resolved selection, or one written after
 *     this build started, is left in place.
 *  3. Otherwise write the resolved selection atomically. A write failure refuses.
 *  4. Cross `configBuild` once any in-flight startup dispatch is ready.
 */
internal object NativeConfigBuild {
    // A profile_selection.json at another version reads as "no ledger".
    private const val LEDGER_VERSION = 1

    // How long after this build started a document write still counts as a newer
    // UI selection.
    private const val LEDGER_VS_INTENT_SKEW_MS = 60000L

    /**
     * Parsed configBuild data: coreConfig is never empty once parseBuiltConfig returns it, and
     * deferRuleSets is null when the answer carried no boolean for it.
     */
    private data class BuiltConfig(
        val coreConfig: String,
        val involvedProfileIds: ArrayList<Long>,
        val deferRuleSets: Boolean?,
    )

    /**
     * A ledger read back from disk, built only when version matches LEDGER_VERSION, selected > 0,
     * group >= 0 and updatedAt > 0.
     */
    private data class SelectionState(
        val selected: Long,
        val group: Long,
        val updatedAt: Long,
    )

    /**
     * Attempt the native open. Returns the served wire or null for every reason
     * the native build is refused.
     */
    internal suspend fun build(): AcceptedStart? = withContext(Dispatchers.IO) {
        /**
         * Any failure to load the library returns null before prepare runs or any file is touched.
         */
        if (runCatching { System.loadLibrary("throne") }.isFailure) {
            Logs.w("nativeConfig: libthrone is unavailable")
            return@withContext null
        }

        /**
         * Taken before prepare, so writeSelection treats a document stamped at or after this
         * moment, and less than 60000 ms later, as newer than this resolution.
         */
        val nextStartedAtMs = System.currentTimeMillis()

        // 1. The decider: one resolution, one answer.
        val prepared = runCatching { ConfigPrepare.prepare() }.getOrElse { error ->
            Logs.w("nativeConfig: config.prepare failed: ${error.javaClass.simpleName}")
            return@withContext null
        }
        val documentsDir = prepared["documentsDir"] as? String
        /**
         * A missing or non-numeric id falls back to 0, which the check below refuses.
         */
        val selectedProfileId = (prepared["selectedProfileId"] as? Number)?.toLong() ?: 0L
        /**
         * A missing group also becomes 0, which passes the check below, so only an explicitly
         * negative group is refused.
         */
        val currentGroup = (prepared["currentGroupId"] as? Number)?.toLong() ?: 0L

        if (documentsDir.isNullOrEmpty() || selectedProfileId <= 0L || currentGroup < 0L) {
            Logs.w("nativeConfig: config.prepare answered no usable selection")
            return@withContext null
        }

        /**
         * Only a real Boolean true enables deferral; a string "true" or the number 1 reads as
         * false.
         */
        val deferRuleSets = prepared["deferRuleSets"] == true

        // 2. While a UI document writer is attached, the document is not written
        //    from here.
        if (DartProfileWriter.attached()) {
            Logs.w(
                "nativeConfig: a UI document owner is attached; " +
                    "refusing the headless selection write",
            )
            return@withContext null
        }

        // 3. The single guarded write (it re-checks writer attachment under the lock).
        val wrote = writeSelection(
            path = File(documentsDir, "profile_selection.json"),
            selectedProfileId = selectedProfileId,
            currentGroupId = currentGroup,
            nextStartedAtMs = nextStartedAtMs,
        )
        /**
         * false covers both a refusal inside the lock and a failed atomic write.
         */
        if (!wrote) {
            Logs.w("nativeConfig: could not persist the prepared selection")
            return@withContext null
        }

        // 4. Build with the same request id the startup path uses.
        val fingerprint = AppliedConfigStore.fingerprint()
        /**
         * Serialises to
         * {"id":"native-boot","method":"configBuild","data":{"deferRuleSets":<bool>}}.
         */
        val request = JSONObject()
            .put("id", "native-boot")
            .put("method", "configBuild")
            .put("data", JSONObject().put("deferRuleSets", deferRuleSets))
            .toString()
        // Wait for a dispatched startup to become ready, but never on the startup
        // thread itself, which would wait on its own work.
        CoreRuntime.startup?.let { startup ->
            if (startup.startupThread.get() != true) {
                // Read under startup.lock; when nothing was dispatched, the build goes ahead
                // without waiting.
                val dispatched = synchronized(startup.lock) { startup.dispatched }
                if (dispatched) {
                    try {
                        // The wait is capped at 10000 ms and its result is ignored, so a startup
                        // that is not ready by then does not stop the build.
                        startup.ready.await(10000L, TimeUnit.MILLISECONDS)
                    } catch (interrupted: InterruptedException) {
                        // Restores the interrupt flag for callers further up; the build still
                        // continues to the crossing.
                        Thread.currentThread().interrupt()
                    }
                }
            }
        }
        /**
         * Any Throwable from the crossing, errors included, returns null.
         */
        val answer = try {
            Core.runAction(request)
        } catch (error: Throwable) {
            Logs.w("nativeConfig: configBuild crossing failed: ${error.javaClass.simpleName}")
            return@withContext null
        }
        /**
         * An answer that is not JSON leaves envelope null and is reported below as no usable
         * config.
         */
        val envelope = try {
            JSONObject(answer)
        } catch (error: Throwable) {
            null
        }
        /**
         * Only code 0 is accepted, and a missing code defaults to -1. For example,
         * {"code":0,"data":{...}} is parsed, while {"code":2} yields null.
         */
        val built = if (envelope != null && envelope.optInt("code", -1) == 0) {
            parseBuiltConfig(envelope.opt("data"))
        } else {
            null
        }
        if (built == null) {
            Logs.w("nativeConfig: configBuild returned no usable config")
            return@withContext null
        }

        // Cache under the fingerprint taken before the build and serve the wire.
        val storedDefer = built.deferRuleSets ?: deferRuleSets
        /**
         * storedDefer prefers the answer's own deferRuleSets and falls back to the requested value
         * only when the answer carried none.
         */
        val fields = linkedMapOf<String, Any?>(
            "coreConfig" to built.coreConfig,
            "involvedProfileIds" to built.involvedProfileIds,
            "deferRuleSets" to storedDefer,
        )
        AppliedConfigStore.store(fingerprint, fields)
        AlrinixProfiles.from(fingerprint, fields)
    }

    /**
     * Persist the resolved selection under the document's lock file. A ledger that
     * already matches, or a newer one, is left in place. Returns false on a refusal
     * or a failed write.
     */
    private fun writeSelection(
        path: File,
        selectedProfileId: Long,
        currentGroupId: Long,
        nextStartedAtMs: Long,
    ): Boolean {
        // updatedAt is stamped before the lock wait, so it can precede the actual write by up to
        // about 5 s.
        val payload = JSONObject()
            .put("version", LEDGER_VERSION)
            .put("selectedProfileId", selectedProfileId)
            .put("currentGroupId", currentGroupId)
            .put("updatedAt", System.currentTimeMillis())
            .toString()

        // A UI owner may attach while this write waits for the lock, so the owner
        // is re-read once inside it.
        val headlessWrite: () -> Boolean = headless@{
            if (DartProfileWriter.attached()) {
                Logs.w(
                    "nativeConfig: a UI document owner attached inside the selection " +
                        "lock; refusing the headless write",
                )
                return@headless false
            }
            // Read whatever landed in the document first; an unreadable or ill-typed
            // document counts as absent.
            val raw = if (path.isFile) {
                // A read failure or invalid JSON gives null, the same as a missing file.
                runCatching { JSONObject(path.readText(Charsets.UTF_8)) }.getOrNull()
            } else {
                null
            }
            val ledger = raw?.let {
                // Each default fails the validity test (version 0, selected 0, group -1, updatedAt
                // 0), so any missing field discards the whole ledger and a fresh write follows.
                val version = it.optInt("version", 0)
                val selected = it.optLong("selectedProfileId", 0L)
                val group = it.optLong("currentGroupId", -1L)
                val updatedAt = it.optLong("updatedAt", 0L)
                if (version == LEDGER_VERSION && selected > 0 && group >= 0 && updatedAt > 0) {
                    SelectionState(
                        selected = selected,
                        group = group,
                        updatedAt = updatedAt,
                    )
                } else {
                    null
                }
            }
            if (ledger != null) {
                val chosenMatches = ledger.selected == selectedProfileId &&
                    ledger.group == currentGroupId
                // Ledger time minus build start. Example: the build starts at 1,000,000 and the
                // ledger says 1,030,000, so skew is 30,000, inside [0, 60000), and the ledger is
                // kept. A ledger at 999,000 gives -1,000 and one at 1,060,000 gives 60,000; both
                // are rewritten.
                val skew = ledger.updatedAt - nextStartedAtMs
                val withinLedgerWindow = skew in 0 until LEDGER_VS_INTENT_SKEW_MS
                // A match is checked first, so a matching ledger of any age returns true without
                // writing and its updatedAt is not refreshed.
                if (chosenMatches) {
                    // Converged: the ledger already says what the resolution chose.
                    true
                } else if (withinLedgerWindow) {
                    // The document was written after this build started: this
                    // resolution is the stale one — leave the fresher selection in place.
                    Logs.i(
                        "nativeConfig: the document holds a newer UI selection; " +
                            "leaving it in place",
                    )
                    // Returns true, so build still crosses configBuild even though the disk holds
                    // a different selection from the one resolved here.
                    true
                } else {
                    // The ledger predates this build, or sits 60000 ms or more after its start, so
                    // the resolved selection overwrites it.
                    writeLedgerPayload(path, payload)
                }
            } else {
                writeLedgerPayload(path, payload)
            }
        }

        // Take "<path>.lock"; if it can't be created or isn't free within 5s, the
        // write goes ahead without it.
        val lockFile = File("${path.path}.lock")
        // True only when this call created the lock file, so the finally block deletes only its
        // own lock.
        var locked = false
        try {
            val parent = lockFile.parentFile
            // When the parent directory cannot be created, the write runs without a lock.
            if (parent != null && !parent.isDirectory && !parent.mkdirs()) {
                return headlessWrite()
            }
            val deadline = System.currentTimeMillis() + 5000L
            while (true) {
                try {
                    // createNewFile returns true only for the caller that created the file; false
                    // means another holder has it, so the loop retries.
                    if (lockFile.createNewFile()) {
                        locked = true
                        break
                    }
                } catch (error: IOException) {
                    // An IOException with no lock file present means the lock cannot be made at
                    // all, so the write runs unlocked; if the file exists, the loop keeps
                    // retrying.
                    if (!lockFile.exists()) {
                        return headlessWrite()
                    }
                }
                // Runs after every failed attempt, before the deadline check.
                SelectionDocumentLock.reapIfStale(lockFile)
                if (System.currentTimeMillis() >= deadline) {
                    // After 5000 ms of failed attempts the write runs without the lock.
                    return headlessWrite()
                }
                SelectionDocumentLock.sleep(10L)
            }
        } catch (error: IOException) {
            // An IOException from the setup above also falls back to an unlocked write.
            return headlessWrite()
        }
        try {
            // headlessWrite runs once under the lock, and the finally block removes the lock even
            // if it throws.
            return headlessWrite()
        } finally {
            if (locked) {
                try {
                    // The result of delete and any Throwable it raises are both ignored.
                    lockFile.delete()
                } catch (error: Throwable) {
                }
            }
        }
    }

    /**
     * Any Throwable from DocumentAtomicWrite.writePayload maps to false, which build turns into a
     * refusal.
     */
    private fun writeLedgerPayload(
        path: File,
        payload: String,
    ): Boolean {
        return try {
            DocumentAtomicWrite.writePayload(path, payload)
            true
        } catch (error: Throwable) {
            false
        }
    }

    /**
     * Returns null for data of any other type, for a string that does not parse, or for a missing
     * or empty coreConfig.
     */
    private fun parseBuiltConfig(data: Any?): BuiltConfig? {
        // The data member may arrive as a JSONObject or as its serialized form.
        val dict = when (data) {
            is JSONObject -> data
            is String -> runCatching { JSONObject(data) }.getOrNull()
            else -> null
        } ?: return null
        val coreConfig = dict.optString("coreConfig", "")
        // A missing coreConfig reads as "" through the default and is refused here.
        if (coreConfig.isEmpty()) return null
        val involved = ArrayList<Long>()
        // A missing array leaves the list empty and is not a refusal. Numbers are truncated with
        // toLong, numeric strings are parsed and anything else is skipped, so [3, "7", "x", true]
        // gives [3, 7].
        dict.optJSONArray("involvedProfileIds")?.let { array ->
            for (index in 0 until array.length()) {
                when (val element = array.opt(index)) {
                    is Number -> involved.add(element.toLong())
                    is String -> element.toLongOrNull()?.let(involved::add)
                    else -> {}
                }
            }
        }
        // A non-Boolean value becomes null, so build falls back to the deferRuleSets it requested.
        val defer = dict.opt("deferRuleSets") as? Boolean
        return BuiltConfig(coreConfig, involved, defer)
    }

}
