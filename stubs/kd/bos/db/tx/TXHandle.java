// Stand-in for the platform's transaction handle: closing commits, or rolls back once marked.
package kd.bos.db.tx;

import java.sql.Connection;

public class TXHandle implements AutoCloseable {

    // Null for a handle joined to an outer transaction, which the outer handle ends.
    private final Connection conn;
    private boolean rollback;

    TXHandle(Connection conn) {
        this.conn = conn;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (null != conn) {
            TX.end(conn, rollback);
        }
    }
}
