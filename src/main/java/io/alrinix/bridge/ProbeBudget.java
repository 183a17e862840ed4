/*
 * A value type with no fields, so every instance equals every other.
 */
package io.alrinix.bridge;

/**
 * Fixed probe time budgets: primaryMs=700, totalMs=8000, locationMs=1200, identityGraceMs=500.
 */
public final class ProbeBudget {
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        // Any ProbeBudget matches, and null fails the instanceof test.
        return o instanceof ProbeBudget;
    }

    @Override
    public final int hashCode() {
        // Folds the four constant budgets, so every instance has the same hash.
        int result = Long.hashCode(700L);
        result = 31 * result + Long.hashCode(8000L);
        result = 31 * result + Long.hashCode(1200L);
        result = 31 * result + Long.hashCode(500L);
        return result;
    }

    @Override
    public final String toString() {
        return "ProbeBudget(primaryMs=700, totalMs=8000, locationMs=1200, identityGraceMs=500)";
    }
}
