/*
 * One run of the test engine over a bootstrap: the model it reports into, its coroutine job, and
 * the cancelled flag every probe checks between steps. Cancelling only sets the flag; the probes
 * see it at their next poll, stop their core session and let the run end normally.
 */
package io.nekohasekai.sagernet.bg.test

import io.nekohasekai.sagernet.ui.test.TestSessionModel
import io.nekohasekai.sagernet.ui.test.UrlTestBootstrap
import kotlinx.coroutines.Job

class TestSession(val model: TestSessionModel, val boot: UrlTestBootstrap) {
    @Volatile
    var cancelled = false

    /** The coroutine running this session; null until run starts it. */
    @Volatile
    var job: Job? = null
}
