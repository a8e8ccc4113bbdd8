// Stand-in for the platform's license service: logs what it is given and assigns nothing.
package kd.bos.servicehelper.license;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LicenseServiceHelper {

    private static final Log log = LogFactory.getLog(LicenseServiceHelper.class);

    public static void addUsersLicGroupByBizAppAndBizObj(List<Long> userIds, Map<String, List<String>> appEntityMap) {
        log.info("addUsersLicGroupByBizAppAndBizObj users=" + userIds + " appEntities=" + appEntityMap);
    }
}
