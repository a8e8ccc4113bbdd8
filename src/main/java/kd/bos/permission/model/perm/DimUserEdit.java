/*
 * Holds one edited grant row: its DataStatus, dimension type and id, role, include-subordinates
 * flag and validity period. There are only getters, so a deserializer has to fill the fields
 * directly.
 */
package kd.bos.permission.model.perm;

import java.util.Date;

/**
 * One edited grant row of a permission page, read by Jackson from the page cache's JSON.
 */
public class DimUserEdit {

    /**
     * The page JSON uses these names as strings, such as "INSERT".
     */
    public enum DataStatus {
        INSERT, UPDATE, DELETE
    }

    private DataStatus dataStatus;
    private Long dimId;
    private String roleId;
    /**
     * A Boolean, so it can be null when the JSON leaves it out.
     */
    private Boolean includeSub;
    private String dimType;
    private Date startTime;
    private Date endTime;

    public DataStatus getDataStatus() {
        return dataStatus;
    }

    public Long getDimId() {
        return dimId;
    }

    public String getRoleId() {
        return roleId;
    }

    public Boolean getIncludeSub() {
        return includeSub;
    }

    public String getDimType() {
        return dimType;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }
}
