/*
 * Network callback that sends every availability, capability and loss event to the owner's check.
 * It ignores which network and which capabilities were reported, so the owner must work out the
 * current state itself.
 */
package io.nekohasekai.sagernet.utils;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import io.alrinix.bridge.HeadlessMemoryScheduler;

public final class WifiStateAccess$Monitor$Callback extends ConnectivityManager.NetworkCallback {
   /**
    * The scheduler whose check runs on every event.
    */
   public final HeadlessMemoryScheduler owner;

   public WifiStateAccess$Monitor$Callback(HeadlessMemoryScheduler owner) {
      super();
      this.owner = owner;
   }

   // Flag 1 is FLAG_INCLUDE_LOCATION_INFO.
   public WifiStateAccess$Monitor$Callback(HeadlessMemoryScheduler owner, int variant) {
      // Flag 1 asks the system to include location-sensitive details, such as Wi-Fi info, in the
      // capabilities it reports.
      super(1);
      this.owner = owner;
   }

   public final void onAvailable(Network network) {
      HeadlessMemoryScheduler._access$check(this.owner);
   }

   /**
    * This can fire many times for the same network, so the check may run repeatedly with nothing
    * changed.
    */
   public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
      HeadlessMemoryScheduler._access$check(this.owner);
   }

   public final void onLost(Network network) {
      HeadlessMemoryScheduler._access$check(this.owner);
   }
}
