/*
 * The TLS versions a subscription request may be held to, stored by ordinal in
 * DataStore.subTlsVersion (SettingsRegistry.SUB_TLS_VERSION). AUTO lets OkHttp negotiate (the
 * app's TLS 1.3 preference may still raise it); TLS12 and TLS13 pin the connection spec.
 */
package io.nekohasekai.sagernet.database

enum class SubTlsVersion {
    AUTO,
    TLS12,
    TLS13,
    ;

    companion object {
        /** The version stored as [ordinal]; an ordinal out of range means AUTO. */
        fun of(ordinal: Int): SubTlsVersion = entries.getOrElse(ordinal) { AUTO }
    }
}
