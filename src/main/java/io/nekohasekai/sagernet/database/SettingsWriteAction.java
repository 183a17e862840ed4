/*
 * A Function0 task that carries a map and a selector for SettingsJsonStore. Selector 0 merges the
 * map's string values over the current settings and writes the result back. Any other selector
 * turns each value into a decimal long string and replaces the markers document wholesale. Neither
 * branch calls withWriteLock itself.
 */
package io.nekohasekai.sagernet.database;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SettingsWriteAction implements Function0 {

    public final int kind;

    public final LinkedHashMap map;

    public SettingsWriteAction(LinkedHashMap linkedHashMap, int i) {
        this.kind = i;
        this.map = linkedHashMap;
    }

    @Override
    public final Object invoke() {
        int i = this.kind;
        LinkedHashMap linkedHashMap = this.map;
        switch (i) {
            case 0:
                // Merge the given rows into the current settings document.
                Unit unit = Unit.INSTANCE;
                SettingsJsonStore.ensureLocked();
                Map rows = SettingsJsonStore.readRows("settings");
                // ensureLocked has just created settings if it was absent, so rows is normally
                // non-null. The empty fallback covers a document that still reads as missing.
                // Incoming keys override existing ones, and existing keys not in the map are kept.
                LinkedHashMap merged = new LinkedHashMap(rows != null ? rows : Collections.emptyMap());
                merged.putAll(linkedHashMap);
                SettingsJsonStore.writeRows("settings", merged);
                return unit;
            default:
                // Replace the markers document with the given numeric values.
                Unit unit2 = Unit.INSTANCE;
                LinkedHashMap marks = new LinkedHashMap();
                for (Map.Entry entry : (Set<Map.Entry>) linkedHashMap.entrySet()) {
                    // Example: 42 and 42.9 are both stored as "42". A value that is not a Number
                    // throws ClassCastException.
                    marks.put(entry.getKey(), String.valueOf(((Number) entry.getValue()).longValue()));
                }
                SettingsJsonStore.writeRows("markers", marks);
                return unit2;
        }
    }
}
