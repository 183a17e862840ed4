/*
 * Immutable pair of a file's last-modified time and length, the same two values SettingsJsonStore
 * compares to decide whether a cached parse is still current.
 */
package io.nekohasekai.sagernet.database;

public final class SettingsStamp {

    public final long modified;

    public final long length;

    public SettingsStamp(long modified, long length) {
        this.modified = modified;
        this.length = length;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SettingsStamp)) return false;
        SettingsStamp that = (SettingsStamp) other;
        if (this.modified != that.modified) return false;
        return this.length == that.length;
    }

    @Override
    public final int hashCode() {
        // Both fields feed the hash with the usual 31 multiplier, matching equals, so stamps can
        // serve as map keys.
        int result = Long.hashCode(this.modified);
        result = 31 * result + Long.hashCode(this.length);
        return result;
    }

    @Override
    public final String toString() {
        return "SettingsStamp(" +
                "modified=" + this.modified + ", " +
                "length=" + this.length + ")";
    }
}
