/*
 * Starts a test either over all active profiles, labelled with the localized current-scope string,
 * or over an explicit id list; both paths return false when TestSessionClient.begin yields null
 * and true once prepare is called.
 */
package io.alrinix.bridge

import com.throneflclash.R
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ui.test.TestSessionClient
import io.nekohasekai.sagernet.ui.test.UrlTestBootstrap

internal object AlrinixTestSessionsStartProfiles2 {
  internal suspend fun startProfiles(
    testCurrent: Boolean,
    kind: Int,
    speedMode: Int,
    profileIds: List<Long>?,
  ): Boolean {
    return if (testCurrent) {
      val scopeLabel = app.getString(R.string.test_panel_scope_current)
      val model = TestSessionClient.begin(kind, scopeLabel, 0, true) ?: return false
      TestSessionClient.prepare(model) {
        // A null active-profile list becomes an empty one.
        val profiles = ProfileManager.getActiveProfiles() ?: emptyList()
        UrlTestBootstrap(kind, scopeLabel, 0, 0, profiles, speedMode, listOf())
      }
      true
    } else {
      val model = TestSessionClient.begin(kind, "", 0, false) ?: return false
      TestSessionClient.prepare(model) {
        // A null id list tests nothing, and ids with no stored profile are dropped.
        val profiles = profileIds.orEmpty().mapNotNull(ProfileManager::getProfile)
        UrlTestBootstrap(kind, "", 0, 0, profiles, speedMode, listOf())
      }
      true
    }
  }
}
