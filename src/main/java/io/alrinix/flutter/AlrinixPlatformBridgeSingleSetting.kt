/*
 * Applies one setting and, depending on its declared Apply level, reloads the service or refreshes
 * notification settings.
 */
package io.alrinix.flutter

import io.alrinix.bridge.Apply
import io.alrinix.bridge.AlrinixBridge
import io.alrinix.bridge.NOTIFICATION_LIVE_KEYS
import io.alrinix.bridge.Settings
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import java.util.Collections

internal suspend fun AlrinixPlatformBridge.answerSingleSetting(key: String, value: Any?): Map<*, *> {
    val answer = applyAndAnswerSettings(Collections.singletonMap<Any, Any?>(key, value))
    var apply = Apply.None
    // Enum comparison uses ordinal, so a key absent from Settings.index or with a null apply
    // leaves Apply.None.
    Settings.index[key]?.apply?.let { if (it > apply) apply = it }
    if (apply == Apply.TunnelRestart && DataStore.serviceState.canStop) {
        DataStore.vpnService?.let { it.releaseTun() }
        SagerNet.reloadService()
        AlrinixBridge.routeMoved()
    } else if (apply == Apply.Reload && DataStore.serviceState.canStop) {
        SagerNet.reloadService()
        AlrinixBridge.routeMoved()
    } else if (key in NOTIFICATION_LIVE_KEYS && DataStore.serviceState.canStop) {
        DataStore.baseService?.applyNotificationSettings()
    }
    return answer
}
