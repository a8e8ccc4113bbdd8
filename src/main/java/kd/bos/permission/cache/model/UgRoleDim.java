package kd.bos.permission.cache.model;

/**
 * A role granted to a user group.
 */
public class UgRoleDim {

    private Long usrGrpId;
    private String roleId;

    public Long getUsrGrpId() {
        return usrGrpId;
    }

    public String getRoleId() {
        return roleId;
    }
}
