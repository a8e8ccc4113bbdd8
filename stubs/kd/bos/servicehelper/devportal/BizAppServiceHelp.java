// Stand-in for the platform's developer-portal service: reads a form's app from t_meta_form.
package kd.bos.servicehelper.devportal;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

public class BizAppServiceHelp {

    public static String getAppIdByFormNum(String formNum) {
        SqlBuilder sb = new SqlBuilder().append("select fbizappid from t_meta_form where fnumber = ?", formNum);
        return DB.query(DBRoute.basedata, sb, rs -> rs.next() ? rs.getString(1) : null);
    }
}
