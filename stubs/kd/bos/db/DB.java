/*
 * Stand-in for the platform's database access: real SQL on H2 over JDBC. The URL comes from the
 * system property kd.db.url (default an in-memory database); the first connection runs
 * schema.sql from the classpath. Inside TX.required() the thread's bound connection is used.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.tx.TX;

/**
 * Each call uses the connection TX has bound to the thread if there is one; otherwise it opens its
 * own and closes it afterwards, so work outside a transaction commits per call. schema.sql runs
 * once per process, split on every semicolon. Date parameters are bound as Timestamp, and ids of
 * both kinds come from one shared counter seeded from the clock shifted ten bits, with the table
 * name ignored.
 */
public class DB {

    private static final AtomicLong ID_SEQ = new AtomicLong(System.currentTimeMillis() << 10);
    private static volatile boolean schemaReady;

    public static Connection open() {
        try {
            Connection conn = DriverManager.getConnection(
                    System.getProperty("kd.db.url", "jdbc:h2:mem:perm;DB_CLOSE_DELAY=-1"), "sa", "");
            initSchema(conn);
            return conn;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized void initSchema(Connection conn) throws SQLException {
        if (schemaReady) {
            return;
        }
        try (InputStream in = DB.class.getResourceAsStream("/schema.sql"); Statement st = conn.createStatement()) {
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                if (!sql.isBlank()) {
                    st.execute(sql);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        schemaReady = true;
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        executeBatch(route, sql, List.<Object[]>of(params));
    }

    public static void execute(DBRoute route, SqlBuilder sb) {
        execute(route, sb.getSql(), sb.getParams());
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramList) {
        Connection bound = TX.current();
        Connection conn = null == bound ? open() : bound;
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (Object[] params : paramList) {
                bind(ps, params);
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            closeUnbound(conn, bound);
        }
    }

    public static <T> T query(DBRoute route, SqlBuilder sb, ResultSetHandler<T> handler) {
        Connection bound = TX.current();
        Connection conn = null == bound ? open() : bound;
        try (PreparedStatement ps = conn.prepareStatement(sb.getSql())) {
            bind(ps, sb.getParams());
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            closeUnbound(conn, bound);
        }
    }

    public static String[] genStringIds(String table, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = String.valueOf(ID_SEQ.incrementAndGet());
        }
        return ids;
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ID_SEQ.incrementAndGet();
        }
        return ids;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            ps.setObject(i + 1, value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
        }
    }

    private static void closeUnbound(Connection conn, Connection bound) {
        if (conn != bound) {
            try {
                conn.close();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
