/*
 * Provides installed-app data: a filtered, label-sorted app list, a PNG icon for each package, and
 * process info looked up by a connection name. All reads go through `PackageCache` snapshots. Icon
 * and process lookups share two in-memory LRU caches, and `process` calls `icon`, so a process
 * entry keeps the icon bytes from its first lookup. Receiver registration is attempted before
 * snapshot reads, and the list and process paths run on `Dispatchers.IO`.
 */
package io.alrinix.bridge

import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.LruCache
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.utils.PackageCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.io.ByteArrayOutputStream

/**
 * Read-only access to installed apps: the app list, their icons and the
 * process info behind a connection.
 *
 * Labels, icons and the package index all come from `PackageCache`, the
 * app's own snapshot of `PackageManager`, rather than a fresh
 * `PackageManager` walk per call.
 */
internal object AlrinixApps {

    /**
     * `internet` is true only when the package has an entry in `installedPackages`. `updatedAt`
     * falls back to 0 when that entry is absent.
     */
    data class App(
        val packageName: String,
        val name: String,
        val internet: Boolean,
        val system: Boolean,
        val updatedAt: Long,
    )

    data class ProcessInfo(
        val packageName: String?,
        val label: String?,
        val icon: ByteArray?,
    ) {
        /**
         * Null fields stay in the map as null values under their keys rather than being dropped.
         */
        fun wire(): Map<String, Any?> = mapOf(
            "package" to packageName,
            "label" to label,
            "icon" to icon,
        )
    }

    /**
     * Registers the [PackageCache] receivers before a read; a failure is
     * logged and otherwise ignored.
     */
    private fun ensureRegistered(): Result<Unit> =
        runCatching { PackageCache.register() }.onFailure { Timber.w(it) }

    /** A package's icon rendered as a 96x96 PNG — `null` for an unknown package
     * or one whose icon failed to load or render — cached in memory once
     * rendered.
     */
    suspend fun icon(packageName: String): ByteArray? = run useCaches@{
        val cache = iconCache
        ensureRegistered()
        val snapshot = PackageCache.awaitSnapshot()
        val info = snapshot.installedApps[packageName] ?: return@useCaches null
        // Versioned so that an update or reinstall cannot keep serving bytes from
        // before the package changed.
        val key = "$packageName@${snapshot.installedPackages[packageName]?.lastUpdateTime ?: 0L}"
        // For package "a.b" with `lastUpdateTime` 5 the key is "a.b@5", and one missing from
        // `installedPackages` gets "a.b@0". A hit returns the stored bytes without loading the
        // drawable.
        cache[key]?.let { return@useCaches it }
        // A failed icon load returns null without caching anything, so the next call tries again.
        val drawable = runCatching { info.loadIcon(app.packageManager) }.getOrNull()
            ?: return@useCaches null
        runCatching {
            val size = 96
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // The bounds stretch the drawable to fill the whole 96x96 bitmap, whatever its
            // intrinsic size.
            drawable.setBounds(0, 0, size, size)
            drawable.draw(canvas)
            ByteArrayOutputStream().use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                // Bytes are cached only after compression succeeds. A throw in drawing or
                // compressing is logged and yields null.
                out.toByteArray().also { cache.put(key, it) }
            }
        }.onFailure { Timber.w(it) }.getOrNull()
    }

    /**
     * The process behind a connection: its package plus label and icon.
     * `null` for a blank name or one with no process info; only found
     * entries are cached.
     */
    suspend fun process(name: String): Map<String, Any?>? {
        if (name.isBlank()) return null
        // A hit is returned as stored, so its label and icon stay as first captured until LRU
        // eviction.
        processCache[name]?.let { return it.wire() }
        val info = withContext(Dispatchers.IO) {
            // The package lookup reads `PackageCache.current` directly, while the nested `icon`
            // call awaits its own snapshot; before the first snapshot is built nothing is found.
            PackageCache.current?.installedApps?.get(name)?.let {
                ProcessInfo(
                    packageName = name,
                    label = PackageCache.current?.loadLabel(name)?.takeIf { it.isNotBlank() },
                    icon = icon(name),
                )
            }
        } ?: return null
        // A null result returned above before this point, so only found processes are cached.
        processCache.put(name, info)
        return info.wire()
    }

    /**
     * `sizeOf` counts PNG bytes, so `4 shl 20` caps the cache at 4,194,304 bytes of icon data.
     */
    private val iconCache = object : LruCache<String, ByteArray>(4 shl 20) {
        override fun sizeOf(key: String, value: ByteArray) = value.size
    }
    /**
     * No `sizeOf` override, so this limit is 128 entries.
     */
    private val processCache = LruCache<String, ProcessInfo>(128)

    /**
     * Installed apps from one package-cache snapshot. System apps are left out
     * unless [system] is set, and apps without an entry in `installedPackages`
     * unless [nonInternet] is set.
     */
    private suspend fun loadApps(refresh: Boolean, system: Boolean, nonInternet: Boolean): List<App> {
        ensureRegistered()
        // With `refresh` the snapshot is rebuilt. Otherwise the call waits for the existing one.
        val snapshot = if (refresh) {
            PackageCache.reload()
        } else {
            PackageCache.awaitSnapshot()
        }
        // The result is ordered by label using plain `String` comparison, so the order is
        // case-sensitive.
        return snapshot.installedApps.mapNotNull { (packageName, applicationInfo) ->
            val isSystem = applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0
            if (isSystem && !system) return@mapNotNull null
            val packageInfo = snapshot.installedPackages[packageName]
            val internet = packageInfo != null
            if (!internet && !nonInternet) return@mapNotNull null
            App(
                packageName = packageName,
                name = snapshot.loadLabel(packageName),
                internet = internet,
                system = isSystem,
                updatedAt = packageInfo?.lastUpdateTime ?: 0L,
            )
        }.sortedBy { it.name }
    }

    /** Installed apps, loaded off the main thread. */
    suspend fun list(
        refresh: Boolean,
        system: Boolean,
        nonInternet: Boolean,
    ): List<App> = withContext(Dispatchers.IO) { loadApps(refresh, system, nonInternet) }
}
