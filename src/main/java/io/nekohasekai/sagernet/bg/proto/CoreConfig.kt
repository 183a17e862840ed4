/*
 * A test config as the core's build_test_config answers it: the shared config text, its outbound
 * tags in order, which profile each tag tests, the profiles that need a config of their own (id to
 * full config text), the profiles the core skipped (id to reason) and an overall error, if any.
 */
package io.nekohasekai.sagernet.bg.proto

class CoreConfig(
    @JvmField val coreConfig: String,
    @JvmField val outboundTags: List<String>,
    @JvmField val tagToProfileId: Map<String, Long>,
    @JvmField val fullConfigs: Map<Long, String>,
    @JvmField val skipped: Map<Long, String>,
    @JvmField val error: String?,
)
