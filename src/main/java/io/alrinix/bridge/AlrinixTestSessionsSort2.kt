/*
 * Private suspend helpers act on test-session results: sorting a group by latency or by measured
 * speed, deleting a group or profile and then forcing a bridge refresh, stopping a network
 * listener, and delaying a publish. The sort reads kind and speed mode from TestSessionClient's
 * current UI state.
 */
package io.alrinix.bridge

import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.GroupSort
import io.nekohasekai.sagernet.database.GroupSortAction
import io.nekohasekai.sagernet.database.GroupSortMethod
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.TestBy
import io.nekohasekai.sagernet.ui.test.TestSessionClient
import io.nekohasekai.sagernet.utils.DefaultNetworkListener
import io.nekohasekai.sagernet.utils.NetworkListenerCore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal object AlrinixTestSessionsSort2 {
  internal suspend fun sortGroup(groupId: Long): Boolean {
    val state = TestSessionClient.mutableState.value
    // Non-positive ids are rejected before any sort.
    if (groupId <= 0) return false
    // Kind 2 is the speed test; its speed mode 4 only measures latency.
    if (state.kind != 2 || state.speedMode == 4) {
      return GroupSort.sortProfiles(
        groupId,
        GroupSortAction(GroupSortMethod.BY_LATENCY, false),
      )
    }
    // Speed mode 2 picks upload speed, and any other non-latency mode picks download speed.
    val uploadSpeed = state.speedMode == 2
    GroupRepo.get(groupId)?.let { group ->
      val before = group.copy()
      group.testSortBy = if (uploadSpeed) {
        TestBy.UL_SPEED.value
      } else {
        TestBy.DL_SPEED.value
      }
      // The copy comparison skips the database write when testSortBy already matches.
      if (group != before) {
        withContext(Dispatchers.IO) { GroupManager.updateGroup(group) }
      }
    }
    return GroupSort.sortProfiles(
      groupId,
      GroupSortAction(GroupSortMethod.BY_TEST_RESULT, true),
    )
  }

  private suspend fun deleteGroupAndRefresh(groupId: Long) {
    withContext(Dispatchers.IO) { GroupManager.deleteGroup(groupId) }
    // The refresh is forced only after the IO deletion returns.
    AlrinixBridge.scheduleRefresh(force = true)
  }

  private suspend fun stopNetworkListener(groupId: Long) {
    DefaultNetworkListener.networkActor.send(NetworkListenerCore.Message.Stop(groupId))
  }

  private suspend fun deleteProfileAndRefresh(profileId: Long) {
    // Throws IllegalStateException with the id when the profile is missing, before anything is
    // deleted.
    val profile = checkNotNull(ProfileManager.getProfile(profileId)) { "No proxy with id $profileId" }
    ProfileManager.deleteProfile(profile.groupId, profileId)
    AlrinixProfiles.pruneEmptyNodeContainer()
    AlrinixBridge.scheduleRefresh(force = true)
  }

  private suspend fun delayFor(delayMillis: Long) {
    delay(delayMillis)
  }

  private suspend fun publishAfterDelay(delayMillis: Long) {
    delay(delayMillis)
    synchronized(TestSessionClient.lock) {
      // Clearing publishJob before publishLocked marks the delayed job as finished, so a later
      // dismiss finds no job to cancel.
      TestSessionClient.publishJob = null
      TestSessionClient.publishLocked()
    }
  }
}
