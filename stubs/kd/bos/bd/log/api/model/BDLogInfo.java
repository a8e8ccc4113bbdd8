// Stand-in for the platform's business-log record: a log type and its rows.
package kd.bos.bd.log.api.model;

import java.util.List;
import java.util.Map;

public class BDLogInfo {

    private final String type;
    private final List<Map<String, Object>> rows;

    public BDLogInfo(String type, List<Map<String, Object>> rows, boolean async) {
        this.type = type;
        this.rows = rows;
    }

    public String getType() {
        return type;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }
}
