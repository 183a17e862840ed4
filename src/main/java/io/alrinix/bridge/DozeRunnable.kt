/*
 * Runs one of three actions chosen by classId, and mode 0 recomputes doze from the shared power
 * manager.
 */
package io.alrinix.bridge

import io.nekohasekai.sagernet.bg.TileService

/**
 * Runnables selected by [classId]: 0 re-checks the doze state, 1 does nothing,
 * any other value toggles the tile.
 */
class DozeRunnable(val classId: Int) : Runnable {

    private fun recheckDoze() {
        val pm = DozeModule.appPowerManager
        // Idle only when a power manager is set, the screen is off and the device is in idle mode.
        val idle = pm?.let { !it.isInteractive && it.isDeviceIdleMode } ?: false
        KernelActions.setDoze(idle)
    }

    override fun run() {
        when (classId) {
            0 -> recheckDoze()
            1 -> {}
            else -> TileService.toggle()
        }
    }
}
