/*
 * Turns profile entities and groups into plain maps and sends them to a Dart-side owner over a
 * Flutter method channel, which applies them to the profiles document and assigns real ids. Every
 * public write goes through applyDocument, which builds one payload, passes it to callOwner, and
 * turns the reply into a WriteResult. callOwner waits for an owner to attach if needed, retries
 * while the Dart handler is not yet installed, and hands each request to call. call posts the
 * request to the main thread and records a failure callback in pending, so drainPending can fail
 * every in-flight request at once when the owner goes away.
 */
package io.alrinix.bridge

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.document.json.JsonObject
import io.nekohasekai.sagernet.document.json.write
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Write gateway for the profiles document. The Dart owner allocates profile and group ids;
 * writes are sent to it over the attached method channel.
 */
object DartProfileWriter {

    /**
     * Reply to one applyDocument call: the cursors are 0 when the reply omits them, and the two
     * maps go from the temporary negative ids sent in the payload to the ids the owner assigned.
     */
    data class WriteResult(
        val nextProfileId: Long,
        val nextGroupId: Long,
        val profileIds: Map<Long, Long>,
        val groupIds: Map<Long, Long>,
    )

    /**
     * A null value means no owner is attached; callOwner then waits up to ownerElectionTimeoutMs
     * for one to appear.
     */
    @Volatile
    var channel: MethodChannel? = null

    @Volatile
    var role: Int = 1

    @Volatile
    var uiMessenger: BinaryMessenger? = null

    /**
     * Failure callbacks of requests that are still in flight; each one removes itself once its
     * request completes, so whatever drainPending finds belongs to a waiter that has not finished.
     */
    val pending: MutableSet<(Throwable) -> Unit> =
        Collections.newSetFromMap(ConcurrentHashMap<(Throwable) -> Unit, Boolean>())

    /**
     * Source of the envelope "id"; the first request carries 1.
     */
    val nextId = AtomicInteger()

    /**
     * Shared by callOwner and writableAfterElection as the longest wait for an owner before a
     * write is given up.
     */
    @Volatile
    var ownerElectionTimeoutMs: Long = 2_000L

    /**
     * This and postToMain are replaceable vars; call uses both to decide whether to send inline or
     * post to the main looper.
     */
    @Volatile
    var isMainThread: () -> Boolean =
        { Looper.myLooper() == Looper.getMainLooper() }

    @Volatile
    var postToMain: (Runnable) -> Unit = { Handler(Looper.getMainLooper()).post(it) }

    /** Whether the Dart owner is attached. */
    @JvmStatic
    fun attached(): Boolean = channel != null

    /** Owner lost: fail outstanding waiters fast instead of riding out the 60s timeout. */
    @JvmStatic
    fun drainPending(message: String) {
        // The set is copied and cleared in one synchronized block, and the callbacks run after the
        // block ends, so resuming the coroutines happens without the monitor held.
        val snapshot: List<(Throwable) -> Unit>
        synchronized(pending) {
            snapshot = pending.toList()
            pending.clear()
        }
        snapshot.forEach { it(IllegalStateException(message)) }
    }

    @JvmStatic
    fun groupRow(group: ProxyGroup): Map<String, Any?> = buildMap {
        put("id", group.id)
        put("archive", group.archive)
        put("skip_auto_update", group.skipAutoUpdate)
        put("name", group.name)
        put("url", group.url)
        put("info", group.info)
        put("sub_last_update", group.subLastUpdate)
        put("front_proxy_id", group.frontProxyId)
        put("landing_proxy_id", group.landingProxyId)
        put("column_width_json", group.columnWidthJson)
        put("scroll_last_profile", group.scrollLastProfile)
        put("auto_clear_unavailable", group.autoClearUnavailable)
        put("test_sort_by", group.testSortBy)
        put("traffic_sort_by", group.trafficSortBy)
        put("test_items_to_show", group.testItemsToShow)
        put("type_sort_by", group.typeSortBy)
        put("sub_options_json", group.subOptions.toJsonString())
        val meta = group.subMetadata
        // The metadata object is always written, even when it stays empty because meta.valid is
        // false.
        val metaJson = JsonObject()
        // Only valid metadata is written; empty or non-positive fields are left out.
        if (meta.valid) {
            metaJson.set(true, "valid")
            metaJson.set(meta.hasQuota, "has_quota")
            if (meta.upload > 0L) metaJson.set(meta.upload, "upload")
            if (meta.download > 0L) metaJson.set(meta.download, "download")
            if (meta.total > 0L) metaJson.set(meta.total, "total")
            if (meta.expire > 0L) metaJson.set(meta.expire, "expire")
            if (meta.title.isNotEmpty()) metaJson.set(meta.title, "title")
            if (meta.webUrl.isNotEmpty()) metaJson.set(meta.webUrl, "web_url")
            if (meta.supportUrl.isNotEmpty()) metaJson.set(meta.supportUrl, "support_url")
            if (meta.announce.isNotEmpty()) metaJson.set(meta.announce, "announce")
            if (meta.serverInterval > 0) metaJson.set(meta.serverInterval, "server_interval")
        }
        put("sub_metadata_json", write(metaJson))
        put("sort_method", group.sortMethod)
        put("sort_descending", group.sortDescending)
        put("display_order", group.displayOrder)
        put("route_id", group.routeId)
        put("import_sub_route", group.importSubRoute)
        // The "single" key appears only when the flag is set, so a row without it stands for
        // false.
        if (group.single) put("single", true)
    }

