/*
 * Static state shared by callers: a raw map named parsed, the lock object that goes with it, and a
 * volatile directory.
 */
package io.nekohasekai.sagernet.database;

import java.io.File;
import java.util.HashMap;

public abstract class RouteJsonStore {

    public static final HashMap parsed = new HashMap();

    public static final Object parsedLock = new Object();

    public static volatile File directory;
}
