package kd.bos.permission.cache;

import java.util.Set;

/**
 * Users' login organisations and permitted organisations, kept in CacheMrg by user id.
 */
public class UserHasPermOrgCache {

    private static final String TYPE_USER_LOGIN_ORGS = "userLoginOrgs";

    public static void clearUserLoginOrgs(Set<Long> userIds) {
        for (Long userId : userIds) {
            CacheMrg.clearCache(TYPE_USER_LOGIN_ORGS, String.valueOf(userId));
        }
    }
}
