/*
 * The two ways the per-app list applies to the tunnel: Proxy sends only the listed apps through
 * it, Bypass sends every app except the listed ones. The id is the text the settings screen sends
 * and reads; DataStore keeps the choice as the Boolean `bypassMode` row.
 */
package io.alrinix.bridge

enum class PerAppMode(val id: String) {
    Proxy("proxy"),
    Bypass("bypass");

    companion object {
        /** An unknown id gives Proxy, the mode that leaves unlisted apps outside the tunnel. */
        fun fromId(id: String): PerAppMode = entries.firstOrNull { it.id == id } ?: Proxy
    }
}
