/*
 * Two thin suspend wrappers pass listener registration and group reordering on to their backing
 * objects.
 */
package io.alrinix.bridge

import io.nekohasekai.sagernet.utils.DefaultNetworkListener

/** Registers [platform] with the default network listener under [key]. */
internal suspend fun startNetworkListener(platform: AlrinixCorePlatform, key: Long) {
    // The listener's callback asks platform to close its connections.
    DefaultNetworkListener.start(key) { platform.closeConnections() }
}

/** Writes the new profile order of group [groupId]. */
internal suspend fun reorderGroup(groupId: Long, order: List<Long>) {
    DartProfileWriter.reorderGroup(groupId, order)
}
