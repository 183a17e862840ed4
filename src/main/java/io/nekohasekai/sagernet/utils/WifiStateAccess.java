/*
 * Reads the Wi-Fi network the device is on, for the UI's Wi-Fi rules (wifi.watch → wifiChanged).
 * currentSsid answers once; a Monitor watches Wi-Fi networks and, on every event its Callback
 * sees, reads the current SSID again and reports it to its listener once per change: the SSID
 * without quotes, or null when off Wi-Fi or when it cannot be read (no location access).
 */
package io.nekohasekai.sagernet.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import io.nekohasekai.sagernet.ktx.Logs;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class WifiStateAccess {
   private WifiStateAccess() {
   }

   /**
    * The platform quotes a readable SSID ("\"Home\"") and answers "<unknown ssid>" when the app may
    * not read it or no Wi-Fi is connected; the first gives Home, the second null.
    */
   @SuppressWarnings("deprecation")
   public static String currentSsid(Context context) {
      WifiManager wifi = context.getSystemService(WifiManager.class);
      WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
      String raw = info == null ? null : info.getSSID();
      if (raw == null || raw.isEmpty() || WifiManager.UNKNOWN_SSID.equals(raw)) return null;
      if (raw.length() >= 2 && raw.startsWith("\"") && raw.endsWith("\"")) {
         return raw.substring(1, raw.length() - 1);
      }
      return raw;
   }

   /**
    * Watches Wi-Fi networks between start and stop. Both are synchronized, and so is check,
    * which the system calls on its connectivity thread.
    */
   public static final class Monitor {
      private final Context context;
      private final Function1<? super String, Unit> listener;
      private Callback callback;
      // Null before the first report, so a first "no Wi-Fi" is not reported.
      private String lastSsid;

      public Monitor(Context context, Function1<? super String, Unit> listener) {
         this.context = context;
         this.listener = listener;
      }

      /** Registers the callback; a failed registration is only logged. */
      public synchronized void start() {
         ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
         if (callback != null || connectivity == null) return;
         // From API 31 the system only includes Wi-Fi details for a callback that asks for them.
         Callback fresh = Build.VERSION.SDK_INT >= 31 ? new Callback(this, 1) : new Callback(this);
         NetworkRequest request = new NetworkRequest.Builder()
               .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
         try {
            connectivity.registerNetworkCallback(request, fresh);
            callback = fresh;
         } catch (RuntimeException e) {
            Logs.w("wifi: watch failed: " + e.getMessage());
         }
      }

      public synchronized void stop() {
         ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
         if (callback != null && connectivity != null) {
            try {
               connectivity.unregisterNetworkCallback(callback);
            } catch (RuntimeException e) {
               Logs.w("wifi: unwatch failed: " + e.getMessage());
            }
         }
         callback = null;
         lastSsid = null;
      }

      // Reads the SSID now and reports it if it differs from the last one reported.
      private void check() {
         String ssid;
         synchronized (this) {
            // An event that arrives after stop is dropped.
            if (callback == null) return;
            ssid = currentSsid(context);
            if (Objects.equals(ssid, lastSsid)) return;
            lastSsid = ssid;
         }
         try {
            listener.invoke(ssid);
         } catch (RuntimeException e) {
            Logs.w("wifi: listener failed: " + e.getMessage());
         }
      }

      /*
       * Network callback that sends every availability, capability and loss event to the owner's check.
       * It ignores which network and which capabilities were reported, so the owner must work out the
       * current state itself.
       */
      public static final class Callback extends ConnectivityManager.NetworkCallback {
         /**
          * The monitor whose check runs on every event.
          */
         public final Monitor owner;

         public Callback(Monitor owner) {
            super();
            this.owner = owner;
         }

         // Flag 1 is FLAG_INCLUDE_LOCATION_INFO.
         public Callback(Monitor owner, int variant) {
            // Flag 1 asks the system to include location-sensitive details, such as Wi-Fi info, in the
            // capabilities it reports.
            super(1);
            this.owner = owner;
         }

         public final void onAvailable(Network network) {
            this.owner.check();
         }

         /**
          * This can fire many times for the same network, so the check may run repeatedly with nothing
          * changed.
          */
         public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            this.owner.check();
         }

         public final void onLost(Network network) {
            this.owner.check();
         }
      }
   }
}
