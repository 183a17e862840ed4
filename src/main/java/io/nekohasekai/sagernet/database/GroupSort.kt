/*
 * Orders the profiles of a group and writes the order through DartProfileWriter. sortProfiles sorts
 * a whole group once, by the action given. repositionLater queues profiles whose position may have
 * gone stale (new members, edited configs, new test results or traffic) and a worker on
 * Dispatchers.IO moves just those profiles to their place, in groups whose stored sort method
 * draws on the changed input; a group without a stored method keeps its manual order. drain runs
 * the queue to its end and returns once it is empty. The rules themselves live in GroupSortOrder;
 * keyOf turns a stored profile into its SortKey.
 */
package io.nekohasekai.sagernet.database

import io.alrinix.bridge.DartProfileWriter
import io.alrinix.bridge.SecureBox
import io.nekohasekai.sagernet.document.json.parseObjectOrNull
import io.nekohasekai.sagernet.ktx.Logs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.EnumSet

object GroupSort {

    /** What is queued for one group: the profiles to move and the inputs that changed. */
    private class Pending(val ids: MutableSet<Long> = LinkedHashSet(), val inputs: EnumSet<SortInput> = EnumSet.noneOf(SortInput::class.java))

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Guards [pending] and [scheduled]. */
    private val lock = Any()

    private val pending = LinkedHashMap<Long, Pending>()

    /**
     * True from launching a worker until a drain finds the queue empty, under the same lock, so an
     * entry queued while a drain is finishing always gets a worker of its own.
     */
    private var scheduled = false

    /** One drain at a time, so two passes never write the same group's order concurrently. */
    private val draining = Mutex()

    /** The criteria of [action] applied to [group], with the group's stored sub-criteria. */
    fun order(group: ProxyGroup, action: GroupSortAction) = GroupSortOrder(
        action,
        group.testSortBy,
        group.trafficSortBy,
        group.typeSortBy,
    ) { SettingsRegistry.SKIP_CERT.getValue() as Boolean }

    /**
     * Builds one comparable key per entity from the criteria fixed in [order]. A null entity
     * gives a missing key, which less always places last.
     */
    fun keyOf(order: GroupSortOrder, entity: ProxyEntity?): SortKey {
        val method = order.method
        val skipCert = order.skipCert
        if (entity == null) {
            return SortKey(missing = true)
        }
        if (method == GroupSortMethod.BY_TYPE) {
            return SortKey(text = StoredProfile.label(entity.type, entity.outboundJson))
        }
        if (method == GroupSortMethod.BY_NAME) {
            return SortKey(text = entity.name ?: "")
        }
        if (method == GroupSortMethod.BY_ADDRESS) {
            return SortKey(text = StoredProfile.displayAddress(entity.type, entity.outboundJson))
        }
        if (method == GroupSortMethod.BY_SECURITY) {
            val type = entity.type
            val outboundJson = entity.outboundJson
            var security: StoredProfile.Security
            // A full security check runs only for a known type whose outbound JSON is blank or parses. A
            // type that is not known, or JSON that does not parse, is labelled "Raw" with level None.
            if (StoredProfile.isKnownType(type) &&
                (outboundJson.isBlank() || parseObjectOrNull(outboundJson) != null)
            ) {
                val document = StoredProfile.document(outboundJson)
                if (document == null) {
                    security = StoredProfile.Security()
                } else {
                    val canonicalType = StoredProfile.canonicalType(type)
                    security = StoredProfile.ownSecurity(document, canonicalType)
                    // Certificate checks are skipped, so a verified TLS profile can't be trusted
                    if (security.caVerified && canonicalType in StoredProfile.TLS_TYPES &&
                        canonicalType != "naive" && skipCert
                    ) {
                        security = security.copy(level = StoredProfile.Level.Weak, label = "Compromised", compromised = true)
                    }
                    val level = security.level
                    // Only levels None and Weak are passed through withPrivateServer together with the
                    // profile's connect address.
                    if (level == StoredProfile.Level.None || level == StoredProfile.Level.Weak) {
                        security = StoredProfile.withPrivateServer(
                            security,
                            StoredProfile.connectAddress(document, canonicalType)
                        )
                    }
                }
            } else {
                security = StoredProfile.Security(StoredProfile.Level.None, "Raw", "")
            }
            // The key's level is the security level's ordinal. Its text is built from the transport
            // and the label, so equal levels fall back to comparing that text.
            return SortKey(level = security.level.ordinal, text = security.transport + security.label)
        }
        return order.measuredKey(entity.latency, entity.dlSpeed, entity.ulSpeed, entity.ipOut, entity.rx, entity.tx)
    }

    /**
     * Sorts group [groupId] by [action] and writes the order when it changed. False when the
     * group does not exist.
     */
    suspend fun sortProfiles(groupId: Long, action: GroupSortAction): Boolean {
        val group = GroupRepo.get(groupId) ?: return false
        val order = order(group, action)
        val members = SecureBox.members(groupId)
        write(groupId, members, order.sorted(members) { keyOf(order, it) })
        return true
    }

    /**
     * Queues the profiles of [changes] (group id to profile ids) for repositioning because
     * [input] changed, and starts the worker if none is running. Returns at once.
     */
    fun repositionLater(changes: Map<Long, List<Long>>, input: SortInput) {
        if (changes.isEmpty()) return
        synchronized(lock) {
            for ((groupId, ids) in changes) {
                val entry = pending.getOrPut(groupId) { Pending() }
                entry.ids.addAll(ids)
                entry.inputs.add(input)
            }
            if (!scheduled) {
                scheduled = true
                scope.launch { drain() }
            }
        }
    }

    /** Repositions everything queued, including what is queued meanwhile, then returns. */
    suspend fun drain() {
        draining.withLock {
            while (true) {
                val batch = synchronized(lock) {
                    if (pending.isEmpty()) {
                        scheduled = false
                        return
                    }
                    LinkedHashMap(pending).also { pending.clear() }
                }
                for ((groupId, entry) in batch) {
                    // One group's failure, such as a detached document owner, leaves the others
                    // to be placed.
                    runCatching { reposition(groupId, entry) }.onFailure { Logs.w(it) }
                }
            }
        }
    }

    private suspend fun reposition(groupId: Long, entry: Pending) {
        val group = GroupRepo.get(groupId) ?: return
        // The group stores its method as the ordinal; any other value, such as -1, means the user's
        // manual order, which nothing repositions.
        val method = GroupSortMethod.entries.getOrNull(group.sortMethod) ?: return
        if (entry.inputs.none { method.drawsOn(it) }) return
        val order = order(group, GroupSortAction(method, group.sortDescending))
        val members = SecureBox.members(groupId)
        write(groupId, members, order.reposition(members, { it.id in entry.ids }) { keyOf(order, it) })
    }

    /** Writes [after] as the group's order unless it is the order [before] already had. */
    private suspend fun write(groupId: Long, before: List<ProxyEntity>, after: List<ProxyEntity>) {
        val ids = after.map { it.id }
        if (ids == before.map { it.id }) return
        DartProfileWriter.reorderGroup(groupId, ids)
        GroupRepo.postReload(groupId)
    }
}
