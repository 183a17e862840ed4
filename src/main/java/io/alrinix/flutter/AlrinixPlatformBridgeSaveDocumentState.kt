/*
 * Holds the saved state of a suspended saveDocument call, including its name and activity, and
 * resumes that call through the bridge.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package io.alrinix.flutter

import kotlin.coroutines.jvm.internal.ContinuationImpl

// Suspension state of saveDocument; the sign bit of label marks a resumed call.
internal class AlrinixPlatformBridgeSaveDocumentState(
    @JvmField val bridge: AlrinixPlatformBridge,
    completion: ContinuationImpl,
) : ContinuationImpl(completion) {
    /**
     * The name and activity are kept here across the suspension.
     */
    @JvmField var name: String? = null
    @JvmField var activity: AlrinixActivity? = null
    @JvmField var label: Int = 0
    var result: Result<Any?> = Result.success(null)

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        // Null is passed for both leading arguments; the resumed call gets its state from this
        // object, whose label carries the sign bit set just above.
        return (bridge::saveDocument as (String?, String?, kotlin.coroutines.Continuation<Any?>) -> Any?).invoke(null, null, this)
    }
}
