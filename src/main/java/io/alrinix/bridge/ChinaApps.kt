/*
 * Builds a sorted list of installed package names that pass the China-origin rules. It reads the
 * package list from a PackageCache snapshot and calls PackageManager only when the name rules
 * don't decide. Verdicts are memoized in a process-wide concurrent map keyed by package name and
 * update time, so an updated app is evaluated again.
 */
package io.alrinix.bridge

import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.utils.PackageCache
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap

/**
 * Finds installed apps that look China-origin.
 *
 * Checks, in order:
 * 1. Skipped packages are never included.
 * 2. Package names matching a known prefix are included.
 * 3. Otherwise an app is included if one of its component class names matches a known prefix,
 *    or if it is signed with a certificate whose subject contains C=CN or C=86.
 *
 * Results are cached per package and last update time.
 */
object ChinaApps {
    /**
     * Keys look like "name@lastUpdateTime"; nothing here removes entries, so each app update adds
     * a new key.
     */
    private val cache = ConcurrentHashMap<String, Boolean>()

    suspend fun packages(): List<String> {
        val manager = app.packageManager ?: return emptyList()
        // A thrown or null snapshot yields an empty list instead of propagating.
        val snapshot = runCatching {
            PackageCache.awaitSnapshot()
        }.getOrNull() ?: return emptyList()
        val infoByPackage = snapshot.installedPackages
        return snapshot.installedApps.keys.filterTo(ArrayList()) {
            // Packages absent from installedPackages use 0, giving a key such as "com.example@0".
            val signature = infoByPackage[it]?.lastUpdateTime ?: 0L
            val key = "$it@$signature"
            // A cached verdict skips every check; otherwise the first matching branch decides and
            // the result is stored below.
            cache[key] ?: when {
                ChinaAppRules.isSkipped(it) -> false
                !ChinaAppRules.isSkipped(it) && ChinaAppRules.matchesPrefix(it) -> true
                else -> runCatching {
                    // API 28 added GET_SIGNING_CERTIFICATES and signingInfo; older releases fall
                    // back to the deprecated signatures field.
                    val withApkSigning = Build.VERSION.SDK_INT >= 28
                    val base = PackageManager.GET_ACTIVITIES or
                        PackageManager.GET_SERVICES or
                        PackageManager.GET_RECEIVERS or
                        PackageManager.GET_PROVIDERS
                    val flags = if (withApkSigning) {
                        PackageManager.GET_SIGNING_CERTIFICATES or base
                    } else {
                        @Suppress("DEPRECATION")
                        PackageManager.GET_SIGNATURES or base
                    }
                    // API 33 and later take flags through PackageInfoFlags as a Long.
                    val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        manager.getPackageInfo(
                            it,
                            PackageManager.PackageInfoFlags.of(flags.toLong()),
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        manager.getPackageInfo(it, flags)
                    }
                    // Component arrays are null when the package declares none, hence the safe
                    // calls.
                    val classNames = buildList {
                        info.activities?.forEach { add(it.name) }
                        info.services?.forEach { add(it.name) }
                        info.receivers?.forEach { add(it.name) }
                        info.providers?.forEach { add(it.name) }
                    }
                    // Because of ||, certificates are parsed only when no component class name
                    // matches a prefix.
                    classNames.any { cls -> ChinaAppRules.matchesPrefix(cls) } ||
                        run {
                            val signatures: Array<Signature> = if (withApkSigning) {
                                info.signingInfo?.apkContentsSigners ?: emptyArray()
                            } else {
                                @Suppress("DEPRECATION")
                                info.signatures ?: emptyArray()
                            }
                            signatures.any { sig ->
                                val encoded = sig.toByteArray()
                                // A certificate that isn't X.509 or has no subject gives empty
                                // text, which matches neither country code.
                                val certText = (
                                    CertificateFactory.getInstance("X.509").generateCertificate(
                                        encoded.inputStream(),
                                    ) as? X509Certificate
                                    )?.subjectX500Principal?.name ?: ""
                                // For example, a subject "CN=Foo, O=Bar, C=CN" matches here.
                                certText.contains("C=CN", ignoreCase = true) ||
                                    certText.contains("C=86", ignoreCase = true)
                            }
                        }
                }.getOrDefault(false)
            }.also { matched -> cache[key] = matched }
        }.apply {
            if (size > 1) sort()
        }
    }
}
