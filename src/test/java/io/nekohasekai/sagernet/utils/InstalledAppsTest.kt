/*
 * The installed-apps snapshot behind apps.list and apps.icon, and the package receiver:
 * a system app with INTERNET is listed only when system apps are asked for, its icon comes back as
 * PNG bytes, its uid resolves through the uid and app-id maps, and a package-added broadcast
 * reloads the snapshot so the next list holds the new app; apps.china lists only China-origin names.
 */
package io.nekohasekai.sagernet.utils

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import io.alrinix.bridge.AlrinixApps
import io.alrinix.bridge.ChinaApps
import io.nekohasekai.sagernet.ktx.app
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstalledAppsTest {
    private fun install(name: String, uid: Int, system: Boolean) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = name
            requestedPermissions = arrayOf(Manifest.permission.INTERNET)
            applicationInfo = ApplicationInfo().apply {
                packageName = name
                this.uid = uid
                if (system) flags = ApplicationInfo.FLAG_SYSTEM
            }
        })
        shadowOf(app.packageManager).setApplicationIcon(name, ColorDrawable(Color.RED))
    }

    @Test
    fun listsIconsAndFollowsPackageBroadcasts() = runBlocking {
        // The cache object outlives each test's Application here (one per process on a device):
        // let it register its receiver on this test's Application and drop an older test's reload.
        PackageCache::class.java.getDeclaredField("registered").apply { isAccessible = true }.setBoolean(null, false)
        PackageCache.pendingReload = null
        install("com.android.settings", 1000, system = true)
        val all = AlrinixApps.list(refresh = true, system = true, nonInternet = false)
        assertTrue(all.any { it.packageName == "com.android.settings" && it.system && it.internet })
        assertFalse(AlrinixApps.list(false, system = false, nonInternet = true).any { it.system })
        val png = AlrinixApps.icon("com.android.settings")!!
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), png.copyOf(4))

        install("com.example.added", 10123, system = false)
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.added")))
        shadowOf(Looper.getMainLooper()).idle()
        PackageCache.pendingReload!!.join()
        assertTrue(AlrinixApps.list(false, system = false, nonInternet = false).any { it.packageName == "com.example.added" })
        val snapshot = PackageCache.current!!
        assertEquals(listOf("com.example.added"), snapshot.uidMap[10123])
        assertEquals(listOf("com.example.added"), snapshot.appIdMap[1010123 % 100000])

        // apps.china: a China-origin name is listed, a plain app and a platform package are not.
        install("com.tencent.mm", 10200, system = false)
        PackageCache.reload()
        assertEquals(listOf("com.tencent.mm"), ChinaApps.packages().filter { it.startsWith("com.") })
    }
}
