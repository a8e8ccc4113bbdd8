// Stand-in for the platform's business-log service: prints each row it is given.
package kd.bos.bd.log.helper;

import java.util.Map;

import kd.bos.bd.log.api.model.BDLogInfo;

public class BDLogHelper {

    public static void addBDLog(BDLogInfo info) {
        for (Map<String, Object> row : info.getRows()) {
            System.out.println("bdlog " + info.getType() + " " + row);
        }
    }
}
