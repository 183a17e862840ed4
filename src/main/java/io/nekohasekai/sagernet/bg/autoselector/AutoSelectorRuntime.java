/*
 * Process-wide static state with no synchronization; notice starts empty and noticeAtMs starts at
 * zero until a caller assigns them.
 */
package io.nekohasekai.sagernet.bg.autoselector;

/**
 * The latest auto-selector notice and the time ({@link #noticeAtMs}) it was set.
 */
public final class AutoSelectorRuntime {

    public static String notice = "";
    public static long noticeAtMs;

    public static final AutoSelectorRuntime INSTANCE = new AutoSelectorRuntime();
}
