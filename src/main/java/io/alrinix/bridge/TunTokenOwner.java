/*
 * Static state shared across the process: a generation counter, a released flag that starts true,
 * a lock object and the stopTun reference.
 */
package io.alrinix.bridge;

import io.alrinix.core.Core;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Process-wide TUN token state: ownership (`lock`/`released`) and the start generation.
 */
public final class TunTokenOwner {
    public static volatile long generation;
    public static volatile boolean released = true;
    public static final Object lock;
    /** Reference to stopTunAfterStartup(); Kotlin calls it as TunTokenOwner.stopTun(). */
    public static volatile Function0<Unit> stopTun;

    static {
        lock = new Object();
        stopTun = () -> {
            stopTunAfterStartup();
            return Unit.INSTANCE;
        };
    }

    /**
     * Stops the core's tun. A tun only runs once the core library has loaded, so before that (or
     * when it never loads) there is nothing to stop, and Core is not touched.
     */
    private static void stopTunAfterStartup() {
        if (KernelActions.getCoreLoaded()) {
            Core.stopTun();
        }
    }
}
