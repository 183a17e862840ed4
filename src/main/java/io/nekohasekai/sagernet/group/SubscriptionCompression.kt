/*
 * Namespace of the decompression limit that SubscriptionFetch.decodeBody enforces: TooLarge is
 * thrown from inside the size-capped read and caught apart from every other failure, since a
 * corrupt stream falls back to the raw bytes while an oversized one must fail the fetch.
 */
package io.nekohasekai.sagernet.group

import java.io.IOException

object SubscriptionCompression {

    /** The decompressed text passed the cap; carries no state. */
    class TooLarge : IOException()
}
