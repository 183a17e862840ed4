/*
 * Immutable pair of long counters with value equality: two instances are equal only when both
 * inUse and total match, and hashCode mixes the same two fields so equal instances hash alike.
 */
package io.alrinix.model;

public final class MemoryInfo {
    public final long inUse;

    public final long total;

    public MemoryInfo(long inUse, long total) {
        this.inUse = inUse;
        this.total = total;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof MemoryInfo)) {
            return false;
        } else {
            MemoryInfo that = (MemoryInfo) other;
            if (this.inUse != that.inUse) {
                return false;
            } else {
                return this.total == that.total;
            }
        }
    }

    public final int hashCode() {
        // Example: inUse=1, total=2 gives Long.hashCode(2) + Long.hashCode(1) * 31 = 2 + 31 = 33.
        return Long.hashCode(this.total) + Long.hashCode(this.inUse) * 31;
    }

    public final String toString() {
        return "MemoryInfo(inUse=" + this.inUse + ", total=" + this.total + ")";
    }
}
