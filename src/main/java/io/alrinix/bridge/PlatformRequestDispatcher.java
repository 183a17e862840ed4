/*
 * Immutable bundle of the nineteen host callbacks that answer the core's platform requests. One is
 * set per request kind, such as log lines, TUN opening, interface monitoring, notifications, local
 * DNS and test sessions. The constructor stores each callback as given. equals, hashCode and
 * toString then cover all of them in declaration order, so two bundles match only when every
 * callback matches. Several fields share a type, and the compiler cannot catch swapped arguments
 * among them.
 */
package io.alrinix.bridge;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function5;

/**
 * Namespace of the platform-request dispatch types.
 */
public final class PlatformRequestDispatcher {
    private PlatformRequestDispatcher() {
    }

    /**
     * The host callbacks that serve the core's platform requests.
     */
    public static final class Hosts {
        /**
         * Shares its type with localDnsExchange, so only the constructor's argument order tells the
         * two apart.
         */
        public final Function2<Long, String, ?> appendCoreLog;
        /**
         * Five fields share this type: openTun, packageNamesByUid, startDefaultInterfaceMonitor,
         * closeDefaultInterfaceMonitor and sendNotification. Swapping their constructor arguments
         * still compiles, so check call sites against the parameter order.
         */
        public final Function1<Object, ?> openTun;
        /**
         * Five fields share this type: usePlatformAutoDetectInterfaceControl, useProcFS,
         * getInterfaces, readWifiState and clearDnsCache.
         */
        public final Function0<String> usePlatformAutoDetectInterfaceControl;
        public final Function0<String> useProcFS;
        public final Function5<Integer, String, Integer, String, Integer, String> findConnectionOwner;
        public final Function1<Object, ?> packageNamesByUid;
        public final Function1<Object, ?> startDefaultInterfaceMonitor;
        public final Function1<Object, ?> closeDefaultInterfaceMonitor;
        public final Function0<String> getInterfaces;
        public final Function0<String> readWifiState;
        public final Function0<String> clearDnsCache;
        /**
         * Shares its type with localDnsRaw.
         */
        public final Function0<?> purgeMemory;
        public final Function1<Object, ?> sendNotification;
        /**
         * Shares its type with testSession, so the argument position is the only thing that separates
         * them.
         */
        public final Function2<String, String, String> cancelNotification;
        public final Function0<?> localDnsRaw;
        public final Function3<Long, String, String, String> localDnsLookup;
        public final Function2<Long, String, ?> localDnsExchange;
        public final Function1<Long, String> cancelDnsExchange;
        public final Function2<String, String, String> testSession;

        /**
         * Stores each callback with no null checks. All nineteen must be non-null, since equals and
         * hashCode call methods on every field.
         */
        public Hosts(Function2<Long, String, ?> appendCoreLog, Function1<Object, ?> openTun, Function0<String> usePlatformAutoDetectInterfaceControl, Function0<String> useProcFS, Function5<Integer, String, Integer, String, Integer, String> findConnectionOwner, Function1<Object, ?> packageNamesByUid, Function1<Object, ?> startDefaultInterfaceMonitor, Function1<Object, ?> closeDefaultInterfaceMonitor, Function0<String> getInterfaces, Function0<String> readWifiState, Function0<String> clearDnsCache, Function0<?> purgeMemory, Function1<Object, ?> sendNotification, Function2<String, String, String> cancelNotification, Function0<?> localDnsRaw, Function3<Long, String, String, String> localDnsLookup, Function2<Long, String, ?> localDnsExchange, Function1<Long, String> cancelDnsExchange, Function2<String, String, String> testSession) {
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
            if (!(o instanceof Hosts)) return false;
            Hosts that = (Hosts) o;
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
}
