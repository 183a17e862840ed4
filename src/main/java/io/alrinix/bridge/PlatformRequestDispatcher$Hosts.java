/*
 * Immutable bundle of the nineteen host callbacks that answer the core's platform requests. One is
 * set per request kind, such as log lines, TUN opening, interface monitoring, notifications, local
 * DNS and test sessions. The constructor stores each callback as given. equals, hashCode and
 * toString then cover all of them in declaration order, so two bundles match only when every
 * callback matches. Several fields share a type, and the compiler cannot catch swapped arguments
 * among them.
 */
package io.alrinix.bridge;

import io.nekohasekai.sagernet.ktx.PreferencesKt$int$2;

/**
 * The host callbacks that serve the core's platform requests.
 */
public final class PlatformRequestDispatcher$Hosts {
    /**
     * Shares its type with localDnsExchange, so only the constructor's argument order tells the
     * two apart.
     */
    public final LogcatReaderLambda appendCoreLog;
    /**
     * Five fields share this type: openTun, packageNamesByUid, startDefaultInterfaceMonitor,
     * closeDefaultInterfaceMonitor and sendNotification. Swapping their constructor arguments
     * still compiles, so check call sites against the parameter order.
     */
    public final AlrinixEgressIpApiEndpoint openTun;
    /**
     * Five fields share this type: usePlatformAutoDetectInterfaceControl, useProcFS,
     * getInterfaces, readWifiState and clearDnsCache. It is the same type TunTokenOwner.stopTun
     * uses for a bound method reference.
     */
    public final CoreStartup$start$3 usePlatformAutoDetectInterfaceControl;
    public final CoreStartup$start$3 useProcFS;
    public final AlrinixCorePlatform$dispatcher$5 findConnectionOwner;
    public final AlrinixEgressIpApiEndpoint packageNamesByUid;
    public final AlrinixEgressIpApiEndpoint startDefaultInterfaceMonitor;
    public final AlrinixEgressIpApiEndpoint closeDefaultInterfaceMonitor;
    public final CoreStartup$start$3 getInterfaces;
    public final CoreStartup$start$3 readWifiState;
    public final CoreStartup$start$3 clearDnsCache;
    /**
     * Shares its type with localDnsRaw, and KernelActions also builds this type for its lazy
     * value.
     */
    public final Settings$$ExternalSyntheticLambda0 purgeMemory;
    public final AlrinixEgressIpApiEndpoint sendNotification;
    /**
     * Shares its type with testSession, so the argument position is the only thing that separates
     * them.
     */
    public final PreferencesKt$int$2 cancelNotification;
    public final Settings$$ExternalSyntheticLambda0 localDnsRaw;
    public final AlrinixCorePlatform$dispatcher$16 localDnsLookup;
    public final LogcatReaderLambda localDnsExchange;
    public final Settings$$ExternalSyntheticLambda10 cancelDnsExchange;
    public final PreferencesKt$int$2 testSession;

