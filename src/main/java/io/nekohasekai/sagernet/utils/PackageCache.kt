/*
 * The process-wide snapshot of installed packages that the app list, the icons, the China-app
 * filter and the core's uid lookups read. One build walks PackageManager once: every installed
 * package with its ApplicationInfo, the subset that requests the INTERNET permission, and the
 * package names behind each uid and each app id (the uid with its user part dropped, so a work
 * profile's 1010123 finds the same packages as 10123). A finished snapshot never changes; a
 * rebuild publishes a new one in [PackageCache.current]. Builds run one at a time, and a build that
 * is cancelled midway (the package receiver replaces a pending reload when broadcasts come in a
 * burst) publishes nothing. Package added/removed broadcasts reach DozeModuleReceiver, registered
 * here once per process, which debounces them into [PackageCache.reload] through [pendingReload].
 */
package io.nekohasekai.sagernet.utils

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import io.alrinix.bridge.DozeModuleReceiver
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.registerReceiver
import io.nekohasekai.sagernet.ktx.runOnIoDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

object PackageCache {

    /** Uids of one user span this many values: uid = userId * PER_USER_RANGE + appId. */
    private const val PER_USER_RANGE = 100_000

    /**
     * One walk of PackageManager, keyed by package name.
     *
     * @property installedApps every installed package's ApplicationInfo.
     * @property installedPackages only the packages that request INTERNET, with their PackageInfo
     *   (its `lastUpdateTime` versions icon and verdict caches).
     * @property uidMap package names by uid; several when packages share a uid.
     * @property appIdMap package names by app id (uid modulo 100000), for uids of other users.
     */
    class Snapshot(
        val installedApps: Map<String, ApplicationInfo>,
        val installedPackages: Map<String, PackageInfo>,
        val uidMap: Map<Int, List<String>>,
        val appIdMap: Map<Int, List<String>>,
    ) {
        private val labels = ConcurrentHashMap<String, String>()

        /**
         * The package's label from PackageManager, loaded once per snapshot; the package name
         * itself when the package is not in this snapshot or its label cannot be loaded.
         */
        fun loadLabel(packageName: String): String = labels.getOrPut(packageName) {
            val info = installedApps[packageName] ?: return packageName
            runCatching { info.loadLabel(app.packageManager).toString() }
                .onFailure { Logs.w(it) }
                .getOrNull()?.takeIf { it.isNotBlank() } ?: packageName
        }
    }

    /** The latest finished snapshot; null until the first build ends. */
    @Volatile
    var current: Snapshot? = null
        private set

    /** Guards [pendingReload] for the package receiver. */
    val reloadLock = Any()

    /** The reload the package receiver launched last; a newer broadcast cancels and replaces it. */
    @Volatile
    var pendingReload: Job? = null

    /** Lets one build run at a time, so two rebuilds never race to publish. */
    private val buildMutex = Mutex()

    private var registered = false

    /** Receives package added/removed broadcasts (any classId but 0 and 1 is the package case). */
    private val receiver by lazy { DozeModuleReceiver(2) }

    /**
     * Registers the package added/removed receiver on the Application; later calls do nothing.
     * Safe from any thread.
     */
    @Synchronized
    fun register() {
        if (registered) return
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addDataScheme("package")
        }
        registerReceiver(app, receiver, filter)
        registered = true
    }

    /** Starts the first build in the background, so the first app list need not wait for it. */
    fun prewarm(): Job = runOnIoDispatcher {
        runCatching { awaitSnapshot() }.onFailure { Logs.w("PackageCache: prewarm failed", it) }
    }

    /** The current snapshot, or the one built now when there is none yet. */
    suspend fun awaitSnapshot(): Snapshot = current ?: buildMutex.withLock { current ?: build() }

    /** Builds a new snapshot from PackageManager and publishes it. */
    suspend fun reload(): Snapshot = buildMutex.withLock { build() }

    /** Walks PackageManager on the IO dispatcher; called with [buildMutex] held. */
    private suspend fun build(): Snapshot = withContext(Dispatchers.IO) {
        val pm = app.packageManager
        val packages: List<PackageInfo> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getInstalledPackages(PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong()))
        } else {
            @Suppress("DEPRECATION")
            pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)
        }
        val apps = LinkedHashMap<String, ApplicationInfo>()
        val internet = LinkedHashMap<String, PackageInfo>()
        val byUid = HashMap<Int, MutableList<String>>()
        val byAppId = HashMap<Int, MutableList<String>>()
        for (info in packages) {
            // A cancelled reload (a newer broadcast replaced it) stops here and publishes nothing.
            ensureActive()
            val appInfo = info.applicationInfo ?: continue
            val name = info.packageName
            apps[name] = appInfo
            if (info.requestedPermissions?.contains(Manifest.permission.INTERNET) == true) {
                internet[name] = info
            }
            byUid.getOrPut(appInfo.uid) { ArrayList() }.add(name)
            byAppId.getOrPut(appInfo.uid % PER_USER_RANGE) { ArrayList() }.add(name)
        }
        ensureActive()
        Snapshot(apps, internet, byUid, byAppId).also { current = it }
    }
}
