/*
 * Starts a test over one group's active profiles. A null from TestSessionClient.begin yields
 * false; otherwise prepare receives a block building the bootstrap, with the group id passed for
 * both id slots.
 */
package io.alrinix.bridge

import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.ui.test.TestSessionClient
import io.nekohasekai.sagernet.ui.test.UrlTestBootstrap

internal object AlrinixTestSessionsStartGroup2 {
  internal suspend fun startGroup(
    kind: Int,
    speedMode: Int,
    groupId: Long,
  ): Boolean {
    val model = TestSessionClient.begin(kind, "", groupId, false) ?: return false
    TestSessionClient.prepare(model) {
      val profiles = ProfileManager.getActiveProfilesInGroup(groupId)
      UrlTestBootstrap(kind, "", groupId, groupId, profiles, speedMode, emptyList())
    }
    return true
  }
}
