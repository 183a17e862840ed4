/*
 * Exposes a native library through one shared object: the static block loads the library named
 * "core" when the class initializes, and every operation except lastError is a native method. Most
 * methods take a long handle of the type startInstance returns, while setPlatform and startTun
 * pass Java callback objects to native code.
 */
package io.alrinix.core;

public final class Core {
    public static final Core INSTANCE = new Core();

    static {
        // If loading fails, class initialization throws and later uses of Core fail as well.
        System.loadLibrary("core");
    }

    public static native void closeInstance(long instance);

    public static native void exchangeErrnoCode(long instance, int errno);

    public static native void exchangeErrorCode(long instance, int code);

    public static native void exchangeOnCancel(long instance);

    public static native void exchangeRawSuccess(long instance, byte[] bytes);

    public static native void exchangeSuccess(long instance, String result);

    public static native String hostCall(String request);

    private static native String nativeLastError();

    public static native boolean instanceAlive(long instance);

    public static native String instanceStatus(long instance);

    /**
     * Returns an empty string instead of propagating UnsatisfiedLinkError when the native symbol
     * cannot be linked.
     */
    public static String lastError() {
        try {
            return nativeLastError();
        } catch (UnsatisfiedLinkError ignored) {
            return "";
        }
    }

    public static native String runAction(String action);

    public static native void setPlatform(CorePlatform platform);

    public static native long startInstance(String config);

    public static native void startTun(int fd, TunInterface tun);

    public static native void stopTun();

    public static native String tunSpecJson(long instance);

    public static native void updateDefaultInterface(long instance, String interfaceName, int interfaceIndex, boolean isMetered, boolean isExpensive);

}
