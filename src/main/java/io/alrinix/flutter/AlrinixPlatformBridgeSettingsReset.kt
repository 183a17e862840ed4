/*
 * Writes or resets bridge settings, then acts on the resulting Apply level, from flagging an app
 * restart to reloading the running service, before returning and broadcasting a fresh settings
 * snapshot.
 */
package io.alrinix.flutter

import io.alrinix.bridge.Apply
import io.alrinix.bridge.EventPump
import io.alrinix.bridge.AlrinixBridge
import io.alrinix.bridge.Settings
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore

/** Persists a settings map into the ui document; returns the result of the write. */
internal suspend fun AlrinixPlatformBridge.writeSettingsMap(args: LinkedHashMap<String, Any?>): Map<*, *> {
    // Holding ParsedCall.documentLock keeps this write from interleaving with other holders of the
    // same lock on the ui document.
    return synchronized(ParsedCall.documentLock) {
        uiStore.writePreferencesLocked(args, false)
    }
}

/** Resets every setting and applies the strongest resulting action. */
internal suspend fun AlrinixPlatformBridge.applySettingsAll(): Map<*, *> {
    // Keys whose reset returns null are skipped, the Apply with the highest ordinal wins, and an
    // empty result falls back to Apply.None.
    val apply = Settings.entries
        .mapNotNull { Settings.reset(it.bridgeKey) }
        .maxByOrNull { it.ordinal }
    return finishApply(apply ?: Apply.None)
}

/** Resets the given setting keys and applies the strongest resulting action. */
internal suspend fun AlrinixPlatformBridge.applySettingsKeys(args: ArrayList<*>): Map<*, *> {
    val apply = args
        .mapNotNull { Settings.reset(it as String) }
        .maxByOrNull { it.ordinal }
    // settings.set keeps each raw entry in the UI store's settings map (a backup carries it), so
    // a reset drops those entries too.
    uiStore.updateMap("settings") { it.keys.removeAll(args.filterIsInstance<String>()) }
    return finishApply(apply ?: Apply.None)
}

private fun AlrinixPlatformBridge.finishApply(apply: Apply): Map<*, *> {
    if (apply == Apply.AppRestart) {
        restartPending = true
        emit(EventPump.Lane.PRIORITY, "Restart", "applyRequired")
    } else if (apply == Apply.TunnelRestart && DataStore.serviceState.canStop) {
        DataStore.vpnService?.let { it.releaseTun() }
        SagerNet.reloadService()
        AlrinixBridge.routeMoved()
    } else if (apply == Apply.Reload && DataStore.serviceState.canStop) {
        SagerNet.reloadService()
        AlrinixBridge.routeMoved()
    }
    return settingsWire().also { emit(EventPump.Lane.STATE, it, "settings") }
}
