/*
 * Joins the string forms of the list elements with the separator between them; an empty list gives
 * an empty string.
 */
package fun.common.util;

import java.util.List;

public final class StringUtils {
    private StringUtils() {
    }

    public static String concat(String separator, List<?> segments) {
        String str = "";
        for (int i = 0; i < segments.size(); i++) {
            if (0 != i) {
                str += separator;
            }
            str += segments.get(i);
        }
        return str;
    }
}
