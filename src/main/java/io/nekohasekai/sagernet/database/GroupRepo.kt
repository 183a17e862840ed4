/*
 * Keeps track of the current proxy group and adds, saves and deletes groups. Reads come from the
 * SecureBox snapshot and writes go through DartProfileWriter. The current group id is kept in the
 * configuration store and is repaired when it no longer matches a stored group. Every change is
 * written first, and registered listeners are told about it afterwards.
 */
package io.nekohasekai.sagernet.database

import com.throneflclash.R

import io.alrinix.bridge.DartProfileWriter
import io.alrinix.bridge.SecureBox
import io.nekohasekai.sagernet.SagerNet

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

object GroupRepo {

    /**
     * A copy-on-write list lets listeners register or unregister while notify is iterating,
     * without a ConcurrentModificationException.
     */
    val listeners = CopyOnWriteArrayList<Listener>()

    fun currentId(): Long {
        val id = SettingsRegistry.CURRENT_GROUP.read(DataStore.configurationStore)
        // The stored id is returned only if it is positive and still present in the snapshot;
        // otherwise a replacement is chosen.
        if (id > 0L && get(id) != null) {
            return id
        }
        // Fall back to the first stored group; the Default group is created only
        // when no group exists yet.
        val current = storedGroups().firstOrNull() ?: run {
            val groups = storedGroups()
            if (groups.isNotEmpty()) {
                groups.first()
            } else {
                val group = ProxyGroup(name = defaultGroupName())
                group.single = true
                runBlocking(Dispatchers.IO) { DartProfileWriter.addGroups(listOf(group)) }
                // An id that is still non-positive after the write means the group was never
                // stored, so this throws instead of returning an unusable group.
                if (group.id <= 0L) {
                    throw IllegalStateException(
                        "the profiles.json document is not writable (Dart engine detached): " +
                            "cannot create the Default group"
                    )
                }
                group
            }
        }
        // Saving the resolved id lets the next call take the early return above.
        setCurrent(current.id)
        return current.id
    }

    /** Groups stored in profiles.json, or none while that document does not exist. */
    private fun storedGroups(): List<ProxyGroup> {
        val file = SecureBox.directory?.let { File(it, "profiles.json") }
        return if (file != null && file.isFile) SecureBox.groups() else emptyList()
    }

    /** Localized name of the Default group. */
    fun defaultGroupName() = SagerNet.application.getString(R.string.group_default_name)

    /** Every stored group, in display order. */
    fun groups(): List<ProxyGroup> = SecureBox.groups()

    fun get(groupId: Long): ProxyGroup? {
        // Non-positive ids never match a stored group, so the lookup is skipped for them.
        if (groupId <= 0L) return null
        return SecureBox.requireSnapshot().groups.firstOrNull { it.id == groupId }
    }

    fun setCurrent(groupId: Long) {
        // Only persist when the value actually changes.
        val store = DataStore.configurationStore
        val setting = SettingsRegistry.CURRENT_GROUP
        if (setting.read(store) != groupId) {
            store.putString(setting.key, setting.encode(groupId))
        }
    }

    suspend fun add(group: ProxyGroup): ProxyGroup {
        // Resetting the id discards any id the caller set before the group is written as new.
        group.id = -1L
        // New groups sort after the last stored one.
        val maxOrder = storedGroups().maxOfOrNull { it.displayOrder } ?: 0L
        // With stored orders 1 and 3 the new group gets 4; with no stored groups it gets 1.
        group.displayOrder = maxOrder + 1
        DartProfileWriter.addGroups(listOf(group))
        notify { groupAdd(group) }
        return group
    }

    /** Deletes a group; the last remaining group cannot be deleted. */
    suspend fun delete(groupId: Long): Boolean {
        val ids = SecureBox.groups().map { it.id }
        if (groupId !in ids) return false
        // A single remaining group is never deleted, so currentId always has a stored group to
        // fall back on.
        if (ids.size <= 1) return false // keep at least one group
        val remaining = ids.toMutableList().apply { remove(groupId) }

        // Stop the service only when the running profile belongs to the group
        // being deleted.
        ProfileManager.runningProfileId()
            .takeIf { it > 0L }
            ?.let { ProfileManager.getProfile(it) }
            ?.takeIf { it.groupId == groupId }
            ?.let { SagerNet.stopService() }

        DartProfileWriter.deleteGroups(listOf(groupId))

        // Do not leave the current group pointing at a deleted id.
        if (SettingsRegistry.CURRENT_GROUP.read(DataStore.configurationStore) == groupId) {
            // The remaining ids were read before the delete, so this picks the first other group
            // in stored order.
            setCurrent(remaining.first())
        }

        // Clear the selected profile if it no longer exists.
        if (DataStore.selectedProxy > 0L && ProfileManager.getProfile(DataStore.selectedProxy) == null) {
            DataStore.selectedProxy = 0L
        }

        notify { groupRemoved(groupId) }
        return true
    }

    suspend fun notify(what: suspend Listener.() -> Unit) {
        // Listeners run one after another, each awaited. An exception from one stops the others
        // from being called.
        listeners.forEach { it.what() }
    }

    /** Asks every listener to reload the given group. */
    suspend fun postReload(groupId: Long) {
        notify { postReloadGroup(groupId) }
    }

    suspend fun save(group: ProxyGroup) {
        // The write completes before listeners run, so they see the updated group.
        DartProfileWriter.updateGroups(listOf(group))
        notify { groupUpdated(group) }
    }

    interface Listener {
        suspend fun groupAdd(group: ProxyGroup)
        suspend fun groupUpdated(group: ProxyGroup)
        suspend fun groupRemoved(groupId: Long)
        suspend fun postReloadGroup(groupId: Long)
    }

}
