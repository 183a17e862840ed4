/*
 * Immutable value for an accepted tile start. It holds the core config text, an identity, the
 * involved profile ids and whether rule sets are deferred, and gives field-wise equals, hashCode
 * and toString.
 */
package io.alrinix.bridge;

import java.util.List;

public final class AcceptedStart {
    public final String coreConfig;
    public final String identity;
    /**
     * Typed Object, but it only ever holds the List passed to the constructor, so equality
     * compares the list contents.
     */
    public final Object involvedProfileIds;
    public final boolean deferRuleSets;

    public AcceptedStart(String coreConfig, String identity, List involvedProfileIds, boolean deferRuleSets) {
        this.coreConfig = coreConfig;
        this.identity = identity;
        this.involvedProfileIds = involvedProfileIds;
        this.deferRuleSets = deferRuleSets;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AcceptedStart)) return false;
        AcceptedStart that = (AcceptedStart) o;
        // Every field must be non-null, because equals and hashCode call methods on each one
        // without checks.
        return coreConfig.equals(that.coreConfig)
                && identity.equals(that.identity)
                && involvedProfileIds.equals(that.involvedProfileIds)
                && deferRuleSets == that.deferRuleSets;
    }

    @Override
    public final int hashCode() {
        // Folds each field's hash with multiplier 31 in field order, so instances that are equal
        // also hash alike.
        int result = coreConfig.hashCode();
        result = 31 * result + identity.hashCode();
        result = 31 * result + involvedProfileIds.hashCode();
        result = 31 * result + Boolean.hashCode(deferRuleSets);
        return result;
    }

    @Override
    public final String toString() {
        return "Accepted(coreConfig=" + coreConfig
                + ", identity=" + identity
                + ", involvedProfileIds=" + involvedProfileIds
                + ", deferRuleSets=" + deferRuleSets + ")";
    }
}
