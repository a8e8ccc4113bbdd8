/*
 * Parses text with a new SimpleDateFormat of the given pattern on each call, and turns a parse
 * failure into an IllegalArgumentException that carries the text.
 */
package kd.bos.permission.cache.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    public static Date toDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
