/*
 * Immutable record of one profile's probe outcome: the measured latency, the exit IP, the country
 * and an error. Two flags record whether a measurement happened and whether the probe only
 * connected. The bit-mask constructor fills unset arguments with defaults and then delegates to
 * the full constructor.
 */
package io.nekohasekai.sagernet.bg.test;

public final class ProbeResult {

    public final long profileId;

    public final int latency;

    public final String ip;

    public final String country;

    public final String error;

    public final boolean measured;

    public final boolean connectOnly;

    /**
     * Each set bit in {@code defaults} replaces an argument with its default: 0x2 latency 0, 0x4 ip "",
     * 0x8 country "". {@code measured} is true when 0x20 is set; {@code connectOnly} is true unless 0x40 is set.
     */
    public ProbeResult(long profileId, int latency, String ip, String country, String error, int defaults) {
        // For example, defaults = 0x26 zeroes the latency, blanks the ip, keeps the country, sets
        // measured to true and leaves connectOnly true because 0x40 is clear. Bits 0x1 and 0x10
        // are ignored, and error is never replaced.
        this(profileId, (defaults & 2) != 0 ? 0 : latency, (defaults & 4) != 0 ? "" : ip,
                (defaults & 8) != 0 ? "" : country, error, (defaults & 0x20) != 0, (defaults & 0x40) == 0);
    }

    /** A profile that could not be tested: no latency, no exit, the reason as its error. */
    public static ProbeResult failed(long profileId, String error) {
        return new ProbeResult(profileId, 0, "", "", error, false, false);
    }

    public ProbeResult(long profileId, int latency, String ip, String country, String error, boolean measured, boolean connectOnly) {
        this.profileId = profileId;
        this.latency = latency;
        this.ip = ip;
        this.country = country;
        this.error = error;
        this.measured = measured;
        this.connectOnly = connectOnly;
    }
}
