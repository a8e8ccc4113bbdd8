/*
 * Reads robot user ids from t_sec_user on the basedata route and on/off switches from
 * t_perm_setting on the permission route. cancelShowForm only writes its arguments to the log.
 */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Common permission lookups: robot users and the permission settings.
 */
public class PermCommonUtil {

    private static final Log log = LogFactory.getLog(PermCommonUtil.class);

    public static List<Long> getRobotIds() {
        // Robots are the users whose fisrobot is "1"; the result is an empty list when there are
        // none.
        SqlBuilder sb = new SqlBuilder().append("select fid from t_sec_user where fisrobot = ?", "1");
        return DB.query(DBRoute.basedata, sb, rs -> {
            List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
    }

    public static boolean isEnablePermLog() {
        return isSettingOn("enablepermlog");
    }

    public static boolean hasEnableOldDataRule() {
        return isSettingOn("enableolddatarule");
    }

    // 通知平台关闭这些用户已打开的相关表单，以便按新权限重新打开
    public static void cancelShowForm(List<Long> userIds, List<Map<String, String>> appEntityList, boolean all) {
        log.info("cancelShowForm users=" + userIds + " appEntities=" + appEntityList + " all=" + all);
    }

    private static boolean isSettingOn(String key) {
        SqlBuilder sb = new SqlBuilder().append("select fvalue from t_perm_setting where fkey = ?", key);
        // A setting is on only when a row for the key exists and the first row's fvalue is exactly
        // "1". A missing key, or a value such as "true", counts as off.
        return DB.query(DBRoute.permission, sb, rs -> rs.next() && "1".equals(rs.getString(1)));
    }
}
