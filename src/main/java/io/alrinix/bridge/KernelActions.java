/*
 * Turns host requests into JSON frames for the core. dispatch wraps a method name and its payload,
 * then hands the serialized text to the core as an action on a new thread, so the caller never
 * waits on the core; the action runs only once the core library has loaded. setDoze records the wanted doze state first, and sends it only while a NativeCoreOwner
 * instance exists and reports running.
 */
package io.alrinix.bridge;

import io.alrinix.core.Core;
import io.nekohasekai.sagernet.ktx.Logs;
import kotlin.Lazy;
import kotlin.LazyKt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends host actions into the native core as JSON frames.
 */
public abstract class KernelActions {
    /** Doze policy last requested; kept even when the core is not running. */
    public static volatile Boolean dozeWanted;
    /** Lazily evaluated, synchronized "core loaded" value: whether the core library loads. */
    public static final Lazy<Boolean> coreLoaded = LazyKt.lazy(KernelActions::loadCore);

    public static boolean getCoreLoaded() {
        return coreLoaded.getValue();
    }

    // Core's static block loads the native library, so a Core that fails to initialize means no core.
    private static Boolean loadCore() {
        try {
            Class.forName(Core.class.getName());
            return true;
        } catch (Throwable t) {
            Logs.w("core: native library unavailable: " + t.getClass().getSimpleName());
            return false;
        }
    }

    // Builds {"id": "host-<method>", "method": <method>, "data": <data>} and hands it off on its own thread.
    public static void dispatch(String method, JSONObject data) throws org.json.JSONException {
        JSONObject id = new JSONObject().put("id", "host-" + method);
        JSONObject withMethod = id.put("method", method);
        String body = withMethod.put("data", data).toString();
        // Each call starts its own thread named after the method, so two frames sent back to back
        // may reach the core in either order.
        Thread thread = new Thread(() -> runAction(method, body), "alrinix-" + method);
        thread.start();
    }

    // The frame is a core action; it is run only once the core has loaded, and a failing action is
    // only logged.
    private static void runAction(String method, String body) {
        if (!getCoreLoaded()) return;
        try {
            Core.runAction(body);
        } catch (Throwable t) {
            Logs.w("kernel action " + method + " failed: " + t.getClass().getSimpleName());
        }
    }

    public static void setDoze(boolean enabled) {
        try {
            dozeWanted = Boolean.valueOf(enabled);
            NativeCoreOwner owner = NativeCoreOwner.instance;
            if (owner != null && owner.isRunning()) {
                dispatch("setDoze", new JSONObject().put("enabled", enabled));
            }
        } catch (JSONException e) {
            // JSONException from put is rethrown unchecked, so setDoze declares no checked
            // exception.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
