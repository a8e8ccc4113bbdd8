// Stand-in for the platform's SQL builder: SQL text with its parameters in placeholder order.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * appendIn writes one placeholder per value, so an empty array gives "in ()".
 */
public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    public SqlBuilder appendIn(String text, Object[] values) {
        sql.append(text).append(" in (").append(String.join(",", Collections.nCopies(values.length, "?"))).append(")");
        params.addAll(Arrays.asList(values));
        return this;
    }

    String getSql() {
        return sql.toString();
    }

    Object[] getParams() {
        return params.toArray();
    }
}
