/*
 * The HTTP versions a subscription request may use, stored by ordinal in
 * DataStore.subHttpVersion (SettingsRegistry.SUB_HTTP_VERSION). AUTO lets OkHttp pick HTTP/2 where
 * the server offers it; HTTP11 restricts the client to HTTP/1.1, for servers whose HTTP/2 breaks.
 */
package io.nekohasekai.sagernet.database

enum class SubHttpVersion {
    AUTO,
    HTTP11,
    ;

    companion object {
        /** The version stored as [ordinal]; an ordinal out of range means AUTO. */
        fun of(ordinal: Int): SubHttpVersion = entries.getOrElse(ordinal) { AUTO }
    }
}
