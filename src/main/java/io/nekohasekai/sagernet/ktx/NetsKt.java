/*
 * Holds a lazy delegate whose initializer runs at most once, on first access, under
 * synchronization. Later reads return the cached value.
 */
package io.nekohasekai.sagernet.ktx;

import kotlin.SynchronizedLazyImpl;

import moe.matsuri.nb4a.utils.CoreLog$$ExternalSyntheticLambda0;

public abstract class NetsKt {
    public static final SynchronizedLazyImpl tls13Supported$delegate;

    static {
        CoreLog$$ExternalSyntheticLambda0 initializer = new CoreLog$$ExternalSyntheticLambda0(1);
        tls13Supported$delegate = new SynchronizedLazyImpl(initializer);
    }
}
