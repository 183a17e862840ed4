/*
 * Pairs a built core config with the mapping from outbound tag to profile. It serves two modes.
 * When fullConfigProfileId is positive, the whole run belongs to that one profile and every tag
 * resolves to it. Otherwise each tag is looked up in tagToProfileId. The request() method turns
 * the config into a CoreTestRequest for the core.
 */
package io.nekohasekai.sagernet.bg.test;

import io.alrinix.core.CoreTestRequest;
import io.nekohasekai.sagernet.bg.proto.CoreConfig;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;

/**
 * The assembled test instance plus the lookup from outbound tag to profile ID.
 */
public final class TestProbe {

    public final CoreConfig core;

    /** Outbound tag to profile ID; a {@code Map<String, Long>}. */
    public final Map<String, Long> tagToProfileId;

    /** Greater than 0 when the whole run belongs to this single profile. */
    public final long fullConfigProfileId;

    /** All profiles this run was asked about. */
    public final List<Long> profileIds;

    public TestProbe(CoreConfig core, Map<String, Long> tagToProfileId, long fullConfigProfileId) {
        this.core = core;
        this.tagToProfileId = tagToProfileId;
        this.fullConfigProfileId = fullConfigProfileId;
        // In per-tag mode the list is a copy of the map's values in its iteration order. A profile
        // mapped from two tags appears twice.
        this.profileIds = fullConfigProfileId > 0
                ? Collections.singletonList(fullConfigProfileId)
                : CollectionsKt.toList(tagToProfileId.values());
    }

    /** Null-tolerant: returns null for a missing map entry <em>and</em> for a null tag. */
    public final Long profileOf(String tag) {
        // In full-config mode any tag, null included, returns fullConfigProfileId. A zero or
        // negative ID falls through to the per-tag lookup.
        return fullConfigProfileId > 0 ? fullConfigProfileId
                : (tag == null ? null : (Long) ((Map<?, ?>) tagToProfileId).get(tag));
    }

    public final CoreTestRequest request() {
        CoreTestRequest r = new CoreTestRequest();
        r.coreConfig = core.coreConfig;
        for (String t : core.outboundTags) r.outboundTags.add(t);
        // Only a full-config run asks the core to use its default outbound; per-tag runs rely on
        // the copied outbound tags.
        r.useDefaultOutbound = fullConfigProfileId > 0;
        return r;
    }
}
