package kd.bos.permission.cache.util;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class SqlUtil {

    /**
     * Inserts the rows as one batch on the current thread, so it joins the caller's transaction.
     */
    public static void syncInsert(List<Object[]> paramList, String sql, String tableName, DBRoute route, boolean inTx) {
        DB.executeBatch(route, sql, paramList);
    }
}
