/*
 * Two suspend function objects that act on a scope argument they never use. One sets the bridge's
 * groups flag, clears its cached groups and pushes state; the other passes each line of text
 * through a LogRedactor when visible is true.
 */
package io.alrinix.flutter

import kotlinx.coroutines.CoroutineScope
import moe.matsuri.nb4a.utils.LogRedactor

class AlrinixPlatformBridgeSetGroupsVisible(
    private val bridge: AlrinixPlatformBridge,
    private val visible: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        bridge.groupsVisible = visible
        // Drop the cached groups so the next state push rebuilds them.
        bridge.lastGroups = null
        bridge.pushState()
    }
}

class AlrinixPlatformBridgeRedactLines(
    private val visible: Boolean,
    private val text: String,
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        if (!visible) return text
        val redactor = LogRedactor(true)
        // lineSequence splits on \n, \r\n and \r, so the joined result always uses \n line
        // endings.
        return text.lineSequence().joinToString("\n") { redactor.redact(it) }
    }
}
