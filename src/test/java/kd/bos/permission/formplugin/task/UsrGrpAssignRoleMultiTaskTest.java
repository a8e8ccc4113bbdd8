/*
 * Runs UsrGrpAssignRoleMultiTask for user group 500 through TaskRun, feeding edits, batch
 * additions and deletions in through page cache entries, then checks the rows of
 * t_perm_usrgrprole. Each test starts with no grants and no settings, so the permission log stays
 * off unless a test turns it on.
 */
package kd.bos.permission.formplugin.task;

import static kd.bos.permission.formplugin.task.TaskRun.rows;
import static kd.bos.permission.formplugin.task.TaskRun.run;
import static kd.bos.permission.formplugin.task.TaskRun.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UsrGrpAssignRoleMultiTaskTest {

    /**
     * Model naming group 500 as the selected group.
     */
    private static final String USRGRP = "{\"usrgrp\": {\"id\": 500}}";
    /**
     * Ordered by group, type, dimension and role so expected lists have a fixed order.
     */
    private static final String SELECT = "select fdimtype, fdimid, fusrgrpid, froleid, fincludesub, fendtime from t_perm_usrgrprole"
            + " order by fusrgrpid, fdimtype, fdimid, froleid";

    @BeforeAll
    static void utc() {
        // Dates in the page's JSON are UTC; the table shows them in the JVM's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @BeforeEach
    void clean() {
        sql("delete from t_perm_usrgrprole");
        sql("delete from t_perm_setting");
    }

    private static void granted(long id, String dimType, long dimId, long usrGrpId, String roleId) {
        // Seeded grants leave fincludesub and fendtime null.
        sql("insert into t_perm_usrgrprole(fid, fdimtype, fdimid, fusrgrpid, froleid) values (?, ?, ?, ?, ?)",
                id, dimType, dimId, usrGrpId, roleId);
    }

    private static String request(String model, String pageCache) {
        return """
                {"task": "kd.bos.permission.formplugin.task.UsrGrpAssignRoleMultiTask", "currUserId": 1,
                 "params": {"pageId": "p2", "usrGrpId": "500", "appId": "app01", "formNum": "perm_usrgrpassignrole"},
                 "model": %s, "pageCache": %s}
                """.formatted(model, pageCache);
    }

    private static String edits(String... edits) {
        // The edit list is JSON held inside a JSON string value, so its quotes are escaped. One
        // edit becomes "[{\"dataStatus\": ...}]" under list_dim.
        String list = String.join(",", edits).replace("\"", "\\\"");
        return "\"pgcache_loadedAndModifiedDataMap\": {\"list_dim\": \"[" + list + "]\"}";
    }

    private static String edit(String status, long dimId, String endTime) {
        // Every edit is for role r1 on a bos_org dimension, with includeSub on.
        return "{\"dataStatus\": \"%s\", \"dimId\": %d, \"roleId\": \"r1\", \"includeSub\": true, \"dimType\": \"bos_org\", \"endTime\": \"%s\"}"
                .formatted(status, dimId, endTime);
    }

    @Test
    void savesTheGroupsEditsAndBatchAddedPairs() throws Exception {
        granted(1, "bos_org", 100, 500, "r1");
        granted(2, "bos_org", 200, 500, "r1");

        // Inserts dimension 300, moves the end time of 100, deletes 200, and batch-adds role r2 on
        // bos_org dimension 100.
        String out = run(request(USRGRP, "{" + edits(edit("INSERT", 300, "2026-12-31"), edit("UPDATE", 100, "2027-06-30"),
                edit("DELETE", 200, "2026-12-31")) + ", \"pgcache_batchAddDataMap\": {\"role$r2\": [\"bos_org$100\"]}}"));

        assertTrue(out.contains("msg=保存成功。") && out.contains("showTime=3000"), out);
        // 200 is gone, 100/r1 has its new end time, and 300/r1 is added. The batch-added 100/r2
        // has a null include flag and a far-future end time.
        assertEquals(List.of("bos_org|100|500|r1|TRUE|2027-06-30 00:00:00", "bos_org|100|500|r2|null|2999-12-31 23:59:59",
                "bos_org|300|500|r1|TRUE|2026-12-31 00:00:00"), rows(SELECT));
    }

    @Test
    void asksForAGroup() throws Exception {
        // An empty model names no group, so the error is printed and nothing is written.
        String out = run(request("{}", "{" + edits(edit("INSERT", 300, "2026-12-31")) + "}"));
        assertTrue(out.contains("msgType=errorNotice") && out.contains("msg=请选择用户组"), out);
        assertEquals(List.of(), rows(SELECT));
    }

    @Test
    void deletesExactlyTheNotLoadedEntriesOfTheGroup() throws Exception {
        granted(1, "bos_org", 1, 500, "r1");
        granted(2, "dept", 2, 500, "r1");
        granted(3, "bos_org", 2, 500, "r2");
        granted(4, "bos_org", 1, 600, "r1");
        // Keys of the form type$id delete group 500's grants on that dimension, whatever the role.
        // Rows 1 and 2 go, while r2 on bos_org 2 and group 600's grant stay.
        run(request(USRGRP, "{\"pgcache_notLoadedButDel_LeftIds\": [\"bos_org$1\", \"dept$2\"]}"));
        assertEquals(List.of("bos_org|2|500|r2|null|null", "bos_org|1|600|r1|null|null"), rows(SELECT));

        // A role$id key deletes group 500's grants of that role.
        run(request(USRGRP, "{\"pgcache_notLoadedButDel_LeftIds\": [\"role$r2\"]}"));
        assertEquals(List.of("bos_org|1|600|r1|null|null"), rows(SELECT));
    }

    @Test
    void batchAddsOnlyThePairsTheGroupLacks() throws Exception {
        granted(1, "bos_org", 100, 500, "r1");
        // The key lists dimensions 100 and 200 of type bos_org. r1 already holds 100, so only 200
        // is added.
        String out = run(request(USRGRP, "{\"pgcache_batchAddDataMap\": {\"bos_org$100$200\": [\"role$r1\"]}}"));
        assertTrue(out.contains("msg=保存成功。"), out);
        assertEquals(List.of("bos_org|100|500|r1|null|null", "bos_org|200|500|r1|null|2999-12-31 23:59:59"), rows(SELECT));
    }

    @Test
    void aNonNumericBatchDimensionIdWritesNothing() throws Exception {
        String request = request(USRGRP, "{" + edits(edit("INSERT", 300, "2026-12-31"))
                + ", \"pgcache_batchAddDataMap\": {\"bos_org$abc\": [\"role$r1\"]}}");
        // Without the permission log the save fails inside its transaction and rolls back the insert.
        String out = run(request);
        assertTrue(out.contains("msg=保存失败或终止操作:"), out);
        // The INSERT edit saved in the same request is not kept either.
        assertEquals(List.of(), rows(SELECT));

        // With the permission log on, the same request must still write nothing.
        sql("insert into t_perm_setting(fkey, fvalue) values ('enablepermlog', '1')");
        out = run(request);
        assertTrue(out.contains("msg=保存失败或终止操作:"), out);
        assertEquals(List.of(), rows(SELECT));
    }
}
