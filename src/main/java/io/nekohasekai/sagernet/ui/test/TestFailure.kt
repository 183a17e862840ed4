/*
 * Why a test session ended without results: NONE while it runs or once it finished normally,
 * EMPTY when it had no profiles, BUSY when another session was still running, UNREACHABLE when the
 * core could not build or start any probe, CORE_DIED when the core stopped answering mid-run.
 */
package io.nekohasekai.sagernet.ui.test

enum class TestFailure { NONE, EMPTY, BUSY, UNREACHABLE, CORE_DIED }
