/*
 * Keeps string values in memory, grouped first by cache type and then by key, in concurrent maps
 * shared by the whole process. putCache creates a type's map on first use; a read of an unknown
 * type returns null and a removal on one does nothing.
 */
package kd.bos.permission.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-process permission cache: string values kept by cache type and key.
 */
public class CacheMrg {

    private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>();

    public static String getType4UserDirectDisFunPerm() {
        return "userDirectDisFunPerm";
    }

    public static String getCache(String type, String key) {
        return CACHE.getOrDefault(type, Map.of()).get(key);
    }

    public static void putCache(String type, String key, String value) {
        CACHE.computeIfAbsent(type, t -> new ConcurrentHashMap<>()).put(key, value);
    }

    public static void clearCache(String type, String key) {
        CACHE.getOrDefault(type, new ConcurrentHashMap<>()).remove(key);
    }

    public static void clearAllCache() {
        CACHE.clear();
    }
}
