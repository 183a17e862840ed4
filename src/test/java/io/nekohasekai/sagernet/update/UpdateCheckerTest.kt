/*
 * Tests the update check's reading of the release feed and the update manifest (through
 * UpdateChecker's own parsing functions; no request leaves the process) and the verification a
 * downloaded file passes before it is installed: which release is offered, which APK a device
 * gets, and the size, digest and APK checks in their order.
 */
package io.nekohasekai.sagernet.update

import android.app.Application
import io.nekohasekai.sagernet.ktx.verify
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateCheckerTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val installed = Semver.parse("4.19.0")!!

    private fun release(tag: String, prerelease: Boolean = false, draft: Boolean = false) =
        """{"tag_name":"$tag","html_url":"h","body":"","draft":$draft,"prerelease":$prerelease,
           "assets":[{"name":"app-arm.apk","browser_download_url":"u","size":3}]}"""

    @Test
    fun offersTheHighestNewerReleaseAllowed() {
        val feed = listOf(
            release("v4.22.0", draft = true), release("v4.21.0-rc.1"), release("v4.20.1", prerelease = true),
            release("nightly"), release("v4.20.0"), release("v4.18.0"),
        ).joinToString(",", "[", "]")
        assertEquals("4.20.0", UpdateChecker.newest(feed, installed, allowBeta = false)!!.second.toString())
        assertEquals("4.21.0-rc.1", UpdateChecker.newest(feed, installed, allowBeta = true)!!.second.toString())
        assertNull(UpdateChecker.newest("[${release("v4.19.0")}]", installed, allowBeta = true))
    }

    private fun offer(manifest: String?, abis: List<String> = listOf("arm64-v8a")): UpdateChecker.Offer {
        val (rel, version) = UpdateChecker.newest("[${release("v4.20.0")}]", installed, false)!!
        return UpdateChecker.offerOf(rel, version, manifest, abis)
    }

    private fun manifest(size: Long, sha256: String) =
        """{"apks":[{"abi":"x86","name":"app-x86.apk","size":1,"sha256":"00"},
                    {"abi":"universal","name":"app-arm.apk","size":$size,"sha256":"$sha256"}]}"""

    @Test
    fun theManifestPicksTheDevicesApk() {
        assertEquals("x86", offer(manifest(3, "00"), listOf("arm64-v8a", "x86")).abi)
        // No entry for arm64 itself: the universal APK.
        val universal = offer(manifest(3, "00"))
        assertEquals("app-arm.apk", universal.apk!!.name)
        assertTrue(universal.installable)
        // The x86 entry names an APK the release does not carry; a release without a manifest
        // has nothing to verify against.
        assertFalse(offer(manifest(3, "00"), listOf("x86")).installable)
        assertFalse(offer(null).installable)
    }

    @Test
    fun verificationChecksSizeThenDigestThenThePackage() {
        val file = folder.newFile("app-arm.apk").apply { writeText("abc") }
        val sha = MessageDigest.getInstance("SHA-256").digest("abc".toByteArray()).joinToString("") { "%02x".format(it) }
        val context = RuntimeEnvironment.getApplication()
        fun rejection(offer: UpdateChecker.Offer): Exception =
            try { verify(context, file, offer); fail("accepted"); throw AssertionError() } catch (e: Exception) { e }
        assertEquals(1, (rejection(offer(manifest(4, sha))) as UpdateVerifier.IntegrityRejected).reason)
        assertEquals(2, (rejection(offer(manifest(3, "ab" + sha.drop(2)))) as UpdateVerifier.IntegrityRejected).reason)
        val notApk = rejection(offer(manifest(3, sha.uppercase())))
        assertEquals("the file is not an APK", (notApk as UpdateVerifier.Rejected).message)
    }
}
