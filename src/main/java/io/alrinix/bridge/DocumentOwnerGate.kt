/*
 * Holds a replaceable suspend lambda, volatile so any thread sees swaps, defaulting to
 * EnsureLambda body 0, which answers false.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package io.alrinix.bridge

import kotlin.coroutines.jvm.internal.SuspendLambda

/**
 * Gate run before document access; the default gate answers `false`.
 */
object DocumentOwnerGate {

    @Volatile
    @JvmField
    var ensure: SuspendLambda = EnsureLambda(1, null, 0)
}
