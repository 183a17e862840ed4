/*
 * Builds an insertion-ordered map from tag to URL out of a list of pairs. Only the first URL seen
 * for each tag is kept.
 */
package io.nekohasekai.sagernet.route;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

import kotlin.Pair;

public final class RuleSetCatalog {
    public final LinkedHashMap map = new LinkedHashMap<>();
    /**
     * Matches one {"tag", "url"} entry with optional whitespace around its parts and captures both
     * quoted strings. Neither value may contain a double quote.
     */
    public static final Pattern ENTRY = Pattern.compile("\\{\\s*\"([^\"]+)\"\\s*,\\s*\"([^\"]+)\"\\s*\\}");

    public RuleSetCatalog(ArrayList source) {
        int size = source.size();
        for (int i = 0; i < size; i++) {
            // Example: the pairs (a,x), (b,y), (a,z) produce a→x and b→y, in that order.
            Pair pair = (Pair) source.get(i);
            String tag = (String) pair.component1();
            String url = (String) pair.component2();
            // the first entry for a tag wins
            if (!map.containsKey(tag)) {
                map.put(tag, url);
            }
        }
    }

}
