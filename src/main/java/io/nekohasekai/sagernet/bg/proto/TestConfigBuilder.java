/*
 * Sends a list of profile IDs to the core host's "build_test_config" call and unpacks the JSON
 * object it answers into a CoreConfig. That object holds the core config text, the
 * ordered outbound tags, a tag-to-profile map, per-profile full configs, skipped profiles and an
 * optional error. Missing sections become empty collections, not nulls. Any failure, including a
 * reply that is not a JSON object, reaches the caller unwrapped through rethrow.
 */
package io.nekohasekai.sagernet.bg.proto;

import io.alrinix.core.CoreHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

/** Asks the core host to assemble one shared test config for the given profile IDs. */
public abstract class TestConfigBuilder {

    public static CoreConfig buildTestOrThrow(List<Long> tunnelProfileIds) {
        try {
            Object result = CoreHost.INSTANCE.call(
                    "build_test_config", new JSONObject().put("profileIds", new JSONArray(tunnelProfileIds)));
            // A reply of any other type, null included, counts as no data and throws
            // HostCallException; the catch below passes that exception on unchanged.
            JSONObject data = result instanceof JSONObject ? (JSONObject) result : null;
            if (data == null) {
                throw new CoreHost.HostCallException("build_test_config answered no data");
            }

            // The tags keep the reply's array order, and a missing array yields an immutable empty
            // list.
            JSONArray tagsArr = data.optJSONArray("outboundTags");
            List<String> tags;
            if (tagsArr == null) {
                tags = Collections.emptyList();
            } else {
                tags = new ArrayList<>(tagsArr.length());
                for (int i = 0; i < tagsArr.length(); i++)
                    tags.add(tagsArr.optString(i));
            }

            // The insertion order follows tagObj.keys(), and optLong turns a value that is not a
            // number into 0.
            JSONObject tagObj = data.optJSONObject("tagToProfileId");
            Map<String, Long> tagToProfileId;
            if (tagObj == null) {
                tagToProfileId = Collections.emptyMap();
            } else {
                tagToProfileId = new LinkedHashMap<>();
                Iterator<String> keys = tagObj.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    tagToProfileId.put(k, tagObj.optLong(k));
                }
            }

            // Both maps go through toStringMap, so an entry whose key is not a whole number is
            // silently dropped.
            Map<Long, String> fullConfigs = toStringMap(data.optJSONObject("fullConfigs"));
            Map<Long, String> skipped = toStringMap(data.optJSONObject("skipped"));

            // isNull is true both for a missing "error" key and for JSON null, and either case
            // passes a null error. A missing "coreConfig" becomes "" through optString.
            return new CoreConfig(data.optString("coreConfig"), tags, tagToProfileId, fullConfigs, skipped,
                    data.isNull("error") ? null : data.optString("error"));
        } catch (Throwable t) {
            // The type argument makes the compiler treat the call as throwing only
            // RuntimeException, so checked exceptions pass through without a throws clause. The
            // leading throw only satisfies the compiler, because rethrow never returns.
            throw TestConfigBuilder.<RuntimeException>rethrow(t);
        }
    }

    /** Keeps only the entries whose key parses as a profile ID. */
    public static Map<Long, String> toStringMap(JSONObject obj) {
        if (obj == null) return Collections.emptyMap();
        Map<Long, String> m = new LinkedHashMap<>();
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            // The key must be a whole decimal number to be kept: "12" gives 12L, while "abc" and
            // "1.5" give null and are skipped.
            Long id = StringsKt.toLongOrNull(k);
            if (id != null) m.put(id, obj.optString(k));
        }
        return m;
    }

    /** Rethrows any throwable, checked or not, without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so nothing is checked and the original throwable is
        // thrown as it is.
        throw (T) thrown;
    }
}
