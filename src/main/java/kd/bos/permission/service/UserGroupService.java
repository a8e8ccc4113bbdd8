/*
 * Reads user-group membership from t_sec_usrgrpuser on the basedata route, and the groups' role
 * grants from t_perm_usrgrprole on the permission route. Member ids come back as a set, so a user
 * in several groups appears once. Grants come back as "dimType$dimId$roleId" keys that leave out
 * the group.
 */
package kd.bos.permission.service;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/**
 * User groups: their members (t_sec_usrgrpuser) and their role grants (t_perm_usrgrprole).
 */
public class UserGroupService {

    public static Collection<Long> getUsersIdByUsrGrpId(Long usrGrpId) {
        // List.of rejects a null id with a NullPointerException.
        return getUsersIdByUsrGrpIds(List.of(usrGrpId));
    }

    public static Set<Long> getUsersIdByUsrGrpIds(List<Long> usrGrpIds) {
        // appendIn builds an IN clause over all the given group ids.
        SqlBuilder sb = new SqlBuilder().appendIn("select fuserid from t_sec_usrgrpuser where fusrgrpid", usrGrpIds.toArray());
        return DB.query(DBRoute.basedata, sb, rs -> {
            Set<Long> userIds = new HashSet<>();
            while (rs.next()) {
                userIds.add(rs.getLong(1));
            }
            return userIds;
        });
    }

    /**
     * The groups' stored grants as dimType$dimId$roleId, limited to the given roles, dimension
     * types and dimension ids; expired grants count only when includeExpired is set.
     */
    public static Set<String> getDimUsrGrpStrSet(Set<String> roleIds, Set<String> dimTypes, Set<Long> dimIds,
            Set<Long> usrGrpIds, boolean includeExpired) {
        Set<String> res = new HashSet<>();
        // An empty role, type or dimension filter can match nothing, so the method returns before
        // building any SQL.
        if (roleIds.isEmpty() || dimTypes.isEmpty() || dimIds.isEmpty()) {
            return res;
        }
        SqlBuilder sb = new SqlBuilder().append("select fdimtype, fdimid, froleid from t_perm_usrgrprole where 1 = 1");
        sb.appendIn(" and fusrgrpid", usrGrpIds.toArray());
        sb.appendIn(" and froleid", roleIds.toArray());
        sb.appendIn(" and fdimtype", dimTypes.toArray());
        sb.appendIn(" and fdimid", dimIds.toArray());
        if (!includeExpired) {
            // Keeps only grants that end after now. A null fendtime fails the SQL comparison, so
            // such rows are left out too.
            sb.append(" and fendtime > ?", new Date());
        }
        return DB.query(DBRoute.permission, sb, rs -> {
            while (rs.next()) {
                // The row (bos_org, 100, r1) gives "bos_org$100$r1". The same grant held by two
                // groups yields one key.
                res.add(rs.getString(1) + "$" + rs.getLong(2) + "$" + rs.getString(3));
            }
            return res;
        });
    }
}
