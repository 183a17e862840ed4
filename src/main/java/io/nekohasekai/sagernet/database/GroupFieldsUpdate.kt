/*
 * Each function wraps one group in a single-item list and passes it to the bridge writer's update
 * or add call.
 */
package io.nekohasekai.sagernet.database

import io.alrinix.bridge.DartProfileWriter

suspend fun updateGroup(group: ProxyGroup) {
    DartProfileWriter.updateGroups(listOf(group))
}

suspend fun addGroup(group: ProxyGroup) {
    DartProfileWriter.addGroups(listOf(group))
}
