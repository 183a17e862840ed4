/*
 * Writes one setting per instance: the classId passed to the constructor fixes which
 * SettingsRegistry entry or DataStore property invoke assigns, so the object can serve wherever a
 * (Any?) -> Unit callback is expected. The numbering is separate from SettingsGetter's. For
 * example, SettingsSetter(5) writes RULESET_MIRROR while SettingsGetter(5) reads DOMAIN_STRATEGY,
 * so a matching pair needs each id looked up on its own.
 */
package io.alrinix.bridge

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SettingsRegistry

/**
 * Setter that routes a value to the SettingsRegistry setting or DataStore property
 * selected by classId.
 */
class SettingsSetter(private val classId: Int) : Function1<Any?, Unit> {
  /**
   * The value is cast to the target's type before it is assigned, so a null or wrongly typed value
   * throws and leaves the setting unchanged. Each call performs exactly one write.
   */
  override fun invoke(value: Any?) {
    when (classId) {
      0 -> SettingsRegistry.WARP_MASQUE_HTTP_MODE.value = value as Int
      1 -> DataStore.allowBypass = value as Boolean
      2 -> SettingsRegistry.OUTBOUND_DOMAIN_STRATEGY.value = value as String
      3 -> SettingsRegistry.FAKEIP_DISABLE_IPV6.value = value as Boolean
      4 -> SettingsRegistry.DOMAIN_STRATEGY.value = value as String
      5 -> SettingsRegistry.RULESET_MIRROR.value = value as Int
      6 -> SettingsRegistry.ADBLOCK_ENABLE.value = value as Boolean
      7 -> SettingsRegistry.ENABLE_WARP.value = value as Boolean
      8 -> DataStore.meteredNetwork = value as Boolean
      9 -> SettingsRegistry.WARP_MODE.value = value as String
      10 -> SettingsRegistry.WARP_EP.value = value as String
      11 -> SettingsRegistry.WARP_PRIVATE_KEY.value = value as String
      12 -> SettingsRegistry.WARP_PUBLIC_KEY.value = value as String
      // Casts to List<String> and List<Int> check only that value is a List, because generic element
      // types are erased at runtime.
      13 -> SettingsRegistry.WARP_IFC_ADDRS.value = value as List<String>
      14 -> SettingsRegistry.DNS_FAKEIP_SCOPED.value = value as Boolean
      15 -> SettingsRegistry.WARP_RESERVED.value = value as List<Int>
      16 -> SettingsRegistry.WARP_MASQUE_EP.value = value as String
      17 -> SettingsRegistry.WARP_MASQUE_PRIVATE_KEY.value = value as String
      18 -> SettingsRegistry.WARP_MASQUE_PEER_PUBLIC_KEY.value = value as String
      19 -> SettingsRegistry.WARP_MASQUE_SNI.value = value as String
      20 -> DataStore.networkChangeResetConnections = value as Boolean
      21 -> SettingsRegistry.DNS_USE_HOSTS.value = value as Boolean
      22 -> SettingsRegistry.DNS_PREDEFINED_ENABLE.value = value as Boolean
      23 -> SettingsRegistry.DNS_PREDEFINED_RULES.value = value as List<String>
      24 -> SettingsRegistry.DNS_PERSIST_CACHE.value = value as Boolean
      25 -> SettingsRegistry.DNS_REVERSE_MAPPING.value = value as Boolean
      26 -> SettingsRegistry.DNS_QUERY_TIMEOUT.value = value as String
      27 -> SettingsRegistry.DNS_OPTIMISTIC.value = value as Boolean
      // Every classId other than 0 through 28, including negative ones, falls to the else branch
      // and writes SKIP_DELETE_CONFIRMATION, so such ids need a Boolean.
      28 -> SettingsRegistry.DNS_OPTIMISTIC_TIMEOUT.value = value as String
      else -> SettingsRegistry.SKIP_DELETE_CONFIRMATION.value = value as Boolean
    }
  }
}
