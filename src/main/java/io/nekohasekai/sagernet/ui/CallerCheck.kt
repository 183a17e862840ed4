/*
 * Decides whether an activity may act on the intent that started it. isTrustedCaller guards the
 * exported quick-enable/disable shortcuts: it names the launching package and trusts this app, the
 * system, system apps, apps signed with the same certificate and the default home app. The
 * self-sent checks guard extras: an activity that is not exported, or was launched by this app's
 * own uid or package, counts as started from inside the app. Lookups that fail count as untrusted.
 */
package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import androidx.fragment.app.FragmentActivity
import io.flutter.embedding.android.FlutterFragmentActivity

object CallerCheck {
    // Returns the extra only when the intent was sent by this app itself.
    @JvmStatic
    fun safeGetStringExtra(activity: FlutterFragmentActivity, key: String): String? {
        val intent = activity.intent ?: return null
        if (isIntentSelfSent(activity)) {
            return intent.getStringExtra(key)
        }
        return null
    }

    @JvmStatic
    fun isIntentSelfSent(activity: FragmentActivity): Boolean {
        try {
            val pm = activity.packageManager
            val componentName = activity.componentName
            // A non-exported activity can only be started from inside the app.
            if (pm != null && componentName != null && !pm.getActivityInfo(componentName, 0).exported) {
                return true
            }
        } catch (e: PackageManager.NameNotFoundException) {
        } catch (e: NullPointerException) {
        }
        return if (Build.VERSION.SDK_INT >= 34) {
            activity.launchedFromUid == Process.myUid()
        } else {
            val callingPackage = activity.callingPackage
            callingPackage != null && callingPackage == activity.packageName
        }
    }

    // Accepts the launching package if it is this app, the system, a system app,
    // signed with the same certificate, or the default home app.
    @JvmStatic
    fun isTrustedCaller(activity: Activity): Boolean {
         val caller = runCatching { activity.launchedFromPackage }.getOrNull()
             ?: if (activity.intent?.action == Intent.ACTION_CREATE_SHORTCUT) {
                 runCatching { activity.callingPackage }.getOrNull()
             } else {
                 null
             }
         if (caller.isNullOrBlank()) return false

         var callerUid = -1
         if (Build.VERSION.SDK_INT >= 34) {
             val uid = runCatching { activity.launchedFromUid }.getOrNull()
             if (uid != null) {
                 callerUid = uid
             }
         }
         val pm = activity.packageManager
         val uidPackages: Set<String> = runCatching {
             pm.getPackagesForUid(callerUid)?.toSet() ?: emptySet()
         }.getOrDefault(emptySet())
         val packageName = activity.packageName
         val uidMatches = if (callerUid >= 0) uidPackages.contains(caller) else true
         // 1000 is the system uid
         val isSystemUid = callerUid >= 0 && callerUid == 1000
         // FLAG_SYSTEM | FLAG_UPDATED_SYSTEM_APP
         val isSystemApp = runCatching {
             (pm.getApplicationInfo(caller, 0).flags and 0x81) != 0
         }.getOrDefault(false)
         val sameSignature = runCatching {
             if (caller == packageName) {
                 true
             } else {
                 val ownSignature = pm.getPackageInfo(packageName, 64)
                     ?.signatures?.firstOrNull()?.toByteArray()
                 if (ownSignature != null) {
                     val callerSignature = pm.getPackageInfo(caller, 64)
                         ?.signatures?.firstOrNull()?.toByteArray()
                     callerSignature != null && ownSignature.contentEquals(callerSignature)
                 } else {
                     false
                 }
             }
         }.getOrDefault(false)
         val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
         val homePackages: Set<String> = runCatching {
             pm.resolveActivity(homeIntent, 65600)?.activityInfo?.packageName?.let { setOf(it) } ?: emptySet()
         }.getOrDefault(emptySet())
         val isHome = homePackages.contains(caller)

         return when {
             caller.isBlank() || !uidMatches -> false
             caller == packageName || isSystemUid || isSystemApp || sameSignature -> true
             else -> isHome
         }
    }
}
