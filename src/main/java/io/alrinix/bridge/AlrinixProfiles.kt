/*
 * The profile layer's hold on the native instance: NativeCoreOwner starts and closes the core's
 * instance through here and reads the core's last error when a start is refused. Each call hands
 * straight on to Core, whose natives are process-wide; a refused config gives handle 0 and leaves
 * its reason for lastError, while a failure inside the core throws to the caller. from turns a
 * built or stored core config back into the accepted start the services hand to that owner.
 * The profile editor's entry points (nodeLink, nodeConfig, commitNode, updateNode, decode,
 * decodeIntent, save, relay, platform, ...) are extensions of this object in the
 * AlrinixProfiles*.kt files beside it, as they need the profiles document that is read and
 * written there.
 */
package io.alrinix.bridge

import io.alrinix.core.Core

/**
 * Native start, close and error text of the core instance, as the owner of the instance calls them.
 */
object AlrinixProfiles {

    /** Starts an instance from a core JSON [config]; 0 when the core refuses it. */
    fun startInstance(config: String): Long = Core.startInstance(config)

    /** Closes the instance behind [handle]; closing one already gone is the core's no-op. */
    fun closeInstance(handle: Long) = Core.closeInstance(handle)

    /** The core's text for its last refused start; empty when it has none or cannot say. */
    fun lastError(): String = Core.lastError()

    /**
     * The accepted start for a core config stored under [identity] (its fingerprint): [fields]
     * hold coreConfig, involvedProfileIds and deferRuleSets as NativeConfigBuild stores them, or
     * as AppliedConfigStore reads them back, where ids may come back as Int. Null when no config
     * text is there, so a caller builds afresh.
     */
    fun from(identity: String, fields: Map<String, Any?>): AcceptedStart? {
        val coreConfig = fields["coreConfig"] as? String
        if (coreConfig.isNullOrEmpty()) return null
        val ids = (fields["involvedProfileIds"] as? List<*>).orEmpty().mapNotNull { (it as? Number)?.toLong() }
        // Only a real Boolean true defers the rule sets, as in NativeConfigBuild.
        return AcceptedStart(coreConfig, identity, ids, fields["deferRuleSets"] == true)
    }
}
