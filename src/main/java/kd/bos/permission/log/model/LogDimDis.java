/*
 * One disable record as the permission log sees it: dimension type and id, app, entity type and
 * permission item. Equality and hash cover all five fields, which is what lets
 * logCompareMutiThread diff two lists by set difference.
 */
package kd.bos.permission.log.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * One disable-permission record as written to the permission log.
 */
public class LogDimDis {

    private String dimType;
    private Long dimId;
    private String bizAppId;
    private String entityTypeId;
    private String permItemId;

    public LogDimDis(String dimType, Long dimId, String bizAppId, String entityTypeId, String permItemId) {
        this.dimType = dimType;
        this.dimId = dimId;
        this.bizAppId = bizAppId;
        this.entityTypeId = entityTypeId;
        this.permItemId = permItemId;
    }

    public String getDimType() {
        return dimType;
    }

    public Long getDimId() {
        return dimId;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public String getPermItemId() {
        return permItemId;
    }

    // 比对保存前后的禁权：add 为新增的记录，del 为删除的记录
    public static Map<String, Object> logCompareMutiThread(List<LogDimDis> preList, List<LogDimDis> afterList) {
        // A null list counts as empty. Copying into a HashSet drops duplicate records, and
        // removeAll then matches records by equals and hashCode.
        Set<LogDimDis> pre = null == preList ? new HashSet<>() : new HashSet<>(preList);
        Set<LogDimDis> after = null == afterList ? new HashSet<>() : new HashSet<>(afterList);
        // add is after minus pre and del is pre minus after. With pre {A, B} and after {B, C}, add
        // is [C] and del is [A]; B is unchanged because it is equal in all five fields. The order
        // of both lists is HashSet order, not input order.
        List<LogDimDis> add = new ArrayList<>(after);
        add.removeAll(pre);
        List<LogDimDis> del = new ArrayList<>(pre);
        del.removeAll(after);
        Map<String, Object> diff = new HashMap<>(2);
        diff.put("add", add);
        diff.put("del", del);
        return diff;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LogDimDis)) {
            return false;
        }
        LogDimDis other = (LogDimDis) o;
        // Objects.equals treats two nulls as equal and compares the Long dimId by value, not by
        // reference.
        return Objects.equals(dimType, other.dimType) && Objects.equals(dimId, other.dimId)
                && Objects.equals(bizAppId, other.bizAppId) && Objects.equals(entityTypeId, other.entityTypeId)
                && Objects.equals(permItemId, other.permItemId);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal records land in the same hash bucket during the
        // diff.
        return Objects.hash(dimType, dimId, bizAppId, entityTypeId, permItemId);
    }
}
