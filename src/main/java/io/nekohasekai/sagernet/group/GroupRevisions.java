/*
 * Keeps a per-group counter in one shared map guarded by a single lock, so callers can read a
 * group's revision and bump it after each change.
 */
package io.nekohasekai.sagernet.group;

import java.util.HashMap;

public abstract class GroupRevisions {
    public static final HashMap revisions = new HashMap<>();
    public static final Object lock = new Object();

    public static long current(long proxyGroupId) {
        synchronized (lock) {
            Long revision = (Long) revisions.get(proxyGroupId);
            // A group that was never edited reads as 0.
            return revision != null ? revision : 0L;
        }
    }

    public static void edit(long proxyGroupId) {
        synchronized (lock) {
            Long revision = (Long) revisions.get(proxyGroupId);
            // The read and the write share one lock hold, so concurrent edits are not lost; a
            // group's first edit stores 1.
            revisions.put(proxyGroupId, (revision != null ? revision : 0L) + 1L);
        }
    }
}
