/*
 * IOException subtype with no state, so callers can catch it separately.
 */
package io.nekohasekai.sagernet.group;

import java.io.IOException;

public final class SubscriptionCompression$TooLarge extends IOException {
}
