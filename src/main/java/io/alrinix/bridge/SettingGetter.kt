/*
 * Maps an integer id to the current value of one stored setting, read either from a
 * SettingsRegistry entry or from a DataStore property. Each instance is fixed to one id when it is
 * built and is itself a no-argument function, so callers keep it and invoke it for a fresh read
 * each time.
 */
package io.alrinix.bridge

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SettingsRegistry

internal class SettingGetter(private val classId: Int) : () -> Any? {
    /**
     * Any id not listed, including negatives or values above 28, falls through to
     * DataStore.proxyApps instead of failing.
     */
    override fun invoke(): Any? = when (classId) { 
        0 -> SettingsRegistry.DIRECT_DNS_DISABLE_IPV6.value
        1 -> SettingsRegistry.FRAGMENT_SIZE.value
        2 -> SettingsRegistry.FRAGMENT_SLEEP.value
        3 -> SettingsRegistry.TLS_TRICKS_DEFAULT_ON.value
        4 -> SettingsRegistry.UTLS_FINGERPRINT.value
        5 -> DataStore.showProxySpeed
        6 -> SettingsRegistry.H2_IDLE_TIMEOUT.value
        7 -> SettingsRegistry.H2_KEEP_ALIVE_PERIOD.value
        8 -> SettingsRegistry.H2_STREAM_RECEIVE_WINDOW.value
        9 -> SettingsRegistry.H2_CONNECTION_RECEIVE_WINDOW.value
        10 -> SettingsRegistry.H2_MAX_CONCURRENT_STREAMS.value
        11 -> SettingsRegistry.QUIC_INITIAL_PACKET_SIZE.value
        12 -> SettingsRegistry.QUIC_DISABLE_PATH_MTU_DISCOVERY.value
        13 -> SettingsRegistry.USER_AGENT2.value
        14 -> SettingsRegistry.SUB_CUSTOM_HWID_PARAMS.value
        15 -> DataStore.netUseProxy
        16 -> DataStore.showTrafficTotal
        17 -> SettingsRegistry.NET_INSECURE.value
        18 -> SettingsRegistry.SUB_CLEAR.value
        19 -> SettingsRegistry.DNS_FINAL_OUT.value
        20 -> SettingsRegistry.SUB_SHOW_CHANGE_POPUP.value
        21 -> SettingsRegistry.SUB_SEND_HWID.value
        22 -> SettingsRegistry.SUB_TLS_VERSION.value
        23 -> SettingsRegistry.SUB_HTTP_VERSION.value
        24 -> SettingsRegistry.SUB_RESPECT_SERVER_INTERVAL.value
        25 -> SettingsRegistry.ALLOW_STOPPING_ACTIVE_PROFILE.value
        // Ids 26 and 27 read the two halves of the same getHoursPair result computed from
        // DataStore.subAutoUpdate.
        26 -> getHoursPair(DataStore.subAutoUpdate).first
        // Auto-update interval, never below 30
        27 -> maxOf(30, getHoursPair(DataStore.subAutoUpdate).second)
        28 -> DataStore.notificationTitleTemplate
        else -> DataStore.proxyApps
    }
}
