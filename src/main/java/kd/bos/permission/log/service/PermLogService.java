package kd.bos.permission.log.service;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.permission.log.model.PermLogBusiType;

public class PermLogService {

    // 权限日志业务类型，未登记的类型返回 null
    public static PermLogBusiType getPermLogBusiType(String busiType) {
        // The map and its localized descriptions are rebuilt on every call, and exactly two codes
        // are registered.
        Map<String, String> descs = Map.of(
                "userdirect_disfun_save", ResManager.loadKDString("用户直接禁权", "PermLogService_0", "bos-permission-log"),
                "usergroup_assigncommrole", ResManager.loadKDString("用户组分配通用角色", "PermLogService_1", "bos-permission-log"));
        // An unregistered code, such as "userdirect_disfun" without "_save", finds no description
        // and yields null.
        String desc = descs.get(busiType);
        return null == desc ? null : new PermLogBusiType(busiType, desc);
    }
}
