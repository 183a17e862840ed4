/*
 * Holds a replaceable suspend lambda, volatile so any thread sees swaps, defaulting to one that
 * answers false.
 */
package io.alrinix.bridge

/**
 * Gate run before document access; the default gate answers `false`.
 */
object DocumentOwnerGate {

    @Volatile
    @JvmField
    var ensure: suspend () -> Boolean = { false }
}
