/*
 * Holds the saved state of a suspended openBackupDocument call and feeds that state back into the
 * call when it resumes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package io.alrinix.flutter

import kotlin.coroutines.jvm.internal.ContinuationImpl

// Suspension state of openBackupDocument; the sign bit of label marks a resumed call.
internal class AlrinixPlatformBridgeOpenBackupDocumentState(
    @JvmField val bridge: AlrinixPlatformBridge,
    completion: ContinuationImpl,
) : ContinuationImpl(completion) {
    /**
     * Keeps the activity across the suspension so the resumed call can reach it.
     */
    @JvmField var activity: AlrinixActivity? = null
    @JvmField var label: Int = 0
    var result: Result<Any?> = Result.success(null)

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Setting the sign bit tells openBackupDocument that this object is a resumed state and
        // not a fresh call.
        label = label or Int.MIN_VALUE
        return (bridge::openBackupDocument as (kotlin.coroutines.Continuation<Any?>) -> Any?).invoke(this)
    }
}
