/*
 * Maps roles to the apps and entity types they have permissions on, and clears the whole
 * in-process permission cache.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.cache.CacheMrg;

public class PermissionServiceHelper {

    // 角色授权涉及的应用及其实体：appId -> [entityTypeId]
    public static Map<String, List<String>> getAppEntityByRoleSet(Set<String> roleIds) {
        Map<String, List<String>> appEntityMap = new HashMap<>();
        // An empty role set returns an empty map without querying.
        if (roleIds.isEmpty()) {
            return appEntityMap;
        }
        SqlBuilder sb = new SqlBuilder().appendIn("select distinct fbizappid, fentitytypeid from t_perm_roleperm where froleid",
                roleIds.toArray());
        return DB.query(DBRoute.permission, sb, rs -> {
            while (rs.next()) {
                // Rows (app01, bd_material) and (app01, bd_unit) give {app01=[bd_material,
                // bd_unit]}. distinct keeps a pair shared by several roles from being listed
                // twice.
                appEntityMap.computeIfAbsent(rs.getString(1), k -> new ArrayList<>()).add(rs.getString(2));
            }
            return appEntityMap;
        });
    }

    public static void clearAllCache() {
        // Clears every cache type in CacheMrg, not only one user's entries.
        CacheMrg.clearAllCache();
    }
}
