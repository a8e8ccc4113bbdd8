/*
 * Reads and writes values by key in the IPageCache given at construction, passing each call
 * straight through.
 */
package kd.bos.permission.formplugin.util;

import kd.bos.form.IPageCache;

/**
 * Reads and writes a permission page's cache.
 */
public class PermPageCacheUtil {

    private final IPageCache pageCache;

    public PermPageCacheUtil(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public String get(String key) {
        return pageCache.get(key);
    }

    public void put(String key, String value) {
        pageCache.put(key, value);
    }
}
