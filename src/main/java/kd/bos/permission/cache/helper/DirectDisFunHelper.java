/*
 * Reads and builds a user's direct disable-permission records in t_perm_disfunperm.
 * handleDisfunpermTree turns the disable tree's permission-item nodes into DirectDisInfo items.
 * isContainsUserOwnedRole checks those items against the business roles the user owns on one
 * dimension. structureRes turns the items into DynamicObject rows for one dimension, all with
 * direct source "1". getCountByUserId and getLogDimDisList read what is already stored for a user
 * under one control type.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.form.control.TreeView;
import kd.bos.permission.cache.model.DirectDisInfo;
import kd.bos.permission.formplugin.util.PermPageCacheUtil;
import kd.bos.permission.log.model.LogDimDis;

/**
 * A user's direct disable permissions. A permission-item node of the disable tree has the id
 * bizAppId|entityTypeId|permItemId; cloud, app and entity nodes have fewer parts.
 */
public class DirectDisFunHelper {

    // 直接禁权来源
    private static final String SOURCE_DIRECT = "1";

    public static Long getCountByUserId(Long userId, String ctrlTypeEntityNum) {
        SqlBuilder sb = new SqlBuilder().append("select count(*) from t_perm_disfunperm where fuserid = ? and fdimtype = ?",
                userId, ctrlTypeEntityNum);
        // count(*) returns one row even when nothing matches, so the 0 fallback only guards an
        // empty result set.
        return DB.query(DBRoute.permission, sb, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    // 用户在该控制类型下已存储的禁权，用于权限日志比对
    public static List<LogDimDis> getLogDimDisList(Long userId, String ctrlTypeEntityNum) {
        SqlBuilder sb = new SqlBuilder().append("select fdimtype, forgid, fbizappid, fentitytypeid, fpermitemid from t_perm_disfunperm"
                + " where fuserid = ? and fdimtype = ?", userId, ctrlTypeEntityNum);
        return DB.query(DBRoute.permission, sb, rs -> {
            List<LogDimDis> list = new ArrayList<>();
            while (rs.next()) {
                // Columns are passed in LogDimDis constructor order, and the org id becomes dimId.
                // These records are compared field by field against the records after the save, so
                // every field must line up.
                list.add(new LogDimDis(rs.getString(1), rs.getLong(2), rs.getString(3), rs.getString(4), rs.getString(5)));
            }
            return list;
        });
    }

    // 禁权树中每个权限项节点对应一条禁权信息
    public static List<DirectDisInfo> handleDisfunpermTree(TreeView allFuncPermTreeView, TreeView disablePermTreeView,
            String appNum, boolean onlyPermItem, String ctrlTypeEntityNum, PermPageCacheUtil permPageCacheUtil,
            List<Long> bizAppIds, Map<String, String> nodeIdAndNameMap, Set<Long> mayChangedDimIds) {
        List<DirectDisInfo> list = new ArrayList<>();
        for (String nodeId : disablePermTreeView.getNodeIds()) {
            // split takes a regular expression, so the bar is escaped. Unescaped it would mean
            // alternation and split the id between every character.
            String[] split = nodeId.split("\\|");
            // Only permission-item nodes have three parts. For example, "app01|bd_material|view"
            // gives ("app01", "bd_material", "view"), while "app01" and "app01|bd_material" are
            // skipped.
            if (split.length == 3) {
                list.add(new DirectDisInfo(split[0], split[1], split[2]));
            }
        }
        return list;
    }

    /**
     * True when no item of the list is granted to the user on the dimension by a business role
     * the user owns there; the task rejects the dimension on false.
     */
    public static boolean isContainsUserOwnedRole(List<DirectDisInfo> disfunpermList, Long dimId, List<Long> bizAppIds,
            String ctrlTypeEntityNum, String entityNum, Long userId, String from) {
        // Joins the user's business roles on this dimension and control type with the permission
        // items those roles grant.
        SqlBuilder sb = new SqlBuilder().append("select p.fbizappid, p.fentitytypeid, p.fpermitemid from t_perm_userbizrole u"
                + " join t_perm_bizroleperm p on p.fbizroleid = u.fbizroleid where u.fuserid = ? and u.forgid = ? and u.fdimtype = ?",
                userId, dimId, ctrlTypeEntityNum);
        Set<String> ownedItems = DB.query(DBRoute.permission, sb, rs -> {
            Set<String> items = new HashSet<>();
            while (rs.next()) {
                // The key is built the same way as the lookup below, so a set lookup matches an
                // item exactly.
                items.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
            }
            return items;
        });
        for (DirectDisInfo info : disfunpermList) {
            // A null entityNum checks items of every entity type; otherwise only items of that
            // entity type are checked.
            if ((null == entityNum || entityNum.equals(info.getEntityTypeId()))
                    && ownedItems.contains(info.getBizAppId() + "|" + info.getEntityTypeId() + "|" + info.getPermItemId())) {
                // Returns on the first match. For example, role 7 on dimension 200 granting
                // app01|bd_material|view, with view in the list, gives false.
                return false;
            }
        }
        return true;
    }

    // 构建待保存的禁权记录，单组织控制类型不包含下级
    public static List<DynamicObject> structureRes(List<DirectDisInfo> disfunpermList, Long userId, String ctrlTypeEntityNum,
            Long dimId, boolean isSingleOrg, Object includeSubOrg) {
        // Single-org control types never include subordinates. Otherwise only a value whose string
        // form is "true", in any case, turns it on: Boolean.TRUE and "TRUE" give true, and null
        // gives "null" and so false.
        boolean includeSub = !isSingleOrg && Boolean.parseBoolean(String.valueOf(includeSubOrg));
        List<DynamicObject> res = new ArrayList<>(disfunpermList.size());
        for (DirectDisInfo info : disfunpermList) {
            DynamicObject obj = new DynamicObject();
            obj.set("bizapp", info.getBizAppId());
            obj.set("permitem", info.getPermItemId());
            obj.set("entitytype", info.getEntityTypeId());
            obj.set("org", dimId);
            obj.set("user", userId);
            obj.set("includesuborg", includeSub);
            obj.set("dimtype", ctrlTypeEntityNum);
            obj.set("source", SOURCE_DIRECT);
            res.add(obj);
        }
        return res;
    }
}
