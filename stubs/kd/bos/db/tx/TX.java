// Stand-in for the platform's transactions: required() binds one connection to the thread until its handle closes.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

/**
 * Nested required() calls get no-op handles, so only the outermost handle's close commits or rolls
 * back.
 */
public class TX {

    private static final ThreadLocal<Connection> BOUND = new ThreadLocal<>();

    public static Connection current() {
        return BOUND.get();
    }

    public static TXHandle required() {
        if (null != BOUND.get()) {
            return new TXHandle(null);
        }
        Connection conn = DB.open();
        try {
            conn.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        BOUND.set(conn);
        return new TXHandle(conn);
    }

    static void end(Connection conn, boolean rollback) {
        BOUND.remove();
        try (conn) {
            if (rollback) {
                conn.rollback();
            } else {
                conn.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
