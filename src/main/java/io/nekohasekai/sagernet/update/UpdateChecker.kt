/*
 * Finds out whether a newer release of the app is out. check reads the release feed (a JSON array
 * of releases, newest first, in the form of a hosted repository's releases API: tag_name,
 * html_url, body, draft, prerelease and assets with name, browser_download_url and size), keeps
 * the releases that parse as versions newer than the installed one (pre-releases only when the
 * allow_beta_update setting is on) and offers the highest. A release carries an update manifest,
 * the asset update-manifest.json, that names one APK per ABI with its size and SHA-256; the offer
 * takes the entry of the device's first supported ABI (or the "universal" one) and the release
 * asset it names. Without a manifest the offer is still shown but is not installable, because the
 * install verifies the file against it.
 *
 * A successful answer is cached for ten minutes: the install re-checks right after the UI did, and
 * gets the same offer the UI downloaded without another request; force skips the cache. Checks run
 * one at a time. Failures are answers (Result.Failed with a readable message), never exceptions.
 */
package io.nekohasekai.sagernet.update

import android.content.Context
import android.os.Build
import android.os.SystemClock
import io.nekohasekai.sagernet.database.SettingsRegistry
import io.nekohasekai.sagernet.ktx.readableMessage
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

object UpdateChecker {

    /** The unique name of the daily background check in WorkManager. */
    const val WORK_NAME = "update_check"

    /** The releases of the app, newest first, from the repository named after the application id. */
    const val FEED_URL = "https://api.github.com/repos/throneflclash/throneflclash/releases?per_page=20"

    /** The release asset that lists the APKs with their sizes and digests. */
    const val MANIFEST_NAME = "update-manifest.json"

    /** The manifest entry that fits every ABI. */
    private const val UNIVERSAL = "universal"

    private const val CACHE_MS = 10 * 60 * 1000L

    /** Feed and manifest are small JSON documents; anything larger is refused rather than read. */
    private const val MAX_BYTES = 4L * 1024 * 1024

    sealed class Result {
        class Available(val offer: Offer) : Result()
        object UpToDate : Result()
        class Failed(val message: String) : Result()
    }

    class Asset(val name: String, val url: String, val size: Long)

    class Release(
        val tag: String,
        val htmlUrl: String,
        val body: String,
        val prerelease: Boolean,
        val assets: List<Asset>,
    )

    /** One manifest entry: the APK a device of [abi] installs, as the install must find it. */
    class Expected(val abi: String, val apkName: String, val size: Long, val sha256: String)

    /**
     * A newer release. [expected] is the manifest entry for this device and [apk] the release asset
     * it names; both are null when the release has no manifest or none of its APKs fits.
     */
    class Offer(
        val release: Release,
        val versionName: String,
        val expected: Expected?,
        val apk: Asset?,
        val notes: String,
        val notesZh: String?,
    ) {
        val abi: String? get() = expected?.abi

        /** Only a file that can be verified against the manifest is installed. */
        val installable: Boolean get() = expected != null && apk != null
    }

    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /** The last successful answer and when (elapsed realtime) it was got. */
    @Volatile
    private var cached: Pair<Long, Result>? = null

    /**
     * Checks the feed. Blocking: callers run it off the main thread. With [force] false a
     * successful answer younger than ten minutes is returned as it is.
     */
    fun check(context: Context, force: Boolean): Result = synchronized(this) {
        if (!force) cached?.let { (at, result) ->
            if (SystemClock.elapsedRealtime() - at < CACHE_MS) return result
        }
        val result = try {
            val name = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            val installed = name?.let { Semver.parse(it) }
                ?: return Result.Failed("the installed version \"$name\" cannot be read")
            val (release, version) = newest(fetch(FEED_URL), installed, SettingsRegistry.ALLOW_BETA_UPDATE.value)
                ?: return Result.UpToDate.also { cached = SystemClock.elapsedRealtime() to it }
            val manifest = release.assets.firstOrNull { it.name == MANIFEST_NAME }?.let { fetch(it.url) }
            Result.Available(offerOf(release, version, manifest, Build.SUPPORTED_ABIS.toList()))
        } catch (e: Exception) {
            return Result.Failed(e.readableMessage)
        }
        cached = SystemClock.elapsedRealtime() to result
        result
    }

