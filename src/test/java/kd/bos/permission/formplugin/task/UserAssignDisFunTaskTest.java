/*
 * Runs UserAssignDisFunTask through TaskRun against the test database, then checks the printed
 * messages, the rows of t_perm_disfunperm and the page's changed-dimension entry in CacheMrg. Each
 * test starts with empty disable, user, role and setting tables and an empty CacheMrg. stored
 * seeds disable records. request builds a request with a grid of dimension rows, one tree used for
 * both tree controls, and the changed dimension ids.
 */
package kd.bos.permission.formplugin.task;

import static kd.bos.permission.formplugin.task.TaskRun.rows;
import static kd.bos.permission.formplugin.task.TaskRun.run;
import static kd.bos.permission.formplugin.task.TaskRun.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import kd.bos.permission.cache.CacheMrg;

class UserAssignDisFunTaskTest {

    /**
     * Two grid rows: dimension 100 with include-subordinates on, and dimension 200 with it off.
     */
    private static final String ROWS = "[{\"dim_identity\": \"100\", \"org_number\": {\"name\": \"总部\"}, \"org_include_sub\": true},"
            + " {\"dim_identity\": \"200\", \"org_number\": {\"name\": \"分部\"}, \"org_include_sub\": false}]";
    /**
     * Only the view and modify nodes have three parts, so a save writes two records per dimension.
     */
    private static final String TREE = "[\"app01\", \"app01|bd_material\", \"app01|bd_material|view\", \"app01|bd_material|modify\"]";
    /**
     * Ordered by user, org and item so the expected lists have a fixed order.
     */
    private static final String SELECT = "select forgid, fuserid, fpermitemid, fisincludesuborg from t_perm_disfunperm"
            + " order by fuserid, forgid, fpermitemid";

    @BeforeEach
    void clean() {
        sql("delete from t_perm_disfunperm");
        sql("delete from t_sec_user");
        sql("delete from t_perm_userbizrole");
        sql("delete from t_perm_bizroleperm");
        sql("delete from t_perm_setting");
        // Clears cache entries such as a previous test's changed ids, which would otherwise carry
        // over.
        CacheMrg.clearAllCache();
    }

    private static void stored(String id, long dimId, long userId, String item) {
        // Every seeded record is a bos_org record for app01 and bd_material, with
        // include-subordinates off and source '1'.
        sql("insert into t_perm_disfunperm(fid, fbizappid, fpermitemid, fentitytypeid, forgid, fuserid, fisincludesuborg, fdimtype, fsource)"
                + " values (?, 'app01', ?, 'bd_material', ?, ?, false, 'bos_org', '1')", id, item, dimId, userId);
    }

    /**
     * The tree appears twice, for tree_allperm and tree_disfunperm. The changed ids go under
     * disfunMayChangedDimId_p1, the key UserAssignDisFunPlugin reads for page p1.
     */
    private static String request(long operatorId, long userId, String rows, String tree, String changedIds) {
        return """
                {"task": "kd.bos.permission.formplugin.task.UserAssignDisFunTask", "currUserId": %d,
                 "params": {"pageId": "p1", "curCtrlTypeEntityNum": "bos_org", "curCtrlTypeName": "组织",
                            "isOrgDimType": true, "appId": "app01", "formNum": "perm_userdirectdisfun"},
                 "model": {"user": {"id": %d, "name": "张三", "number": "zhangsan"}},
                 "entries": {"list_org": %s},
                 "pageCache": {"FormShowParam_appNum": "app01"},
                 "trees": {"tree_allperm": %s, "tree_disfunperm": %s},
                 "cache": {"userDirectDisFunPerm": {"disfunMayChangedDimId_p1": %s}}}
                """.formatted(operatorId, userId, rows, tree, tree, changedIds);
    }

    private static String changedIdsOfPage() {
        // Lets a test see whether the save left or removed the page's changed ids.
        return CacheMrg.getCache(CacheMrg.getType4UserDirectDisFunPerm(), "disfunMayChangedDimId_p1");
    }

