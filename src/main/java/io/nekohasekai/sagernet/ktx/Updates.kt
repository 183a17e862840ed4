/*
 * Verification of a downloaded update before it is handed to the installer. The checks run from the
 * cheapest to the dearest and stop at the first failure: the release must have an update manifest
 * entry, the file must have the declared size and SHA-256 (UpdateVerifier.IntegrityRejected, reason
 * 1 or 2), and it must be an APK of this app, newer than the installed one and signed by the same
 * key (UpdateVerifier.Rejected). The installer enforces package, version and signature itself; the
 * checks here refuse early, with a message the UI can show, and before a session is opened.
 */
package io.nekohasekai.sagernet.ktx

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import io.nekohasekai.sagernet.update.UpdateChecker
import io.nekohasekai.sagernet.update.UpdateVerifier
import java.io.File
import java.security.MessageDigest

/** Throws UpdateVerifier.Rejected or IntegrityRejected unless [file] is the APK [offer] declares. */
fun verify(context: Context, file: File, offer: UpdateChecker.Offer) {
    val expected = offer.expected ?: throw UpdateVerifier.Rejected("the release has no update manifest")
    if (file.length() != expected.size) throw UpdateVerifier.IntegrityRejected(1)
    if (file.sha256() != expected.sha256) throw UpdateVerifier.IntegrityRejected(2)
    val pm = context.packageManager
    @Suppress("DEPRECATION")
    val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
    val archive = pm.getPackageArchiveInfo(file.path, flags) ?: throw UpdateVerifier.Rejected("the file is not an APK")
    if (archive.packageName != context.packageName) {
        throw UpdateVerifier.Rejected("the APK is for ${archive.packageName}, not for this app")
    }
    val installed = pm.getPackageInfo(context.packageName, flags)
    if (PackageInfoCompat.getLongVersionCode(archive) <= PackageInfoCompat.getLongVersionCode(installed)) {
        throw UpdateVerifier.Rejected("the APK is not newer than the installed version")
    }
    // A rotated key keeps the earlier certificates in its history, so one shared certificate is
    // enough here; an APK with no readable certificate shares none.
    val ours = installed.signerDigests()
    if (archive.signerDigests().none { it in ours }) throw UpdateVerifier.Rejected("the APK is signed by another key")
}

/** Lower-case hex SHA-256 of the file's bytes, read in 256 KiB blocks. */
private fun File.sha256(): String {
    val digest = MessageDigest.getInstance("SHA-256")
    inputStream().use { input ->
        val buffer = ByteArray(262144)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            digest.update(buffer, 0, n)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}

/** SHA-256 digests of the signing certificates (with their rotation history), empty when unknown. */
private fun PackageInfo.signerDigests(): Set<String> {
    val signatures = if (Build.VERSION.SDK_INT >= 28) {
        signingInfo?.let { if (it.hasMultipleSigners()) it.apkContentsSigners else it.signingCertificateHistory }
    } else {
        @Suppress("DEPRECATION")
        signatures
    }
    return signatures.orEmpty().mapTo(HashSet()) { signature ->
        MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
