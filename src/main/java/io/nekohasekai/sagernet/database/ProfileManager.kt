/*
 * Reads, adds, updates and deletes stored proxy profiles. Reads go through SecureBox and writes go
 * through DartProfileWriter. After a write, either the registered listeners are notified or the
 * affected group is reloaded. Single adds and edits notify listeners, while batch adds and batch
 * deletes only post a group reload, so listeners never see those rows one by one. Speed and
 * latency results take a separate path that persists only the measurement fields.
 */
package io.nekohasekai.sagernet.database

import io.alrinix.bridge.DartProfileWriter
import io.alrinix.bridge.ProfilesDocumentOwnerUnavailable
import io.alrinix.bridge.SecureBox
import io.nekohasekai.sagernet.ktx.Logs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

object ProfileManager {

    interface Listener {
        suspend fun onAdd(profile: ProxyEntity)
        suspend fun onUpdated(profile: ProxyEntity)
        suspend fun onRemoved(groupId: Long, profileId: Long)
    }

    /**
     * notify reads this list under synchronized(listeners), so changes made under the same lock
     * never appear halfway through a dispatch.
     */
    val listeners = ArrayList<Listener>()

    fun getProfiles(ids: List<Long>): List<ProxyEntity> {
        if (ids.isEmpty()) return emptyList()
        return SecureBox.profiles(ids)
    }

    fun getProfile(profileId: Long): ProxyEntity? {
        // Ids of zero or below mean no profile and never reach SecureBox.
        if (profileId <= 0) {
            return null
        }
        return SecureBox.profile(profileId)
    }

    /** The profiles of group [groupId] in their stored order. */
    fun members(groupId: Long): List<ProxyEntity> = SecureBox.members(groupId)

    /** The profiles a test of group [groupId] runs over: all of its members, in order. */
    fun getActiveProfilesInGroup(groupId: Long): List<ProxyEntity> = members(groupId)

    /**
     * The profiles the running service's config uses (its outbound and the members a chain or
     * selector pulls in, as the last start recorded them); null while the service is stopped.
     */
    fun getActiveProfiles(): List<ProxyEntity>? {
        if (!DataStore.serviceState.started) return null
        val ids = DataStore.runningProfiles.mapNotNull { it.trim().toLongOrNull() }
        return SecureBox.profiles(ids.ifEmpty { listOf(DataStore.currentProfile) })
    }

    suspend fun addStoredProfile(
        type: String,
        name: String,
        outboundJson: String,
        groupId: Long = 0L,
    ): ProxyEntity {
        // A non-positive groupId falls back to the current group from GroupRepo.
        val gid = if (groupId > 0) groupId else GroupRepo.currentId()
        val profile = ProxyEntity(gid, type, name, outboundJson)
        DartProfileWriter.addProfiles(gid, listOf(profile))
        notify { onAdd(profile) }
        // Repositioning is queued only after every listener has handled onAdd.
        GroupSort.repositionLater(mapOf(gid to listOf(profile.id)), SortInput.MEMBERSHIP)
        return profile
    }

    data class StoredRow(val type: String, val name: String?, val outboundJson: String)

    suspend fun addStoredProfileBatch(rows: ArrayList<StoredRow>, groupId: Long): List<ProxyEntity> {
        if (rows.isEmpty()) return emptyList()
        val gid = if (groupId > 0) groupId else GroupRepo.currentId()
        val batch = rows.map { ProxyEntity(gid, it.type, it.name, it.outboundJson) }
        /**
         * The returned ids come from the list the writer hands back, not from the input batch.
         */
        val persisted = DartProfileWriter.addProfiles(gid, batch)
        /**
         * One group reload stands in for per-row onAdd callbacks.
         */
        GroupRepo.postReload(gid)
        GroupSort.repositionLater(mapOf(gid to persisted.map { it.id }), SortInput.MEMBERSHIP)
        return persisted
    }

    // Runs the callback on a snapshot of the registered listeners.
    suspend fun notify(what: suspend Listener.() -> Unit) {
        // The callbacks run outside the lock, so a listener may register or unregister during
        // dispatch without affecting this pass.
        synchronized(listeners) { listeners.toList() }.forEach { it.what() }
    }

    fun runningProfileId(): Long {
        if (!DataStore.serviceState.started) return 0L
        return DataStore.currentProfile
    }

    // Result of batchDeleteProfiles: the ids actually removed (empty when the
    // native writer failed).
    class DeleteOutcome(val deleted: List<Long>)

