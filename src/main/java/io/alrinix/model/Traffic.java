/*
 * Stateless value type whose four traffic figures are fixed at zero: it declares no fields, so
 * toString prints constant text.
 */
package io.alrinix.model;

public final class Traffic {

    // All counters are always zero, so any two instances are equal
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            return other instanceof Traffic;
        }
    }

    public final int hashCode() {
        // Every input is a constant, so all instances share one hash, matching equals.
        int hash = (Long.hashCode(0L) + (Long.hashCode(0L) + Long.hashCode(0L) * 31) * 31) * 31;
        return Long.hashCode(0L) + hash;
    }

    public final String toString() {
        return "Traffic(uploadRate=0, downloadRate=0, uploadTotal=0, downloadTotal=0)";
    }
}
