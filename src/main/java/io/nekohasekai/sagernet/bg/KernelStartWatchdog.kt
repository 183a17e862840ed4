/*
 * Groups the enums used by the kernel start watchdog, with Outcome naming the four results
 * CoreRuntime.await can return.
 */
package io.nekohasekai.sagernet.bg

/** 内核启动看门狗的相关类型。 */
object KernelStartWatchdog {

    enum class HandoffChannel {
        START,
        RELOAD,
        NONE,
    }

    /** 看门狗的结果，由 [CoreRuntime.await] 给出。 */
    enum class Outcome {
        /** 内核已起来。 */
        RUNNING,
        /** 已被停止。 */
        STOPPED,
        /** 在截止时间前被更新的意图取代。 */
        SUPERSEDED,
        /** 到达截止时间仍未起来且未被停止。 */
        TIMED_OUT,
    }

}
