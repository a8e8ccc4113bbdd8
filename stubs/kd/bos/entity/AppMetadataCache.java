// Stand-in for the platform's application metadata cache: reads the app's cloud from t_meta_bizapp.
package kd.bos.entity;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appId) {
        SqlBuilder sb = new SqlBuilder().append("select fcloudid from t_meta_bizapp where fid = ?", appId);
        return DB.query(DBRoute.basedata, sb, rs -> rs.next() ? new AppInfo(rs.getString(1)) : null);
    }
}
