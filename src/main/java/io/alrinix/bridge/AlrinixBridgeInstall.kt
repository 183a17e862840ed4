/*
 * The profile duties that AlrinixProfileDuty dispatches by name, each a suspend
 * (Map<String, Any?>) -> Any? over the duty's payload. Each reads its arguments and hands them to
 * the helper that does the work (AlrinixBridgeInstall2's IO entry points, AlrinixProfiles, the
 * profile codec), so a duty adds only argument reading and the shape of its reply. Duties that
 * name a missing or malformed argument fail through SecureBox's accessors, which the channel
 * answers as failed.
 */
package io.alrinix.bridge

import io.nekohasekai.sagernet.HostActions
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.group.GroupRevisions

object AlrinixBridgeInstall {

    suspend fun alrinixSelectionMirror(args: Map<String, Any?>): Any? = AlrinixBridgeInstall2.mirrorSelectionFor(args)

    /** Deletes the profiles listed under "ids" (or the one "id"); replies the deleted count. */
    suspend fun alrinixDeleteProfile(args: Map<String, Any?>): Any? {
        val ids = (args["ids"] as? List<*>)?.mapNotNull { (it as? Number)?.toLong() }
            ?: listOf(SecureBox.accessRequireLong("id", args))
        return AlrinixBridgeInstall2.deleteProfilesInIo(ids)
    }

    /** Asks the UI to refresh the subscription group "id"; replies null once dispatched. */
    suspend fun alrinixUpdateProfile(args: Map<String, Any?>): Any? {
        AlrinixBridgeInstall2.refreshSubscription(args)
        return null
    }

    suspend fun alrinixSaveProfile(args: Map<String, Any?>): Any? = AlrinixBridgeInstall2.saveProfilesInIo(args)

    suspend fun alrinixDecodeIntent(args: Map<String, Any?>): Any? = AlrinixBridgeInstall2.decodeUriInIo(args)

    suspend fun alrinixNodeLink(args: Map<String, Any?>): Any? = AlrinixBridgeInstall2.nodeLinkInIo(args)

    suspend fun alrinixNodeConfig(args: Map<String, Any?>): Any? = AlrinixBridgeInstall2.nodeConfigInIo(args)

    /** Stores one node from editor text; the reply is {id, warning}. */
    suspend fun alrinixNodeCreate(args: Map<String, Any?>): Any? = AlrinixBridgeInstall2.commitNodeInIo(args)

    /** The same store step as nodeCreate, under the name the node editor's create flow uses. */
    suspend fun alrinixCreateNode(args: Map<String, Any?>): Any? = AlrinixBridgeInstall2.commitNodeInIo(args)

    /** Stores each payload of "nodes" in turn; replies the replies, in order. */
    suspend fun alrinixNodeCreateBatch(args: Map<String, Any?>): Any? =
        (args["nodes"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map { node ->
            AlrinixBridgeInstall2.commitNodeInIo(node.entries.associate { it.key.toString() to it.value })
        }

    /** Parses "text" without storing anything: the decoded nodes the import would add. */
    suspend fun alrinixNodeParse(args: Map<String, Any?>): Any? = AlrinixBridgeInstall2.decodeTextInIo(args)

    suspend fun alrinixNodeUpdate(args: Map<String, Any?>): Any? = AlrinixBridgeInstall2.updateNodeInIo(args)

    /** Deletes the node profiles listed under "nodes"; replies the deleted count. */
    suspend fun alrinixNodeDelete(args: Map<String, Any?>): Any? = AlrinixBridgeInstall2.clearNodesInIo(args)

    suspend fun alrinixNodeTuningInfo(args: Map<String, Any?>): Any? = AlrinixBridgeInstall2.nodeInfoInIo(args)

    suspend fun alrinixNodeTuningSave(args: Map<String, Any?>): Any? = AlrinixBridgeInstall2.nodeSaveInIo(args)

    /** Pins the auto selector of "memberId" to its current pick at run time; replies whether the core took it. */
    suspend fun alrinixAutoSelectorRuntimePin(args: Map<String, Any?>): Any? =
        AlrinixProfileActions.autoSelectorAction(SecureBox.accessRequireLong("memberId", args), "pin")

    /** Sorts the group "id" by the last test session's results; replies whether it sorted. */
    suspend fun alrinixSortRepositionProfile(args: Map<String, Any?>): Any? =
        AlrinixTestSessionsSort2.sortGroup(SecureBox.accessRequireLong("id", args))

    /** Records an edit of the group "id" (its revision goes up by one); replies the new revision. */
    suspend fun alrinixRevisionEdit(args: Map<String, Any?>): Any? {
        val gid = SecureBox.accessRequireLong("id", args)
        GroupRevisions.edit(gid)
        return GroupRevisions.current(gid)
    }

    /** The ticket for editing the group "id": its current revision (0 for a group never edited). */
    suspend fun alrinixRevisionTicket(args: Map<String, Any?>): Any? =
        GroupRevisions.current(SecureBox.accessRequireLong("id", args))

    /**
     * Whether the ticket "ticket" taken for the group "id" still holds, that is no edit of the
     * group was recorded since it was taken.
     */
    suspend fun alrinixRevisionHolds(args: Map<String, Any?>): Any? =
        GroupRevisions.current(SecureBox.accessRequireLong("id", args)) == SecureBox.accessRequireLong("ticket", args)

    /**
     * Merges the stored nodes "ids", in that order, into one core document through the native
     * core; replies {json, warnings, outbounds, rules}. Refused or unavailable merges fail with
     * the core's reason. Runs on IO (AlrinixProfileDuty.blockingJniOps).
     */
    suspend fun alrinixProfileMerge(args: Map<String, Any?>): Any? {
        val ids = (args["ids"] as? List<*>).orEmpty().mapNotNull { (it as? Number)?.toLong() }
        val documents = ProfileManager.getProfiles(ids).filterNotNull().map { it.outboundJson }
        require(documents.isNotEmpty()) { "no stored profiles to merge" }
        return when (val outcome = AlrinixProfileActions.mergeProfiles(documents)) {
            is AlrinixProfileActions.MergeOutcome.Supported -> outcome.merge.run {
                mapOf("json" to json, "warnings" to warnings, "outbounds" to outbounds, "rules" to rules)
            }
            is AlrinixProfileActions.MergeOutcome.Refused -> error(outcome.reason)
            is AlrinixProfileActions.MergeOutcome.Unavailable -> error(outcome.message)
        }
    }

    /** Asks the auto selectors to re-run their choice; a core that is not running leaves a notice. */
    fun recheck(): Any? {
        HostActions.recheckAutoSelector()
        return null
    }
}
