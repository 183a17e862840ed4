/*
 * Immutable value that pairs a sort method with a direction. Equality and hashing cover both
 * fields, so two actions with the same method and the same direction are interchangeable as map
 * keys or set members.
 */
package io.nekohasekai.sagernet.database;

/**
 * User-initiated group ordering: a sort method and its direction.
 */
public final class GroupSortAction {

    public final GroupSortMethod method;

    public final boolean descending;

    public GroupSortAction(GroupSortMethod method, boolean descending) {
        this.method = method;
        this.descending = descending;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof GroupSortAction)) return false;
        GroupSortAction that = (GroupSortAction) other;
        // The method is compared by reference, not with equals.
        if (this.method != that.method) return false;
        return this.descending == that.descending;
    }

    @Override
    public final int hashCode() {
        // This hash uses the same two fields as equals, combined with the usual 31 multiplier.
        int result = this.method.hashCode();
        result = 31 * result + Boolean.hashCode(this.descending);
        return result;
    }

    @Override
    public final String toString() {
        return "GroupSortAction(" +
                "method=" + this.method + ", " +
                "descending=" + this.descending + ")";
    }
}
