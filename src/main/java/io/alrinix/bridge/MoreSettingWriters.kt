/*
 * Maps more setting names to writers that cast each value and store it in DataStore or
 * SettingsRegistry. The two subscription auto-update entries share one stored number,
 * SUB_AUTO_UPDATE, whose sign carries the enabled state and whose magnitude carries the interval
 * in hours. The enable writer builds that number from the current stored value, and the hours
 * writer keeps the current sign, so either can be called first. All other entries are plain typed
 * writes that throw on a value of the wrong type.
 */
package io.alrinix.bridge

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SettingsRegistry

/**
 * Per-setting writers. Each lambda writes a single setting.
 */
internal val writeMoreSettings: Map<String, (Any?) -> Unit> = mapOf(
    "PER_APP_PROXY_ENABLED" to { v -> DataStore.proxyApps = v as Boolean },

    // Profile UI / routing.
    "SHOW_PROXY_SPEED" to { v -> DataStore.showProxySpeed = v as Boolean },
    "SHOW_TRAFFIC_TOTAL" to { v -> DataStore.showTrafficTotal = v as Boolean },

    // Subscription.
    "SUB_AUTO_UPDATE_ENABLED" to { v ->
        SettingsRegistry.SUB_AUTO_UPDATE.setValue(
            if (v as Boolean) {
                // Enabling takes the second element of getHoursPair for the current stored value
                // and lifts it to at least 30; for example, a result of 12 becomes 30, while
                // disabling writes the current hours negated, so enabling again restores them.
                val hours = getHoursPair(DataStore.subAutoUpdate).second
                // The enabled value is always positive because of this floor, which is what the
                // hours writer checks to keep the feature on.
                hours.coerceAtLeast(30)
            } else {
                -getHoursPair(DataStore.subAutoUpdate).second
            },
        )
    },
    "SUB_AUTO_UPDATE_HOURS" to { v ->
        // A non-positive stored value keeps auto update disabled.
        val hours = (v as Int).coerceIn(30, 24 * 60 * 365)
        // The hours are first clamped to 30..525600 (24 * 60 * 365), so 10 becomes 30; with a
        // stored -1 that is written as -30, and with a stored 48 as +30.
        SettingsRegistry.SUB_AUTO_UPDATE.setValue(
            if (DataStore.subAutoUpdate <= 0) -hours else hours,
        )
    },
    "SUB_CLEAR_INTERVAL_ENABLED" to { v -> SettingsRegistry.SUB_CLEAR.setValue(v as Boolean) },
    "SUB_SHOW_CHANGE_POPUP" to { v ->
        SettingsRegistry.SUB_SHOW_CHANGE_POPUP.setValue(v as Boolean)
    },
    "SUB_SEND_HWID" to { v -> SettingsRegistry.SUB_SEND_HWID.setValue(v as Boolean) },
    "SUB_CUSTOM_HWID" to { v ->
        SettingsRegistry.SUB_CUSTOM_HWID_PARAMS.setValue(v as String)
    },
    "SUB_TLS_VERSION" to { v -> SettingsRegistry.SUB_TLS_VERSION.setValue(v as Int) },
    "SUB_HTTP_VERSION" to { v -> SettingsRegistry.SUB_HTTP_VERSION.setValue(v as Int) },
    "SUB_RESPECT_SERVER_INTERVAL" to { v ->
        SettingsRegistry.SUB_RESPECT_SERVER_INTERVAL.setValue(v as Boolean)
    },
    "ALLOW_STOPPING_ACTIVE_PROFILE" to { v ->
        SettingsRegistry.ALLOW_STOPPING_ACTIVE_PROFILE.setValue(v as Boolean)
    },

    // User-Agent.
    "USER_AGENT" to { v -> SettingsRegistry.USER_AGENT2.setValue(v as String) },

    // DNS + policy.
    "DIRECT_DNS" to { v -> SettingsRegistry.DIRECT_DNS.setValue(v as String) },
    "DIRECT_DNS_DISABLE_IPV6" to { v ->
        SettingsRegistry.DIRECT_DNS_DISABLE_IPV6.setValue(v as Boolean)
    },
    "DNS_FINAL_OUT" to { v -> SettingsRegistry.DNS_FINAL_OUT.setValue(v as String) },
    "QUIC_INITIAL_PACKET_SIZE" to { v ->
        SettingsRegistry.QUIC_INITIAL_PACKET_SIZE.setValue(v as Int)
    },
    "QUIC_DISABLE_PATH_MTU_DISCOVERY" to { v ->
        SettingsRegistry.QUIC_DISABLE_PATH_MTU_DISCOVERY.setValue(v as Boolean)
    },
    "UTLS_FINGERPRINT" to { v -> SettingsRegistry.UTLS_FINGERPRINT.setValue(v as String) },
    "FRAGMENT_SIZE" to { v -> SettingsRegistry.FRAGMENT_SIZE.setValue(v as String) },
    "FRAGMENT_SLEEP" to { v -> SettingsRegistry.FRAGMENT_SLEEP.setValue(v as String) },
    "TLS_TRICKS_DEFAULT_ON" to { v ->
        SettingsRegistry.TLS_TRICKS_DEFAULT_ON.setValue(v as Boolean)
    },
    "NETWORK_USE_PROXY" to { v -> SettingsRegistry.NET_USE_PROXY.setValue(v as Boolean) },
    "NETWORK_INSECURE" to { v -> SettingsRegistry.NET_INSECURE.setValue(v as Boolean) },
    "H2_MAX_CONCURRENT_STREAMS" to { v ->
        SettingsRegistry.H2_MAX_CONCURRENT_STREAMS.setValue(v as Int)
    },
    "H2_IDLE_TIMEOUT" to { v -> SettingsRegistry.H2_IDLE_TIMEOUT.setValue(v as String) },
    "H2_KEEP_ALIVE_PERIOD" to { v ->
        SettingsRegistry.H2_KEEP_ALIVE_PERIOD.setValue(v as String)
    },
    "H2_STREAM_RECEIVE_WINDOW" to { v ->
        SettingsRegistry.H2_STREAM_RECEIVE_WINDOW.setValue(v as String)
    },
    "H2_CONNECTION_RECEIVE_WINDOW" to { v ->
        SettingsRegistry.H2_CONNECTION_RECEIVE_WINDOW.setValue(v as String)
    },
)