    /**
     * The highest release of [feed] above [installed], with its version; null when none is. Drafts,
     * tags that are no version, and pre-releases unless [allowBeta] are passed over; a release is a
     * pre-release when the feed marks it or its version has a pre part ("v4.20.0-rc.1").
     */
    internal fun newest(feed: String, installed: Semver.Version, allowBeta: Boolean): Pair<Release, Semver.Version>? {
        val list = JSONArray(feed)
        return (0 until list.length()).mapNotNull { i ->
            val item = list.getJSONObject(i)
            if (item.optBoolean("draft")) return@mapNotNull null
            val release = Release(
                tag = item.getString("tag_name"),
                htmlUrl = item.optString("html_url"),
                body = item.optString("body"),
                prerelease = item.optBoolean("prerelease"),
                assets = item.optJSONArray("assets")?.let { assets ->
                    (0 until assets.length()).map { assets.getJSONObject(it) }.map {
                        Asset(it.getString("name"), it.getString("browser_download_url"), it.optLong("size"))
                    }
                }.orEmpty(),
            )
            val version = Semver.parse(release.tag) ?: return@mapNotNull null
            if (!allowBeta && (release.prerelease || version.pre.isNotEmpty())) return@mapNotNull null
            (release to version).takeIf { version > installed }
        }.maxByOrNull { it.second }
    }

    /**
     * The offer of [release]: its [manifest] (the text of update-manifest.json, null when the
     * release has none) gives the entry of the first of [abis] it lists, else its universal entry.
     * A manifest entry is {abi, name, size, sha256}; a manifest may add notesZh, the notes in
     * Chinese. The notes are the release body's changelog entries since the installed version
     * (ReleaseNotes.select), or the whole body when it has no such entries.
     */
    internal fun offerOf(release: Release, version: Semver.Version, manifest: String?, abis: List<String>): Offer {
        val doc = manifest?.let { JSONObject(it) }
        val entries = doc?.optJSONArray("apks")?.let { apks ->
            (0 until apks.length()).map { apks.getJSONObject(it) }.map {
                Expected(
                    abi = it.getString("abi"),
                    apkName = it.getString("name"),
                    size = it.getLong("size"),
                    sha256 = it.getString("sha256").lowercase(Locale.ROOT),
                )
            }
        }.orEmpty()
        val expected = abis.firstNotNullOfOrNull { abi -> entries.firstOrNull { it.abi == abi } }
            ?: entries.firstOrNull { it.abi == UNIVERSAL }
        val versionName = version.toString()
        return Offer(
            release = release,
            versionName = versionName,
            expected = expected,
            apk = expected?.let { e -> release.assets.firstOrNull { it.name == e.apkName } },
            notes = ReleaseNotes.select(release.body, versionName).ifEmpty { release.body.trim() },
            notesZh = doc?.optString("notesZh")?.takeIf { it.isNotBlank() },
        )
    }

    /** The body of a GET of [url] as text; a status other than 2xx or a body too large is an error. */
    private fun fetch(url: String): String {
        val request = Request.Builder().url(url).header("Accept", "application/vnd.github+json").build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("the update server answered HTTP ${response.code}")
            val body = response.body ?: throw IOException("the update server sent no body")
            if (body.contentLength() > MAX_BYTES) throw IOException("the update server's answer is too large")
            val source = body.source()
            // request(n) is true when at least n bytes are there, so the read stops one byte past
            // the limit at most, whatever length the server declared.
            if (source.request(MAX_BYTES + 1)) throw IOException("the update server's answer is too large")
            return source.buffer.readUtf8()
        }
    }
}