    /**
     * Stores each callback with no null checks. All nineteen must be non-null, since equals and
     * hashCode call methods on every field.
     */
    public PlatformRequestDispatcher$Hosts(LogcatReaderLambda appendCoreLog, AlrinixEgressIpApiEndpoint openTun, CoreStartup$start$3 usePlatformAutoDetectInterfaceControl, CoreStartup$start$3 useProcFS, AlrinixCorePlatform$dispatcher$5 findConnectionOwner, AlrinixEgressIpApiEndpoint packageNamesByUid, AlrinixEgressIpApiEndpoint startDefaultInterfaceMonitor, AlrinixEgressIpApiEndpoint closeDefaultInterfaceMonitor, CoreStartup$start$3 getInterfaces, CoreStartup$start$3 readWifiState, CoreStartup$start$3 clearDnsCache, Settings$$ExternalSyntheticLambda0 purgeMemory, AlrinixEgressIpApiEndpoint sendNotification, PreferencesKt$int$2 cancelNotification, Settings$$ExternalSyntheticLambda0 localDnsRaw, AlrinixCorePlatform$dispatcher$16 localDnsLookup, LogcatReaderLambda localDnsExchange, Settings$$ExternalSyntheticLambda10 cancelDnsExchange, PreferencesKt$int$2 testSession) {
        this.appendCoreLog = appendCoreLog;
        this.openTun = openTun;
        this.usePlatformAutoDetectInterfaceControl = usePlatformAutoDetectInterfaceControl;
        this.useProcFS = useProcFS;
        this.findConnectionOwner = findConnectionOwner;
        this.packageNamesByUid = packageNamesByUid;
        this.startDefaultInterfaceMonitor = startDefaultInterfaceMonitor;
        this.closeDefaultInterfaceMonitor = closeDefaultInterfaceMonitor;
        this.getInterfaces = getInterfaces;
        this.readWifiState = readWifiState;
        this.clearDnsCache = clearDnsCache;
        this.purgeMemory = purgeMemory;
        this.sendNotification = sendNotification;
        this.cancelNotification = cancelNotification;
        this.localDnsRaw = localDnsRaw;
        this.localDnsLookup = localDnsLookup;
        this.localDnsExchange = localDnsExchange;
        this.cancelDnsExchange = cancelDnsExchange;
        this.testSession = testSession;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PlatformRequestDispatcher$Hosts)) return false;
        PlatformRequestDispatcher$Hosts that = (PlatformRequestDispatcher$Hosts) o;
        // Requires all nineteen callbacks to be pairwise equal, and each callback type's own
        // equals decides what a match means.
        return appendCoreLog.equals(that.appendCoreLog)
                && openTun.equals(that.openTun)
                && usePlatformAutoDetectInterfaceControl.equals(that.usePlatformAutoDetectInterfaceControl)
                && useProcFS.equals(that.useProcFS)
                && findConnectionOwner.equals(that.findConnectionOwner)
                && packageNamesByUid.equals(that.packageNamesByUid)
                && startDefaultInterfaceMonitor.equals(that.startDefaultInterfaceMonitor)
                && closeDefaultInterfaceMonitor.equals(that.closeDefaultInterfaceMonitor)
                && getInterfaces.equals(that.getInterfaces)
                && readWifiState.equals(that.readWifiState)
                && clearDnsCache.equals(that.clearDnsCache)
                && purgeMemory.equals(that.purgeMemory)
                && sendNotification.equals(that.sendNotification)
                && cancelNotification.equals(that.cancelNotification)
                && localDnsRaw.equals(that.localDnsRaw)
                && localDnsLookup.equals(that.localDnsLookup)
                && localDnsExchange.equals(that.localDnsExchange)
                && cancelDnsExchange.equals(that.cancelDnsExchange)
                && testSession.equals(that.testSession);
    }

    @Override
    public final int hashCode() {
        // Folds every field's hash with multiplier 31 in the same order that equals compares them,
        // so equal bundles hash alike.
        int result = appendCoreLog.hashCode();
        result = 31 * result + openTun.hashCode();
        result = 31 * result + usePlatformAutoDetectInterfaceControl.hashCode();
        result = 31 * result + useProcFS.hashCode();
        result = 31 * result + findConnectionOwner.hashCode();
        result = 31 * result + packageNamesByUid.hashCode();
        result = 31 * result + startDefaultInterfaceMonitor.hashCode();
        result = 31 * result + closeDefaultInterfaceMonitor.hashCode();
        result = 31 * result + getInterfaces.hashCode();
        result = 31 * result + readWifiState.hashCode();
        result = 31 * result + clearDnsCache.hashCode();
        result = 31 * result + purgeMemory.hashCode();
        result = 31 * result + sendNotification.hashCode();
        result = 31 * result + cancelNotification.hashCode();
        result = 31 * result + localDnsRaw.hashCode();
        result = 31 * result + localDnsLookup.hashCode();
        result = 31 * result + localDnsExchange.hashCode();
        result = 31 * result + cancelDnsExchange.hashCode();
        result = 31 * result + testSession.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        // Renders every callback through its own toString, in declaration order.
        return "Hosts(appendCoreLog=" + appendCoreLog + ", openTun=" + openTun + ", usePlatformAutoDetectInterfaceControl=" + usePlatformAutoDetectInterfaceControl + ", useProcFS=" + useProcFS + ", findConnectionOwner=" + findConnectionOwner + ", packageNamesByUid=" + packageNamesByUid + ", startDefaultInterfaceMonitor=" + startDefaultInterfaceMonitor + ", closeDefaultInterfaceMonitor=" + closeDefaultInterfaceMonitor + ", getInterfaces=" + getInterfaces + ", readWifiState=" + readWifiState + ", clearDnsCache=" + clearDnsCache + ", purgeMemory=" + purgeMemory + ", sendNotification=" + sendNotification + ", cancelNotification=" + cancelNotification + ", localDnsRaw=" + localDnsRaw + ", localDnsLookup=" + localDnsLookup + ", localDnsExchange=" + localDnsExchange + ", cancelDnsExchange=" + cancelDnsExchange + ", testSession=" + testSession + ")";
    }
}
