/*
 * Two bridge actions: one resolves a proxy by group and node display names and returns a shareable
 * link, the other rewrites the inbound listener settings while a busy flag on the bridge host is
 * held.
 */
package io.alrinix.bridge

import io.alrinix.flutter.AlrinixPlatformBridge
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.SettingsRegistry

/**
 * Share link of one proxy in a group, both looked up by display name.
 * [jsonLink] forces the JSON link; otherwise the exported share link is used,
 * falling back to the JSON link.
 */
internal fun AlrinixProfiles.nodeLink(groupTag: String, nodeTag: String, jsonLink: Boolean): String {
    // Matches on display names, so with duplicate names the first group or member wins.
    val group = GroupRepo.groups().firstOrNull { it.displayName() == groupTag }
        ?: error("No proxy group named $groupTag")
    val entity = ProfileManager.members(group.id).firstOrNull { it.displayName() == nodeTag }
        ?: error("No proxy named $nodeTag in ${group.displayName()}")
    val link = if (jsonLink) {
        AlrinixProfiles.jsonLinkOf(entity)
    } else {
        // An exported link without "://" counts as missing and is replaced by the node's JSON
        // link; an unsupported export falls back to the entity's JSON link.
        when (val exported = AlrinixProfileActions.exportStored(entity.outboundJson)) {
            is AlrinixProfileActions.StoredExport.Supported ->
                exported.node.link.takeIf { it.contains("://") }.orEmpty()
                    .ifBlank { exported.node.jsonLink }
            else -> AlrinixProfiles.jsonLinkOf(entity)
        }
    }
    if (link.isNullOrBlank()) error("${entity.displayName()} cannot be shared as a link")
    return link
}

/**
 * Switch the LAN listener: optionally store the SOCKS inbound port, bind to all
 * addresses when [jsonLink] is set or to loopback otherwise, and reload a
 * running service when the address changed. A switch already in progress is
 * refused; the resulting wire state is emitted as a "lan" event and returned.
 */
internal fun AlrinixProfiles.applyNodeLink(host: AlrinixPlatformBridge, port: Int?, jsonLink: Boolean): Map<String, Any?> {
    if (host.lanBusy) error("Already switching the LAN listener")
    // The flag is cleared in the finally block, so a thrown storage or reload error does not leave
    // later switches refused.
    host.lanBusy = true
    return try {
    val portChanged = port != null && port != DataStore.inboundSocksPort
    if (port != null) {
        DataStore.configurationStore.putString(
            SettingsRegistry.INBOUND_SOCKS_PORT.key,
            SettingsRegistry.INBOUND_SOCKS_PORT.encode(port),
        )
    }
    val address = if (jsonLink) "::" else "127.0.0.1"
    // A service that can be stopped is reloaded when the address really changes, or when the port
    // alone does, as a settings change of inboundSocksPort reloads it.
    if (address != DataStore.inboundAddress) {
        SettingsRegistry.INBOUND_ADDRESS.setValue(address)
        if (DataStore.serviceState.canStop) SagerNet.reloadService()
    } else if (portChanged && DataStore.serviceState.canStop) {
        SagerNet.reloadService()
        AlrinixBridge.routeMoved()
    }
    AlrinixPlatformBridge.lanWire().also { host.emit(EventPump.Lane.PRIORITY, it, "lan") }
    } finally {
        host.lanBusy = false
    }
}
