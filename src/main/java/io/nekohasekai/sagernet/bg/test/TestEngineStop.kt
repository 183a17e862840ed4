/*
 * The stop step launched after a session was cancelled (TestEngine.stop and the stop-tests
 * broadcast): waits for the session's run to wind down, and ends its model as cancelled if the
 * run left it running. With a kind other than 0 it ends the model at once, without waiting.
 */
package io.nekohasekai.sagernet.bg.test

import io.nekohasekai.sagernet.ui.test.TestFailure
import io.nekohasekai.sagernet.ui.test.TestSessionClient
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

class TestEngineStop(
    private val session: TestSession,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (kind == 0) session.job?.join()
        if (session.model.running) TestSessionClient.finish(session.model, TestFailure.NONE)
    }
}