    /** Reads an id remapping; keys may arrive as numbers or numeric strings. */
    @JvmStatic
    fun idMap(value: Any?): Map<Long, Long> {
        if (value !is Map<*, *>) return emptyMap()
        val ids = HashMap<Long, Long>()
        for ((k, v) in value) {
            // For example {"-2": 57, -1: 56, "x": 9, -3: "a"} becomes {-2=57, -1=56}: "x" has no
            // numeric key and "a" is not a Number, so both entries are skipped.
            val key = (k as? Number)?.toLong() ?: k.toString().toLongOrNull() ?: continue
            val id = (v as? Number)?.toLong() ?: continue
            ids[key] = id
        }
        return ids
    }

    @JvmStatic
    fun profileRow(profile: ProxyEntity): Map<String, Any?> = profile.run {
        mapOf(
            "id" to id,
            "type" to type,
            "name" to name,
            "gid" to groupId,
            "user_order" to userOrder,
            "latency" to latency,
            "latency_at" to latencyAt,
            "dl_speed" to dlSpeed,
            "ul_speed" to ulSpeed,
            "test_country" to testCountry,
            "ip_out" to ipOut,
            "outbound_json" to outboundJson,
            "traffic_dl" to rx,
            "traffic_up" to tx,
            "test_error" to testError,
        )
    }

    suspend fun addGroups(groups: List<ProxyGroup>): List<ProxyGroup> {
        if (groups.isEmpty()) return groups
        // The ids are saved first because the loop below overwrites them; every exit path except
        // success puts them back.
        val originalIds = groups.map { it.id }
        // Rows go out with temporary negative ids; the owner returns the allocated ones.
        val rows = ArrayList<Map<String, Any?>>(groups.size)
        // Three groups go out as ids -1, -2 and -3; if the reply's groupIds is {-1: 10, -2: 11,
        // -3: 12}, the groups end up with ids 10, 11 and 12.
        var tempId = -1L
        for (group in groups) {
            group.id = tempId
            rows.add(groupRow(group))
            tempId--
        }
        val result = try {
            applyDocument(groups = rows, allocateIds = true)
        } catch (e: Throwable) {
            // On any failure, cancellation and the owner's timeout included, the ids are restored
            // and the failure goes on to the caller, since nothing was written.
            groups.forEachIndexed { index, group -> group.id = originalIds[index] }
            throw e
        }
        if (result == null) {
            groups.forEachIndexed { index, group -> group.id = originalIds[index] }
            throw ProfilesDocumentOwnerUnavailable("profiles document write returned no ack")
        }
        // A temporary id missing from the reply is left in place, so that group keeps its negative
        // id.
        for (group in groups) {
            result.groupIds[group.id]?.let { group.id = it }
        }
        return groups
    }

    suspend fun addProfiles(groupId: Long, profiles: List<ProxyEntity>): List<ProxyEntity> {
        if (profiles.isEmpty()) return profiles
        // The owner must be attached or elected before the group's member list is read and the ids
        // are changed.
        if (!writableAfterElection()) {
            throw ProfilesDocumentOwnerUnavailable("profiles document owner is unavailable: addProfiles")
        }
        val members = SecureBox.memberIds(groupId)
        val originalIds = profiles.map { it.id }
        // Rows go out with temporary negative ids, appended after the group's current members.
        val rows = ArrayList<Map<String, Any?>>(profiles.size)
        var tempId = -1L
        profiles.forEachIndexed { index, profile ->
            profile.id = tempId
            profile.groupId = groupId
            // With 4 existing members, three new profiles get userOrder 4, 5 and 6, which places
            // them after the current members.
            profile.userOrder = (members.size + index).toLong()
            rows.add(profileRow(profile))
            tempId--
        }
        val result = try {
            applyDocument(profiles = rows, allocateIds = true)
        } catch (e: Throwable) {
            profiles.forEachIndexed { index, profile -> profile.id = originalIds[index] }
            throw e
        }
        if (result == null) {
            profiles.forEachIndexed { index, profile -> profile.id = originalIds[index] }
            throw ProfilesDocumentOwnerUnavailable("profiles document write returned no ack")
        }
        for (profile in profiles) {
            // Same remapping as addGroups, but read from profileIds; the groupId and userOrder set
            // above stay on the entities even when the write fails.
            result.profileIds[profile.id]?.let { profile.id = it }
        }
        return profiles
    }

