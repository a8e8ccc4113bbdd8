/*
 * Holds a permission-log business type code together with its display description.
 */
package kd.bos.permission.log.model;

/**
 * A business type of the permission log.
 */
public class PermLogBusiType {

    private final String busiType;
    private final String busiTypeDesc;

    public PermLogBusiType(String busiType, String busiTypeDesc) {
        this.busiType = busiType;
        this.busiTypeDesc = busiTypeDesc;
    }

    public String getBusiType() {
        return busiType;
    }

    public String getBusiTypeDesc() {
        return busiTypeDesc;
    }
}
