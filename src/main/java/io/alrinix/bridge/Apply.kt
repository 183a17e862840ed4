/*
 * The effect a settings change needs before it takes hold, from none at all to a restart of the
 * app. The constants are declared weakest first, so callers that apply several changes at once
 * keep the strongest one by comparing ordinals (Reload > None, AppRestart > TunnelRestart).
 */
package io.alrinix.bridge

/** What a changed setting requires of the running service or the app. */
enum class Apply {
    /** Read on next use; nothing to do. */
    None,

    /** The core config changes: a running service reloads it. */
    Reload,

    /** The VPN interface itself changes: the tun is released before the reload. */
    TunnelRestart,

    /** Read once per process: the UI is told a restart is required. */
    AppRestart,
}
