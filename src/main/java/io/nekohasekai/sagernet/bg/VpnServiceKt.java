/*
 * Holds vpnDestroyExecutor$delegate, a lazy value whose initializer runs once on first access,
 * with SynchronizedLazyImpl guarding concurrent first calls.
 */
package io.nekohasekai.sagernet.bg;

import io.alrinix.bridge.Settings$$ExternalSyntheticLambda9;

import kotlin.SynchronizedLazyImpl;

public abstract class VpnServiceKt {
    public static final SynchronizedLazyImpl vpnDestroyExecutor$delegate;

    static {
        Settings$$ExternalSyntheticLambda9 initializer = new Settings$$ExternalSyntheticLambda9(19);
        vpnDestroyExecutor$delegate = new SynchronizedLazyImpl(initializer);
    }
}
