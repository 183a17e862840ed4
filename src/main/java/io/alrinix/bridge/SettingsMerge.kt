/*
 * Turns this device's current settings map into the merged map a restore writes back, as a
 * function over that map. Given a backup's settings, it drops the keys the backup lacks and copies
 * its values, except for protected keys. It then re-points the group and profile selections at
 * rows present here and forces the inbound address to 127.0.0.1. A notice is appended for each
 * value it keeps or overrides.
 */
package io.alrinix.bridge

/** Merges a backup's settings into this device's settings map. */
internal class SettingsMerge(
    private val incoming: Map<String, String>?,
    private val includeAndroidOnly: Boolean,
    private val notices: MutableList<String>,
    private val groupIds: List<Long>?,
    private val profileIds: Set<Long>?,
    private val pickRememberedId: Boolean,
    private val useRememberedId: Boolean,
) : (Any?) -> Any? {
    override fun invoke(v: Any?): Any? {
        // The argument must be a String-to-String map, or the cast throws. The result is a new map
        // and the argument is never changed.
        @Suppress("UNCHECKED_CAST")
        val current = (v as Map<String, String>)
        val androidOnly = AlrinixRoomSnapshot.ANDROID_ONLY_SETTINGS
        val sensitive = AlrinixRoomSnapshot.SENSITIVE_SETTINGS
        val deviceLocal = AlrinixRoomSnapshot.DEVICE_LOCAL_SETTINGS
        val out = current.toMutableMap()
        if (incoming != null) {
            // The bundle is the configuration image: replace the restorable
            // keys and drop any the bundle doesn't carry; the device-local and
            // sensitive keys below are still upheld.
            for (key in out.keys.toList()) {
                // A key survives if it is protected or if the backup carries it. For current {a,
                // deviceId, allowLan} and incoming {b}, a is dropped.
                val keep =
                    key in deviceLocal ||
                        key in sensitive ||
                        (!includeAndroidOnly && key in androidOnly) ||
                        incoming.containsKey(key)
                if (!keep) out.remove(key)
            }
            for ((key, value) in incoming) {
                when {
                    key in deviceLocal -> Unit
                    key in sensitive -> {
                        // A bundle never changes this device's sensitive settings.
                        if (incoming.containsKey(key) && current[key] != value) {
                            // No notice is added when both values are equal.
                            notices += "This device kept its own value for the security-sensitive setting $key."
                        }
                    }
                    !includeAndroidOnly && key in androidOnly -> {
                        // Add an Android-only key this device lacks, but do NOT
                        // CHANGE one it already has.
                        if (!out.containsKey(key)) out[key] = value
                    }
                    else -> out[key] = value
                }
            }
        }

        // Prune the single-selection CURSORS to rows THIS device holds: a
        // dangling cursor leaves no current selection right after restore.
        if (groupIds != null) {
            // A missing, unparsable or unknown current_group becomes the first listed id. With an
            // empty list the key is removed.
            val value = out["current_group"]?.trim()?.toLongOrNull()
            if (value == null || groupIds.isEmpty() || value !in groupIds) {
                val target = groupIds.firstOrNull()?.toString()
                if (target == null) {
                    out.remove("current_group")
                } else {
                    out["current_group"] = target
                }
            }
        }
        if (profileIds != null) {
            // Point the profile cursors at the bundle's remembered profile when it exists here.
            if (pickRememberedId && useRememberedId && !includeAndroidOnly) {
                val rememberId =
                    incoming?.get("remember_id")?.trim()?.toLongOrNull()
                // No backup settings means no remembered id, and an id that is absent here changes
                // nothing.
                if (rememberId != null && rememberId in profileIds) {
                    out["profileId"] = rememberId.toString()
                    out["profileCurrent"] = rememberId.toString()
                }
            }
            for (key in listOf("profileId", "profileCurrent")) {
                val value = out[key]?.trim()?.toLongOrNull()
                // Only positive ids missing here are removed. Zero, negative and unparsable values
                // stay.
                if (value != null && value > 0 && value !in profileIds) out.remove(key)
            }
        }
        // A restored inbound address other than 127.0.0.1 is reset to it, so a
        // restore never opens the inbound to other devices.
        if (incoming != null) {
            val address = incoming["inbound_address"]?.trim()
            if (!address.isNullOrEmpty() && address != "127.0.0.1") {
                out["inbound_address"] = "127.0.0.1"
                notices +=
                    "The backup lets other devices connect (inbound address $address); " +
                    "this was turned off. Turn it on again in the inbound settings if you need it."
            }
        }
        return out
    }

}