    suspend fun addTraffic(deltas: Map<Long, Pair<Long, Long>>) {
        // An empty delta map causes no call to the owner at all.
        if (deltas.isNotEmpty()) {
            applyDocument(trafficDeltas = deltas)
        }
    }

    /**
     * Apply mutations through the Dart owner. The response carries the allocator cursors
     * and the ids assigned to rows sent with temporary ids.
     */
    suspend fun applyDocument(
        profiles: List<Map<String, Any?>> = emptyList(),
        groups: List<Map<String, Any?>> = emptyList(),
        deleteProfileIds: Collection<Long> = emptyList(),
        deleteGroupIds: Collection<Long> = emptyList(),
        profilePatches: Map<Long, Map<String, Any?>> = emptyMap(),
        groupPatches: Map<Long, Map<String, Any?>> = emptyMap(),
        allocateIds: Boolean = false,
        reorderGroupId: Long? = null,
        reorderProfileIds: Collection<Long>? = null,
        trafficDeltas: Map<Long, Pair<Long, Long>> = emptyMap(),
    ): WriteResult? {
        // Every payload carries these six keys even when they are empty; the optional keys below
        // are added only when they have content.
        val payload = hashMapOf<String, Any?>(
            "replaceAll" to false,
            "profiles" to profiles,
            "groups" to groups,
            "deleteProfileIds" to deleteProfileIds.toList(),
            "deleteGroupIds" to deleteGroupIds.toList(),
            "allocateIds" to allocateIds,
        )
        // Patch maps are sent with string keys, e.g. 42L becomes "42", which is why idMap also
        // accepts numeric string keys on the way back.
        if (profilePatches.isNotEmpty()) payload["profilePatches"] = profilePatches
            .mapKeys { it.key.toString() }
        if (groupPatches.isNotEmpty()) payload["groupPatches"] = groupPatches
            .mapKeys { it.key.toString() }
        // A reorder is sent only when both the group id and the id list are given; either one
        // alone is dropped without notice.
        if (reorderGroupId != null && reorderProfileIds != null) {
            payload["reorderGroupId"] = reorderGroupId
            payload["reorderProfileIds"] = reorderProfileIds.toList()
        }
        // Each delta pair becomes a two-element list, e.g. 7 to (100, 200) is sent as "7": [100,
        // 200].
        if (trafficDeltas.isNotEmpty()) payload["trafficDeltas"] = trafficDeltas
            .mapValues { listOf(it.value.first, it.value.second) }
        val response = callOwner("applyDocument", payload, required = true) as? Map<*, *>
            ?: throw ProfilesDocumentOwnerUnavailable(
                "profiles document write returned no ack: applyDocument"
            )
        // A reply that is not a map has already thrown above, so any WriteResult returned here is
        // built from a map reply.
        return WriteResult(
            nextProfileId = (response["nextProfileId"] as? Number)?.toLong() ?: 0L,
            nextGroupId = (response["nextGroupId"] as? Number)?.toLong() ?: 0L,
            profileIds = idMap(response["profileIds"]),
            groupIds = idMap(response["groupIds"]),
        )
    }

    suspend fun callOwner(method: String, arguments: Map<String, Any?>, required: Boolean): Any? {
        // The channel is read once into a local, so the request goes to the owner seen at this
        // moment even if the field changes later.
        var owner = channel
        if (owner == null) {
            ensureOwner(ownerElectionTimeoutMs)
            owner = channel
        }
        // With required false, a missing owner yields null instead of an exception.
        val ch = owner ?: if (required) {
            throw ProfilesDocumentOwnerUnavailable("profiles document owner is unavailable: $method")
        } else {
            return null
        }
        var attempts = 0
        while (true) {
            try {
                // Each attempt has a 60-second limit, and every successful reply clears
                // SecureBox.cached under its lock before the result is returned.
                val result = withTimeout(60_000L) { call(ch, method, arguments) }
                synchronized(SecureBox.cacheLock) {
                    SecureBox.cached = null
                }
                return result
            } catch (e: IllegalStateException) {
                // The Dart handler may not be installed yet; retry a few times before giving up.
                val message = e.message
                // Only the "handler is not installed" failure is retried: at most 5 attempts with
                // 100 ms between them, so the fifth such failure is rethrown, as is any other
                // message or a null one.
                if (message == null || !message.contains("handler is not installed") || ++attempts >= 5) {
                    throw e
                }
                delay(100L)
            }
        }
    }

