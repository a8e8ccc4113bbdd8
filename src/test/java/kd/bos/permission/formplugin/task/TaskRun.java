/*
 * Test helper. run writes a request JSON to a temporary file, starts TaskRunner.main with that
 * file's path while System.out is redirected into a buffer, and returns the printed text. sql and
 * rows execute statements on, and read rows from, the permission route of the test database.
 */
package kd.bos.permission.formplugin.task;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.schedule.executor.TaskRunner;

/**
 * Runs a task from the start class on a request and returns what it printed; reads and writes
 * the test database.
 */
final class TaskRun {

    private TaskRun() {
    }

    static String run(String request) throws Exception {
        Path file = Files.createTempFile("request", ".json");
        Files.writeString(file, request);
        // The original stream is kept so it can be restored afterwards.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush with UTF-8 makes sure everything printed, including Chinese messages, is in
        // the buffer and decodes correctly below.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            TaskRunner.main(new String[] {file.toString()});
        } finally {
            System.setOut(out);
            Files.delete(file);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    static void sql(String sql, Object... params) {
        DB.execute(DBRoute.permission, sql, params);
    }

    /** Each row's columns joined by "|". */
    static List<String> rows(String sql) {
        return DB.query(DBRoute.permission, new SqlBuilder().append(sql), rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                List<String> cols = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // A SQL null reaches String.join as null and prints as "null", which is how
                    // the tests expect empty columns to appear.
                    cols.add(rs.getString(i));
                }
                rows.add(String.join("|", cols));
            }
            return rows;
        });
    }
}
