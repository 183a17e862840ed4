/*
 * The Quick Settings tile: a tap starts the service when it is stopped and stops it when it runs.
 * The tile shows the service state while the panel is open (ACTIVE with the profile title when
 * connected, UNAVAILABLE while stopping, otherwise INACTIVE; ServiceSteps.updateTile).
 * The companion keeps the instance that is listening, so a state change while the panel is open
 * updates the tile at once; when none listens, the system is asked to bind the tile so it
 * catches up.
 */
package io.nekohasekai.sagernet.bg

import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.Icon
import android.service.quicksettings.TileService as SystemTileService

import com.throneflclash.R

import io.alrinix.bridge.ServiceSteps
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.Logs

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class TileService : SystemTileService() {

    companion object {
        /** The instance between onStartListening and onStopListening, if any. */
        @Volatile
        private var listening: TileService? = null

        /**
         * Stops a service that can stop; starts one that is stopped or idle (the same quick start
         * as the launcher shortcut). While stopping, or while a stop is pending, a tap does nothing.
         */
        fun toggle() {
            val state = DataStore.serviceState
            when {
                state.canStop -> SagerNet.stopService()
                state == BaseService.State.Stopped || state == BaseService.State.Idle -> SagerNet.startServiceQuick(false)
                else -> Logs.i("tile: ignored in state $state")
            }
        }

        /** Called on every state change of the running service. */
        fun stateChanged(context: Context, state: BaseService.State, label: String) {
            val tile = listening
            if (tile != null) {
                tile.show(state, label)
            } else {
                // Outside the panel the tile is not bound; this makes the system bind it and call
                // onStartListening, which reads the state itself.
                runCatching {
                    requestListeningState(context, ComponentName(context, TileService::class.java))
                }.onFailure { Logs.w("tile: listening request failed: ${it.message}") }
            }
        }
    }

    val tileIcon: Icon by lazy { Icon.createWithResource(this, R.drawable.ic_throne_tile) }

    private val scope = MainScope()

    private fun show(state: BaseService.State, label: String) {
        scope.launch {
            runCatching { ServiceSteps().updateTile(this@TileService, state, label.ifEmpty { null }) }
                .onFailure { Logs.w("tile: update failed: ${it.message}") }
        }
    }

    override fun onStartListening() {
        super.onStartListening()
        listening = this
        show(DataStore.serviceState, BaseService.running?.data?.profileName.orEmpty())
    }

    override fun onStopListening() {
        if (listening === this) listening = null
        super.onStopListening()
    }

    /** On a locked device the toggle waits for the unlock. */
    override fun onClick() {
        if (isLocked) unlockAndRun { toggle() } else toggle()
    }

    override fun onDestroy() {
        if (listening === this) listening = null
        scope.cancel()
        super.onDestroy()
    }
}
