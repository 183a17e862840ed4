/*
 * Holds process-wide core state and two suspend helpers: a polling watchdog that reports how a
 * kernel start ended, and a retry loop with linearly growing backoff. The watchdog checks running
 * before stopped before superseded before the deadline, so a start that lands on the final poll
 * still counts as RUNNING.
 */
package io.nekohasekai.sagernet.bg

import io.alrinix.bridge.CoreStartup

/**
 * 进程级的核心句柄，以及核心使用的日志级别。
 */
object CoreRuntime {

    /**
     * Volatile makes each write visible to other threads at once, but a read followed by a write
     * is still not atomic.
     */
    @Volatile
    internal var startup: CoreStartup? = null

    /**
     * 核心使用的日志级别。
     */
    @Volatile
    var logLevel: Int = 6

    /**
     * 内核启动看门狗。
     *
     * 在 [timeoutMs] 内按 [pollMs] 间隔轮询：内核已起来则返回 [KernelStartWatchdog.Outcome.RUNNING]，
     * 已被停止则返回 [KernelStartWatchdog.Outcome.STOPPED]，已被更新的意图取代则返回
     * [KernelStartWatchdog.Outcome.SUPERSEDED]；都未发生且到达截止时间则返回
     * [KernelStartWatchdog.Outcome.TIMED_OUT]。[now] 与 [poll] 可由调用方替换。
     */
    suspend fun await(
        running: () -> Boolean,
        stopped: () -> Boolean,
        timeoutMs: Long,
        superseded: () -> Boolean,
        now: () -> Long = { System.currentTimeMillis() },
        poll: suspend (Long) -> Unit = { kotlinx.coroutines.delay(it) },
        pollMs: Long = 200L,
    ): KernelStartWatchdog.Outcome {
        // The deadline is fixed once from the injected clock, so with timeoutMs 0 one full round
        // of checks still runs before TIMED_OUT.
        val deadline = now() + timeoutMs
        while (true) {
            if (running()) return KernelStartWatchdog.Outcome.RUNNING
            if (stopped()) return KernelStartWatchdog.Outcome.STOPPED
            if (superseded()) return KernelStartWatchdog.Outcome.SUPERSEDED
            if (now() >= deadline) return KernelStartWatchdog.Outcome.TIMED_OUT
            poll(pollMs)
        }
    }

    /**
     * 最多执行 [block] [maxAttempts] 次（至少一次），第 i 次重试前通过 [delay] 等待 100 * i 毫秒。
     * 首次成功即返回成功；全部失败则返回最后一次的异常。
     */
    suspend fun attempt(block: suspend () -> Unit, maxAttempts: Int, delay: suspend (Long) -> Unit): Result<Unit> {
        val attempts = maxAttempts.coerceAtLeast(1)
        var lastError: Exception? = null
        for (i in 0 until attempts) {
            // Example: maxAttempts 3 waits 0, 100 and 200 ms before attempts one to three, 300 ms
            // in all.
            val backoff = if (i > 0) 100L * i else 0L
            if (backoff > 0L) delay(backoff)
            try {
                block()
                return Result.success(Unit)
            } catch (e: Exception) {
                lastError = e
            }
        }
        return Result.failure(lastError ?: IllegalStateException("startForeground did not run"))
    }
}
