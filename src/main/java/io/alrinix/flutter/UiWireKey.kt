package io.alrinix.flutter

/** Pair of wire keys for service-state and traffic updates. */
data class UiWireKey(val state: String, val traffic: String)
