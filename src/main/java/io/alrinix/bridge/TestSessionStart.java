/*
 * Immutable argument bundle for starting a test session. It holds the kind, a group id, the ids
 * list, whether to test the current one and a speed mode, and compares them field by field.
 */
package io.alrinix.bridge;

import java.util.List;

public final class TestSessionStart {
    public final int kind;
    public final long groupId;
    /**
     * Typed Object, but it only holds the constructor's List, so equals compares the list
     * contents. It must be non-null, because equals and hashCode dereference it.
     */
    public final Object ids;
    public final boolean testCurrent;
    public final int speedMode;

    public TestSessionStart(int kind, long groupId, List ids, boolean testCurrent, int speedMode) {
        this.kind = kind;
        this.groupId = groupId;
        this.ids = ids;
        this.testCurrent = testCurrent;
        this.speedMode = speedMode;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TestSessionStart)) return false;
        TestSessionStart that = (TestSessionStart) o;
        return kind == that.kind
                && groupId == that.groupId
                && ids.equals(that.ids)
                && testCurrent == that.testCurrent
                && speedMode == that.speedMode;
    }

    @Override
    public final int hashCode() {
        int result = Integer.hashCode(kind);
        // Long.hashCode XORs the high and low 32 bits. For example, groupId 4294967296 (high word
        // 1, low word 0) hashes to 1, the same as groupId 1.
        result = 31 * result + Long.hashCode(groupId);
        result = 31 * result + ids.hashCode();
        result = 31 * result + Boolean.hashCode(testCurrent);
        result = 31 * result + Integer.hashCode(speedMode);
        return result;
    }

    @Override
    public final String toString() {
        return "Start(kind=" + kind
                + ", groupId=" + groupId
                + ", ids=" + ids
                + ", testCurrent=" + testCurrent
                + ", speedMode=" + speedMode + ")";
    }
}
