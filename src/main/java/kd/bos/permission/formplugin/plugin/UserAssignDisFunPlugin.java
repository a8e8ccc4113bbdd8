package kd.bos.permission.formplugin.plugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.util.StringUtils;

/**
 * Direct disable-permission page: keeps the ids of the dimensions edited on each open page.
 */
public class UserAssignDisFunPlugin {

    /**
     * Prefix of the per-page key; an underscore and the page id follow it.
     */
    private static final String DISFUN_MAY_CHANGED_DIMID = "disfunMayChangedDimId";

    // 获取页面可能变更的维度id，存于 CacheMrg 中，键为 disfunMayChangedDimId_<pageId>
    @SuppressWarnings("unchecked")
    public static Set<String> getMayChangedDimId(String pageId) {
        // The page id is part of the key, so two open pages keep separate sets.
        String json = CacheMrg.getCache(CacheMrg.getType4UserDirectDisFunPerm(), DISFUN_MAY_CHANGED_DIMID + "_" + pageId);
        Set<String> dimIds = new HashSet<>();
        // A missing or empty entry gives an empty set.
        if (StringUtils.isNotEmpty(json)) {
            // Each JSON element goes through String.valueOf, so 100 and "100" both become "100".
            for (Object dimId : SerializationUtils.fromJsonString(json, List.class)) {
                dimIds.add(String.valueOf(dimId));
            }
        }
        return dimIds;
    }
}
