/*
 * Persists two JSON documents, settings and markers, as <name>.json files in one configurable
 * directory. Each file holds a rows array of string key/value pairs and a written flag. readRows
 * parses a file and caches the result against the file's last-modified time and length, so
 * repeated reads skip parsing until the file changes. writeRows serialises a map, writes it
 * through DocumentAtomicWrite, and refreshes the same cache with the new stamp. ensure does a
 * cheap check outside any lock and runs a task under withWriteLock only when a document is missing
 * or settings still hold a legacy key. ensureLocked creates the missing documents and rewrites
 * legacy settings.
 */
package io.nekohasekai.sagernet.database;

import io.alrinix.bridge.DocumentAtomicWrite;
import io.nekohasekai.sagernet.ktx.Logs;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Whole-batch atomic persistence of settings and marker rows as JSON documents,
 * cached by file stamp.
 *
 * <p>An unreadable existing document or an unwritten empty document reads as
 * missing and is rebuilt as an empty document. Legacy setting keys
 * ({@link #LEGACY_SETTINGS_KEYS}) are migrated or dropped on write.
 */
public final class SettingsJsonStore {

    public static final SettingsJsonStore INSTANCE = new SettingsJsonStore();

    /**
     * Cached parse of a settings/markers document: modified and length are the stamp of the file
     * the rows were parsed from, and rows is null when that file read as missing.
     */
    public static final class Parsed {

        public final long modified;

        public final long length;

        public final Map<String, String> rows;

        public Parsed(long modified, long length, Map<String, String> rows) {
            this.modified = modified;
            this.length = length;
            this.rows = rows;
        }
    }

    /**
     * migrateSettings renames or drops these keys. ensure and ensureLocked scan the settings keys
     * for any of them to decide whether a rewrite is needed.
     */
    public static final Set LEGACY_SETTINGS_KEYS = ArraysKt.toSet(new String[]{"bbox_outbound_mode", "use_dns_object", "dns_object"});

    /**
     * While this is null, fileOf and readRows return null, ensure does nothing, writeRows throws
     * IllegalStateException, and withWriteLock runs its task without the directory lock.
     */
    public static volatile File directory;

    /**
     * Last parse of markers.json, replaced by readRows and writeRows. Its rows are null when the
     * file read as missing.
     */
    public static Parsed markersCache;

    /**
     * Last parse of settings.json, with the same rules as markersCache.
     */
    public static Parsed settingsCache;

    /**
     * Guards the cache updates and serialises withWriteLock callers within this process. Java
     * monitors are reentrant, so readRows and writeRows can take it again from inside a locked
     * task.
     */
    public static final Object lock = new Object();

    /**
     * Called with a message and an optional Throwable. It is volatile so it can be swapped at
     * runtime.
     */
    public static volatile Function2<String, Throwable, Unit> logger = (message, error) -> {
        if (error != null) Logs.w(message, error); else Logs.w(message);
        return Unit.INSTANCE;
    };

    /**
     * Incremented once per writeRows call, only after the atomic write has returned.
     */
    public static final AtomicLong writeCounter = new AtomicLong();

    /**
     * Rewrites the documents under the write lock when either one is missing or
     * the settings still contain a legacy key.
     */
    public static void ensure() {
        if (SettingsJsonStore.directory == null) {
            return;
        }
        // These reads happen before any lock is taken, so when both documents exist and are
        // migrated, the check costs only cached reads.
        Map rows = SettingsJsonStore.readRows("settings");
        boolean legacyKey = false;
        if (rows != null) {
            Set keys = rows.keySet();
            if (keys != null && !keys.isEmpty()) {
                Iterator it = keys.iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    if (SettingsJsonStore.LEGACY_SETTINGS_KEYS.contains(key)) {
                        legacyKey = true;
                        break;
                    }
                }
            }
        }
        // Example: settings.json still contains bbox_outbound_mode while markers.json is fine, so
        // legacyKey is true and the write task runs anyway.
        if (rows == null || SettingsJsonStore.readRows("markers") == null || legacyKey) {
            SettingsJsonStore.withWriteLock(() -> {
                SettingsJsonStore.ensureLocked();
                return Unit.INSTANCE;
            });
        }
    }

    public static void ensureLocked() {
        // A missing, unreadable, or never-completed settings document is replaced by an empty one
        // marked written=true. The next read then returns an empty map instead of null.
        if (SettingsJsonStore.readRows("settings") == null) {
            LinkedHashMap linkedHashMap = new LinkedHashMap();
            SettingsJsonStore.writeRows("settings", linkedHashMap);
        }
        // Reads again after the possible write. writeRows has already refreshed the cache, so this
        // usually returns without parsing.
        Map rows = SettingsJsonStore.readRows("settings");
        boolean legacy = false;
        if (rows != null) {
            Set keys = rows.keySet();
            if (keys != null && !keys.isEmpty()) {
                Iterator it = keys.iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    if (SettingsJsonStore.LEGACY_SETTINGS_KEYS.contains(key)) {
                        legacy = true;
                        break;
                    }
                }
            }
        }
        // Only a document with legacy keys is rewritten, so an up-to-date file is left untouched
        // and keeps its stamp.
        if (legacy) {
            SettingsJsonStore.writeRows("settings", SettingsJsonStore.migrateSettings(rows));
        }
        // Markers get no migration; they are only created as an empty written document when
        // missing.
        if (SettingsJsonStore.readRows("markers") == null) {
            LinkedHashMap linkedHashMap2 = new LinkedHashMap();
            SettingsJsonStore.writeRows("markers", linkedHashMap2);
        }
    }

    /**
     * Reads the volatile directory once, so a concurrent reset cannot turn it null between the
     * check and its use.
     */
    public static File fileOf(String str) {
        File file = SettingsJsonStore.directory;
        if (file != null) {
            return new File(file, str.concat(".json"));
        }
        return null;
    }

    /**
     * Returns the input map itself when it has no legacy key, otherwise a modified copy, so the
     * caller's map is never mutated. Example: {a=b, bbox_outbound_mode=x, dns_object=y} becomes
     * {a=b, alrinix_outbound_mode=x}. If alrinix_outbound_mode already exists, its value wins and x
     * is dropped.
     */
    public static Map migrateSettings(Map map) {
        LinkedHashMap linkedHashMap;
        if (map.containsKey("bbox_outbound_mode")) {
            linkedHashMap = new LinkedHashMap(map);
            String str = (String) linkedHashMap.remove("bbox_outbound_mode");
            if (str != null && !linkedHashMap.containsKey("alrinix_outbound_mode")) {
                linkedHashMap.put("alrinix_outbound_mode", str);
            }
        } else {
            linkedHashMap = null;
        }
        // These two keys are removed outright, with nothing put in their place.
        if (map.containsKey("use_dns_object") || map.containsKey("dns_object")) {
            if (linkedHashMap == null) {
                linkedHashMap = new LinkedHashMap(map);
            }
            linkedHashMap.remove("use_dns_object");
            linkedHashMap.remove("dns_object");
        }
        if (linkedHashMap != null) {
            return linkedHashMap;
        }
        return map;
    }

    /**
     * Reads the rows of a document, reusing the cached parse while the file
     * stamp is unchanged. Returns null when the document is absent, unreadable,
     * or empty without having been written.
     */
    public static Map<String, String> readRows(String str) {
        File file = fileOf(str);
        // A path that exists but is not a regular file, such as a directory, also counts as
        // absent.
        if (file == null || !file.isFile()) {
            return null;
        }
        // The stamp is taken before the read. If a write lands during the parse, the next call
        // sees a different stamp and parses again.
        long lastModified = file.lastModified();
        long length = file.length();
        // Any name other than settings uses the markers cache.
        Parsed parsed = str.equals("settings") ? SettingsJsonStore.settingsCache : SettingsJsonStore.markersCache;
        // A cached null is returned from the cache too, so a broken file is not parsed again until
        // its stamp changes.
        if (parsed != null && parsed.modified == lastModified && parsed.length == length) {
            return (Map) parsed.rows;
        }
        LinkedHashMap linkedHashMap = null;
        try {
            JSONObject jSONObject = new JSONObject(FilesKt.readText(file, Charsets.UTF_8));
            JSONArray optJSONArray = jSONObject.optJSONArray("rows");
            // A document without a rows array is treated as having zero rows.
            if (optJSONArray == null) {
                optJSONArray = new JSONArray();
            }
            LinkedHashMap linkedHashMap2 = new LinkedHashMap();
            int i = 0;
            int count = optJSONArray.length();
            while (i < count) {
                JSONObject optJSONObject = optJSONArray.optJSONObject(i);
                if (optJSONObject != null) {
                    String optString = optJSONObject.optString("key");
                    // Rows whose key is missing or empty are skipped, because optString yields an
                    // empty string for a missing key.
                    if (optString.length() > 0) {
                        Object opt = optJSONObject.opt("value");
                        // A missing value becomes an empty string, and other JSON values are kept
                        // as their toString text. A later row with the same key overwrites the
                        // earlier one.
                        String value = "";
                        if (opt != null) {
                            String text = opt.toString();
                            if (text != null) {
                                value = text;
                            }
                        }
                        linkedHashMap2.put(optString, value);
                    }
                }
                i++;
            }
            // Zero rows without written=true means writeRows never completed this file, so it is
            // reported as missing (null). A document that writeRows produced with no rows still
            // returns an empty map.
            if (linkedHashMap2.isEmpty() && !jSONObject.optBoolean("written")) {
                Function2<String, Throwable, Unit> log = SettingsJsonStore.logger;
                StringBuilder sb = new StringBuilder("settings: ");
                sb.append(file.getName());
                sb.append(" is empty and unmarked, rewriting as an empty document");
                log.invoke(sb.toString(), null);
            } else {
                linkedHashMap = linkedHashMap2;
            }
        } catch (Throwable e) {
            Function2<String, Throwable, Unit> log = SettingsJsonStore.logger;
            StringBuilder sb2 = new StringBuilder("settings: ");
            sb2.append(file.getName());
            sb2.append(" is unreadable, rewriting as an empty document");
            log.invoke(sb2.toString(), e);
        }
        // The result, null included, is cached against the stamp taken before the read.
        Parsed fresh = new Parsed(lastModified, length, linkedHashMap);
        synchronized (SettingsJsonStore.lock) {
            if (str.equals("settings")) {
                SettingsJsonStore.settingsCache = fresh;
            } else {
                SettingsJsonStore.markersCache = fresh;
            }
        }
        return linkedHashMap;
    }

    /**
     * Holds the in-process lock and, when a directory is set, runs the task through
     * DocumentFileLock.withLock on that directory with the logger. It returns whatever that call returns.
     * With no directory, the task runs directly and its result is returned.
     */
    public static <T> T withWriteLock(Function0<? extends T> function0) {
        synchronized (SettingsJsonStore.lock) {
            File file = SettingsJsonStore.directory;
            if (file != null) {
                return DocumentFileLock.withLock(file, SettingsJsonStore.logger, function0);
            }
            return function0.invoke();
        }
    }

    /**
     * Serialises the map in iteration order as {version:1, name, written:true, rows:[{key,
     * value}]} and writes it atomically. It then caches a copy of the map against the new stamp,
     * so the next readRows skips parsing.
     */
    public static void writeRows(String str, Map map) {
        try {
            File file = fileOf(str);
            if (file == null) {
                throw new IllegalStateException("settings document directory is not set");
            }
            if (str.equals("settings")) {
                // Settings always pass through migration on write, so this method never persists a
                // legacy key.
                map = SettingsJsonStore.migrateSettings(map);
            }
            // written=true lets readRows tell a deliberately empty document from an incomplete
            // one.
            JSONObject put = new JSONObject().put("version", 1).put("name", str).put("written", true);
            JSONArray rows = new JSONArray();
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                String rowKey = (String) entry.getKey();
                // Values must be Strings. Any other type fails this cast, and the exception
                // propagates to the caller.
                String rowValue = (String) entry.getValue();
                JSONObject jSONObject = new JSONObject();
                jSONObject.put("key", rowKey);
                jSONObject.put("value", rowValue);
                rows.put(jSONObject);
            }
            put.put("rows", rows);
            DocumentAtomicWrite.writePayload(file, put.toString());
            SettingsJsonStore.writeCounter.incrementAndGet();
            synchronized (SettingsJsonStore.lock) {
                // The cached rows are a copy, so later changes to the caller's map do not alter
                // the cache.
                Parsed parsed = new Parsed(file.lastModified(), file.length(), new LinkedHashMap(map));
                if (str.equals("settings")) {
                    SettingsJsonStore.settingsCache = parsed;
                } else {
                    SettingsJsonStore.markersCache = parsed;
                }
            }
        } catch (Throwable e) {
            // Every failure, including an unset directory, propagates unchanged. When the write
            // fails, the cache and the counter are left as they were.
            throw sneakyThrow(e);
        }
    }

    /**
     * Replaces the markers document with the given marks, each stored as its whole number of
     * milliseconds. Callers hold withWriteLock, as for ensureLocked.
     */
    public static void writeMarks(Map<String, ? extends Number> marks) {
        new SettingsWriteAction(new LinkedHashMap(marks), 1).invoke();
    }

    /**
     * The raw bytes of both documents for a backup, keyed settings and markers. Both keys are
     * always present; a document that is not a regular file gives null instead of bytes.
     */
    public static Map<String, byte[]> readBackupDocuments() {
        LinkedHashMap<String, byte[]> documents = new LinkedHashMap<>();
        for (String name : new String[]{"settings", "markers"}) {
            File file = fileOf(name);
            documents.put(name, file != null && file.isFile() ? FilesKt.readBytes(file) : null);
        }
        return documents;
    }

    // Rethrows checked exceptions unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
