/*
 * Tests CallerCheck's trust decision for a shortcut-creation launch: this app's own package is
 * trusted; another package that is neither system, same-signed nor home is not; nor is a caller
 * whose launching uid does not own the package it names, nor a launch with no known caller.
 */
package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CallerCheckTest {
    private fun trusted(caller: String?, uidOwner: String? = caller): Boolean {
        val activity = Robolectric.buildActivity(Activity::class.java, Intent(Intent.ACTION_CREATE_SHORTCUT)).get()
        shadowOf(activity).setCallingPackage(caller)
        // The launching uid (on sdk 35 it is read too) belongs to uidOwner.
        shadowOf(activity.packageManager).setPackagesForUid(activity.launchedFromUid, *listOfNotNull(uidOwner).toTypedArray())
        return CallerCheck.isTrustedCaller(activity)
    }

    @Test
    fun trustsOnlyKnownCallers() {
        assertEquals(
            listOf(true, false, false, false),
            listOf(trusted("com.throneflclash"), trusted("com.example.other"), trusted("com.throneflclash", "com.example.other"), trusted(null)),
        )
    }
}