    suspend fun batchDeleteProfiles(ids: ArrayList<Long>): DeleteOutcome {
        /**
         * For example, with ids [5, 5, 7] and profile 7 running, stableIds is [5, 7] and only 5 is
         * sent to the writer.
         */
        val stableIds = ids.distinct()
        if (stableIds.isEmpty()) return DeleteOutcome(emptyList())
        val deleteIds = stableIds.toMutableList()
        // The running profile is never deleted.
        val runningId = runningProfileId()
        if (runningId > 0 && deleteIds.contains(runningId)) {
            deleteIds.remove(runningId)
        }

        var persisted = false
        val deletedIds = ArrayList<Long>()
        val affectedGroupIds = HashSet<Long>()
        var optimisticEntity: ProxyEntity? = null
        try {
            // Ids and groups are read before the write, because the rows are gone afterwards.
            val entities = SecureBox.profiles(deleteIds)
            deletedIds.addAll(entities.map { it.id })
            affectedGroupIds.addAll(entities.map { it.groupId })
            DartProfileWriter.deleteProfiles(deleteIds)
            persisted = true
        } catch (e: Exception) {
            Logs.w(e)
            // Groups collected before a failed write are still reloaded below, while the outcome
            // reports nothing deleted.
            deletedIds.clear()
        }
        /**
         * The selection is cleared only for ids this call actually removed.
         */
        if (DataStore.selectedProxy in deletedIds) {
            DataStore.selectedProxy = 0L
        }
        affectedGroupIds.forEach { GroupRepo.postReload(it) }
        val removed = deletedIds.toHashSet()
        val skipped = stableIds.filter { it !in removed }
        if (optimisticEntity != null && persisted) {
            optimisticEntity.id in removed
        }
        return DeleteOutcome(deletedIds)
    }

    suspend fun deleteProfile(groupId: Long, profileId: Long) {
        // An unknown id returns quietly, without writing or notifying.
        SecureBox.profile(profileId) ?: return
        DartProfileWriter.deleteProfiles(listOf(profileId))
        if (DataStore.selectedProxy == profileId) {
            DataStore.selectedProxy = 0L
        }
        notify { onRemoved(groupId, profileId) }
    }

    suspend fun postUpdate(profileId: Long) {
        // Listeners get a fresh read from storage, not a caller's copy.
        getProfile(profileId)?.let { notify { onUpdated(it) } }
    }

    suspend fun updateProfile(profile: ProxyEntity) {
        DartProfileWriter.updateProfiles(listOf(profile))
        notify { onUpdated(profile) }
    }

    fun saveSpeedTestResult(
        profileId: Long,
        dlSpeed: String,
        ulSpeed: String,
        latency: Int,
        testCountry: String,
        testError: String,
    ): ProxyEntity? {
        val profile = getProfile(profileId) ?: return null
        if (testError.isEmpty()) {
            profile.dlSpeed = dlSpeed
            profile.ulSpeed = ulSpeed
            // An existing positive latency is kept. For example, a stored 120 with a new 80 stays
            // 120, while a stored 0 with a new 80 records 80.
            if (profile.latency <= 0 && latency > 0) {
                profile.recordLatency(latency)
            }
            if (testCountry.isNotEmpty()) {
                profile.testCountry = testCountry
            }
            profile.testError = null
        } else {
            profile.dlSpeed = "N/A"
            profile.ulSpeed = "N/A"
            // On failure, latency -1 marks the profile as failed and the speeds read "N/A".
            profile.recordLatency(-1)
            profile.testCountry = null
            profile.testError = testError
        }
        saveTestResult(profile)
        return profile
    }

    fun saveTestResult(profile: ProxyEntity) {
        val fields = mapOf(
            "latency" to profile.latency,
            "latency_at" to profile.latencyAt,
            "dl_speed" to profile.dlSpeed,
            "ul_speed" to profile.ulSpeed,
            "test_country" to profile.testCountry,
            "ip_out" to profile.ipOut,
            "test_error" to profile.testError,
        )
        try {
            // This blocks the calling thread until the IO dispatcher finishes the save.
            runBlocking(Dispatchers.IO) {
                DartProfileWriter.patchProfiles(mapOf(profile.id to fields))
            }
        } catch (e: ProfilesDocumentOwnerUnavailable) {
            Logs.w("test result for profile ${profile.id} was not persisted: ${e.message}")
            // The exception is logged and then rethrown, so saveSpeedTestResult fails too rather
            // than returning an unsaved profile.
            throw e
        }
    }

}
