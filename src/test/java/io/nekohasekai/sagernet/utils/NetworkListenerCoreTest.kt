package io.nekohasekai.sagernet.utils

import io.nekohasekai.sagernet.utils.NetworkListenerCore.Message
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The listener core registers once for many listeners, replays the network, and forgets it on loss. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NetworkListenerCoreTest {
    @Test
    fun registersOnceReplaysAndUnregistersAfterLast() {
        val calls = mutableListOf<String>()
        val core = NetworkListenerCore({ calls += "register" }, { calls += "unregister" }, { _, _, _, _ -> })
        val seen = mutableListOf<Any?>()
        core.dispatch(Message.Start("a") { seen += it })
        core.dispatch(Message.Put("wifi"))
        // A later listener gets the current network at once.
        core.dispatch(Message.Start("b") { seen += "b:$it" })
        core.dispatch(Message.Lost("cell")) // not the current network: ignored
        core.dispatch(Message.Lost("wifi"))
        core.dispatch(Message.Stop("a"))
        core.dispatch(Message.Stop("b"))
        assertEquals(listOf("register", "unregister"), calls)
        assertEquals(listOf("wifi", "b:wifi", null, "b:null"), seen)
    }
}
