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

    public final native void closeInstance(long instance);

    public final native void exchangeErrnoCode(long instance, int errno);

    public final native void exchangeErrorCode(long instance, int code);

    public final native void exchangeOnCancel(long instance);

    public final native void exchangeRawSuccess(long instance, byte[] bytes);

    public final native void exchangeSuccess(long instance, String result);

    public final native String hostCall(String request);

    private final native String nativeLastError();

    public final native boolean instanceAlive(long instance);

    public final native String instanceStatus(long instance);

    /**
     * Returns an empty string instead of propagating UnsatisfiedLinkError when the native symbol
     * cannot be linked.
     */
    public final String lastError() {
        try {
            return this.nativeLastError();
        } catch (UnsatisfiedLinkError ignored) {
            return "";
        }
    }

    public final native String runAction(String action);

    public final native void setPlatform(CorePlatform platform);

    public final native long startInstance(String config);

    public final native void startTun(int fd, TunInterface tun);

    public final native void stopTun();

    public final native String tunSpecJson(long instance);

    public final native void updateDefaultInterface(long instance, String interfaceName, int interfaceIndex, boolean isMetered, boolean isExpensive);

}
