/*
 * GroupManager's writes of one group: update and add wrap the group in a single-item list and pass
 * it to the bridge writer's update or add call; delete goes through GroupRepo, which keeps the last
 * group and repairs the current group and selection.
 */
package io.nekohasekai.sagernet.database

import io.alrinix.bridge.DartProfileWriter

object GroupManager {
suspend fun updateGroup(group: ProxyGroup) {
    DartProfileWriter.updateGroups(listOf(group))
}

suspend fun addGroup(group: ProxyGroup) {
    DartProfileWriter.addGroups(listOf(group))
}

suspend fun deleteGroup(groupId: Long): Boolean = GroupRepo.delete(groupId)
}