    @Test
    void replacesTheUsersRecordsOnTheChangedDimensions() throws Exception {
        stored("old1", 100, 1001, "delete");
        // The record on dimension 300 is outside the changed ids and must survive the save.
        stored("old2", 300, 1001, "delete");
        stored("other", 100, 1002, "delete");
        sql("insert into t_perm_setting(fkey, fvalue) values ('enablepermlog', '1')");
        sql("merge into t_meta_bizapp(fid, fcloudid) key(fid) values ('app01', 'cloud01')");
        // A permission cache entry the save is expected to clear.
        CacheMrg.putCache("perm", "user1001", "cached");

        // Dimensions 100 and 200 are marked as changed.
        String out = run(request(1, 1001, ROWS, TREE, "[\"100\", \"200\"]"));

        assertTrue(out.contains("msg=保存成功。") && out.contains("showTime=3000"), out);
        // The changed records are logged and the permission cache is cleared.
        assertTrue(out.contains("bdlog ") && out.contains("op_item_id=1001"), out);
        assertNull(CacheMrg.getCache("perm", "user1001"));
        // User 1001's record on 100 is replaced by view and modify with TRUE from row 100.
        // Dimension 200 gets both items with FALSE. The record on 300 and user 1002's record are
        // untouched.
        assertEquals(List.of("100|1001|modify|TRUE", "100|1001|view|TRUE", "200|1001|modify|FALSE", "200|1001|view|FALSE",
                "300|1001|delete|FALSE", "100|1002|delete|FALSE"), rows(SELECT));
        // A successful save removes the page's changed ids.
        assertNull(changedIdsOfPage());
    }

    private static void assertRejected(String request, String message) throws Exception {
        String out = run(request);
        // Every rejection must leave the single seeded record as it was.
        assertTrue(out.contains("msgType=errorNotice") && out.contains("msg=" + message), out);
        assertEquals(List.of("100|1001|delete|FALSE"), rows(SELECT));
    }

    @Test
    void rejectsAMissingUserTheOperatorAndARobotWithRows() throws Exception {
        stored("old1", 100, 1001, "delete");
        // User id 0 counts as no user.
        assertRejected(request(1, 0, ROWS, TREE, "[\"100\"]"), "保存失败:当前用户不存在");
        // The operator is the user being edited.
        assertRejected(request(1001, 1001, ROWS, TREE, "[\"100\"]"), "不允许给自己授权。");
        sql("insert into t_sec_user(fid, fisrobot) values (1001, '1')");
        // A robot user with grid rows is rejected.
        assertRejected(request(1, 1001, ROWS, TREE, "[\"100\"]"), "“机器人用户”不可直接禁权。");
    }

    @Test
    void asksForADimensionOnlyWhenTheGridAndTheStoredRecordsAreEmpty() throws Exception {
        // A robot with an empty grid passes the robot check and reaches this one.
        sql("insert into t_sec_user(fid, fisrobot) values (1002, '1')");
        // No grid rows and nothing stored, so the task asks for a dimension of the control type.
        String out = run(request(1, 1002, "[]", TREE, "[\"100\"]"));
        assertTrue(out.contains("msg=请先选择“组织”。"), out);

        stored("old1", 100, 1001, "delete");
        stored("old2", 300, 1001, "delete");
        // The grid is empty but records are stored, so the save goes ahead.
        out = run(request(1, 1001, "[]", TREE, "[\"100\"]"));
        assertTrue(out.contains("msg=保存成功。"), out);
        // The record on changed dimension 100 is deleted with nothing written in its place, while
        // the record on 300 stays.
        assertEquals(List.of("300|1001|delete|FALSE"), rows(SELECT));
    }

    @Test
    void savesNothingWithoutChangedDimensions() throws Exception {
        stored("old1", 100, 1001, "delete");
        // No changed dimensions, so nothing is deleted or written, yet the save reports success.
        String out = run(request(1, 1001, ROWS, TREE, "[]"));
        assertTrue(out.contains("msg=保存成功。"), out);
        assertEquals(List.of("100|1001|delete|FALSE"), rows(SELECT));
    }

    @Test
    void rejectsADimensionWhereTheUserOwnsARoleWithADisabledItem() throws Exception {
        stored("old1", 100, 1001, "delete");
        // Role 7, owned by user 1001 on dimension 200, grants the view item that the tree
        // disables.
        sql("insert into t_perm_userbizrole(fuserid, forgid, fdimtype, fbizroleid) values (1001, 200, 'bos_org', 7)");
        sql("insert into t_perm_bizroleperm(fbizroleid, fbizappid, fentitytypeid, fpermitemid) values (7, 'app01', 'bd_material', 'view')");
        // The message names the second grid row by its position and name.
        assertRejected(request(1, 1001, ROWS, TREE, "[\"100\", \"200\"]"), "维度2“分部”包含自己被授权人拥有的业务角色，不允许禁权。");
        // A rejected save keeps the page's changed ids.
        assertNotNull(changedIdsOfPage());
    }

    @Test
    @Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void aFailedSaveRollsBackTheDeleteAndEnds() throws Exception {
        // A permission item id longer than its column makes the insert fail after the delete.
        stored("old1", 100, 1001, "delete");
        // A single permission-item node whose item id is 40 characters long.
        String tree = "[\"app01|bd_material|" + "x".repeat(40) + "\"]";
        // The internal-error message is printed, and the delete of the record on 100 is rolled
        // back.
        assertRejected(request(1, 1001, ROWS, tree, "[\"100\"]"),
                "保存错误：内部错误，请联系相关开发人员查看Log。");
    }
}
