/*
 * Dispatches profile duties, named by strings, to suspend handlers that take an argument map and
 * return an untyped result. The name selects the handler. Names in the write set must first pass
 * the document owner gate. Names in the blocking set run on the IO dispatcher, and all other names
 * run on the caller's context.
 */
package io.alrinix.bridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AlrinixProfileDuty {
    /**
     * Lookups use the exact key, so similar names such as "nodeCreate" and "createNode" reach
     * different handlers. Insertion order is kept if the map is iterated.
     */
    @JvmField
    val handlers: LinkedHashMap<String, suspend (Map<String, Any?>) -> Any?> = linkedMapOf(
        "selection.mirror" to AlrinixBridgeInstall::alrinixSelectionMirror,
        "delete" to AlrinixBridgeInstall::alrinixDeleteProfile,
        "update" to AlrinixBridgeInstall::alrinixUpdateProfile,
        "sort.reposition" to AlrinixBridgeInstall::alrinixSortRepositionProfile,
        "revision.edit" to AlrinixBridgeInstall::alrinixRevisionEdit,
        "revision.ticket" to AlrinixBridgeInstall::alrinixRevisionTicket,
        "revision.holds" to AlrinixBridgeInstall::alrinixRevisionHolds,
        "subscription.schedule" to AlrinixBridgeInstall::refreshSubscription,
        "subscription.due" to AlrinixBridgeInstall::alrinixRunDueSubscription,
        "save" to AlrinixBridgeInstall::alrinixSaveProfile,
        "decodeIntent" to AlrinixBridgeInstall::alrinixDecodeIntent,
        "nodeLink" to AlrinixBridgeInstall::alrinixNodeLink,
        "profileMerge" to AlrinixBridgeInstall::alrinixProfileMerge,
        "nodeConfig" to AlrinixBridgeInstall::alrinixNodeConfig,
        "nodeCreate" to AlrinixBridgeInstall::alrinixNodeCreate,
        "nodeCreateBatch" to AlrinixBridgeInstall::alrinixNodeCreateBatch,
        "createNode" to AlrinixBridgeInstall::alrinixCreateNode,
        "nodeParse" to AlrinixBridgeInstall::alrinixNodeParse,
        "nodeUpdate" to AlrinixBridgeInstall::alrinixNodeUpdate,
        "nodeDelete" to AlrinixBridgeInstall::alrinixNodeDelete,
        "nodeTuningInfo" to AlrinixBridgeInstall::alrinixNodeTuningInfo,
        "nodeTuningSave" to AlrinixBridgeInstall::alrinixNodeTuningSave,
        "autoSelectorStatus" to AlrinixBridgeInstall::alrinixAutoSelectorStatus,
        "autoSelectorRuntimePin" to AlrinixBridgeInstall::alrinixAutoSelectorRuntimePin,
        "autoSelectorRecheck" to AlrinixBridgeInstall::alrinixAutoSelectorRecheck,
    )

    // Duties that write the profiles document and need its owner first.
    @JvmField
    val documentWriteOps = setOf(
        "save",
        "update",
        "delete",
        "nodeCreate",
        "nodeCreateBatch",
        "nodeUpdate",
        "nodeDelete",
        "nodeTuningSave",
    )

    // Duties that block in native code and run on the IO dispatcher.
    @JvmField
    val blockingJniOps = setOf("profileMerge")

    /**
     * As an invoke operator it is called like a function, for example AlrinixProfileDuty("save",
     * args). It looks up the name, then applies the gate, then chooses the dispatcher.
     */
    suspend operator fun invoke(
        op: String,
        args: Map<String, Any?>,
    ): Any? {
        // An unknown name throws IllegalStateException here, before the gate or any handler runs.
        val handler = handlers[op] ?: error("unknown profile platform duty: $op")
        if (op in documentWriteOps) {
            // If ensure returns false, check throws IllegalStateException and the handler never
            // runs. "save" is gated this way, while "nodeConfig" skips the gate.
            check(DocumentOwnerGate.ensure()) {
                "profiles document owner is unavailable: $op"
            }
        }
        // A handler with nothing to return (subscription.schedule, nodeTuningSave) yields Unit,
        // which the channel cannot carry: the caller gets null for it.
        return if (op in blockingJniOps) {
            // The caller suspends until the handler finishes on IO, and withContext returns the
            // handler's result.
            withContext(Dispatchers.IO) {
                handler(args)
            }
        } else {
            handler(args)
        }.takeUnless { it == Unit }
    }
}
