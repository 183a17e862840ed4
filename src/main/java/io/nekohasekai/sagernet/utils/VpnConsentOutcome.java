/*
 * Lists the three outcomes of a VPN consent request. completeIfCurrent only ever uses CANCELLED.
 */
package io.nekohasekai.sagernet.utils;

public enum VpnConsentOutcome {
   GRANTED,
   DENIED,
   CANCELLED
}
