/*
 * Builds permission-log numbers from "PERM", the current time to the millisecond and a four-digit
 * counter kept in this process.
 */
package kd.bos.permission.log.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class PermLogUtil {

    public static final String USERDIRECT_DISFUN = "userdirect_disfun";

    private static final AtomicInteger SEQ = new AtomicInteger();

    // 日志编号：PERM + 时间 + 进程内序号
    public static String getPermLogFnumber() {
        // The counter is taken modulo 10000 and zero-padded, so the 10001st call gives "0001".
        return "PERM" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + String.format("%04d", SEQ.incrementAndGet() % 10000);
    }
}
