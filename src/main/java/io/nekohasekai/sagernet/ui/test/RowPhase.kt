/*
 * Where one profile's row stands in a test session: QUEUED until its probe starts, TESTING while
 * the core measures it, DONE once a result (or the session's end) settled it.
 */
package io.nekohasekai.sagernet.ui.test

enum class RowPhase { QUEUED, TESTING, DONE }
