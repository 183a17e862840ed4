/*
 * Resolves what is in force from the profiles document (SecureBox's snapshot) and the stored
 * selection, for the two readers that need it:
 *  - catalog() builds the UI catalog. Each stored group is one UI profile (a subscription when it
 *    has a URL, a local list otherwise); the current group is the selected profile, and the
 *    dashboard shows it as one selector group whose items are its nodes in their stored order.
 *    No document (nothing mounted yet, or a broken file) gives the empty catalog, which is only
 *    logged, so the dashboard shows "no profiles" instead of failing.
 *  - prepare() answers config.prepare: the documents directory, the profile in force, its group
 *    and whether rule sets are deferred. The stored selection is kept while the document still
 *    holds it; otherwise the first node of the current group is in force, then the first node of
 *    all. With no node at all the selection is 0, which the native config build refuses.
 * Both read the same resolution (resolve), so the dashboard and the core never disagree on the
 * current group.
 */
package io.alrinix.bridge

import io.alrinix.model.ProfileInfo
import io.alrinix.model.ProxyNode
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.ktx.Logs
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import io.alrinix.model.ProxyGroup as UiGroup

internal object ConfigPrepare {

    /** The group in force and the profile selected in it (0 when the document holds no node). */
    private class Resolution(val snapshot: SecureBox.Snapshot, val group: ProxyGroup?, val selected: Long)

    private fun resolve(snapshot: SecureBox.Snapshot): Resolution {
        val stored = snapshot.byId[DataStore.selectedProxy]
        // The stored current group wins over the selected node's own group only when the selected
        // node no longer exists: a selection always shows the group that holds it.
        val group = stored?.let { p -> snapshot.groups.firstOrNull { it.id == p.groupId } }
            ?: snapshot.groups.firstOrNull { it.id == DataStore.currentGroupId() }
            ?: snapshot.groups.firstOrNull()
        val selected = stored?.id
            ?: group?.let { snapshot.byGroup[it.id]?.firstOrNull()?.id }
            ?: snapshot.profiles.firstOrNull()?.id
            ?: 0L
        return Resolution(snapshot, group, selected)
    }

    /** The config.prepare answer, read by the Dart kernel and by NativeConfigBuild. */
    fun prepare(): Map<String, Any?> {
        val resolution = resolve(SecureBox.requireSnapshot())
        return mapOf(
            "documentsDir" to SecureBox.directory?.absolutePath,
            "selectedProfileId" to resolution.selected,
            "currentGroupId" to (resolution.group?.id ?: 0L),
            "deferRuleSets" to DataStore.startWithoutRuleSets,
        )
    }

    /** The UI catalog; empty while the profiles document cannot be read. */
    fun catalog(): AlrinixCatalog.Catalog {
        val snapshot = runCatching { SecureBox.requireSnapshot() }
            .onFailure { Logs.w("catalog: profiles document unavailable: ${it.message}") }
            .getOrNull() ?: return AlrinixCatalog.Catalog()
        val resolution = resolve(snapshot)
        val currentId = resolution.group?.id ?: 0L
        val profiles = snapshot.groups.map { profileOf(it, snapshot, it.id == currentId) }
        val groups = resolution.group?.let { listOf(groupOf(it, snapshot, resolution.selected)) }.orEmpty()
        return AlrinixCatalog.Catalog(
            groups = groups,
            profiles = profiles,
            current = profiles.firstOrNull { it.selected },
            totalNodes = snapshot.profiles.size,
            selectedGroupId = currentId,
        )
    }

    private fun nodeName(node: ProxyEntity): String = node.name?.takeIf { it.isNotBlank() } ?: node.type

    /**
     * The dashboard's selector for [group]. A selection outside the group leaves it with no
     * selected item ("" and id 0); an untested node has delay 0 and testedAt 0.
     */
    private fun groupOf(group: ProxyGroup, snapshot: SecureBox.Snapshot, selected: Long): UiGroup {
        val members = snapshot.byGroup[group.id].orEmpty()
        val chosen = members.firstOrNull { it.id == selected }
        val nodes = members.mapTo(ArrayList()) {
            ProxyNode(it.id, nodeName(it), it.type, it.latency, it.latencyAt, false)
        }
        return UiGroup(group.id, group.displayName(), "selector", chosen?.let(::nodeName).orEmpty(), chosen?.id ?: 0L, nodes, group.single)
    }

    /**
     * One UI profile. Quota figures come from the subscription's metadata: used is upload plus
     * download, and both display strings stay null when the provider sent none. expire and the
     * last update are stored in epoch seconds and sent in milliseconds.
     */
    private fun profileOf(group: ProxyGroup, snapshot: SecureBox.Snapshot, selected: Boolean): ProfileInfo {
        val meta = group.subMetadata
        val used = meta.upload + meta.download
        val count = snapshot.byGroup[group.id]?.size ?: 0
        return ProfileInfo(
            id = group.id,
            name = group.displayName(),
            type = if (group.isSubscription()) "subscription" else "local",
            subtitle = if (count == 1) "1 node" else "$count nodes",
            traffic = if (meta.valid && meta.hasQuota) "${bytes(used)} / ${bytes(meta.total)}" else null,
            expiry = if (meta.valid && meta.expire > 0L) day(meta.expire * 1000L) else null,
            trafficUsed = used,
            trafficTotal = meta.total,
            expiryAt = meta.expire * 1000L,
            selected = selected,
            url = group.url,
            updatedAt = group.subLastUpdate * 1000L,
            autoUpdate = group.isSubscription() && !group.skipAutoUpdate,
            interval = group.subOptions.updateInterval,
            single = group.single,
        )
    }

    /** Binary units with one decimal: 1536 gives "1.5 KiB", 512 gives "512 B". */
    internal fun bytes(count: Long): String {
        if (count < 1024L) return "$count B"
        var value = count.toDouble()
        var unit = 0
        val units = arrayOf("KiB", "MiB", "GiB", "TiB", "PiB")
        do {
            value /= 1024.0
            unit++
        } while (value >= 1024.0 && unit < units.size)
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit - 1])
    }

    private fun day(epochMillis: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date(epochMillis))
}
