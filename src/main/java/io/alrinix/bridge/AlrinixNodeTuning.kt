/*
 * The node editor's tuning page: reads one stored node as its document row and writes edited
 * fields back through the profiles document owner, the same path test results take.
 */
package io.alrinix.bridge

import io.nekohasekai.sagernet.database.ProfileManager

internal object AlrinixNodeTuning {

    /** The stored row of node [id] (see [DartProfileWriter.profileRow]); fails for an unknown id. */
    fun info(id: Long): Map<String, Any?> {
        val profile = ProfileManager.getProfile(id) ?: error("node $id not found")
        return DartProfileWriter.profileRow(profile)
    }

    /**
     * Patches node [id] with the fields of [payload]; an "id" entry is never written, so a node
     * keeps its id. Fails for an unknown id before anything is sent.
     */
    suspend fun save(id: Long, payload: Map<String, Any?>) {
        ProfileManager.getProfile(id) ?: error("node $id not found")
        DartProfileWriter.patchProfiles(mapOf(id to (payload - "id")))
    }
}
