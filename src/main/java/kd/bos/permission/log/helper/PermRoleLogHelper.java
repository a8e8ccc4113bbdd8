/*
 * Reads a role's rows of t_perm_roledatarule as app and entity pairs, in two shapes.
 * getOldDataRuleList returns one LogOldDataRule per row in result order, with duplicates kept.
 * getNewDataRule returns a LogNewDataRuleWrapper whose set holds "appId|entityId" strings, with
 * duplicate pairs merged.
 */
package kd.bos.permission.log.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.model.LogOldDataRule;

/**
 * A role's data rules, read from t_perm_roledatarule.
 */
public class PermRoleLogHelper {

    public static List<LogOldDataRule> getOldDataRuleList(String roleId, String langStr) {
        return DB.query(DBRoute.permission, dataRuleSql(roleId), rs -> {
            List<LogOldDataRule> rules = new ArrayList<>();
            while (rs.next()) {
                rules.add(new LogOldDataRule(rs.getString(1), rs.getString(2)));
            }
            return rules;
        });
    }

    public static LogNewDataRuleWrapper getNewDataRule(String roleId, String langStr) {
        return DB.query(DBRoute.permission, dataRuleSql(roleId), rs -> {
            Set<String> appEntities = new HashSet<>();
            while (rs.next()) {
                // A row (app01, bd_material) gives "app01|bd_material"; two identical rows give
                // one entry.
                appEntities.add(rs.getString(1) + "|" + rs.getString(2));
            }
            return new LogNewDataRuleWrapper(appEntities);
        });
    }

    /**
     * Shared by both readers, so both select the same two columns in the same order.
     */
    private static SqlBuilder dataRuleSql(String roleId) {
        return new SqlBuilder().append("select fbizappid, fentitytypeid from t_perm_roledatarule where froleid = ?", roleId);
    }
}
