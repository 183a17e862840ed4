/*
 * Runs two polling loops that last until their scope is cancelled, turning changes in service and
 * test-session state into events sent through emit.
 */
package io.alrinix.flutter

import io.alrinix.bridge.BridgeThreads
import io.alrinix.bridge.EventPump
import io.alrinix.bridge.SecureBox
import io.nekohasekai.sagernet.database.DataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Event-stream emitters started from [onListen]: uiCommand (UI-visibility poll)
 * and testSession (test session poll).
 */

suspend fun AlrinixPlatformBridge.watchUiService(scope: CoroutineScope) {
    while (scope.isActive) {
        delay(1000)
        // All three conditions are checked again on every tick, so events stop as soon as the UI
        // hides, ffiMode turns on or the connection drops.
        if (!SecureBox.ffiMode && uiVisible && DataStore.serviceState.connected) {
            withContext(BridgeThreads.uiWire) {
                emit(EventPump.Lane.PRIORITY, true, "handleUiCommand")
            }
        }
    }
}

suspend fun AlrinixPlatformBridge.watchTestSession(scope: CoroutineScope) {
    while (scope.isActive) {
        val state = withContext(Dispatchers.IO) { io.nekohasekai.sagernet.HostActions.testState() }
        // Comparing against lastTestSession suppresses repeats, so a state that stays the same
        // across 400 ms polls emits nothing.
        if (state != lastTestSession) {
            lastTestSession = state
            emit(EventPump.Lane.STATE, state, "testSession")
        }
        delay(400)
    }
}