    /**
     * Sends one request to the Dart owner on the main thread. The gate lets only the first
     * of reply, failure or cancellation complete the call.
     */
    private suspend fun call(ch: MethodChannel, method: String, arguments: Map<String, Any?>): Any? =
        suspendCancellableCoroutine { cont ->
            val envelope = mapOf(
                "id" to nextId.incrementAndGet(),
                "method" to method,
                "arguments" to arguments,
            )
            // Reply, error, notImplemented, a send failure, drainPending and cancellation all call
            // claim, and only the caller that gets true may resume or release.
            val gate = ReplyGate()
            // The lambda cannot refer to itself while it is being defined, so it finds its own
            // reference through this one-slot array when removing itself from pending.
            val failHolder = arrayOfNulls<(Throwable) -> Unit>(1)
            val fail: (Throwable) -> Unit = { error ->
                if (gate.claim()) {
                    pending.remove(failHolder[0])
                    cont.resumeWithException(error)
                }
            }
            failHolder[0] = fail
            pending.add(fail)
            // A cancelled call that has not completed yet only leaves pending; the coroutine
            // machinery finishes the continuation itself.
            cont.invokeOnCancellation {
                if (gate.claim()) pending.remove(fail)
            }
            val send = Runnable {
                // When the coroutine was cancelled before the main thread ran this, nothing is
                // sent and the entry is released.
                if (!cont.isActive) {
                    if (gate.claim()) pending.remove(fail)
                    return@Runnable
                }
                // The owner may have been replaced between the choice in callOwner and this send;
                // the old channel is then not used.
                if (channel !== ch) {
                    fail(IllegalStateException("profiles_doc owner changed"))
                    return@Runnable
                }
                // A synchronous throw from invokeMethod becomes a failed call instead of escaping
                // the main-thread runnable.
                val sendFailure = runCatching {
                    ch.invokeMethod("document", envelope, object : MethodChannel.Result {
                        override fun success(value: Any?) {
                            if (!gate.claim()) return
                            pending.remove(fail)
                            cont.resume(value)
                        }

                        override fun error(code: String, message: String?, details: Any?) {
                            if (!gate.claim()) return
                            pending.remove(fail)
                            cont.resumeWithException(
                                IllegalStateException("profiles_doc.$method: $code ${message ?: ""}")
                            )
                        }

                        override fun notImplemented() {
                            if (!gate.claim()) return
                            pending.remove(fail)
                            cont.resumeWithException(
                                IllegalStateException("profiles_doc handler is not installed")
                            )
                        }
                    })
                }.exceptionOrNull()
                if (sendFailure != null && gate.claim()) {
                    pending.remove(fail)
                    cont.resumeWithException(sendFailure)
                }
            }
            // Flutter channel calls must be made on the platform (main) thread, so from any other
            // thread the send is posted there.
            if (isMainThread()) {
                send.run()
            } else {
                postToMain(send)
            }
        }

    /**
     * Like the other helpers below, this skips the owner call when there is nothing to send.
     */
    suspend fun deleteGroups(ids: List<Long>) {
        if (ids.isNotEmpty()) {
            applyDocument(deleteGroupIds = ids)
        }
    }

    suspend fun deleteProfiles(ids: List<Long>) {
        if (ids.isNotEmpty()) {
            applyDocument(deleteProfileIds = ids)
        }
    }

    /** Waits up to [timeoutMs] for the Dart owner to attach. */
    suspend fun ensureOwner(timeoutMs: Long): Boolean {
        // Polls every 25 ms and also returns true when the owner attaches late; with 2000 ms that
        // is at most about 80 checks before false.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            if (channel != null) return true
            if (System.currentTimeMillis() >= deadline) return false
            delay(25L)
        }
    }

    suspend fun patchProfiles(patches: Map<Long, Map<String, Any?>>) {
        if (patches.isNotEmpty()) {
            applyDocument(profilePatches = patches)
        }
    }

    /**
     * No empty check here: an empty id list is still sent, and the reorder keys are included
     * because both arguments are non-null.
     */
    suspend fun reorderGroup(groupId: Long, profileIds: List<Long>) {
        applyDocument(reorderGroupId = groupId, reorderProfileIds = profileIds)
    }

    suspend fun updateGroups(groups: List<ProxyGroup>) {
        if (groups.isNotEmpty()) {
            // Rows keep their existing ids and allocateIds stays false, so the reply is not used.
            applyDocument(groups = groups.map { groupRow(it) })
        }
    }

    suspend fun updateProfiles(profiles: List<ProxyEntity>) {
        if (profiles.isNotEmpty()) {
            applyDocument(profiles = profiles.map { profileRow(it) })
        }
    }

    /**
     * True when an owner is attached now or attaches within ownerElectionTimeoutMs.
     */
    suspend fun writableAfterElection(): Boolean {
        if (channel != null) return true
        ensureOwner(ownerElectionTimeoutMs)
        return channel != null
    }
}
