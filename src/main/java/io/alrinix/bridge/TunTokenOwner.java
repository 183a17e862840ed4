/*
 * Static state shared across the process: a generation counter, a released flag that starts true,
 * a lock object and the stopTun reference.
 */
package io.alrinix.bridge;

/**
 * Process-wide TUN token state: ownership (`lock`/`released`) and the start generation.
 */
public final class TunTokenOwner {
    public static volatile long generation;
    public static volatile boolean released = true;
    public static final Object lock;
    /** Reference to stopTunAfterStartup() bound to an owner instance. */
    public static volatile CoreStartup$start$3 stopTun;

    static {
        // stopTun is bound to this one instance, which is created during class initialization.
        TunTokenOwner owner = new TunTokenOwner();
        lock = new Object();
        stopTun = new CoreStartup$start$3(0, owner, TunTokenOwner.class, "stopTunAfterStartup",
                "stopTunAfterStartup()V", 0, 0, 10);
    }
}
