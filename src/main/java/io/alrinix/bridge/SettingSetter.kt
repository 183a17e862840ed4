/*
 * Writes one setting chosen by an integer id fixed at construction, turning the untyped incoming
 * value into what the DataStore property or SettingsRegistry entry expects. Most branches cast
 * directly, so a null or wrongly typed value throws instead of being stored, while a few convert
 * leniently. The result is always Unit, so the effect is only the write.
 */
package io.alrinix.bridge

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SettingsRegistry

internal class SettingSetter(private val classId: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        when (classId) { 
            0 -> SettingsRegistry.ENABLE_DNS_ROUTING.value = value as Boolean
            // True when value is the Int 1 or its text parses to 1; unparsable text or null also
            // counts as 1, so "abc" gives true and "0" gives false.
            1 -> DataStore.bypass = (value as? Int) == 1 || (value.toString().toIntOrNull() ?: 1) == 1
            // Keeps only String elements, one per line; a non-list or null stores an empty string.
            2 -> DataStore.individual = (value as? List<*>)?.filterIsInstance<String>()?.joinToString("\n") ?: ""
            // Stored inverted, so passing true sets DISABLE_PRIVATE_RANGE_BYPASS to false.
            3 -> SettingsRegistry.DISABLE_PRIVATE_RANGE_BYPASS.value = !(value as Boolean)
            4 -> DataStore.perAppMode = PerAppMode.fromId(value as String)
            5 -> DataStore.notificationTitleTemplate = value as String
            6 -> DataStore.notificationContentTemplate = value as String
            7 -> DataStore.notificationActions = (value as List<String>).toMutableSet()
            8 -> SettingsRegistry.ALLOW_BETA_UPDATE.value = value as Boolean
            // Encoded with the entry's own encode and written under its key directly into
            // configurationStore.
            9 -> DataStore.configurationStore.putString(
                SettingsRegistry.INBOUND_SOCKS_PORT.key,
                SettingsRegistry.INBOUND_SOCKS_PORT.encode(value as Int)
            )
            10 -> SettingsRegistry.DISABLE_MIXED_INBOUND.value = value as Boolean
            11 -> SettingsRegistry.RANDOM_INBOUND_PORT.value = value as Boolean
            12 -> SettingsRegistry.REMEMBER_ENABLE.value = value as Boolean
            13 -> SettingsRegistry.INBOUND_AUTH.value = value as Boolean
            14 -> SettingsRegistry.INBOUND_USER.value = value as String
            15 -> SettingsRegistry.FAKEDNS.value = value as Boolean
            16 -> SettingsRegistry.INBOUND_PASS.value = value as String
            17 -> SettingsRegistry.CORE_DNS_IN_PORT.value = value as Int
            // Only the Boolean true selects "::"; anything else, null included, selects the
            // loopback address.
            18 -> SettingsRegistry.INBOUND_ADDRESS.value = if (value == true) "::" else "127.0.0.1"
            19 -> DataStore.appendHttpProxy = value as Boolean
            20 -> DataStore.httpProxyBypass = (value as List<*>).mapTo(LinkedHashSet()) { it.toString() }
            21 -> DataStore.wakeResetConnections = value as Boolean
            22 -> SettingsRegistry.CUSTOM_INBOUND.value = value as String
            23 -> SettingsRegistry.VPN_MTU.value = value as Int
            24 -> SettingsRegistry.VPN_IPV6.value = value as Boolean
            25 -> DataStore.hideFromRecentApps = value as Boolean
            26 -> SettingsRegistry.VPN_TUN_IPV4_CIDR.value = value as String
            27 -> SettingsRegistry.VPN_TUN_IPV6_CIDR.value = value as String
            28 -> SettingsRegistry.ENABLE_TUN_ROUTING.value = value as Boolean
            else -> { SettingsRegistry.VPN_PRIVATE_RANGES.value = value as List<String> }
        }
        return Unit
    }
}
