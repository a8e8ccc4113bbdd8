package kd.bos.permission.formplugin.util;

/**
 * Common rules of the permission pages.
 */
public class PermFormCommonUtil {

    private static final String ORG_CTRL_TYPE = "bos_org";

    // 只有组织控制类型的维度有下级，其他控制类型为单组织
    public static boolean isSingleOrg(String ctrlTypeEntityNum) {
        return !ORG_CTRL_TYPE.equals(ctrlTypeEntityNum);
    }
}
