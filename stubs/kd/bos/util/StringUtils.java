// Stand-in for the platform's string helper.
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return null == text || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }
}
