/*
 * Holds the doze state shared by the receiver and DozeRunnable: the power manager, a main-thread
 * handler, one delayed check and the screen/idle receiver the Application registers.
 */
package io.alrinix.bridge

import android.os.Handler
import android.os.Looper
import android.os.PowerManager

/**
 * Doze tracking: once the screen is off and the device is idle, the kernel is
 * put into doze after a short delay; screen-on or unlock clears it at once.
 */
object DozeModule {

    @Volatile
    var appPowerManager: PowerManager? = null
    var installed: Boolean = false

    val handler = Handler(Looper.getMainLooper())

    /**
     * This is a single instance, so removeCallbacks can cancel the pending post.
     */
    val enterDoze = DozeRunnable(0)

    /** Follows SCREEN_ON/OFF, USER_PRESENT and DEVICE_IDLE_MODE_CHANGED; registered once per process. */
    val receiver = DozeModuleReceiver(0)
}
