/*
 * Connects the core's TunInterface calls to a VpnService. protect passes a socket descriptor
 * straight to the service. resolverProcess maps a connection to the package name that owns it, and
 * returns an empty string whenever no owner can be named.
 */
package io.alrinix.bridge;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;

import io.alrinix.core.TunInterface;
import io.nekohasekai.sagernet.SagerNet;
import io.nekohasekai.sagernet.ktx.UtilsKt;

import io.nekohasekai.sagernet.ktx.Logs;

/**
 * Serves the core's socket-protect and connection-owner lookups through the VPN service.
 */
public final class VpnTunInterface implements TunInterface {
    public final VpnService service;

    public VpnTunInterface(io.nekohasekai.sagernet.bg.VpnService service) {
        this.service = service;
    }

    @Override
    public final void protect(int fd) {
        // VpnService.protect keeps this socket's traffic out of the tunnel.
        service.protect(fd);
    }

    /**
     * Returns the first package name owning the connection, or "" when unknown or on failure.
     * On API 29+ the owner uid is looked up; below that the given uid is used.
     */
    @Override
    public final String resolverProcess(int protocol, String source, String destination, int uid) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                // getConnectionOwnerUid returns -1 when it finds no owner, and the check below
                // turns that into an empty string.
                uid = SagerNet.Companion.getConnectivity()
                        .getConnectionOwnerUid(protocol, SecureBox.socketAddress(source),
                                SecureBox.socketAddress(destination));
            }
            if (uid == -1) {
                return "";
            }
            PackageManager packageManager = UtilsKt.getApp().getPackageManager();
            if (packageManager == null) {
                return "";
            }
            String[] packagesForUid = packageManager.getPackagesForUid(uid);
            // A uid can map to several packages; only the first is reported, and a null or empty
            // array gives an empty string.
            if (packagesForUid == null || packagesForUid.length == 0 || packagesForUid[0] == null) {
                return "";
            }
            return packagesForUid[0];
        } catch (Throwable e) {
            Logs.w(e);
            return "";
        }
    }
}
