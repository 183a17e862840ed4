/*
 * Turns host requests into JSON frames for the core. dispatch wraps a method name and its payload,
 * then hands the serialized text to EventPump on a new thread, so the caller never waits on the
 * core. setDoze records the wanted doze state first, and sends it only while a NativeCoreOwner
 * instance exists and reports running.
 */
package io.alrinix.bridge;

import kotlin.SynchronizedLazyImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends host actions into the native core as JSON frames.
 */
public abstract class KernelActions {
    /** Doze policy last requested; kept even when the core is not running. */
    public static volatile Boolean dozeWanted;
    /** Lazily evaluated, synchronized "core loaded" value. */
    public static final SynchronizedLazyImpl coreLoaded$delegate =
            new SynchronizedLazyImpl(new Settings$$ExternalSyntheticLambda0(7));

    // Builds {"id": "host-<method>", "method": <method>, "data": <data>} and hands it off on its own thread.
    public static void dispatch(String method, JSONObject data) throws org.json.JSONException {
        JSONObject id = new JSONObject().put("id", "host-" + method);
        JSONObject withMethod = id.put("method", method);
        String body = withMethod.put("data", data).toString();
        // Each call starts its own thread named after the method, so two frames sent back to back
        // may reach onEvent in either order.
        Thread thread = new Thread(() -> EventPump.INSTANCE.onEvent(body), "alrinix-" + method);
        thread.start();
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
