/*
 * Holds the suspended state of refreshNow. When resumed, it stores the result, flags the label and
 * calls refreshNow again with itself, so the function continues from its saved label.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package io.alrinix.bridge

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

private class RefreshNowContinuation(
  completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
  @JvmField
  public var result: Any? = null

  @JvmField
  public var label: Int = 0

  public override fun invokeSuspend(result: Result<Any?>): Any? {
    this.result = result
    // High bit marks a resumed call for the refreshNow state machine.
    this.label = label or Int.MIN_VALUE
    @Suppress("UNCHECKED_CAST")
    return (AlrinixBridge::refreshNow as (Continuation<Any?>) -> Any?).invoke(this)
  }
}
