/*
 * Applies settings and then reloads the running service as far as the changed keys require, and
 * forwards profile-document calls to the owner, ensuring one first when none is attached.
 */
package io.alrinix.flutter

import io.alrinix.bridge.Apply
import io.alrinix.bridge.DartProfileWriter
import io.alrinix.bridge.AlrinixBridge
import io.alrinix.bridge.NOTIFICATION_LIVE_KEYS
import io.alrinix.bridge.ProfilesDocumentOwnerUnavailable
import io.alrinix.bridge.Settings
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore

internal suspend fun AlrinixPlatformBridge.applySettings(
    args: LinkedHashMap<String, Any?>
): LinkedHashMap<String, Any?> {
    val result = applyAndAnswerSettings(args)
    // Keys missing from Settings.index are ignored; starting from None, the fold keeps the effect
    // with the highest ordinal among the changed keys.
    val effect = args.keys.mapNotNull { Settings.index[it]?.apply }
        .fold(Apply.None) { current, next ->
            if (next.ordinal > current.ordinal) next else current
        }
    // The strongest required effect wins; notification refresh only happens when no reload was done.
    when {
        // Matching this branch ends the when, so if the service cannot stop, nothing runs, not
        // even a notification refresh.
        effect == Apply.TunnelRestart -> if (DataStore.serviceState.canStop) {
            DataStore.vpnService?.releaseTun()
            SagerNet.reloadService()
            AlrinixBridge.routeMoved()
        }
        effect == Apply.Reload && DataStore.serviceState.canStop -> {
            SagerNet.reloadService()
            AlrinixBridge.routeMoved()
        }
        args.keys.any(NOTIFICATION_LIVE_KEYS::contains) && DataStore.serviceState.canStop ->
            DataStore.baseService?.applyNotificationSettings()
    }
    // The answer was computed before any reload, so it does not reflect the reload.
    return result
}

internal suspend fun AlrinixPlatformBridge.callProfileOwner(
    method: String,
    arguments: Map<String, Any?>
): Any? {
    // Throws only when no owner is attached and the bounded attempt to get one fails.
    if (!DartProfileWriter.attached() && !ensureDocumentOwnerBounded()) {
        throw ProfilesDocumentOwnerUnavailable("profiles document owner is unavailable")
    }
    return DartProfileWriter.callOwner(method, arguments, true)
}
