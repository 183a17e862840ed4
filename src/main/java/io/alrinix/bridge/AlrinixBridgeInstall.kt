/*
 * The profile duties that AlrinixProfileDuty dispatches by name, each a suspend
 * (Map<String, Any?>) -> Any? over the duty's payload. Each reads its arguments and hands them to
 * the helper that does the work (the IO entry points below, AlrinixProfiles, the
 * profile codec), so a duty adds only argument reading and the shape of its reply. Duties that
 * name a missing or malformed argument fail through SecureBox's accessors, which the channel
 * answers as failed.
 *
 * Exposes suspend entry points that read typed arguments from a map through SecureBox accessors
 * and forward them to profile, command, node-tuning and subscription helpers, most of them moved
 * onto the IO dispatcher. It also hosts long-running coroutines: a runtime publishing loop, a
 * test-session forwarder and network listener hooks. deleteProfiles is the one multi-step routine;
 * it keeps the shared TestSessionClient model in step with deletions and touches that model only
 * under its lock.
 */
package io.alrinix.bridge

import io.alrinix.flutter.ParsedCall
import io.alrinix.flutter.SubscriptionRouter
import io.nekohasekai.sagernet.HostActions
import io.nekohasekai.sagernet.bg.VpnService
import io.nekohasekai.sagernet.database.GroupRepo
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.group.GroupRevisions
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ui.test.TestSessionClient
import io.nekohasekai.sagernet.utils.DefaultNetworkListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.ActorScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object AlrinixBridgeInstall {

    suspend fun alrinixSelectionMirror(args: Map<String, Any?>): Any? = AlrinixBridgeInstall.mirrorSelectionFor(args)

    /** Deletes the profiles listed under "ids" (or the one "id"); replies the deleted count. */
    suspend fun alrinixDeleteProfile(args: Map<String, Any?>): Any? {
        val ids = (args["ids"] as? List<*>)?.mapNotNull { (it as? Number)?.toLong() }
            ?: listOf(SecureBox.accessRequireLong("id", args))
        return AlrinixBridgeInstall.deleteProfilesInIo(ids)
    }

    /** Asks the UI to refresh the subscription group "id"; replies null once dispatched. */
    suspend fun alrinixUpdateProfile(args: Map<String, Any?>): Any? {
        AlrinixBridgeInstall.refreshSubscription(args)
        return null
    }

    suspend fun alrinixSaveProfile(args: Map<String, Any?>): Any? = AlrinixBridgeInstall.saveProfilesInIo(args)

    suspend fun alrinixDecodeIntent(args: Map<String, Any?>): Any? = AlrinixBridgeInstall.decodeUriInIo(args)

    suspend fun alrinixNodeLink(args: Map<String, Any?>): Any? = AlrinixBridgeInstall.nodeLinkInIo(args)

    suspend fun alrinixNodeConfig(args: Map<String, Any?>): Any? = AlrinixBridgeInstall.nodeConfigInIo(args)

    /** Stores one node from editor text; the reply is {id, warning}. */
    suspend fun alrinixNodeCreate(args: Map<String, Any?>): Any? = AlrinixBridgeInstall.commitNodeInIo(args)

    /** The same store step as nodeCreate, under the name the node editor's create flow uses. */
    suspend fun alrinixCreateNode(args: Map<String, Any?>): Any? = AlrinixBridgeInstall.commitNodeInIo(args)

    /** Stores each payload of "nodes" in turn; replies the replies, in order. */
    suspend fun alrinixNodeCreateBatch(args: Map<String, Any?>): Any? =
        (args["nodes"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map { node ->
            AlrinixBridgeInstall.commitNodeInIo(node.entries.associate { it.key.toString() to it.value })
        }

    /** Parses "text" without storing anything: the decoded nodes the import would add. */
    suspend fun alrinixNodeParse(args: Map<String, Any?>): Any? = AlrinixBridgeInstall.decodeTextInIo(args)

    suspend fun alrinixNodeUpdate(args: Map<String, Any?>): Any? = AlrinixBridgeInstall.updateNodeInIo(args)

    /** Deletes the node profiles listed under "nodes"; replies the deleted count. */
    suspend fun alrinixNodeDelete(args: Map<String, Any?>): Any? = AlrinixBridgeInstall.clearNodesInIo(args)

    suspend fun alrinixNodeTuningInfo(args: Map<String, Any?>): Any? = AlrinixBridgeInstall.nodeInfoInIo(args)

    suspend fun alrinixNodeTuningSave(args: Map<String, Any?>): Any? = AlrinixBridgeInstall.nodeSaveInIo(args)

    /** Pins the auto selector of "memberId" to its current pick at run time; replies whether the core took it. */
    suspend fun alrinixAutoSelectorRuntimePin(args: Map<String, Any?>): Any? =
        AlrinixProfileActions.autoSelectorAction(SecureBox.accessRequireLong("memberId", args), "pin")

    /** Sorts the group "id" by the last test session's results; replies whether it sorted. */
    suspend fun alrinixSortRepositionProfile(args: Map<String, Any?>): Any? =
        AlrinixTestSessions.sortGroup(SecureBox.accessRequireLong("id", args))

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

    /**
     * Runs until the scope is cancelled; a failure in publishRuntime is logged and the loop
     * carries on to the next tick.
     */
    internal suspend fun runRuntimeLoop(scope: CoroutineScope) {
        while (scope.isActive) {
            try { AlrinixBridge.publishRuntime() } catch (t: Throwable) { Logs.w(t) }
            val cadence = AlrinixBridge.cadence
            val lowRam = AlrinixBridge.lowRam
            val visible = cadence.visible
            // Publish more often while the UI is visible, less often on low-memory devices.
            val delayMs = when {
                // With both flags set the visible case wins, so a low-RAM device with a visible UI
                // publishes every 2 seconds rather than every 10.
                lowRam && visible -> 2_000L
                lowRam -> 10_000L
                visible -> 1_000L
                else -> 5_000L
            }
            if (delayMs <= 0L) continue
            // Acts as a sleep of delayMs: awaitCancellation never finishes, so the timeout returns
            // null, and a cancelled scope ends the wait early.
            withTimeoutOrNull(delayMs) { awaitCancellation() }
        }
    }

    internal suspend fun collectTestSessions(scope: CoroutineScope) {
        // Each emitted session state is forwarded as an event, and this call suspends for as long
        // as the collection runs.
        TestSessionClient.mutableState.collect { session -> AlrinixEvents.pushTestSession(session) }
    }

    internal suspend fun saveProfilesInIo(args: Map<String, Any?>) = withContext(Dispatchers.IO) { AlrinixProfiles.save(args) }

    internal suspend fun decodeUriInIo(args: Map<String, Any?>) = withContext(Dispatchers.IO) { AlrinixProfiles.decodeIntent(SecureBox.accessString("uri", args)) }

    /**
     * The json flag is on only when the value is exactly Boolean true; a string such as "true"
     * counts as false.
     */
    internal suspend fun nodeLinkInIo(args: Map<String, Any?>) = withContext(Dispatchers.IO) { AlrinixProfiles.nodeLink(SecureBox.accessString("group", args), SecureBox.accessString("tag", args), args["json"] == true) }

    internal suspend fun nodeConfigInIo(args: Map<String, Any?>) = withContext(Dispatchers.IO) { AlrinixProfiles.nodeConfig(SecureBox.accessRequireLong("id", args), args["stripUnsupported"] == true) }

    internal suspend fun commitNodeInIo(args: Map<String, Any?>) = withContext(Dispatchers.IO) { AlrinixProfiles.commitNode(args) }

    internal suspend fun clearNodesInIo(args: Map<String, Any?>) = withContext(Dispatchers.IO) { AlrinixCommands.clearNodes(mapOf("nodes" to args["nodes"])) }

    internal suspend fun startLogsInIo(args: Map<String, Any?>) = withContext(Dispatchers.IO) { AlrinixCommands.startLogs(SecureBox.accessString("type", args)) }

    internal suspend fun decodeTextInIo(args: Map<String, Any?>) = withContext(Dispatchers.IO) { AlrinixCommands.decodeIntentText(SecureBox.accessString("text", args)) }

    /**
     * Content and name become null when they are missing or are not strings.
     */
    internal suspend fun updateNodeInIo(args: Map<String, Any?>) = withContext(Dispatchers.IO) { AlrinixProfiles.updateNode(SecureBox.accessRequireLong("id", args), args["content"] as? String, args["name"] as? String, args["stripUnsupported"] == true) }

    /**
     * Unlike its neighbours, this runs on the caller's dispatcher.
     */
    internal suspend fun mirrorSelectionFor(args: Map<String, Any?>) = AlrinixCommands.mirrorSelection(SecureBox.accessRequireLong("profileId", args), SecureBox.accessRequireLong("groupId", args))

    internal suspend fun sortTestsInIo(args: Map<String, Any?>) {
        withContext(Dispatchers.IO) { AlrinixCommands.sortTests(SecureBox.accessRequireLong("id", args)) }
    }

    internal suspend fun nodeInfoInIo(args: Map<String, Any?>) = withContext(Dispatchers.IO) { AlrinixNodeTuning.info(SecureBox.accessRequireLong("id", args)) }

    internal suspend fun nodeSaveInIo(args: Map<String, Any?>) = withContext(Dispatchers.IO) {
        val id = SecureBox.accessRequireLong("id", args)
        // Without a "value" map the whole argument map is saved.
        val payload = (args["value"] as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value } ?: args
        AlrinixNodeTuning.save(id, payload)
    }

    internal suspend fun refreshSubscriptionFor(args: Map<String, Any?>) {
        // The subscription refreshed is the group the member belongs to; an unknown member does nothing.
        val member = withContext(Dispatchers.IO) { ProfileManager.getProfile(SecureBox.accessRequireLong("memberId", args)) } ?: return
        refreshSubscription(mapOf("id" to member.groupId))
    }

    internal suspend fun refreshSubscription(args: Map<String, Any?>) {
        val gid = SecureBox.accessRequireLong("id", args)
        // Non-positive ids and unknown groups return quietly without dispatching anything.
        if (gid <= 0L) return
        val group = GroupRepo.get(gid) ?: return
        // An unsupported URL scheme throws an IllegalStateException that names the group, so no
        // refresh is dispatched.
        ParsedCall.unsupportedSchemeReason(group.url)?.let { error("Cannot update ${group.displayName()}: $it") }
        SubscriptionRouter.dispatchSuspend("subscription.refresh", mapOf("gid" to gid, "showDiff" to true))
    }

    internal suspend fun nodeInfoForId(args: Map<String, Any?>) {
        withContext(Dispatchers.IO) { AlrinixCommands.nodeInfo(SecureBox.accessRequireLong("id", args)) }
    }

    internal suspend fun deleteProfilesInIo(ids: List<Long>): Int = withContext(Dispatchers.IO) { deleteProfiles(ids) }

    internal suspend fun deleteProfiles(ids: List<Long>): Int {
        if (ids.isEmpty()) return 0
        // Maps each id to its request position; with duplicates the last position wins, so for [7,
        // 3, 7] profile 3 sorts before 7.
        val requestOrder = ids.withIndex().associate { (index, id) -> id to index }
        val profiles = ProfileManager.getProfiles(ids).filterNotNull().sortedBy { requestOrder[it.id] }
        val profileIds = profiles.map { it.id }
        val retained = profileIds.toHashSet()
        // Ids without a stored profile are dropped from the test session right away.
        val missing = ids.filterNot(retained::contains)
        // When no test session model exists, the missing ids are not recorded anywhere;
        // publishLocked is called while the lock is still held.
        synchronized(TestSessionClient.lock) {
            TestSessionClient.model?.let {
                it.removed.addAll(missing)
                TestSessionClient.publishLocked()
            }
        }
        // If none of the ids have a stored profile, batch delete is never called.
        if (profiles.isEmpty()) return 0
        val report = ProfileManager.batchDeleteProfiles(ArrayList(profileIds))
        // Only the ids the report confirms as deleted are marked removed, so a partial batch
        // leaves the rest visible in the session.
        synchronized(TestSessionClient.lock) {
            TestSessionClient.model?.let {
                it.removed.addAll(report.deleted)
                TestSessionClient.publishLocked()
            }
        }
        // The count can be lower than the number of requested ids.
        return report.deleted.size
    }

    /**
     * Every network the listener reports becomes VpnService.underlyingNetwork.
     */
    internal suspend fun startNetworkListener(scope: CoroutineScope) { DefaultNetworkListener.start(scope) { network -> io.nekohasekai.sagernet.SagerNet.underlyingNetwork = network } }

    internal suspend fun runNetworkCore(scope: ActorScope<io.nekohasekai.sagernet.utils.NetworkListenerCore.Message>) { DefaultNetworkListener.core.run(scope) }

    /** subscription.due: the ids of the subscription groups due for an update, as {gids}. */
    internal suspend fun alrinixRunDueSubscription(args: Map<String, Any?>): Any? =
        BridgeSteps().subscriptionCatchUp()

    /** autoSelectorStatus: the auto selector's run-time state for "memberId" (status action). */
    internal suspend fun alrinixAutoSelectorStatus(args: Map<String, Any?>): Any? =
        withContext(Dispatchers.IO) { AlrinixProfileActions.autoSelectorAction(SecureBox.accessRequireLong("memberId", args), "status") }

    /** autoSelectorRecheck: re-runs the auto selectors' choice; replies null. */
    internal suspend fun alrinixAutoSelectorRecheck(args: Map<String, Any?>): Any? =
        withContext(Dispatchers.IO) { AlrinixBridgeInstall.recheck() }
}
