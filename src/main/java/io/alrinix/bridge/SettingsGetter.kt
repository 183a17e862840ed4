/*
 * Reads one setting per instance: classId, fixed at construction, chooses which SettingsRegistry
 * entry or DataStore property invoke returns, so the object can serve as a () -> Any? supplier.
 * Its ids do not line up with SettingsSetter's. It also exposes WARP_API_HOSTS and
 * VPN_PRIVATE_RANGES, which the setter has no branch for.
 */
package io.alrinix.bridge

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SettingsRegistry

/**
 * Getter that returns the current value of the SettingsRegistry setting or DataStore property
 * selected by classId.
 */
class SettingsGetter(private val classId: Int) : Function0<Any?> {
  /**
   * The result comes back untyped, so callers must cast it to the setting's type themselves. The
   * value is read anew on every call and is not kept in the instance.
   */
  override fun invoke(): Any? = when (classId) {
    0 -> SettingsRegistry.WARP_API_HOSTS.value
    1 -> SettingsRegistry.VPN_PRIVATE_RANGES.value
    2 -> DataStore.allowBypass
    3 -> DataStore.meteredNetwork
    4 -> SettingsRegistry.OUTBOUND_DOMAIN_STRATEGY.value
    5 -> SettingsRegistry.DOMAIN_STRATEGY.value
    6 -> SettingsRegistry.RULESET_MIRROR.value
    7 -> SettingsRegistry.ADBLOCK_ENABLE.value
    8 -> SettingsRegistry.ENABLE_WARP.value
    9 -> SettingsRegistry.WARP_MODE.value
    10 -> SettingsRegistry.DNS_FAKEIP_SCOPED.value
    11 -> SettingsRegistry.WARP_EP.value
    12 -> SettingsRegistry.WARP_PRIVATE_KEY.value
    13 -> SettingsRegistry.WARP_PUBLIC_KEY.value
    14 -> SettingsRegistry.WARP_IFC_ADDRS.value
    15 -> DataStore.networkChangeResetConnections
    16 -> SettingsRegistry.WARP_RESERVED.value
    17 -> SettingsRegistry.WARP_MASQUE_EP.value
    18 -> SettingsRegistry.WARP_MASQUE_PRIVATE_KEY.value
    19 -> SettingsRegistry.WARP_MASQUE_PEER_PUBLIC_KEY.value
    20 -> SettingsRegistry.WARP_MASQUE_SNI.value
    21 -> SettingsRegistry.DNS_USE_HOSTS.value
    22 -> SettingsRegistry.DNS_PREDEFINED_ENABLE.value
    23 -> SettingsRegistry.DNS_PREDEFINED_RULES.value
    24 -> SettingsRegistry.SKIP_DELETE_CONFIRMATION.value
    25 -> SettingsRegistry.DNS_PERSIST_CACHE.value
    26 -> SettingsRegistry.DNS_REVERSE_MAPPING.value
    27 -> SettingsRegistry.DNS_QUERY_TIMEOUT.value
    // Any classId outside 0 through 28 reaches else and returns DNS_OPTIMISTIC_TIMEOUT instead of
    // failing.
    28 -> SettingsRegistry.DNS_OPTIMISTIC.value
    else -> SettingsRegistry.DNS_OPTIMISTIC_TIMEOUT.value
  }
}
